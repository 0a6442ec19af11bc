/*
 * Shows and edits one calendar from the Android calendar provider as a preference screen: a color
 * row, a sync switch for non-local accounts, and, for calendars the user may edit, a timed and an
 * all-day list of default reminders kept in shared preferences. onCreatePreferences starts an
 * asynchronous query for the "calendar_id" argument, and the screen is built only when the inner
 * handler turns the cursor into CalendarVO objects and calls back. Reminder rows are changed
 * through a picker dialog whose index layout showReminderPicker, onReminderSelected and
 * isCustomReminderIndex must agree on. Reminders are written back in onDestroy, while rename,
 * delete and sync go through the same handler and are told apart by token.
 */
package calendar.preferences;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.jalvivex.calendar.common.preferences.Material3SwitchCompat;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.preferences.BaseNotificationPreference;
import com.jalvivex.vera.calendarplus.preferences.ColorPanelPreference;
import com.jalvivex.vera.calendarplus.preferences.NotificationAddPreference;
import com.jalvivex.vera.calendarplus.preferences.NotificationPreference;
import com.jalvivex.vera.domain.CalendarVO;
import com.android.calendar.CalendarUtils;
import app.theme.AppUtils;
import com.android.calendar.event.CustomNotificationRadioDialog;
import account.CalendarAccountChecker;
import app.calendar.dayweek.NavigationDrawerHelper;
import colorpicker.ColorPickerDialog;
import app.theme.ReminderUtils;
import app.calendar2.ColorPalette;
import app.recurrence2.CalendarCursorMapper;
import app.theme.ThemeColors;
import upgrade.UpgradeDialogHelper;
import ui.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that handles edit operations on a single calendar
 *
 */
public class CalendarEditPreferences extends PreferenceFragmentCompat
        implements CalendarAccountChecker.Listener {
    /**
     * Column order matters: buildCalendarList reads max reminders, access level and sync flag by
     * the fixed indexes 8, 9 and 10, so inserting a column before them shifts those reads. The
     * last entry is an SQL expression that yields 1 when the account name equals the owner account
     * and exposes it under the alias "primary".
     */
    private static final String[] CALENDAR_PROJECTION = {
            Calendars._ID,           // 0
            Calendars.CALENDAR_DISPLAY_NAME, // 1
            Calendars.NAME,         // 2
            Calendars.CALENDAR_COLOR, // 3
            Calendars.VISIBLE, // 4
            Calendars.OWNER_ACCOUNT,   // 5
            Calendars.ACCOUNT_NAME, // 6
            Calendars.ACCOUNT_TYPE, // 7
            Calendars.MAX_REMINDERS,  // 8
            Calendars.CALENDAR_ACCESS_LEVEL,    // 9
            Calendars.SYNC_EVENTS, // 10
            "(" + Calendars.ACCOUNT_NAME + "=" + Calendars.OWNER_ACCOUNT + ") AS \"primary\""
    };
    /**
     * Holds the per-calendar reminder strings under keys of the form calendar_<id>_notification
     * and related suffixes; set at the start of onCreatePreferences.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Created only once a calendar has loaded, so onDestroy null-checks it before releasing it.
     */
    private CalendarAccountChecker accountChecker;
    /**
     * Stays null until the query returns a row; canEditCalendar treats null as not editable.
     */
    private CalendarVO calendar;
    private CalendarQueryHandler calendarHandler;
    /**
     * Parsed from the loaded calendar's string id and embedded in the shared-preference keys, so
     * it must be set before any reminder is saved.
     */
    private long calendarId;
    /**
     * Caps the row count of each reminder category, with the trailing add row counted as a row; it
     * stays 0 until the calendar loads.
     */
    private int maxReminders = 0;
    /**
     * Parallel raw lists: index i of a values list (minutes as Integer) matches index i of its
     * labels list. Each values list ends with Integer.MAX_VALUE for the custom entry.
     */
    protected ArrayList reminderValues;
    protected ArrayList reminderLabels;
    protected ArrayList allDayReminderValues;
    protected ArrayList allDayReminderLabels;
    /**
     * Kept across clicks so the same dialog instance is reused and only its calendar id is
     * refreshed.
     */
    private ColorPickerDialog colorPickerDialog;
    /**
     * Set by renameCalendar before the update starts and read back in onCalendarUpdated to show
     * the new name.
     */
    private String pendingName = null;

    /**
     * Appends the row that opens the picker for a new reminder. It does nothing when the category
     * already holds maxReminders rows or already has a row with this key. For example, with
     * maxReminders 5 and four reminders the count is 4, so the add row becomes the fifth row; with
     * five reminders no add row is shown.
     */
    private void addAddNotificationPreference(final PreferenceCategory preferenceCategory, String key) {

        if(preferenceCategory.getPreferenceCount() >= maxReminders)
            return;

        Preference p = preferenceCategory.findPreference(key);

        if(p != null)
            return;

        // The row is added to the category before its fields are set, so its position is the end
        // of the category.
        NotificationAddPreference preference = new NotificationAddPreference(getActivity());

        preferenceCategory.addPreference(preference);

        // The enabled flag marks which category a row belongs to: true for all-day.
        // isAllDayPreference reads it to pick the option list, so it must match the key.
        preference.enabled = key.equals("preference_add_allday_notification");

        preference.setTitle(R.string.add_notification_label);

        preference.setKey(key);

        // The listener uses the lambda argument, so the picker gets the add row itself;
        // addNotificationPreference later sees it is not a NotificationPreference and creates a
        // new reminder row.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showReminderPicker(preference);
                return true;
            }
        });
    }

    /**
     * Applies a picked reminder in two ways. If p is an existing reminder row, it is updated in
     * place. Otherwise p is an add row, so that category's add row is removed, a new reminder row
     * is appended, and the add row is put back at the end while there is room. For example, with
     * maxReminders 2 the first pick leaves one reminder plus the add row, and the second pick
     * fills both slots, so no add row comes back.
     */
    private void addNotificationPreference(
            Preference p,
            final int minutes,
            final int method,
            final boolean isAllDay) {

        if(p instanceof NotificationPreference) {
            NotificationPreference np = (NotificationPreference) p;
            np.reminderMinutes = minutes;
            np.reminderMethod = method;
            p.setTitle(ReminderUtils.getLabel(getActivity(), minutes, method, isAllDay));

        } else {
            PreferenceCategory targetPreferenceCategory;

            // The add row is removed before the new reminder is appended; this keeps it last after
            // addAddNotificationPreference puts it back.
            if (isAllDay) {
                targetPreferenceCategory = (PreferenceCategory) findPreference("preference_allday_notification_category");
                targetPreferenceCategory.removePreference(findPreference("preference_add_allday_notification"));
            } else {
                targetPreferenceCategory = (PreferenceCategory) findPreference("preference_notification_category");
                targetPreferenceCategory.removePreference(findPreference("preference_add_default_notification"));
            }
            final NotificationPreference preference = new NotificationPreference(getActivity());

            preference.setTitle(ReminderUtils.getLabel(getActivity(), minutes, method, isAllDay));

            preference.reminderMinutes = minutes;

            preference.reminderMethod = method;

            // Tags the row with its category, as in addAddNotificationPreference.
            preference.enabled = isAllDay;

            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference clicked) {
                    showReminderPicker(preference);
                    return true;
                }
            });

            targetPreferenceCategory.addPreference(preference);

            // The count now includes the new reminder, so reaching the cap leaves the category
            // without an add row.
            if (targetPreferenceCategory.getPreferenceCount() >= maxReminders) {
                return;
            }

            if(isAllDay) {
                addAddNotificationPreference(targetPreferenceCategory, "preference_add_allday_notification");
            } else {
                addAddNotificationPreference(targetPreferenceCategory, "preference_add_default_notification");
            }
        }
    }

    /**
     * Deletes this calendar's row by id through the address built by toLocalSyncUri. The result
     * arrives in onDeleteComplete under DELETE_TOKEN, which leads to onCalendarDeleted.
     */
    private void deleteCalendar() {
        Uri uri = CalendarPreferenceFragment.toLocalSyncUri(Calendars.CONTENT_URI);

        String where = Calendars._ID + "=" + calendar.getId();
        calendarHandler.startDelete(CalendarQueryHandler.DELETE_TOKEN, null, uri, where, null);
    }

    /**
     * Writes the new name to both the display name and the name column. pendingName is stored
     * before the update starts so that onCalendarUpdated can show it once UPDATE_TOKEN completes.
     */
    private void renameCalendar(String name) {

        Uri uri = CalendarPreferenceFragment.toLocalSyncUri(Calendars.CONTENT_URI);
        String where = Calendars._ID + "=" + calendar.getId();

        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.NAME, name);
        pendingName = name;
        calendarHandler.startUpdate(CalendarQueryHandler.UPDATE_TOKEN, null, uri, values, where, null);

    }

    /**
     * Builds the option lists once, since later calls return at the first check; both
     * onCreatePreferences and showReminderPicker call it. The timed list comes from the resource
     * arrays; the all-day list is built in code. Both lists end with Integer.MAX_VALUE and the
     * custom label, which marks the custom entry.
     */
    private void initReminderOptions() {
        if (reminderValues != null) return;
        // load event reminders
        reminderValues = BasePreferencesFragment.toIntList(getResources(), R.array.preferences_default_reminder_values);

        reminderLabels = BasePreferencesFragment.toStringList(getResources(),
                R.array.preferences_default_reminder_labels);

        // The trailing sentinel value and label stand for the custom entry that
        // isCustomReminderIndex detects by position.
        reminderValues.add(Integer.MAX_VALUE);
        reminderLabels.add(getCustomNotificationLabel());

        allDayReminderValues = new ArrayList();
        allDayReminderLabels = new ArrayList();

        /*
            All-day options:
                at the start of the day
                9:00 am on the day (-540) and on each of the seven days before
         */
        ReminderUtils.addSortedReminder(getActivity(), allDayReminderValues, allDayReminderLabels, 0, false);

        // Offsets are in minutes from the start of the day: i = 0 gives -540 and i = 1 gives 1440
        // - 540 = 900. The loop runs for i from 0 to 7, ending at 7 * 1440 - 540 = 9540.
        for(int i = 0; i < 8; ++i) {
            int z = i * 1440 - 540;
            ReminderUtils.addSortedReminder(getActivity(), allDayReminderValues, allDayReminderLabels, z, false);
        }
        allDayReminderValues.add(Integer.MAX_VALUE);
        allDayReminderLabels.add(getCustomNotificationLabel());
    }

    /**
     * A row counts as all-day only if it is a BaseNotificationPreference whose enabled flag is
     * set; any other preference is treated as timed.
     */
    private boolean isAllDayPreference(Preference pref) {
        BaseNotificationPreference bnp = null;
        if(pref instanceof BaseNotificationPreference) {
            bnp = (BaseNotificationPreference) pref;
            if (bnp.enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Contributor access or higher counts as editable, and a calendar that has not loaded yet
     * counts as read-only. This gates the options menu, the reminder categories and saving in
     * onDestroy.
     */
    private boolean canEditCalendar() {
        return calendar != null && calendar.accessLevel >= Calendars.CAL_ACCESS_CONTRIBUTOR;
    }

    /**
     * Compares the account type with CalendarContract.ACCOUNT_TYPE_LOCAL, ignoring case; a null
     * account type counts as not local.
     */
    private boolean isLocalAccount(final CalendarVO vo) {
        return vo.getAccountType() != null && vo.getAccountType().toUpperCase().equals(
                CalendarContract.ACCOUNT_TYPE_LOCAL.toUpperCase());
    }

    /**
     * Writes each category as two parallel comma-separated strings, minutes and methods, in row
     * order. For example, rows of 10 minutes with method 1 and 30 minutes with method 0 give
     * "10,30" and "1,0". An empty category writes null, which SharedPreferences treats as removing
     * the key. Both categories must exist, so callers run this only for editable calendars.
     */
    private void saveNotificationSettings() {
        String timedBaseKey = String.format("calendar_%d_notification", calendarId);
        String timedMethodKey = String.format("calendar_%d_notification_method", calendarId);

        PreferenceCategory timedCat = (PreferenceCategory) findPreference("preference_notification_category");
        SharedPreferences.Editor editor = sharedPreferences.edit();

        StringBuilder sbTiming = new StringBuilder();
        StringBuilder sbMethod = new StringBuilder();
        Preference bp;

        // Add rows are skipped by the type check, so only real reminders are written.
        for(int i = 0; i < timedCat.getPreferenceCount(); ++i) {

            bp = timedCat.getPreference(i);

            if(bp instanceof NotificationPreference && bp != null) {

                NotificationPreference np = (NotificationPreference) bp;

                sbTiming.append(String.valueOf(np.reminderMinutes));

                sbTiming.append(",");

                sbMethod.append(String.valueOf(np.reminderMethod));

                sbMethod.append(",");
            }
        }

        // Removes the trailing comma. The method string gets a comma for every minute entry, so
        // the same trim is applied to both.
        if(sbTiming.toString().endsWith(",")) {
            sbTiming.setLength(sbTiming.length() - 1);
            sbMethod.setLength(sbMethod.length() - 1);
        }

        if(!TextUtils.isEmpty(sbTiming.toString())) {

            editor.putString(timedBaseKey, sbTiming.toString());
            editor.putString(timedMethodKey, sbMethod.toString());

        } else {

            editor.putString(timedBaseKey, null);
            editor.putString(timedMethodKey, null);
        }

        PreferenceCategory docat = (PreferenceCategory) findPreference("preference_allday_notification_category");

        String allDayBaseKey = String.format("calendar_%d_allday_notification", calendarId);
        String allDayMethodKey = String.format("calendar_%d_allday_notification_method", calendarId);

        // The builders are reused for the all-day category, so they are cleared first.
        sbTiming.setLength(0);
        sbMethod.setLength(0);

        for(int i = 0; i < docat.getPreferenceCount(); ++i) {

            bp = docat.getPreference(i);

            if(bp instanceof NotificationPreference && bp != null) {

                NotificationPreference np = (NotificationPreference) bp;

                sbTiming.append(String.valueOf(np.reminderMinutes));

                sbTiming.append(",");

                sbMethod.append(String.valueOf(np.reminderMethod));

                sbMethod.append(",");
            }
        }

        if(sbTiming.toString().endsWith(",")) {
            sbTiming.setLength(sbTiming.length() - 1);
            sbMethod.setLength(sbMethod.length() - 1);
        }

        if(!TextUtils.isEmpty(sbTiming.toString())) {
            editor.putString(allDayBaseKey, sbTiming.toString());
            editor.putString(allDayMethodKey, sbMethod.toString());

        } else {
            editor.putString(allDayBaseKey, null);
            editor.putString(allDayMethodKey, null);
        }
        // apply writes in the background, so the values may not be on disk yet when onDestroy
        // returns.
        editor.apply();
    }

    /**
     * Opens the dialog for a custom reminder time. On save, the minutes are first added to the
     * matching option list so later pickers offer them, then the reminder is applied to the
     * clicked row just as a preset pick would be. Cancelling leaves everything unchanged, and the
     * dialog is not shown at all if the fragment has no activity.
     */
    private void showCustomNotificationDialog(
            final boolean allDay,
            final Preference preference) {
        CustomNotificationRadioDialog dialog = CustomNotificationRadioDialog.newInstance(false, null);
        Bundle args = new Bundle();
        args.putBoolean("all_day", allDay);
        args.putBoolean("window_intact", true);
        args.putBoolean("show_method", true);

        dialog.setArguments(args);
        dialog.setCallback(new CustomNotificationRadioDialog.ReminderCallback() {
            @Override
            public void onSave(int minutes, int method) {
                if(allDay) {
                    ReminderUtils.addSortedReminder(
                            getActivity(),
                            allDayReminderValues,
                            allDayReminderLabels,
                            minutes, false);

                } else {
                    ReminderUtils.addSortedReminder(
                            getActivity(),
                            reminderValues,
                            reminderLabels,
                            minutes, false);

                }

                addNotificationPreference(preference, minutes, method, allDay);
            }

            @Override
            public void onCancel() {

            }
        });

        AppCompatActivity currentActivity = (AppCompatActivity) getActivity();

        if (currentActivity != null) {

            dialog.show(currentActivity.getFragmentManager(), "CustomNotificationDialog");
        }
    }



    /**
     * Asks for confirmation under the calendar's display name; only OK starts the asynchronous
     * delete.
     */
    private void showDeleteDialog() {
        String confirmDeleteTitle = calendar.getDisplayName();
        new MaterialAlertDialogBuilder(getActivity()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCalendar();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(confirmDeleteTitle).setMessage(R.string.warning_calendar_delete).show();
    }

    /**
     * Prompts for a new name prefilled with the current one. The text watcher disables OK whenever
     * the field is empty, so renameCalendar is not reached with an empty name from this dialog.
     */
    private void showEditNameDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.edit_local_calendar, null);

        final EditText nameEdit = (EditText) view.findViewById(R.id.calendar_name_edittext);

        final AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = nameEdit.getText().toString();
                renameCalendar(newName);

            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setView(view).create();

        // The text is set before the watcher is attached, so filling in the current name does not
        // trigger it; OK stays enabled because that text is not empty.
        nameEdit.setText(calendar.getDisplayName());

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

            }
        });
        dialog.setTitle(this.calendar.getDisplayName());
        dialog.show();
    }

    /**
     * Save user changes of Event reminders.
     */
    @Override
    public void onDestroy() {
        // Saving happens here, not on each change, so reminder edits exist only in the preference
        // rows until the fragment is destroyed.
        super.onDestroy();
        if (accountChecker != null) {
            accountChecker.release();
        }

        // only save if the calendar can be edited
        if(canEditCalendar()) {
            // save user changes
            saveNotificationSettings();

            // Tells the hosting activity that settings changed; skipped if the fragment is no
            // longer attached.
            PreferencesActivity pa = (PreferencesActivity) getActivity();

            if (pa != null) {
                pa.notifyCalendarChanged();
            }
        }
    }

    protected String getCustomNotificationLabel() {
        return getString(R.string.edit_custom_notification);
    }

    /**
     * Handles a pick from the list built by showReminderPicker. Index 0 is the first label of the
     * default reminder array and acts as removal. On an add row it does nothing; on a reminder row
     * it removes that row and restores the add row, since a slot is now free. The custom index
     * requires a purchase, and any other index maps to a preset.
     */
    protected void onReminderSelected(
            Preference preference,
            DialogInterface dialog,
            int selectedIndex) {

        dialog.dismiss();

        if(selectedIndex == 0) {
            if(preference instanceof NotificationAddPreference) {

            } else if(preference instanceof  NotificationPreference) {
                NotificationPreference notificationPreference = (NotificationPreference) preference;

                if(notificationPreference.enabled) {
                    PreferenceCategory doCat = (PreferenceCategory) findPreference("preference_allday_notification_category");
                    doCat.removePreference(preference);
                    addAddNotificationPreference(doCat, "preference_add_allday_notification");

                } else {
                    PreferenceCategory timedCat = (PreferenceCategory) findPreference("preference_notification_category");
                    timedCat.removePreference(preference);
                    addAddNotificationPreference(timedCat, "preference_add_default_notification");
                }
            }
            return;
        }

        // The row's category decides both the index layout and which value list applies.
        boolean isAllDay = isAllDayPreference(preference);

        ArrayList values;

        if(isCustomReminderIndex(selectedIndex, isAllDay)) {
            // The custom entry is limited to purchased installs; others get the upgrade dialog and
            // nothing changes.
            if(!AppUtils.isPurchased(getActivity())) {
                UpgradeDialogHelper.show( getActivity(), true, R.string.want_to_upgrade);
                return;
            }

            showCustomNotificationDialog(isAllDay, preference);

        } else {
            // The all-day picker lists its values from value index 0 starting at list position 1,
            // so the list index is one ahead. For example, list index 1 maps to
            // allDayReminderValues.get(0). The timed list starts at value index 1, so its indexes
            // match directly.
            if(isAllDay) {
                values = allDayReminderValues;
                --selectedIndex;
            } else {
                values = reminderValues;
            }

            // Preset picks always store method 0.
            addNotificationPreference(preference, (int) values.get(selectedIndex), (int) 0, isAllDay);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items exist only when the options menu was enabled, which happens for local
        // calendars the user may edit.
        int  id = item.getItemId();

        if(id == R.id.info_action_delete) {
            showDeleteDialog();
            return true;
        }
        if(id == R.id.info_action_edit) {
            showEditNameDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the custom entry by its position in the picker list. All-day: one removal entry, size
     * - 1 values and the custom entry give size + 1 items, so the custom index is size. Timed: the
     * removal entry, values 1 to size - 2 and the custom entry give size items, so it is size - 1.
     * For example, 10 all-day values put custom at 10, and 6 timed values put it at 5.
     */
    protected boolean isCustomReminderIndex(final int index, final boolean isAllDay) {
        if(isAllDay)
            return index == allDayReminderValues.size();

        return index == reminderValues.size() - 1;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The action bar title comes from the "title" fragment argument, not from the loaded
        // calendar.
        String title = getArguments().getString("title");
        AppCompatActivity currentActivity = (AppCompatActivity) getActivity();
        if (currentActivity != null) {
            currentActivity.getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Builds the option list for the clicked row's category. It starts with the removal label,
     * then the preset values without the trailing sentinel, then the custom label. Index positions
     * in this list are what onReminderSelected and isCustomReminderIndex decode, so all three must
     * change together.
     */
    protected void showReminderPicker(final Preference preference) {

        initReminderOptions();

        boolean isAllDay = isAllDayPreference(preference);

        ArrayList<String> ssidList = new ArrayList<>();

        ssidList.add((String) reminderLabels.get(0));

        // All-day presets start at value index 0; timed presets start at index 1 because value 0
        // is already covered by the removal entry at list position 0.
        if(isAllDay) {
            for(int i = 0; i < allDayReminderValues.size() - 1; ++i)
                ssidList.add(ReminderUtils.getLabel(
                        getActivity(),
                        (int)allDayReminderValues.get(i),
                        0,
                        isAllDay));
        }
        else {
            for(int i = 1; i < reminderValues.size() - 1; ++i)
                ssidList.add(ReminderUtils.getLabel(
                        getActivity(),
                        (int)reminderValues.get(i),
                        0,
                        isAllDay));
        }

        ssidList.add(getCustomNotificationLabel());

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        if(isAllDay)
            builder.setTitle(getString( R.string.preferences_edit_allday_notifications_header));
        else
            builder.setTitle(getString(R.string.preferences_edit_timed_notifications_header));

        ArrayAdapter<String  > adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                ssidList);

        // Passing -1 preselects nothing; each tap is handled at once by onReminderSelected, which
        // also dismisses the dialog.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onReminderSelected(preference, dialog, which);
            }
        });

        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Preferences and the query handler are set up before the query starts, because the
        // listener below reads both when the result arrives.
        sharedPreferences = CalendarUtils.getSharedPreferences(getActivity());

        // set up handler to query database
        calendarHandler = new CalendarQueryHandler(getActivity().getContentResolver());
        calendarHandler.setListener(new CalendarQueryHandler.CalendarQueryListener() {
            @Override
            public void onCalendarLoaded(List calendars) {

                // Only the first matching row is used; with no rows the screen stays empty.
                if(calendars != null && calendars.size() > 0) {
                    calendar = (CalendarVO) calendars.get(0);

                    if(isLocalAccount(calendar) && canEditCalendar()) {
                        setHasOptionsMenu(true);
                    }

                    // calendarId and maxReminders must be set before any category is built,
                    // because building uses them as key part and row cap.
                    calendarId = Long.parseLong(calendar.getId());

                    maxReminders = calendar.maxReminders;

                    final PreferenceScreen preferenceScreen = getPreferenceManager()
                            .createPreferenceScreen(getActivity());
                    setPreferenceScreen(preferenceScreen);

                    // The checker receives this fragment as its listener, so
                    // updateColorPreferenceEnabled may be called back once it exists.
                    accountChecker = new CalendarAccountChecker(getActivity(), CalendarEditPreferences.this);
                    final ColorPanelPreference cp = new ColorPanelPreference(getActivity());
                    cp.setKey("preference_calendar_color");
                    cp.setTitle(getResources().getString(R.string.calendar_color_picker_dialog_title));
                    cp.setColor(ColorPalette.getVariant(calendar.getColor()));
                    getPreferenceScreen().addPreference(cp);

                    cp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Refuses the click when the account check fails; otherwise it reuses
                            // the dialog, retargeting it to this calendar.
                            boolean usingTabletConfig = AppUtils.getBooleanResource(getActivity(),
                                    R.bool.tablet_config);
                            if (!accountChecker.checkAccount(calendar.getAccountName(),
                                    calendar.getAccountType())) {
                                return false;
                            }
                            if (colorPickerDialog == null) {
                                colorPickerDialog = ColorPickerDialog.newInstance(calendarId, usingTabletConfig);
                            } else {
                                colorPickerDialog.setCalendarId(calendarId);
                            }
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            // Runs pending transactions so that isAdded reflects a show already
                            // queued by a quick earlier click, which keeps the dialog from being
                            // added twice.
                            fm.executePendingTransactions();
                            if (!colorPickerDialog.isAdded()) {
                                colorPickerDialog.show(fm, "ColorPickerDialog");
                            }
                            // The listener is attached after show and replaced on every click. It
                            // converts the picked color to its palette variant, shows it on the
                            // row, and passes it to the activity under this calendar's id.
                            colorPickerDialog.setOnColorSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {
                                @Override
                                public void onColorSelected(int color) {
                                    color = ColorPalette.getVariant(color);
                                    cp.setColor(color);
                                    PreferencesActivity pa = (PreferencesActivity) getActivity();
                                    if (pa != null) {
                                        pa.setCalendarColor(String.valueOf(calendarId), color);
                                    }
                                }
                            });
                            return true;
                        }
                    });

                    // This check compares the lowercase account type with "local", unlike
                    // isLocalAccount; an account without a type gets no sync switch.
                    if (calendar.getAccountType() != null
                            && !calendar.getAccountType().toLowerCase().equals("local")) {
                        Material3SwitchCompat pref = new Material3SwitchCompat(getActivity());
                        pref.setTitle(getResources().getString(R.string.accessibility_sync_cal));
                        pref.setChecked(calendar.synced);
                        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                //update db
                                ContentValues values = new ContentValues();
                                long calendarId = Long.parseLong(calendar.getId());
                                int syncEvents;
                                // Maps the switch state to the SYNC_EVENTS column: 1 for on, 0 for
                                // off.
                                if (((Boolean) newValue).booleanValue()) {
                                    syncEvents = 1;
                                } else {
                                    syncEvents = 0;
                                }

                                Uri uri = ContentUris.withAppendedId(Calendars.CONTENT_URI,
                                        calendarId);
                                values.put(Calendars.SYNC_EVENTS, syncEvents);
                                // Uses SYNC_TOKEN with the calendar's own row address.
                                // onUpdateComplete reacts only to UPDATE_TOKEN, so a sync change
                                // shows no message, and returning true lets the switch keep its
                                // new state.
                                calendarHandler.startUpdate(CalendarQueryHandler.SYNC_TOKEN,
                                        calendarId, uri, values, null, null);

                                return true;
                            }
                        });
                        getPreferenceScreen().addPreference(pref);
                    }

                    // Read-only calendars get only the color row and, when present, the sync
                    // switch. The notification categories are never built, so onDestroy must skip saving
                    // for them.
                    if(!canEditCalendar())
                        return;

                    // The timed category must be on the screen before rows are added to it; its
                    // key is what findPreference uses everywhere else.
                    PreferenceCategory preferenceCategory = new PreferenceCategory(getActivity());

                    preferenceCategory.setKey("preference_notification_category");

                    preferenceCategory.setTitle(getResources().getString(R.string.preferences_edit_timed_notifications_header));

                    getPreferenceScreen().addPreference(preferenceCategory);

                    // load all notification data
                    String calendarNotifKey = String.format("calendar_%d_notification", calendarId);
                    String calendarNotificationMethodKey = String.format("calendar_%d_notification_method", calendarId);

                    String storedReminders = sharedPreferences.getString(calendarNotifKey, null);
                    String storedReminderMethods = sharedPreferences.getString(calendarNotificationMethodKey, null);

                    // load all notification data
                    String calendarNotifKeyAllDay = String.format("calendar_%d_allday_notification", calendarId);
                    String calendarNotifMethodKeyAllDay = String.format("calendar_%d_allday_notification_method", calendarId);

                    String storedRemindersAllDay = sharedPreferences.getString(calendarNotifKeyAllDay, null);
                    String storedReminderMethodsAllDay = sharedPreferences.getString(calendarNotifMethodKeyAllDay, null);

                    // Option lists must exist before stored minutes are merged into them below.
                    initReminderOptions();

                    // handle null / empty string case
                    if(!TextUtils.isEmpty(storedReminders)) {

                        // The minutes and methods strings are parallel, so entry i of each
                        // describes the same reminder, as written by saveNotificationSettings. For
                        // example, "10,30" with "1,0" gives rows of 10 minutes with method 1 and
                        // 30 minutes with method 0.
                        String[] reminderArray = storedReminders.split(",");
                        String[] methodArray = storedReminderMethods.split(",");
                        int minutes, method;

                        for(int i = 0, l = reminderArray.length; i < l; ++i) {

                            minutes = Integer.parseInt(reminderArray[i]);
                            method = Integer.parseInt(methodArray[i]);

                            NotificationPreference preference = new NotificationPreference(getActivity());
                            preference.reminderMinutes = minutes;
                            preference.reminderMethod = method;
                            preference.enabled = false;

                            // Stored values are merged into the option list so a saved non-preset
                            // time also appears in the picker.
                            ReminderUtils.addSortedReminder(getActivity(), reminderValues, reminderLabels, minutes, false);

                            preference.setTitle(ReminderUtils.getLabel(getActivity(), minutes, method, false));

                            // The click listener captures the new row, so the picker edits that
                            // row rather than the add row.
                            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference ps) {
                                    showReminderPicker(preference);

                                    return true;
                                }
                            });
                            preferenceCategory.addPreference(preference);
                        }
                    }

                    // Added after the stored reminders so it sits last; it is skipped when those
                    // reminders already fill maxReminders.
                    addAddNotificationPreference(preferenceCategory, "preference_add_default_notification");

                    // The same variable is reused for the all-day category, which is built in the
                    // same order: category, stored rows, then the add row.
                    preferenceCategory = new PreferenceCategory(getActivity());

                    preferenceCategory.setKey("preference_allday_notification_category");

                    preferenceCategory.setTitle(getResources().getString(R.string.preferences_edit_allday_notifications_header));

                    getPreferenceScreen().addPreference(preferenceCategory);

                    if(!TextUtils.isEmpty(storedRemindersAllDay)) {

                        String[] reminderArray = storedRemindersAllDay.split(",");
                        String[] methodArray = storedReminderMethodsAllDay.split(",");
                        int minutes, method;

                        for(int i = 0, l = reminderArray.length; i < l; ++i) {

                            minutes = Integer.parseInt(reminderArray[i]);
                            method = Integer.parseInt(methodArray[i]);

                            Preference preference = new NotificationPreference(getActivity());
                            preference.setTitle(ReminderUtils.getLabel(getActivity(), minutes, method, true));
                            NotificationPreference dop = (NotificationPreference) preference;
                            dop.reminderMinutes = minutes;
                            dop.reminderMethod = method;
                            // A true enabled flag marks the row as all-day for isAllDayPreference.
                            dop.enabled = true;

                            ReminderUtils.addSortedReminder(getActivity(), allDayReminderValues, allDayReminderLabels, minutes, false);

                            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference ps) {
                                    showReminderPicker(preference);

                                    return true;
                                }
                            });
                            preferenceCategory.addPreference(preference);
                        }
                    }

                    addAddNotificationPreference(preferenceCategory, "preference_add_allday_notification");
                }
            }

            // Reached only after a rename, so pendingName holds the new name. The title, the
            // cached calendar and the activity's changed flag are updated, and the navigation
            // drawer is asked to refresh.
            @Override
            public void onCalendarUpdated() {
                Toast.makeText(
                        getActivity(),
                        R.string.message_calendar_updated,
                        Toast.LENGTH_SHORT).show();

                PreferencesActivity pa = (PreferencesActivity) getActivity();

                if (pa != null) {

                    pa.getSupportActionBar().setTitle(pendingName);
                    calendar.setText(pendingName);
                    calendar.setTitle(pendingName);
                    pa.setDataChanged(true);
                    NavigationDrawerHelper.requestRefresh();
                }
            }

            // After a delete, the activity and drawer are told the data changed, and the back
            // stack is popped so the screen of the deleted calendar closes.
            @Override
            public void onCalendarDeleted() {
                Toast.makeText(
                        getActivity(),
                        R.string.message_calendar_deleted,
                        Toast.LENGTH_SHORT).show();

                PreferencesActivity pa = (PreferencesActivity) getActivity();

                if (pa != null) {
                    pa.setDataChanged(true);
                    NavigationDrawerHelper.requestRefresh();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // get calendar from DB via ID given in bundle arguments
        String where = Calendars._ID +" = "+getArguments().getString("calendar_id");

        // The screen is empty until onQueryComplete delivers the result to onCalendarLoaded.
        calendarHandler.startQuery(CalendarQueryHandler.QUERY_CALENDAR_TOKEN, null, Calendars.CONTENT_URI,
                CALENDAR_PROJECTION, where, null, null);

    }

    /**
     * Listener callback from CalendarAccountChecker: disables the color row when the account check
     * fails, and never enables it again.
     */
    @Override
    public void updateColorPreferenceEnabled() {
        if (!accountChecker.checkAccount(this.calendar.getAccountName(),
                this.calendar.getAccountType())) {
            findPreference("preference_calendar_color").setEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the edit and delete actions and tints both icons with the theme's
        // colorOnSurface.
        inflater.inflate(R.menu.local_calendar_edit, menu);

        int iconSecondaryColor = ThemeColors.resolveThemeColor(getActivity(), com.google.android.material.R.attr.colorOnSurface);
        menu.findItem(R.id.info_action_edit).getIcon().setColorFilter(iconSecondaryColor, PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.info_action_delete).getIcon().setColorFilter(iconSecondaryColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Runs provider queries, updates and deletes off the main thread and reports each result to
     * one listener. The tokens tell the callbacks apart: only the calendar query, the rename
     * update and the delete reach the listener.
     */
    private static class CalendarQueryHandler extends AsyncQueryHandler {

        static final int QUERY_CALENDAR_TOKEN = 0; // token to query database for the calendar being edited
        static final int SYNC_TOKEN = 1;
        static final int DELETE_TOKEN = 2;
        static final int UPDATE_TOKEN = 3;

        interface CalendarQueryListener {
            void onCalendarLoaded(List calendars);
            void onCalendarDeleted();
            void onCalendarUpdated();
        };

        private CalendarQueryListener listener;

        public CalendarQueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Turns the cursor into CalendarVO objects, using the shared mapper plus the three
         * projection indexes it does not cover. It returns null, not an empty list, when the
         * cursor is null or has no rows, and the cursor is closed in both cases.
         */
        private List buildCalendarList(Cursor cursor) {

            ArrayList list = new ArrayList();

            if(cursor != null && cursor.moveToFirst()) {

                cursor.moveToFirst();
                do {
                    CalendarVO calendarVO = new CalendarVO();
                    CalendarCursorMapper.map(cursor, calendarVO);
                    // These indexes must match the max reminders, access level and sync events
                    // positions in CALENDAR_PROJECTION.
                    calendarVO.maxReminders = cursor.getInt(8);
                    calendarVO.accessLevel = cursor.getInt(9);
                    calendarVO.synced = (cursor.getInt(10) == 1);

                    list.add(calendarVO);

                } while(cursor.moveToNext());

                cursor.close();

            } else {
                if(cursor != null)
                    cursor.close();
                return null;
            }

            return list;
        }

        public void setListener(CalendarQueryListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);

            if(token == DELETE_TOKEN) {
                if (listener != null) {
                    listener.onCalendarDeleted();
                }
            }
        }

        /**
         * Only the calendar query token is handled; its list is passed on even when it is null, so
         * onCalendarLoaded must check for that.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            if(token == QUERY_CALENDAR_TOKEN) {
                List calendars = buildCalendarList(cursor);

                if (listener != null) {
                    listener.onCalendarLoaded(calendars);
                }
            }
        }

        /**
         * SYNC_TOKEN updates fall through here without a callback; only UPDATE_TOKEN reaches
         * onCalendarUpdated.
         */
        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);

            if(token == UPDATE_TOKEN) {

                if (listener != null) {
                    listener.onCalendarUpdated();
                }
            }
        }
    };
}
