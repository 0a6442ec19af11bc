/*
 * Builds the month and custom-week settings screen from XML and fills it from the shared
 * preferences of the base fragment: list preferences stored as entry indexes, seven colour panels,
 * two text-size seek bars and several switches. Clicking a colour panel calls showColorPicker,
 * whose dialog writes a chosen or cleared colour to the preferences, to the panel and to the
 * matching CalendarSettings field. The arrow-edge switch is enabled only while rounded rectangles
 * and multi-week highlighting are both on. applyArrowEdgeState sets this from stored values at the
 * end of setup, and the change listeners of the two related switches recompute it from the
 * incoming value. Turning multi-week highlighting on or off is refused unless AppUtils reports a
 * purchase, and on destroy the host PreferencesActivity reloads its settings.
 */
package calendar.preferences;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.settings.CalendarSettings;
import upgrade.UpgradeDialogHelper;
import colorpicker.ColorPickerDialog;
import com.android.calendar.CalendarUtils;
import app.theme.AppUtils;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.preferences.ColorPanelPreference;

public class MonthAndCustomWeekViewPreferencesFragment
        extends BasePreferencesFragment {
    /**
     * Text of the picker's neutral button. It is read lazily from the first entry of a shared
     * string-array resource and reused by later pickers from this fragment.
     */
    private String visibilityValue = null;

    /**
     * Reads both flags with the same defaults their switches use: true for rounded rects, false
     * for multi-week highlighting. With nothing stored, the arrow-edge switch therefore starts
     * disabled.
     */
    private void applyArrowEdgeState() {
        boolean drawRoundedRects = sharedPrefs.getBoolean("preferences_draw_rounded_rects", true);
        boolean highlightMultiweekEvents = sharedPrefs.getBoolean("preferences_highlight_multiweek_events",
                false);
        updateArrowEdge(drawRoundedRects, highlightMultiweekEvents);
    }

    /**
     * Enables preferences_use_arrow_edge only when both flags are true, and disables it for every
     * other combination. For example, rounded rects on with highlighting off gives disabled. Only
     * the enabled state changes; the switch's checked value and its stored value stay as they are.
     */
    private void updateArrowEdge(boolean drawRoundedRects, boolean highlightMultiweekEvents) {
        if (drawRoundedRects && highlightMultiweekEvents) {
            Preference preference = findPreference(
                    "preferences_use_arrow_edge");
            preference.setEnabled(true);
        } else {
            Preference preference = findPreference(
                    "preferences_use_arrow_edge");
            preference.setEnabled(false);
        }
    }

    /**
     * The reload request is made only after the base teardown, and only while a host is still
     * attached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferencesActivity activity = (PreferencesActivity) getActivity();
        if (activity != null) {
            activity.reloadSettings();
        }
    }

    /**
     * The title is set on every resume, so it comes back when the user returns from another
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.preferences_month_and_custom_week_view);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML is inflated before the base call, so the base fragment and every findPreference
        // below work on a hierarchy that exists. A key missing from that XML makes the cast result
        // null, and its first use fails.
        setPreferencesFromResource(
                R.xml.month_and_custom_week_view_preferences,
                rootKey);
        super.onCreatePreferences(savedInstanceState, rootKey);

        // Month view settings
        ListPreference lp = (ListPreference) findPreference(
                "preferences_today_highlight_option");
        // Falls back to 2. The value indexes the getEntries() array directly, so a stored int outside its
        // bounds throws here.
        int value = CalendarUtils.getIntPreference(sharedPrefs,
                lp.getKey(),
                2);
        lp.setValueIndex(value);
        lp.setSummary(lp.getEntries()[value]);
        bindPreference(lp);

        ColorPanelPreference colorPanelPref = (ColorPanelPreference) findPreference(
                "preferences_primary_month_color");
        // Integer.MIN_VALUE is both the default and the value the neutral button stores, so a
        // colour never set and a colour cleared both reach the panel the same way.
        int defaultValue = sharedPrefs.getInt(colorPanelPref.getKey(), Integer.MIN_VALUE);
        colorPanelPref.setColor(defaultValue);
        // The clicked preference itself is passed on, so one listener body works for any panel.
        // Returning true marks the click as handled.
        colorPanelPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        // The secondary month, day-of-week background, week number, week number background,
        // all-day text and timed text panels repeat the same pattern. Each key needs a matching
        // branch in both key chains of showColorPicker.
        ColorPanelPreference secondaryMonthColor = (ColorPanelPreference) findPreference(
                "preferences_secondary_month_color");
        defaultValue = sharedPrefs.getInt(secondaryMonthColor.getKey(), Integer.MIN_VALUE);
        secondaryMonthColor.setColor(defaultValue);
        secondaryMonthColor
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        ColorPanelPreference dayOfWeekBgColor = (ColorPanelPreference) findPreference(
                "preferences_day_of_week_bg_color");
        defaultValue = sharedPrefs.getInt(dayOfWeekBgColor.getKey(), Integer.MIN_VALUE);
        dayOfWeekBgColor.setColor(defaultValue);
        dayOfWeekBgColor
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        ColorPanelPreference weekNumberColor = (ColorPanelPreference) findPreference(
                "preferences_week_number_color");
        defaultValue = sharedPrefs.getInt(weekNumberColor.getKey(), Integer.MIN_VALUE);
        weekNumberColor.setColor(defaultValue);
        weekNumberColor
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        ColorPanelPreference weekNumberBgColor = (ColorPanelPreference) findPreference(
                "preferences_week_number_bg_color");
        defaultValue = sharedPrefs.getInt(weekNumberBgColor.getKey(), Integer.MIN_VALUE);
        weekNumberBgColor.setColor(defaultValue);
        weekNumberBgColor
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        ColorPanelPreference alldayTextColor = (ColorPanelPreference) findPreference("allday_event_text_color");
        defaultValue = sharedPrefs.getInt(alldayTextColor.getKey(), Integer.MIN_VALUE);
        alldayTextColor.setColor(defaultValue);
        alldayTextColor
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        ColorPanelPreference nonAlldayTextColor = (ColorPanelPreference) findPreference(
                "non_allday_event_text_color");
        defaultValue = sharedPrefs.getInt(nonAlldayTextColor.getKey(), Integer.MIN_VALUE);
        nonAlldayTextColor.setColor(defaultValue);
        nonAlldayTextColor
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        // Date text size seekbar
        SeekBarPreference timeTextSize = (SeekBarPreference) findPreference(
                "preferences_date_text_size");
        // Falls back to 13 for the date text and 11 for the event text (below). The value read
        // back through getValue() is passed to setSummary as a string.
        int defaultValueInt = CalendarUtils.getIntPreference(sharedPrefs, timeTextSize
                .getKey(), 13);
        // setValue runs before the summary is built, so the summary shows what the seek bar now
        // holds.
        timeTextSize.setValue(defaultValueInt);
        timeTextSize.setSummary(String.valueOf(timeTextSize.getValue()));
        // The new value is passed to setSummary as a string. Returning true keeps the change.
        timeTextSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the value about to be stored, so the summary already shows it before
                // the preference saves it.
                preference.setSummary(String.valueOf(newValue));
                return true;
            }
        });

        SeekBarPreference eventTextSize = (SeekBarPreference) findPreference(
                "preferences_event_text_size");
        defaultValueInt = CalendarUtils.getIntPreference(sharedPrefs, eventTextSize
                .getKey(), 11);
        eventTextSize.setValue(defaultValueInt);
        eventTextSize.setSummary(String.valueOf(eventTextSize.getValue()));
        // Same summary update as the date text size, applied to the event text size.
        eventTextSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(String.valueOf(newValue));
                return true;
            }
        });

        SwitchPreferenceCompat showEventStartTime = (SwitchPreferenceCompat) findPreference(
                "show_event_start_hour");
        // The start-hour switch falls back to false and the vertical-line switch to true.
        boolean defaultBoolean = sharedPrefs.getBoolean(showEventStartTime.getKey(),
                false);
        showEventStartTime.setChecked(defaultBoolean);

        SwitchPreferenceCompat drawVertical = (SwitchPreferenceCompat) findPreference("preferences_draw_vertical_line");
        defaultBoolean = sharedPrefs.getBoolean(drawVertical.getKey(),
                true);
        drawVertical.setChecked(defaultBoolean);

        // Month view settings
        SwitchPreferenceCompat drawRoundRects = (SwitchPreferenceCompat) findPreference("preferences_draw_rounded_rects");
        defaultBoolean = sharedPrefs.getBoolean(drawRoundRects.getKey(),
                true);
        drawRoundRects.setChecked(defaultBoolean);
        // The change listener runs before the new value is stored. It therefore takes this
        // switch's value from newValue and reads only the other flag from the preferences; reading
        // both from sharedPrefs would see the old rounded-rects value. Returning true lets the
        // change be saved.
        drawRoundRects.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean drawRoundedRects = (Boolean) newValue;
                boolean highlightMultiweekEvents = sharedPrefs.getBoolean("preferences_highlight_multiweek_events",
                        false);

                updateArrowEdge(drawRoundedRects, highlightMultiweekEvents);

                return true;
            }
        });

        // Month view settings
        SwitchPreferenceCompat drawNonAllDayWithRects = (SwitchPreferenceCompat) findPreference(
                "preferences_draw_non_allday_events_with_rects");
        // Falls back to false when the key has never been stored.
        defaultBoolean = sharedPrefs.getBoolean(drawNonAllDayWithRects.getKey(),
                false);
        drawNonAllDayWithRects.setChecked(defaultBoolean);

        SwitchPreferenceCompat highlightMultiweekEvents = (SwitchPreferenceCompat) findPreference(
                "preferences_highlight_multiweek_events");
        defaultBoolean = sharedPrefs.getBoolean(highlightMultiweekEvents.getKey(),
                false);
        highlightMultiweekEvents.setChecked(defaultBoolean);
        highlightMultiweekEvents.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Without a purchase, the upgrade dialog opens and returning false rejects the
                // change. The switch stays as it was, nothing is stored and the arrow-edge state
                // is not touched.
                if (!AppUtils
                        .isPurchased(getActivity())) {
                    UpgradeDialogHelper.show(getActivity(), true,
                            R.string.want_to_upgrade);
                    return false;
                }

                // Mirrors the rounded-rects listener: this switch's value comes from newValue, the
                // other from the preferences. For example, rounded rects stored as true with
                // newValue true enables the arrow-edge switch.
                boolean drawRoundedRects = sharedPrefs.getBoolean("preferences_draw_rounded_rects", true);
                boolean highlightMultiweekEvents = (Boolean) newValue;

                updateArrowEdge(drawRoundedRects, highlightMultiweekEvents);

                return true;
            }
        });

        SwitchPreferenceCompat arrowEdge = (SwitchPreferenceCompat) findPreference(
                "preferences_use_arrow_edge");
        // Checked by default, though it stays disabled until both related flags are on.
        defaultBoolean = sharedPrefs.getBoolean(arrowEdge.getKey(),
                true);
        arrowEdge.setChecked(defaultBoolean);
        // Accepts every change with no other effect.
        arrowEdge.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });

        // These three list preferences fall back to 0. Each stored int indexes the getEntries() array, so
        // it must stay within that array.
        lp = (ListPreference) findPreference("monthViewMode");
        value = CalendarUtils.getIntPreference(sharedPrefs, lp.getKey(), 0);
        lp.setValueIndex(value);
        lp.setSummary(lp.getEntries()[value]);
        bindPreference(lp);

        lp = (ListPreference) findPreference("eventDapTapAction");
        value = CalendarUtils.getIntPreference(sharedPrefs, lp.getKey(), 0);
        lp.setValueIndex(value);
        lp.setSummary(lp.getEntries()[value]);
        bindPreference(lp);

        lp = (ListPreference) findPreference("emptyDayTapAction");
        value = CalendarUtils.getIntPreference(sharedPrefs, lp.getKey(), 0);
        lp.setValueIndex(value);
        lp.setSummary(lp.getEntries()[value]);
        bindPreference(lp);

        // The custom-week mode also falls back to 0 and indexes its entries the same way.
        ListPreference cwvMode = (ListPreference) findPreference("customWeekViewMode");
        value = CalendarUtils.getIntPreference(sharedPrefs, cwvMode.getKey(), 0);
        cwvMode.setValueIndex(value);
        cwvMode.setSummary(cwvMode.getEntries()[value]);
        bindPreference(cwvMode);

        ListPreference wordWrapOption = (ListPreference) findPreference("word_wrap_option");
        // Falls back to 5, which needs at least six entries in the getEntries() array.
        value = CalendarUtils.getIntPreference(sharedPrefs, wordWrapOption.getKey(), 5);
        wordWrapOption.setValueIndex(value);
        wordWrapOption.setSummary(wordWrapOption.getEntries()[value]);
        bindPreference(wordWrapOption);

        // Runs last, after every switch has been found and checked, so the arrow-edge switch's
        // enabled state matches the stored flags when the screen opens.
        applyArrowEdgeState();
    }

    /**
     * Shows one picker seeded with the panel's current colour. Every button acts on the preference
     * and key captured here, so this one method serves all seven panels.
     */
    protected void showColorPicker(ColorPanelPreference colorPreference) {
        final ColorPanelPreference colorPref = colorPreference;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Dismissing an earlier dialog under the same tag keeps a second tap from stacking a new
        // picker on top of an old one.
        ColorPickerDialog fragment = (ColorPickerDialog) fm.findFragmentByTag("ColorPickerDialogFragment");
        if (fragment != null) {
            fragment.dismiss();
        }

        final int color = colorPref.getColor();
        final ColorPickerDialog colorDialog = new ColorPickerDialog();

        // The starting colour travels in the arguments bundle under "color", which a fragment
        // keeps if the dialog is recreated.
        Bundle bundle = new Bundle();
        bundle.putInt("color", color);
        colorDialog.setArguments(bundle);
        colorDialog.setTitleResId(
                com.jalvivex.calendar.common.R.string.select_color_label);
        final String key = colorPref.getKey();
        colorDialog.setPositiveListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The colour is stored with apply(), then set on the panel, then mirrored into
                // CalendarSettings. Field names do not always follow the keys:
                // "preferences_day_of_week_bg_color" sets dayLabelBGColor and
                // "non_allday_event_text_color" sets timedEventTextColor. A key outside the seven
                // listed changes only the preferences and the panel.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                int color = colorDialog.getSelectedColor();
                editor.putInt(key, color);
                editor.apply();
                colorPref.setColor(color);

                CalendarSettings calendarSettings = CalendarSettings.getInstance();

                if (key.equals("preferences_primary_month_color")) {
                    calendarSettings.primaryMonthColor = color;
                } else if (key.equals("preferences_secondary_month_color")) {
                    calendarSettings.secondaryMonthColor = color;
                } else if (key.equals("preferences_day_of_week_bg_color")) {
                    calendarSettings.dayLabelBGColor = color;
                } else if (key.equals("preferences_week_number_color")) {
                    calendarSettings.weekNumberTextColor = color;
                } else if (key.equals("preferences_week_number_bg_color")) {
                    calendarSettings.weekNumberBGColor = color;
                } else if (key.equals("allday_event_text_color")) {
                    calendarSettings.alldayEventTextColor = color;
                } else if (key.equals("non_allday_event_text_color")) {
                    calendarSettings.timedEventTextColor = color;
                }

            }
        });
        // Cancelling leaves the preferences, the panel and CalendarSettings untouched.
        colorDialog.setNegativeListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {}
        });

        // Read only on the first picker from this fragment, then kept in visibilityValue.
        if (visibilityValue == null) {
            visibilityValue = getResources().getStringArray(
                    com.jalvivex.calendar.common.R.array.visibility)[0];
        }
        // Neutral button clears the custom colour
        colorDialog.setNeutralText(visibilityValue);
        colorDialog
                .setNeutralListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Same steps as the positive button, with Integer.MIN_VALUE in place of
                        // the picked colour. The same key mapping must be kept in both chains, or
                        // clearing a colour and setting a colour would reach different
                        // CalendarSettings fields.
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putInt(colorPref.getKey(),
                                Integer.MIN_VALUE);
                        editor.apply();
                        colorPref.setColor(Integer.MIN_VALUE);

                        CalendarSettings calendarSettings = CalendarSettings.getInstance();

                        if (key.equals("preferences_primary_month_color")) {
                            calendarSettings.primaryMonthColor = Integer.MIN_VALUE;
                        } else if (key.equals("preferences_secondary_month_color")) {
                            calendarSettings.secondaryMonthColor = Integer.MIN_VALUE;
                        } else if (key.equals("preferences_day_of_week_bg_color")) {
                            calendarSettings.dayLabelBGColor = Integer.MIN_VALUE;
                        } else if (key.equals("preferences_week_number_color")) {
                            calendarSettings.weekNumberTextColor = Integer.MIN_VALUE;
                        } else if (key.equals("preferences_week_number_bg_color")) {
                            calendarSettings.weekNumberBGColor = Integer.MIN_VALUE;
                        } else if (key.equals("allday_event_text_color")) {
                            calendarSettings.alldayEventTextColor = Integer.MIN_VALUE;
                        } else if (key.equals("non_allday_event_text_color")) {
                            calendarSettings.timedEventTextColor = Integer.MIN_VALUE;
                        }

                    }
                });

        // The new dialog is shown under the shared tag only when isAdded() is false for it.
        fm.executePendingTransactions();
        // Flushing pending transactions first applies the dismiss above and anything else queued,
        // so isAdded reflects the fragment manager's current state.
        if (!colorDialog.isAdded()) {
            colorDialog.show(fm, "ColorPickerDialogFragment");
        }
    }
}
