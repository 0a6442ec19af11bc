/*
 * Builds the alerts settings screen: the alerts switch, ringtone, vibrate, popup, per-event snooze
 * and default snooze rows, backed by the inherited sharedPrefs. Ringtone handling depends on
 * SdkVersion.hasNotificationChannels(). When it is true, the sound is read from the alerts
 * notification channel and the row opens the system channel settings; pendingChannelReturn makes
 * onResume read the sound again on return. Otherwise the row opens the system ringtone picker with
 * request code 0, and onActivityResult hands the result to handleRingtonePicked. Default snooze
 * uses parallel minute and label lists from ensureLists: showSnoozeDialog leads to
 * onSnoozeSelected, which stores a listed value or, for the last row and only when purchased,
 * opens a reused TimePickerDialog.
 */
package calendar.preferences;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Time;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.theme.SdkVersion;
import upgrade.UpgradeDialogHelper;
import ui.dialog.MaterialAlertDialogBuilder;
import app.theme.ReminderUtils;

import com.android.calendar.CalendarUtils;
import app.theme.AppUtils;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;

public class NotificationPreferencesFragment extends BasePreferencesFragment {
    /**
     * Parallel lists: index i of a minutes list belongs to index i of its labels list. All four
     * are built together by ensureLists.
     */
    protected ArrayList reminderMinutes;
    protected ArrayList reminderLabels;
    protected ArrayList snoozeMinutes;
    protected ArrayList snoozeLabels;
    /**
     * Created on the first custom snooze pick and reused afterwards; later picks only reset its
     * initial time.
     */
    protected TimePickerDialog timePicker;
    /**
     * Set when the channel settings screen is launched. onResume checks it so the channel sound is
     * re-read only after that visit.
     */
    private boolean pendingChannelReturn;

    @Override
    public void onDestroy() {
        // Asks the host activity to reload its settings once this screen is gone. The cast assumes
        // the host is a PreferencesActivity.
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
            supportActionBar.setTitle(R.string.preferences_alerts_title);
        }

        if (pendingChannelReturn) {
            pendingChannelReturn = false;

            if (SdkVersion.hasNotificationChannels()) {
                String key = "ringtoneName";
                Preference ringtonePref = findPreference(key);

                // Reads the alerts channel's current sound, which may have been changed in system
                // settings. The stored URI and name are updated only when the channel has a sound.
                NotificationManager nm = (NotificationManager)
                        getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                String alertsChannelId = CalendarUtils.getAlertsChannelId(getActivity());
                NotificationChannel channel = nm.getNotificationChannel(alertsChannelId);
                Uri ringtoneUri = channel.getSound();
                if (ringtoneUri != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);

                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    key = "preferences_alerts_ringtone";
                    editor.putString(key, ringtoneUri.toString());
                    key = "ringtoneName";
                    if (ringtone != null) {
                        editor.putString(key, ringtone.getTitle(getActivity()));
                    }
                    editor.commit();
                }

                // If the channel had no sound, the summary keeps the previously stored name.
                key = "ringtoneName";
                ringtonePref.setSummary(sharedPrefs.getString(key, ""));
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.notification_preferences, rootKey);
        super.onCreatePreferences(savedInstanceState, rootKey);

        // The alerts switch defaults to on when never saved.
        String key = "preferences_alerts";
        SwitchPreferenceCompat alertsPref = (SwitchPreferenceCompat) findPreference(key);
        String string = alertsPref.getKey();
        boolean defaultValue = sharedPrefs.getBoolean(string, true);
        alertsPref.setChecked(defaultValue);

        key = "ringtoneName";
        Preference ringtonePref = findPreference(key);

        // With channels, the channel is the source of the sound. Its URI and title are copied into
        // the stored keys each time the screen is built, so the summary below reflects the
        // channel.
        if (SdkVersion.hasNotificationChannels()) {
            NotificationManager nm = (NotificationManager)
                    getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            String alertsChannelId = CalendarUtils.getAlertsChannelId(getActivity());
            NotificationChannel channel = nm.getNotificationChannel(alertsChannelId);
            Uri ringtoneUri = channel.getSound();
            if (ringtoneUri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("preferences_alerts_ringtone", ringtoneUri.toString());
                if (ringtone != null) {
                    editor.putString("ringtoneName", ringtone.getTitle(getActivity()));
                }
                editor.apply();
            }
        } else {
            // Without channels, the system default notification sound is seeded only when no tone
            // is stored and the user never chose one. Any exception during the lookup is ignored
            // and leaves the stored values unchanged.
            key = "preferences_alerts_ringtone";
            String toneString = sharedPrefs.getString(key, null);
            boolean explicit = sharedPrefs.getBoolean(
                    "alarm_set_explicitly_by_user", false);
            if (toneString == null && !explicit) {
                try {
                    Uri toneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
                            RingtoneManager.TYPE_NOTIFICATION);
                    if (toneUri != null) {
                        Ringtone aRingtone = RingtoneManager.getRingtone(getActivity(), toneUri);
                        if (aRingtone != null) {
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putString("preferences_alerts_ringtone", toneUri.toString());

                            editor.putString("ringtoneName",
                                    aRingtone.getTitle(getActivity()));
                            editor.apply();
                        }
                    }
                } catch (Exception e) {

                }
            }
        }

        // Shows an empty summary when no ringtone name has ever been stored.
        String ringtoneName = sharedPrefs
                .getString("ringtoneName", "");
        ringtonePref.setSummary(ringtoneName);

        ringtonePref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preferencex) {
                        if (SdkVersion.hasNotificationChannels()) {
                            // Set before launching system settings, so the next onResume re-reads
                            // the channel sound.
                            pendingChannelReturn = true;

                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE,
                                            getActivity().getPackageName())
                                    .putExtra(Settings.EXTRA_CHANNEL_ID,
                                            CalendarUtils.getAlertsChannelId(getActivity()));

                            startActivity(intent);
                        } else {
                            showRingtonePicker();
                        }

                        return true;
                    }
                }
        );

        key = "preferences_alerts_vibrate";
        SwitchPreferenceCompat vibratePref = (SwitchPreferenceCompat) findPreference(key);
        // Vibrate and popup both default to on when never saved.
        defaultValue = sharedPrefs.getBoolean(vibratePref.getKey(), true);
        vibratePref.setChecked(defaultValue);

        key = "preferences_alerts_popup";
        SwitchPreferenceCompat popupPref = (SwitchPreferenceCompat) findPreference(key);
        defaultValue = sharedPrefs.getBoolean(popupPref.getKey(), true);
        popupPref.setChecked(defaultValue);

        key = "preferences_snooze_per_event";
        final SwitchPreferenceCompat snoozePref = (SwitchPreferenceCompat) findPreference(key);
        defaultValue = sharedPrefs.getBoolean(snoozePref.getKey(), false);
        snoozePref.setChecked(defaultValue);
        snoozePref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    // Turning per-event snooze on requires a purchase. Returning false rejects the
                    // change, so the switch stays off and the upgrade dialog is shown instead.
                    // Turning it off is always allowed.
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean v = (Boolean) newValue;
                        if (v) {
                            boolean pro = AppUtils.isPurchased(getActivity());
                            if (!pro) {
                                UpgradeDialogHelper.show(getActivity(), true, R.string.want_to_upgrade);
                                return false;
                            }
                        }

                        return true;
                    }
                }
        );
        Preference defaultSnoozePref = findPreference("preferences_default_snooze");
        // The lists must exist before addSortedReminder merges the stored snooze into them.
        // indexOf must then find the value, or get would throw.
        final int snooze = this.getDefaultSnooze();
        this.ensureLists();
        ReminderUtils.addSortedReminder(this.getActivity(), this.snoozeMinutes, this.snoozeLabels, snooze, false);
        int i = this.snoozeMinutes.indexOf(snooze);
        defaultSnoozePref.setSummary(String.valueOf(this.snoozeLabels.get(i)));
        defaultSnoozePref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preferencex) {
                        showSnoozeDialog(defaultSnoozePref);
                        return true;
                    }
                }
        );
    }

    protected int getDefaultSnooze() {
        // Returns the stored default snooze in minutes, or 5 when none was saved.
        return this.sharedPrefs.getInt("preferences_default_snooze", 5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, and request code 0 matches the one used in showRingtonePicker.
        // Cancelled picks change nothing.
        if (resultCode == -1 && requestCode == 0) {
            this.handleRingtonePicked(data);
        }

    }

    protected void handleRingtonePicked(Intent data) {
        if (this.getActivity() != null && data != null) {
            // The picker returns a null URI for the silent choice. The null is then stored as the
            // ringtone, and the name stays null.
            Uri uri =
                    (Uri) data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
            String uriString = uri == null ? null : uri.toString();
            Ringtone r = RingtoneManager.getRingtone(this.getActivity(), uri);
            String name = null;
            if (uri != null && r != null) {
                name = r.getTitle(this.getActivity());
            }

            SharedPreferences.Editor editor = this.sharedPrefs.edit();
            editor.putString("preferences_alerts_ringtone", uriString);
            // Marks the choice as the user's own, so onCreatePreferences and showRingtonePicker
            // stop re-seeding the system default, even when silent was chosen.
            editor.putBoolean("alarm_set_explicitly_by_user", true);
            editor.putString("ringtoneName", name);
            editor.commit();
            String key = "ringtoneName";
            Preference ringtonePref = findPreference(key);
            ringtonePref.setSummary(name);
        }

    }

    /**
     * Handles a row tap in the snooze dialog. which indexes snoozeMinutes because the adapter
     * shows snoozeLabels in the same order.
     */
    protected void onSnoozeSelected(final Preference preference, DialogInterface dialog,
                                    int which) {
        dialog.dismiss();
        if (this.isCustomSnooze(which)) {
            boolean pro = AppUtils.isPurchased(this.getActivity());
            if (pro) {
                final Time time = new Time();
                FragmentManager fm = ((AppCompatActivity) this.getActivity()).getSupportFragmentManager();
                // Splits the stored snooze into the picker's start time. Example: 90 minutes opens
                // at 1:30.
                int defaultDuration =
                        this.sharedPrefs.
                                getInt("preferences_default_snooze", 5);
                int hr = defaultDuration / 60;
                int min = defaultDuration % 60;
                time.hour = hr;
                time.minute = min;
                // The listener is attached only on first creation. It keeps the preference and the
                // lists captured then, and later picks reuse it with a new start time.
                if (this.timePicker == null) {
                    this.timePicker = TimePickerDialog.newInstance(
                            new TimePickerDialog.OnTimeSetListener() {
                                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute,
                                                      int second) {

                                    // The picked clock time becomes minutes and the seconds are
                                    // dropped. Example: 1:15 gives 75, which is merged into the
                                    // lists and stored as both the default and the custom snooze.
                                    int duration = hourOfDay * 60 + minute;
                                    ReminderUtils.addSortedReminder(getActivity(), NotificationPreferencesFragment.this.
                                            snoozeMinutes, NotificationPreferencesFragment.this.
                                            snoozeLabels, duration, false);
                                    int i = NotificationPreferencesFragment.this.snoozeMinutes.indexOf(duration);
                                    String label =
                                            (String) NotificationPreferencesFragment.this.snoozeLabels.get(i);
                                    SharedPreferences.Editor editor =
                                            NotificationPreferencesFragment.this.sharedPrefs.edit();
                                    String key = "preferences_default_snooze";
                                    editor.putInt(key, duration);
                                    key = "preferences_custom_snooze";
                                    editor.putInt(key, duration);
                                    editor.commit();
                                    preference.setSummary(label);
                                }
                            }, time.hour, time.minute, 0, true
                    );
                } else {
                    timePicker.setInitialSelection(hr, min);
                }

                // Flushes queued fragment transactions so isAdded also sees a show still pending
                // from an earlier tap, which keeps the picker from being shown twice.
                fm.executePendingTransactions();
                if (timePicker != null && !timePicker.isAdded()) {
                    timePicker.show(fm, "timePickerDialogFragment");
                }
            } else {
                UpgradeDialogHelper.show(getActivity(), true, R.string.want_to_upgrade);
            }
        } else {
            // Listed rows store the minutes directly; commit writes them synchronously.
            SharedPreferences.Editor editor =
                    this.sharedPrefs.edit();
            editor.putInt("preferences_default_snooze",
                    (Integer) this.snoozeMinutes.get(which));
            editor.commit();
            String label = (String) this.snoozeLabels.get(which);
            preference.setSummary(label);
        }

    }

    /**
     * Built once, guarded by reminderMinutes being null. The snooze list takes reminder indexes 2
     * through 10, nine entries, then the custom row. The reminder resource arrays therefore need
     * at least 11 entries, and the custom row starts at index 9.
     */
    protected void ensureLists() {
        if (this.reminderMinutes == null) {
            this.reminderMinutes =
                    toIntList(this.getResources(), R.array.preferences_default_reminder_values);
            this.reminderLabels =
                    toStringList(this.getResources(), R.array.preferences_default_reminder_labels);
            // Integer.MAX_VALUE marks the trailing custom entry
            this.reminderMinutes.
                    add(Integer.MAX_VALUE);
            this.reminderLabels.add(this.getEditCustomNotificationTitle());
            this.snoozeMinutes = new ArrayList();
            this.snoozeLabels = new ArrayList();

            for (int i = 2; i < 11; ++i) {
                this.snoozeMinutes.add(this.reminderMinutes.get(i));
                this.snoozeLabels.add(this.reminderLabels.get(i));
            }

            this.snoozeMinutes.add(Integer.MAX_VALUE);
            this.snoozeLabels.add(this.getEditCustomNotificationTitle());
        }

    }

    /**
     * The custom row is the last one. Entries merged later must keep it last for this check to
     * hold.
     */
    protected boolean isCustomSnooze(int index) {
        this.ensureLists();
        return index == this.snoozeLabels.size() - 1;
    }

    /**
     * Chooses the URI the picker opens on: the stored tone if there is one; otherwise, when the
     * user never chose explicitly, the system default notification sound, which is also stored. An
     * explicit silent choice leaves the URI null.
     */
    protected void showRingtonePicker() {
        String key = "preferences_alerts_ringtone";
        String toneString = sharedPrefs.getString(key, null);
        boolean explicit = sharedPrefs.getBoolean("alarm_set_explicitly_by_user", false);

        Uri toneUri = null;
        if (toneString != null) {
            toneUri = Uri.parse(toneString);
        } else if (!explicit) {
            toneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
                    RingtoneManager.TYPE_NOTIFICATION);

            if (toneUri != null) {
                Ringtone aRingtone = RingtoneManager.getRingtone(getActivity(), toneUri);

                if (aRingtone != null) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString(key, toneUri.toString());
                    key = "ringtoneName";
                    editor.putString(key, aRingtone.getTitle(getActivity()));
                    editor.commit();
                }
            }
        }

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_NOTIFICATION);
        // The same URI is passed as both the current and the default sound, and the picker's own
        // "Default" row is hidden.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, toneUri);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, toneUri);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                getResources().getString(R.string.preferences_alerts_ringtone_title));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);

        // The result comes back through onActivityResult with request code 0.
        startActivityForResult(intent, 0);
    }

    /**
     * Preselects the row holding the stored snooze. The adapter wraps the live snoozeLabels list,
     * so merged entries appear the next time the dialog opens.
     */
    protected void showSnoozeDialog(final Preference preference) {
        this.ensureLists();
        FragmentActivity activity = this.getActivity();
        if (activity == null) return;

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity);
        alertDialog.setTitle(this.getString(R.string.preferences_default_snooze_dialog));
        alertDialog.setNegativeButton(android.R.string.cancel, null);
        final int duration = this.getDefaultSnooze();
        int i = ReminderUtils.indexOfMinutes(this.snoozeMinutes, duration);
        ArrayAdapter adapter = new ArrayAdapter(this.getActivity(),
                android.R.layout.simple_spinner_dropdown_item, this.snoozeLabels);
        alertDialog.setSingleChoiceItems(adapter, i, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                NotificationPreferencesFragment.this.onSnoozeSelected(preference, dialog, which);
            }
        });
        Dialog dialog = alertDialog.show();
        dialog.setCanceledOnTouchOutside(true);
    }
}
