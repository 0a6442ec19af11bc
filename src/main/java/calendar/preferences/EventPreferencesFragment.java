package calendar.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.recurrence2.CalendarCursorMapper;
import ui.dialog.MaterialAlertDialogBuilder;
import upgrade.UpgradeDialogHelper;
import app.theme.ReminderUtils;

import com.android.calendar.CalendarUtils;
import app.theme.AppUtils;
import com.android.calendar.event.CustomNotificationRadioDialog;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.domain.CalendarVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Preference screen for new-event defaults: calendar, duration, reminder, availability and
 * privacy. Duration and reminder choices live in parallel minute/label lists, and the custom item
 * is always the last entry.
 */
public class EventPreferencesFragment extends BasePreferencesFragment {
    /**
     * reminderMinutes and reminderLabels are parallel: the label at index i describes the minutes
     * at index i. ensureLists builds both, and ReminderUtils may add to them later, so they must
     * always change together.
     */
    protected ArrayList reminderMinutes;
    protected ArrayList reminderLabels;
    /**
     * Duration lists follow the same pairing. 1440 minutes (a full day) comes first and the custom
     * entry comes last.
     */
    protected ArrayList durationMinutes;
    protected ArrayList durationLabels;

    @Override
    public void onDestroy() {
        super.onDestroy();

        PreferencesActivity activity = (PreferencesActivity) getActivity();

        if (activity != null) {
            activity.reloadSettings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();

        if (activity != null) {
            ActionBar supportActionBar = activity.getSupportActionBar();
            supportActionBar.setTitle(R.string.new_event_dialog_label);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.new_event_preferences, rootKey);
        super.onCreatePreferences(savedInstanceState, rootKey);

        Preference defaultCalendarPref = findPreference("defaultCalendarId");
        String name = sharedPrefs.
                getString("defaultCalendarName", null);
        // With no stored name yet, the device's default calendar is stored, name and id together,
        // so the dialog's preselected id matches the shown name. If there is no activity or no
        // default calendar, name stays null.
        if (name == null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                CalendarVO defaultCalendar = CalendarCursorMapper.getDefaultCalendar(activity);
                if (defaultCalendar != null) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    String calendarKey = "defaultCalendarName";
                    editor.putString(calendarKey, defaultCalendar.getText());
                    calendarKey = "defaultCalendarId";
                    editor.putString(calendarKey, defaultCalendar.getId());
                    editor.apply();
                    name = defaultCalendar.getText();
                }
            }
        }
        defaultCalendarPref.setSummary(name);
        defaultCalendarPref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showCalendarDialog(preference);
                        return true;
                    }
                }
        );


        SwitchPreferenceCompat enableExternalEditorSwitch =
                (SwitchPreferenceCompat) findPreference("preferences_enable_external_editor");
        // The external editor switch is off unless it was stored as on.
        boolean value =
                sharedPrefs.getBoolean(enableExternalEditorSwitch.getKey(), false);
        enableExternalEditorSwitch.setChecked(value);

        // The duration and reminder lists are read below, so ensureLists must run first.
        ensureLists();

        Preference durationPreference = findPreference("default_duration");
        int duration = getDefaultDuration();
        // The stored duration may be a custom value. It is passed to addMinutesEntry before the
        // index lookup because the label read below needs the value in the list.
        ReminderUtils.addSortedReminder(getActivity(), durationMinutes, durationLabels, duration, false);
        int i = this.durationMinutes.indexOf(duration);
        durationPreference.setSummary((CharSequence) this.durationLabels.get(i));
        durationPreference.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showDurationDialog(durationPreference);
                        return true;
                    }
                });


        Preference reminderPreference = findPreference("preferences_default_reminder");
        // Same rule as for duration: the stored reminder goes through addMinutesEntry before its
        // label is looked up.
        final int reminder = getDefaultReminder();
        ReminderUtils.addSortedReminder(this.getActivity(), this.reminderMinutes,
                this.reminderLabels, reminder, false);
        i = this.reminderMinutes.indexOf(reminder);
        reminderPreference.setSummary((CharSequence) this.reminderLabels.get(i));
        reminderPreference.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showReminderDialog(reminderPreference);
                        return true;
                    }
                });


        final ListPreference availabilityPreference =
                (ListPreference) findPreference("preferences_default_availability");
        int value_i =
                CalendarUtils.getIntPreference(this.sharedPrefs, availabilityPreference.getKey(), 0);
        // Only the first two availability labels are offered. Each entry value is its own index as
        // a string ("0", "1"), matching the int stored for this key.
        String[] LABELS = this.getResources().getStringArray(R.array.availability);
        CharSequence[] entries = new CharSequence[2];
        CharSequence[] entryValues = new CharSequence[2];

        for (i = 0; i < 2; ++i) {
            entries[i] = LABELS[i];
            entryValues[i] = String.valueOf(i);
        }

        availabilityPreference.setEntries(entries);
        availabilityPreference.setEntryValues(entryValues);
        availabilityPreference.setValueIndex(value_i);
        // The stored int is used directly as an array index here, so it has to be 0 or 1.
        availabilityPreference.setSummary(availabilityPreference.getEntries()[value_i]);
        this.bindPreference(availabilityPreference);


        final ListPreference privacyPreference =
                (ListPreference) findPreference("preferences_default_privacy");
        // No entries are set in code for privacy. The stored int, 0 when unset, is used directly
        // as an index.
        value_i =
                CalendarUtils.getIntPreference(this.sharedPrefs, privacyPreference.getKey(), 0);
        privacyPreference.setValueIndex(value_i);
        privacyPreference.setSummary(privacyPreference.getEntries()[value_i]);
        bindPreference(privacyPreference);
    }

    /**
     * Default event length in minutes, 60 when unset.
     */
    protected int getDefaultDuration() {
        return this.sharedPrefs.getInt("default_duration", 60);
    }

    /**
     * Default reminder in minutes, 10 when unset.
     */
    protected int getDefaultReminder() {
        return this.sharedPrefs.getInt("preferences_default_reminder", 10);
    }

    /**
     * `which` indexes reminderMinutes/reminderLabels. The last index opens the custom reminder
     * editor, but only for upgraded users; others get the upgrade prompt and nothing is stored.
     */
    protected void onReminderSelected(final Preference preference,
                                      DialogInterface dialog, int which) {

        dialog.dismiss();

        if (isCustomReminder(which)) {
            boolean proUpgraded = AppUtils.isPurchased(getActivity());

            if (proUpgraded) {
                final CustomNotificationRadioDialog dialogFrag = CustomNotificationRadioDialog.newInstance(false, null);

                Bundle b = new Bundle();
                b.putBoolean("all_day", false);
                b.putBoolean("window_intact", true);
                b.putBoolean("show_method", true);
                dialogFrag.setArguments(b);

                CustomNotificationRadioDialog.ReminderCallback listener = new CustomNotificationRadioDialog.
                        ReminderCallback() {
                    public void onSave(int minutes, int method) {

                        // The custom value is added to the lists so that indexOf finds its label
                        // and later dialogs can offer it.
                        ReminderUtils.addSortedReminder(getActivity(),
                                EventPreferencesFragment.this.reminderMinutes,
                                EventPreferencesFragment.this.reminderLabels, minutes, false);

                        int i = EventPreferencesFragment.this.reminderMinutes.
                                indexOf(minutes);
                        String label = (String) EventPreferencesFragment.this.
                                reminderLabels.get(i);

                        SharedPreferences.Editor editor =
                                EventPreferencesFragment.this.sharedPrefs.edit();
                        // A custom reminder also stores its method and copies the minutes to
                        // preferences_custom_reminder. A preset choice writes only
                        // preferences_default_reminder.
                        editor.putInt("preferences_default_reminder", minutes);

                        editor.putInt("preferences_default_reminder_method", method);
                        editor.putInt("preferences_custom_reminder", minutes);
                        editor.apply();
                        preference.setSummary(label);
                    }

                    public void onCancel() {
                    }
                };

                dialogFrag.setCallback(listener);

                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // If the activity is gone by now, the editor is not shown.
                if (activity != null) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    dialogFrag.show(
                            fm, "CustomNotificationDialog");
                }

            } else {
                UpgradeDialogHelper.show(getActivity(), true,
                        R.string.want_to_upgrade);
            }

        } else {
            SharedPreferences.Editor editor =
                    this.sharedPrefs.edit();
            // Preset choice: the minutes are read from the same index as the label, which keeps
            // both lists aligned.
            editor.putInt("preferences_default_reminder",
                    (Integer) this.reminderMinutes.get(which));
            editor.apply();
            String label = (String) this.reminderLabels.get(which);
            preference.setSummary(label);
        }

    }

    /**
     * `which` indexes durationMinutes/durationLabels. The last index opens a time picker for a
     * custom length, and only upgraded users get it.
     */
    protected void onDurationSelected(final Preference preference, DialogInterface dialog,
                                      int which) {

        dialog.dismiss();

        if (isCustomDuration(which)) {
            boolean proUpgraded = AppUtils.isPurchased(getActivity());
            if (proUpgraded) {
                final Time time = new Time();
                // The picker is pre-filled from the stored duration, not from the tapped item.
                int duration = getDefaultDuration();
                // Example: 90 minutes gives hr 1, min 30. 1440 gives hr 24, min 0.
                int hr = duration / 60;
                time.hour = hr;
                int min = duration % 60;
                time.minute = min;
                // a full day is shown as 00:00 in the picker and stored as 24:00
                if (hr == 24 && min == 0) {
                    time.hour = 0;
                }

                final MaterialTimePicker dialog2 = new MaterialTimePicker.Builder().setHour(time.hour).setMinute(time.minute).setTimeFormat(1).setInputMode(0).setTitleText(R.string.settings_default_event_duration_title_spinner).build();
                dialog2.addOnPositiveButtonClickListener(
                        new View.OnClickListener() {

                            public void onClick(View v) {
                                time.hour = dialog2.getHour();
                                time.minute = dialog2.getMinute();
                                // This is the inverse of the mapping above. 00:00 reads back as
                                // 1440 minutes, so a zero-length duration is never stored.
                                if (time.hour == 0 && time.minute == 0) {
                                    time.hour = 24;
                                }

                                // Example: 2:15 gives 135 minutes.
                                final int duration = time.hour * 60 + time.minute;
                                ReminderUtils.addSortedReminder(getActivity(), EventPreferencesFragment.this.
                                        durationMinutes, EventPreferencesFragment.this.durationLabels,
                                        duration, false);
                                int i = EventPreferencesFragment.this.durationMinutes.
                                        indexOf(duration);
                                SharedPreferences.Editor editor =
                                        EventPreferencesFragment.this.sharedPrefs.edit();
                                editor.putInt("default_duration",
                                        (Integer) EventPreferencesFragment.this.
                                                durationMinutes.get(i));
                                editor.apply();
                                String label =
                                        (String) EventPreferencesFragment.this.
                                                durationLabels.get(i);
                                preference.setSummary(label);
                            }
                        });

                dialog2.show(getActivity().getSupportFragmentManager(),
                        "EventDurationFrag");
            } else {
                UpgradeDialogHelper.show(getActivity(), true, R.string.want_to_upgrade);
            }
        } else {
            SharedPreferences.Editor editor =
                    this.sharedPrefs.edit();
            editor.putInt("default_duration",
                    (Integer) this.durationMinutes.get(which));
            // commit writes synchronously, unlike the apply used for the custom path.
            editor.commit();
            String label = (String) this.durationLabels.get(which);
            preference.setSummary(label);
        }

    }

    /**
     * Builds all four lists once. The null check on reminderMinutes guards every list, so all of
     * them must be assigned together. Durations copy reminder positions 5 and 8–12, which needs at
     * least 13 reminder values in that order. Result: [1440, r5, r8…r12, custom], 8 entries.
     */
    protected void ensureLists() {
        if (this.reminderMinutes == null) {
            this.reminderMinutes =
                    BasePreferencesFragment.toIntList(this.getResources(), R.array.preferences_default_reminder_values);
            this.reminderLabels =
                    BasePreferencesFragment.toStringList(this.getResources(), R.array.preferences_default_reminder_labels);
            // Integer.MAX_VALUE marks the trailing custom entry
            this.reminderMinutes.
                    add(Integer.MAX_VALUE);
            this.reminderLabels.add(this.getEditCustomNotificationTitle());
            this.durationMinutes = new ArrayList();
            this.durationLabels = new ArrayList();
            this.durationMinutes.add(1440);
            this.durationLabels.add(this.getString(R.string.edit_event_all_day_label));

            this.durationMinutes.
                    add((Integer) this.reminderMinutes.get(5));
            this.durationLabels.add((String) this.reminderLabels.get(5));

            // Inclusive bounds: five entries, positions 8 through 12.
            for (int i = 8; i <= 12; ++i) {
                this.durationMinutes.add((Integer) this.reminderMinutes.get(i));
                this.durationLabels.add((String) this.reminderLabels.get(i));
            }

            this.durationMinutes.add(Integer.MAX_VALUE);
            this.durationLabels.add(this.getEditCustomNotificationTitle());
        }

    }

    /**
     * The custom item is recognised by position (last index), not by its MAX_VALUE minutes.
     */
    protected boolean isCustomReminder(int index) {
        ensureLists();
        return index == this.reminderLabels.size() - 1;
    }

    protected boolean isCustomDuration(int index) {
        ensureLists();
        return index == this.durationLabels.size() - 1;
    }

    /**
     * Shows the reminder choices with the stored value preselected. The only button cancels, and
     * tapping an item hands off to onReminderSelected, which dismisses the dialog.
     */
    protected void showReminderDialog(final Preference preference) {
        this.ensureLists();
        FragmentActivity activity = this.getActivity();
        if (activity == null) return;

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity);
        alertDialog.setTitle(this.getString(R.string.preferences_default_reminder_dialog));
        alertDialog.setPositiveButton(android.R.string.cancel, null);
        final int reminder = this.getDefaultReminder();
        ArrayList reminderLabels = this.reminderLabels;
        ArrayList reminderMinutes = this.reminderMinutes;
        int i = ReminderUtils.indexOfMinutes(reminderMinutes, reminder);
        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, reminderLabels);
        alertDialog.setSingleChoiceItems(adapter, i, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EventPreferencesFragment.this.
                        onReminderSelected(preference, dialog, which);
            }
        });

        Dialog dialog2 = alertDialog.show();
        dialog2.setCanceledOnTouchOutside(true);
    }

    /**
     * Does nothing when there is no activity or no calendar. Ids are compared as strings. If the
     * stored id (default "1") matches no calendar, the first entry is preselected.
     */
    protected void showCalendarDialog(final Preference preference) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        final List<CalendarVO> calendars = CalendarCursorMapper.getCalendars(activity);

        if (calendars == null || calendars.size() <= 0) {
            return;
        }

        int length = calendars.size();
        String calendarId = sharedPrefs.getString("defaultCalendarId", "1");
        String[] entries = new String[length];
        int index = 0;

        for (int i = 0; i < length; i++) {
            CalendarVO aCalendar = calendars.get(i);
            entries[i] = calendars.get(i).getTitle();

            if (aCalendar.getId().equals(calendarId)) {
                index = i;
            }
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        builder.setTitle(R.string.default_calendar);
        builder.setPositiveButton(android.R.string.cancel, null);

        builder.setSingleChoiceItems(entries, index,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // `index` is a position in the list loaded when the dialog opened.
                        CalendarVO aCalendar = calendars.get(index);

                        SharedPreferences.Editor editor = sharedPrefs.edit();

                        String calendarKey = "defaultCalendarId";
                        editor.putString(calendarKey, aCalendar.getId());

                        calendarKey = "defaultCalendarName";
                        editor.putString(calendarKey, aCalendar.getText());
                        editor.apply();

                        dialog.dismiss();

                        preference.setSummary(aCalendar.getText());
                    }
                });

        Dialog alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Shows the duration choices with the stored value preselected and the preference's title as
     * dialog title. Selection goes to onDurationSelected.
     */
    protected void showDurationDialog(final Preference preference) {
        this.ensureLists();
        FragmentActivity activity = this.getActivity();
        if (activity == null) return;

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity);
        alertDialog.setTitle(preference.getTitle());
        alertDialog.setPositiveButton(android.R.string.cancel, null);

        final int duration = this.getDefaultDuration();
        ArrayList durationLabels = this.durationLabels;
        ArrayList durationMinutes = this.durationMinutes;
        int i = ReminderUtils.indexOfMinutes(durationMinutes, duration);

        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, durationLabels);
        alertDialog.setSingleChoiceItems(adapter, i, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EventPreferencesFragment.this.onDurationSelected(preference, dialog, which);
            }
        });

        Dialog dialog2 = alertDialog.show();
        dialog2.setCanceledOnTouchOutside(true);
    }
}
