/*
 * Builds the day and week view settings screen and keeps its preferences, summaries and enabled
 * states in step with the stored values. onCreatePreferences inflates the screen, copies each
 * stored value from sharedPrefs into its preference and attaches listeners. Business hours and
 * colors are written to storage here, through pickers, rather than by the preferences themselves.
 * The indentation threshold is enabled only when overlapping events are stacked (mode 0), and the
 * indent switch only when business hours are on as well. Closing the screen asks the host activity
 * to reload its settings.
 */
package calendar.preferences;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.settings.CalendarSettings;
import colorpicker.ColorPickerDialog;
import com.android.calendar.CalendarUtils;
import app.theme.AppUtils;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.jalvivex.vera.calendarplus.preferences.IntegerListPreference;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.preferences.ColorPanelPreference;

public class DayWeekPreferencesFragment extends BasePreferencesFragment {

  /**
   * Both hold today's date with minute and second zeroed, so toMillis formats just the chosen
   * hour; the pickers change only the hour field.
   */
  private Time businessStartTime;
  private Time businessEndTime;
  /**
   * Neutral button label for the color picker, read from resources once and then reused.
   */
  private String visibilityText = null;
  /**
   * Enables the indent-by-original-start switch only when both flags are true; e.g. business hours
   * on but overlap mode 1 gives false.
   */
  private void setIndentSwitchEnabled(boolean businessHoursEnabled, boolean stackOverlap) {
    SwitchPreferenceCompat indentByOriginalStart = (SwitchPreferenceCompat) findPreference(
        "preferences_indent_events_by_original_start_time");
    boolean enableIndent = businessHoursEnabled && stackOverlap;
    if (enableIndent) {
      indentByOriginalStart.setEnabled(true);
    } else {
      indentByOriginalStart.setEnabled(false);
    }
  }

  /**
   * Used by the overlap listener: the new mode arrives as an argument, while business hours is
   * read from storage.
   */
  private void refreshIndentSwitchFromBusinessHours(boolean stackOverlap) {
    boolean businessHoursEnabled = sharedPrefs.getBoolean("preferences_enable_business_hours", false);
    setIndentSwitchEnabled(businessHoursEnabled, stackOverlap);
  }

  /**
   * The counterpart of the method above. The new business-hours value comes in as an argument and
   * the overlap mode is read from storage. A changed preference is not stored until its listener
   * returns true, so only the other value can come from sharedPrefs.
   */
  private void updateIndentSwitchFromOverlap(boolean businessHoursEnabled) {
    int overlapMode = sharedPrefs.getInt("preference_overlapping_events_display", 0);
    setIndentSwitchEnabled(businessHoursEnabled, overlapMode == 0);
  }

  protected String[] overlappingDisplayOptions = null;

  /**
   * Must run before buildOverlappingDisplayValues, which reads the array stored here.
   */
  private CharSequence[] loadOverlappingDisplayOptions() {
    overlappingDisplayOptions =
        getActivity().getResources().getStringArray(com.jalvivex.calendar.common.R.array.overlapping_events_display_options);
    return overlappingDisplayOptions;
  }

  /**
   * Values are "0", "1", … matching each entry's index, so a stored int serves both as the list
   * value and as an index into the entries.
   */
  private CharSequence[] buildOverlappingDisplayValues() {
    int size = overlappingDisplayOptions.length;
    CharSequence[] values = new CharSequence[size];
    for (int i = 0; i < size; i++) {
      values[i] = String.valueOf(i);
    }
    return values;
  }

  /**
   * Zero is shown as a bare "0". Any other count goes through the minutes plural; e.g. 30 selects
   * the plural form for 30 and fills in the number.
   */
  private String formatIndentThreshold(int minutes) {
    if (minutes == 0) {
      return "0";
    }

    return String.format(getActivity().getResources().getQuantityString(R.plurals.Nminutes, minutes), minutes);
  }

  /**
   * Applies both stored values at once; called once the screen is built so the switch starts in
   * the right state.
   */
  private void updateIndentSwitchState() {
    boolean businessHoursEnabled = sharedPrefs.getBoolean("preferences_enable_business_hours", false);
    int overlapMode = sharedPrefs.getInt("preference_overlapping_events_display", 0);
    setIndentSwitchEnabled(businessHoursEnabled, overlapMode == 0);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The cast assumes the host is a PreferencesActivity; reloading lets it pick up what this
    // screen saved.
    PreferencesActivity activity = (PreferencesActivity) getActivity();
    if (activity != null) {
      activity.reloadSettings();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null) {
      // Sets the title each time the screen comes back to the front.
      activity.getSupportActionBar().setTitle(R.string.preferences_day_and_week_view);
    }
  }

  @Override
  public void onCreatePreferences(Bundle bundle, String rootKey) {
    setPreferencesFromResource(R.xml.day_and_week_view_preferences, rootKey);
    // sharedPrefs is only assigned by this super call, so every read of it below must come after
    // it.
    super.onCreatePreferences(bundle, rootKey);

    // Preferred business hours
    SwitchPreferenceCompat businessHourEnablePreference = (SwitchPreferenceCompat) findPreference(
        "preferences_enable_business_hours");
    businessHourEnablePreference.setChecked(sharedPrefs.getBoolean(businessHourEnablePreference.getKey(), false));
    businessHourEnablePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference pref, Object newValue) {
        // The new switch state comes from newValue, since it is not yet stored when this runs.
        boolean enabled = (boolean) newValue;
        updateIndentSwitchFromOverlap(enabled);
        return true;
      }
    });

    Preference businessStartHourPreference = findPreference("preferences_business_start_hour");
    // Defaults to 7 when nothing is stored; the end hour defaults to 22.
    int start_hour = sharedPrefs.getInt(businessStartHourPreference.getKey(), 7);
    businessStartTime = new Time();
    businessStartTime.setToNow();
    businessStartTime.second = 0;
    businessStartTime.minute = 0;
    businessStartTime.hour = start_hour;

    int hourFlag;
    // Shows only the time, in the device's 12- or 24-hour style; e.g. hour 7 formats as a
    // time-only string for 7:00 in that style.
    if (AppUtils.is24HourFormat(getActivity())) {
      hourFlag = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR;
    } else {
      hourFlag = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR;
    }
    businessStartHourPreference.setSummary(DateUtils.formatDateTime(getActivity(), businessStartTime.toMillis(true), hourFlag));
    businessStartHourPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference pref) {
        showHourPicker(true);

        return true;
      }
    });

    Preference businessEndHourPreference = findPreference("preferences_business_end_hour");
    int end_hour = sharedPrefs.getInt(businessEndHourPreference.getKey(), 22);
    businessEndTime = new Time();
    businessEndTime.setToNow();
    businessEndTime.second = 0;
    businessEndTime.minute = 0;
    businessEndTime.hour = end_hour;

    businessEndHourPreference.setSummary(DateUtils.formatDateTime(getActivity(), businessEndTime.toMillis(true), hourFlag));
    businessEndHourPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference pref) {
        showHourPicker(false);

        return true;
      }
    });

    final SeekBarPreference eventTextSize = (SeekBarPreference) findPreference(
        "preferences_day_and_week_event_text_size");
    // Defaults to 12. The summary shows the raw number, and the listener below keeps it in step
    // with the slider.
    int size = CalendarUtils.getIntPreference(sharedPrefs, eventTextSize.getKey(), 12);
    eventTextSize.setValue(size);
    eventTextSize.setSummary(String.valueOf(eventTextSize.getValue()));

    eventTextSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        preference.setSummary(String.valueOf(o));
        return true;
      }
    });

    IntegerListPreference timedEventsAsAllDayPreference = (IntegerListPreference) findPreference(
        "preferences_timed_events_as_allday");
    // The list holds string values, so the stored int is converted before being set;
    // bindPreference then derives the summary from it.
    timedEventsAsAllDayPreference.setValue(
        String.valueOf(sharedPrefs.getInt(timedEventsAsAllDayPreference.getKey(), 0)));
    bindPreference(timedEventsAsAllDayPreference);

    SwitchPreferenceCompat keepEventMinutePreferences = (SwitchPreferenceCompat) this.findPreference(
        "preferences_keep_event_minute_when_pasting");
    // This switch defaults to on when nothing is stored.
    keepEventMinutePreferences.setChecked(sharedPrefs.getBoolean(keepEventMinutePreferences.getKey(), true));

    final SeekBarPreference indentationThreshold = (SeekBarPreference) findPreference(
        "preferences_indentation_events_threshold");
    // Defaults to 30 minutes; the summary goes through formatIndentThreshold, as it does in the
    // listener.
    int indentThresholdSize = CalendarUtils.getIntPreference(sharedPrefs, indentationThreshold.getKey(), 30);
    indentationThreshold.setValue(indentThresholdSize);
    indentationThreshold.setSummary(formatIndentThreshold(indentationThreshold.getValue()));

    indentationThreshold.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        preference.setSummary(formatIndentThreshold((int) o));
        return true;
      }
    });

    SwitchPreferenceCompat indentByOriginalStartTime = (SwitchPreferenceCompat) this.findPreference(
        "preferences_indent_events_by_original_start_time");
    indentByOriginalStartTime.setChecked(sharedPrefs.getBoolean(indentByOriginalStartTime.getKey(), false));

    final IntegerListPreference overlappingEventsDisplay = (IntegerListPreference) this.findPreference(
        "preference_overlapping_events_display");
    // Entries and values must be set before setValueIndex. The stored value must be below the
    // number of options, or the index lookups here and in the listener throw.
    overlappingEventsDisplay.setEntries(loadOverlappingDisplayOptions());
    overlappingEventsDisplay.setEntryValues(buildOverlappingDisplayValues());
    int overlappingDisplayValue = sharedPrefs.getInt(overlappingEventsDisplay.getKey(), 0);
    overlappingEventsDisplay.setValueIndex(overlappingDisplayValue);
    overlappingEventsDisplay.setSummary(overlappingEventsDisplay.getEntries()[overlappingDisplayValue]);
    overlappingEventsDisplay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        int value = Integer.parseInt(String.valueOf(o));
        // Indentation only applies when overlapping events are shown stacked (option 0)
        boolean stackOverlap = value == 0;
        indentationThreshold.setEnabled(stackOverlap);
        refreshIndentSwitchFromBusinessHours(stackOverlap);
        // Because values equal indices, the parsed value picks the entry label directly.
        overlappingEventsDisplay.setSummary(overlappingEventsDisplay.getEntries()[value]);
        return true;
      }
    });
    // Sets the starting enabled states from the stored values, using the same rules the listeners
    // apply on change.
    indentationThreshold.setEnabled(overlappingDisplayValue == 0);
    updateIndentSwitchState();

    ColorPanelPreference primaryBGColor = (ColorPanelPreference) findPreference("preferences_primary_bg_color");
    // Integer.MIN_VALUE is the default when no color is stored; it is the same value the picker's
    // neutral button writes.
    primaryBGColor.setColor(sharedPrefs.getInt(primaryBGColor.getKey(), Integer.MIN_VALUE));
    primaryBGColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference pref) {
        showColorPicker((ColorPanelPreference) pref);
        return true;
      }
    });

    ColorPanelPreference pastBGColor = (ColorPanelPreference) findPreference("preferences_past_timeline_bg_color");
    pastBGColor.setColor(sharedPrefs.getInt(pastBGColor.getKey(), Integer.MIN_VALUE));
    pastBGColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference pref) {
        showColorPicker((ColorPanelPreference) pref);
        return true;
      }
    });

    ColorPanelPreference hourBGColor = (ColorPanelPreference) findPreference("preferences_hour_bg_color");
    hourBGColor.setColor(sharedPrefs.getInt(hourBGColor.getKey(), Integer.MIN_VALUE));
    hourBGColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference pref) {
        showColorPicker((ColorPanelPreference) pref);
        return true;
      }
    });

    ColorPanelPreference hourTextColor = (ColorPanelPreference) findPreference("preferences_hour_text_color");
    hourTextColor.setColor(sharedPrefs.getInt(hourTextColor.getKey(), Integer.MIN_VALUE));
    hourTextColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference pref) {
        showColorPicker((ColorPanelPreference) pref);
        return true;
      }
    });
  }

  /**
   * Adjusts the end hour against the start, stores both hours, then refreshes both summaries from
   * the in-memory Time fields.
   */
  protected void saveBusinessHours() {
    SharedPreferences.Editor editor = sharedPrefs.edit();

    // We need to fix these scenarios here
    // when start == end
    // when start > 12
    // when start > end
    if (businessStartTime.hour >= businessEndTime.hour && businessEndTime.hour != 0) {
      // Worked cases: start 9 and end 9 gives end 22; start 15 and end 10 gives end 22; start 23
      // and end 8 gives end 0. An end of 0 skips this block, so start 20 with end 0 is kept.
      if (businessStartTime.hour > 12) {
        if (businessStartTime.hour >= 22) {
          businessEndTime.hour = 0;
        } else {
          businessEndTime.hour = 22;
        }
      } else {
        businessEndTime.hour = 22;
      }
    }

    // Any end hour past 23 wraps to 0.
    if (businessEndTime.hour > 23) {
      businessEndTime.hour = 0;
    }

    editor.putInt("preferences_business_start_hour", businessStartTime.hour);
    editor.putInt("preferences_business_end_hour", businessEndTime.hour);

    // apply writes in the background; the summaries below come from the Time fields, not from
    // storage.
    editor.apply();

    int hourFlag;
    if (AppUtils.is24HourFormat(getActivity())) {
      hourFlag = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR;
    } else {
      hourFlag = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR;
    }
    findPreference("preferences_business_start_hour").setSummary(DateUtils.formatDateTime(getActivity(), businessStartTime.toMillis(true), hourFlag));
    findPreference("preferences_business_end_hour").setSummary(DateUtils.formatDateTime(getActivity(), businessEndTime.toMillis(true), hourFlag));
  }

  protected void showHourPicker(boolean isStart) {

    // The minute passed is the 0 set in onCreatePreferences, since the confirm handler takes only
    // the hour.
    int hour = isStart ? businessStartTime.hour : businessEndTime.hour;
    int min = isStart ? businessStartTime.minute : businessEndTime.minute;
    // 1 selects the 24-hour clock, 0 the 12-hour clock
    int clockFormat;
    if (AppUtils.is24HourFormat(getActivity())) {
      clockFormat = 1;
    } else {
      clockFormat = 0;
    }
    final MaterialTimePicker timePicker =
        new MaterialTimePicker.Builder()
            .setHour(hour)
            .setMinute(min)
            .setTimeFormat(clockFormat)
            .setInputMode(0)
            .build();

    timePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the hour is taken. saveBusinessHours may still move the end hour; e.g. choosing
        // start 15 while the end is 10 stores an end of 22.
        if (isStart) {
          businessStartTime.hour = timePicker.getHour();
        } else {
          businessEndTime.hour = timePicker.getHour();
        }
        saveBusinessHours();
      }
    });

    FragmentManager fm = getActivity().getSupportFragmentManager();
    timePicker.show(fm, "hourPickerDialogFragment");
  }

  protected void showColorPicker(final ColorPanelPreference colorPreference) {
    FragmentManager fm = getActivity().getSupportFragmentManager();
    // Dismisses any picker already shown under this tag so two never stack.
    final DialogFragment oldPicker = (ColorPickerDialog) fm.findFragmentByTag("ColorPickerDialogFragment");
    if (oldPicker != null) {
      oldPicker.dismiss();
    }
    final int defaultColor = colorPreference.getColor();
    final ColorPickerDialog pickerDialog = new ColorPickerDialog();

    Bundle args = new Bundle();
    // Seeds the dialog with the panel's current color under the "color" key.
    args.putInt("color", defaultColor);
    pickerDialog.setArguments(args);

    pickerDialog.setTitleResId(com.jalvivex.calendar.common.R.string.select_color_label);

    final String prefKey = colorPreference.getKey();
    // On confirm: store the chosen color, update the panel, and copy the color into the matching
    // CalendarSettings field so the in-memory settings change at once. Each of the four keys maps
    // to exactly one field, as listed below.
    pickerDialog.setPositiveListener(new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        int newPrimaryColor = pickerDialog.getSelectedColor();
        editor.putInt(prefKey, newPrimaryColor);

        editor.apply();

        colorPreference.setColor(newPrimaryColor);

        CalendarSettings settings = CalendarSettings.getInstance();
        if (prefKey.equals("preferences_primary_bg_color")) {
          settings.weekNumberTextColor = newPrimaryColor;
        } else if (prefKey.equals("preferences_past_timeline_bg_color")) {
          settings.monthHeaderColor = newPrimaryColor;
        } else if (prefKey.equals("preferences_hour_bg_color")) {
          settings.gridLineColor = newPrimaryColor;
        } else if (prefKey.equals("preferences_hour_text_color")) {
          settings.headerBGColor = newPrimaryColor;
        }
      }
    });

    pickerDialog.setNegativeListener(new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    if (visibilityText == null) {
      // Uses the first entry of the visibility array as the neutral button label.
      visibilityText = this.getResources().getStringArray(com.jalvivex.calendar.common.R.array.visibility)[0];
    }
    pickerDialog.setNeutralText(visibilityText);

    // The neutral button resets the preference to Integer.MIN_VALUE, the value also used as the
    // default when nothing is stored. It mirrors that value into CalendarSettings in the same way
    // as confirm does.
    pickerDialog.setNeutralListener(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        int newPrimaryColor = Integer.MIN_VALUE;
        editor.putInt(colorPreference.getKey(), newPrimaryColor);

        editor.apply();

        colorPreference.setColor(newPrimaryColor);

        CalendarSettings settings = CalendarSettings.getInstance();

        if (prefKey.equals("preferences_primary_bg_color")) {
          settings.weekNumberTextColor = newPrimaryColor;
        } else if (prefKey.equals("preferences_past_timeline_bg_color")) {
          settings.monthHeaderColor = newPrimaryColor;
        } else if (prefKey.equals("preferences_hour_bg_color")) {
          settings.gridLineColor = newPrimaryColor;
        } else if (prefKey.equals("preferences_hour_text_color")) {
          settings.headerBGColor = newPrimaryColor;
        }
      }
    });

    // Runs the pending dismiss and any queued show so that isAdded reflects the current state
    // before deciding whether to show.
    fm.executePendingTransactions();

    if (!pickerDialog.isAdded()) {
      pickerDialog.show(fm, "ColorPickerDialogFragment");
    }
  }
}
