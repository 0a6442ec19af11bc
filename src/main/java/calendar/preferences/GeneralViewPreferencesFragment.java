package calendar.preferences;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.settings.CalendarSettings;
import colorpicker.ColorPickerDialog;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.preferences.ColorPanelPreference;

/**
 * Screen for the general view settings. Each colour panel opens a shared picker dialog. A picked
 * colour is saved to sharedPrefs and copied into the CalendarSettings singleton.
 */
public class GeneralViewPreferencesFragment extends BasePreferencesFragment {
    /**
     * Filled lazily on the first picker opened and reused for every later dialog from this
     * fragment.
     */
    private String visibilityValue = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The host can be null here, so onPreferencesUpdated is only called when there is one. A
        // non-null host of another type fails the cast.
        PreferencesActivity activity = (PreferencesActivity) getActivity();
        if (activity != null) {
            activity.reloadSettings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is only set when a host exists; a null host leaves it unchanged.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.preferences_general_view_settings);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be inflated before super and before the lookups below. findPreference
        // returns null for a key missing from the XML, and the next call on it would then throw.
        setPreferencesFromResource(R.xml.general_view_preferences, rootKey);
        super.onCreatePreferences(savedInstanceState, rootKey);

        ListPreference lp = (ListPreference) findPreference("preferences_event_color_highlight_option");
        // Falls back to 1 when nothing is stored. The result is used directly as an array index on
        // the next lines.
        int value = CalendarUtils.getIntPreference(sharedPrefs, lp.getKey(),
                1);
        lp.setValueIndex(value);
        // The stored int must lie within the bounds of the P0() array, or this throws
        // ArrayIndexOutOfBoundsException.
        lp.setSummary(lp.getEntries()[value]);
        bindPreference(lp);

        ColorPanelPreference colorPanelPref = (ColorPanelPreference) findPreference(
                "preferences_today_highlight_color");
        // Integer.MIN_VALUE is the fallback when no colour is stored. The neutral button writes
        // that same value, so a cleared colour and an unset one read alike.
        int defaultValue = sharedPrefs.getInt(colorPanelPref.getKey(), Integer.MIN_VALUE);
        colorPanelPref.setColor(defaultValue);
        // Every colour panel on this screen routes its click to showColorPicker and returns true.
        colorPanelPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        colorPanelPref = (ColorPanelPreference) findPreference(
                "preferences_day_label_color");
        defaultValue = sharedPrefs.getInt(colorPanelPref.getKey(), Integer.MIN_VALUE);
        colorPanelPref.setColor(defaultValue);
        colorPanelPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        colorPanelPref = (ColorPanelPreference) findPreference(
                "preferences_weekday_color");
        defaultValue = sharedPrefs.getInt(colorPanelPref.getKey(), Integer.MIN_VALUE);
        colorPanelPref.setColor(defaultValue);
        colorPanelPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        colorPanelPref = (ColorPanelPreference) findPreference(
                "preferences_saturday_color");
        defaultValue = sharedPrefs.getInt(colorPanelPref.getKey(), Integer.MIN_VALUE);
        colorPanelPref.setColor(defaultValue);
        colorPanelPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        colorPanelPref = (ColorPanelPreference) findPreference(
                "preferences_sunday_color");
        defaultValue = sharedPrefs.getInt(colorPanelPref.getKey(), Integer.MIN_VALUE);
        colorPanelPref.setColor(defaultValue);
        colorPanelPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showColorPicker((ColorPanelPreference) preference);
                        return true;
                    }
                });

        // Allday switch
        SwitchPreferenceCompat adjustAllDayTextColor = (SwitchPreferenceCompat) findPreference("preferences_adjust_allday_text_color");
        // These fallbacks (true, false, true) only decide the initial switch state when the key
        // has no stored value.
        boolean adjustAllDayTextColorBoolean = sharedPrefs.getBoolean(adjustAllDayTextColor.getKey(), true);
        adjustAllDayTextColor.setChecked(adjustAllDayTextColorBoolean);

        SwitchPreferenceCompat dimPastEvents = (SwitchPreferenceCompat) findPreference("preferences_dim_past_events");
        boolean dimPastEventsBoolean = sharedPrefs.getBoolean(dimPastEvents.getKey(), false);
        dimPastEvents.setChecked(dimPastEventsBoolean);

        SwitchPreferenceCompat showEventLocation = (SwitchPreferenceCompat) findPreference("preferences_show_event_location");
        boolean showEventLocationBoolean = sharedPrefs.getBoolean(showEventLocation.getKey(), true);
        showEventLocation.setChecked(showEventLocationBoolean);


    }

    /**
     * Builds a picker for one colour preference. The dialog is seeded with the panel's current
     * colour, which may be Integer.MIN_VALUE.
     */
    protected void showColorPicker(ColorPanelPreference colorPreference) {
        final ColorPanelPreference colorPref = colorPreference;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // One tag serves every colour preference here, so any dialog found under it may belong to
        // a different panel.
        ColorPickerDialog fragment = (ColorPickerDialog) fm.findFragmentByTag("ColorPickerDialogFragment");
        if (fragment != null) {
            fragment.dismiss();
        }

        final int color = colorPref.getColor();
        final ColorPickerDialog colorDialog = new ColorPickerDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("color", color);
        colorDialog.setArguments(bundle);
        colorDialog.setTitleResId(
                com.jalvivex.calendar.common.R.string.select_color_label);
        // Captured once, so all three buttons act on the preference that opened this dialog.
        final String key = colorPref.getKey();
        colorDialog.setPositiveListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background. The panel and the singleton are then updated to match.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                int color = colorDialog.getSelectedColor();
                editor.putInt(key, color);
                editor.apply();
                colorPref.setColor(color);

                CalendarSettings calendarSettings = CalendarSettings.getInstance();
                // Only these five keys reach CalendarSettings. A colour panel added above without
                // a branch here is saved but leaves its singleton field stale.
                if (key.equals("preferences_today_highlight_color")) {
                    calendarSettings.todayHighlightColor = color;
                } else if (key.equals("preferences_day_label_color")) {
                    calendarSettings.dayLabelTextColor = color;
                } else if (key.equals("preferences_weekday_color")) {
                    calendarSettings.weekdayColor = color;
                } else if (key.equals("preferences_saturday_color")) {
                    calendarSettings.saturdayColor = color;
                } else if (key.equals("preferences_sunday_color")) {
                    calendarSettings.sundayColor = color;
                }

            }
        });
        // Cancelling leaves the stored colour, the panel and CalendarSettings unchanged.
        colorDialog.setNegativeListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {}
        });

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
                        // Clearing stores Integer.MIN_VALUE instead of removing the key. The same
                        // five-key chain below must stay in step with the positive listener.
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putInt(colorPref.getKey(),
                                Integer.MIN_VALUE);
                        editor.apply();
                        colorPref.setColor(Integer.MIN_VALUE);
                        CalendarSettings calendarSettings = CalendarSettings.getInstance();
                        if (key.equals("preferences_today_highlight_color")) {
                            calendarSettings.todayHighlightColor = Integer.MIN_VALUE;
                        } else if (key.equals("preferences_day_label_color")) {
                            calendarSettings.dayLabelTextColor = Integer.MIN_VALUE;
                        } else if (key.equals("preferences_weekday_color")) {
                            calendarSettings.weekdayColor = Integer.MIN_VALUE;
                        } else if (key.equals("preferences_saturday_color")) {
                            calendarSettings.saturdayColor = Integer.MIN_VALUE;
                        } else if (key.equals("preferences_sunday_color")) {
                            calendarSettings.sundayColor = Integer.MIN_VALUE;
                        }

                    }
                });

        fm.executePendingTransactions();
        if (!colorDialog.isAdded()) {
            colorDialog.show(fm, "ColorPickerDialogFragment");
        }
    }
}
