/*
 * The editor reads one event into the shared EventModel in readModel and fills the form from it:
 * calendars first, then reminders, then the time fields. Listeners keep the model current as the
 * user changes the start, the end, All day or the repeat rule, and save writes the event, its
 * reminders and its attachments to the providers. Reminders live in two places: rows of
 * NotificationsLayout for lengths in the settings list, and customReminders for everything else.
 * Times are kept in model.timezone. All-day events are shown with an inclusive last day and become
 * UTC midnights with an exclusive end only in save.
 */
package com.android.calendar.event;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.calendar.CalendarUtils;
import com.android.calendar.EventModel;
import com.jalvivex.vera.calendarplus.activities.CalendarGalleryActivity;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusMapActivity;
import com.jalvivex.vera.calendarplus.containers.ImageViewContainer;
import com.jalvivex.vera.calendarplus.containers.NotificationsLayout;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.accounts.RecurrenceFormatter;
import app.recurrence.EventRecurrence;
import app.recurrence.RecurrenceDialogFragment;
import app.recurrence2.RecurrenceUtils;
import app.attachment.AttachmentContract;
import app.recurrence2.UriUtils;
import app.theme.AppUtils;
import app.theme.DensityHelper;
import image.BitmapLoader;
import image.ImageRequest;
import app.theme.ReminderUtils;

/**
 * The event editor. Started with ACTION_INSERT or ACTION_VIEW and no data to create an event
 * (extras beginTime, endTime, allDay, title, rrule, calendarId, event_color), with ACTION_EDIT and
 * an event URI to edit that event, and with the extra duplicate as well to save a copy of it (at
 * the beginTime/endTime given). Saves through the calendar provider.
 */
public class EditEventActivity extends AppCompatActivity {

    /**
     * readModel reads these columns by index 0 to 10, so a new column goes at the end or every
     * index there shifts.
     */
    private static final String[] EVENT_PROJECTION = {Events.TITLE, Events.DTSTART, Events.DTEND,
            Events.DURATION, Events.ALL_DAY, Events.EVENT_TIMEZONE, Events.RRULE, Events.CALENDAR_ID,
            Events.EVENT_LOCATION, Events.DESCRIPTION, Events.EVENT_COLOR};

    /**
     * Request codes that tell onActivityResult which picker answered.
     */
    private static final int REQUEST_ATTACHMENT = 1;
    private static final int REQUEST_LOCATION = 2;

    /**
     * The one model every method reads and edits; title, location and description are later read
     * back from their text fields, not from here.
     */
    private final EventModel model = new EventModel();
    /**
     * Parallel to the spinner's entries: the id at position i belongs to the name at position i,
     * which is how save and addDefaultReminders turn the selection into a calendar id.
     */
    private final List<Long> calendarIds = new ArrayList<>();
    /**
     * Listed reminder lengths waiting to become rows; once setupReminders has built the rows, save
     * writes the rows, not this list.
     */
    private final List<Integer> reminderMinutes = new ArrayList<>();
    /** Reminders set through the custom reminder dialog (and loaded ones the list cannot show): minutes, method. */
    private final List<int[]> customReminders = new ArrayList<>();
    private LinearLayout customRemindersView;
    private LinearLayout attachmentsView;
    private EditText titleView;
    private EditText locationView;
    private EditText descriptionView;
    private CheckBox allDayView;
    private Spinner calendarsSpinner;
    private TextView rruleView;
    private NotificationsLayout notificationsLayout;
    /** The reminders as the defaults set them; while they stand, a new event's follow its calendar and All day. */
    private List<Object> defaultReminders;
    /**
     * One buffer reused by the repeat rule formatter on every updateTimes.
     */
    private final StringBuilder summaryBuffer = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The palette is applied before setContentView so that the inflated views use it.
        AppUtils.applyPaletteNoActionBar(this);
        super.onCreate(savedInstanceState);
        CalendarUtils.setupTheme(this);
        setContentView(R.layout.edit_event_activity);
        Intent intent = getIntent();
        boolean duplicate = intent.getBooleanExtra("duplicate", false);
        // The model must be complete before the views below are filled from it.
        readModel(intent, duplicate);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // model.id stays -1 for a new event and for a duplicate, so both show the new-event title.
        setTitle(model.id == -1 ? R.string.new_event_label : R.string.edit_event_label);

        titleView = findViewById(R.id.title);
        locationView = findViewById(R.id.location);
        descriptionView = findViewById(R.id.description);
        allDayView = findViewById(R.id.is_all_day);
        calendarsSpinner = findViewById(R.id.calendars_spinner);
        rruleView = findViewById(R.id.rrule);
        notificationsLayout = findViewById(R.id.notifications_layout);
        customRemindersView = findViewById(R.id.custom_reminders);
        attachmentsView = findViewById(R.id.attachments);

        titleView.setText(model.title);
        locationView.setText(model.location);
        descriptionView.setText(model.description);
        allDayView.setChecked(model.allDay);
        // Switching All day redraws the times and, for a new event whose reminders are untouched,
        // swaps to the all-day defaults.
        allDayView.setOnCheckedChangeListener((button, checked) -> {
            model.allDay = checked;
            updateTimes();
            followDefaultReminders();
        });
        // setupCalendars must run before setupReminders, because addDefaultReminders reads the
        // spinner's selection to choose whose defaults apply.
        setupCalendars();
        setupReminders();
        // If this fires for the initial selection, the reminders still equal the snapshot and are
        // simply rebuilt the same way.
        calendarsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                followDefaultReminders();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Each field opens a date or time picker for the start or the end; setTime applies the
        // result.
        setupTimeField(R.id.start_date, true, true);
        setupTimeField(R.id.start_time, true, false);
        setupTimeField(R.id.end_date, false, true);
        setupTimeField(R.id.end_time, false, false);
        rruleView.setOnClickListener(v -> showRecurrenceDialog());
        findViewById(R.id.add_reminder).setOnClickListener(v -> notificationsLayout.addNotification());
        findViewById(R.id.add_custom_reminder).setOnClickListener(v -> showCustomReminderDialog());
        // The chosen image comes back to onActivityResult under REQUEST_ATTACHMENT.
        findViewById(R.id.add_attachment).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ATTACHMENT));
        // The picker searches the location typed, or starts at the current position.
        findViewById(R.id.pick_location).setOnClickListener(v -> startActivityForResult(
                new Intent(this, CalendarPlusMapActivity.class).putExtra("location",
                        TextUtils.isEmpty(locationView.getText()) ? null : locationView.getText().toString()),
                REQUEST_LOCATION));
        // The fields and lists are all set up before the first updateTimes fills the time labels
        // and the repeat summary.
        setupAttachments();
        findViewById(R.id.cancel).setOnClickListener(v -> finish());
        findViewById(R.id.save).setOnClickListener(v -> save());
        updateTimes();
    }

    /** The event from the provider (edit, duplicate), then what the intent's extras set. */
    private void readModel(Intent intent, boolean duplicate) {
        Uri uri = intent.getData();
        // The app's zone is the default; a timed event read below replaces it with its own zone,
        // while an all-day one keeps the app's zone for display.
        model.timezone = AppUtils.getTimeZoneId(this, null);
        if (uri != null) {
            try (Cursor c = getContentResolver().query(uri, EVENT_PROJECTION, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    // A duplicate reads every field but keeps id -1, so save inserts a new row and
                    // the reminder query below is skipped.
                    model.id = duplicate ? -1 : ContentUris.parseId(uri);
                    model.title = c.getString(0);
                    model.startMillis = c.getLong(1);
                    // A repeating event has no DTEND but a DURATION, so the end is start plus that
                    // length: 09:00 with "P3600S" gives 10:00.
                    model.endMillis = c.isNull(2) ? model.startMillis + durationMillis(c.getString(3)) : c.getLong(2);
                    model.allDay = c.getInt(4) != 0;
                    if (!model.allDay && c.getString(5) != null) {
                        model.timezone = c.getString(5);
                    }
                    model.rrule = c.getString(6);
                    model.calendarId = c.getLong(7);
                    model.location = c.getString(8);
                    model.description = c.getString(9);
                    model.color = c.isNull(10) ? 0 : c.getInt(10);
                    if (model.allDay) {
                        // All-day times are UTC midnights; the editor shows them as local dates.
                        model.startMillis = AppUtils.truncateToDayInZone(null, model.startMillis, model.timezone);
                        model.endMillis = AppUtils.truncateToDayInZone(null, model.endMillis, model.timezone);
                    }
                }
            }
            // Loaded reminders come sorted by minutes and are split into rows and custom entries
            // by addReminder.
            if (model.id != -1) {
                try (Cursor c = getContentResolver().query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES, Reminders.METHOD},
                        Reminders.EVENT_ID + "=?", new String[]{Long.toString(model.id)}, Reminders.MINUTES)) {
                    while (c != null && c.moveToNext()) {
                        addReminder(c.getInt(0), c.getInt(1));
                    }
                }
            }
        }
        // Only a new event or a duplicate takes its times and All day from the extras, with the
        // values read above as fallbacks; an edit ignores them.
        if (uri == null || duplicate) {
            model.startMillis = intent.getLongExtra("beginTime", model.startMillis);
            model.endMillis = intent.getLongExtra("endTime", model.endMillis);
            model.allDay = intent.getBooleanExtra("allDay", model.allDay);
        }
        if (model.startMillis == 0) {
            // Nothing given: the next full hour, for an hour.
            Calendar next = Calendar.getInstance(TimeZone.getTimeZone(model.timezone));
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            // Example: at 14:37 the minutes, seconds and milliseconds are cleared to 14:00 and an
            // hour added, giving 15:00; the end, still 0 or earlier, is then set by the next
            // check.
            next.add(Calendar.HOUR_OF_DAY, 1);
            model.startMillis = next.getTimeInMillis();
        }
        // An end before the start, including an unset end of 0, becomes one day or one hour after
        // the start.
        if (model.endMillis < model.startMillis) {
            model.endMillis = model.startMillis + (model.allDay ? DateUtils.DAY_IN_MILLIS : DateUtils.HOUR_IN_MILLIS);
        }
        // Example: a one-day event stored from midnight to the next midnight shows the same day as
        // start and end; Math.max keeps the end from falling before the start.
        if (model.allDay) {
            // An all-day end is the next day's midnight (exclusive); the editor shows the last day.
            model.endMillis = Math.max(model.startMillis, model.endMillis - DateUtils.DAY_IN_MILLIS);
        }
        if (intent.hasExtra("title")) {
            model.title = intent.getStringExtra("title");
        }
        if (intent.hasExtra("rrule")) {
            model.rrule = intent.getStringExtra("rrule");
        }
        // The extra may be a long, an int or a string; String.valueOf with parseLong reads any of
        // them.
        if (intent.hasExtra("calendarId") && intent.getExtras().get("calendarId") != null) {
            model.calendarId = Long.parseLong(String.valueOf(intent.getExtras().get("calendarId")));
        } else if (uri == null) {
            // A new event goes to the calendar chosen as the default in the settings, if any.
            model.calendarId = Long.parseLong(CalendarUtils.getSharedPreferences(this).getString("defaultCalendarId", "-1"));
        }
        if (uri == null) {
            // An edited or duplicated event keeps its own colour (none: its calendar's), not the one it was shown in.
            model.color = intent.getIntExtra("event_color", model.color);
        }
    }

    /** The calendars the user may add events to; the event's (or the asked) one selected. */
    private void setupCalendars() {
        List<String> names = new ArrayList<>();
        // Only calendars with contributor access or higher are offered, sorted by id; ids and
        // names are added in the same order so their positions match.
        try (Cursor c = getContentResolver().query(Calendars.CONTENT_URI,
                new String[]{Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME},
                Calendars.CALENDAR_ACCESS_LEVEL + ">=?", new String[]{Integer.toString(Calendars.CAL_ACCESS_CONTRIBUTOR)},
                Calendars._ID)) {
            while (c != null && c.moveToNext()) {
                calendarIds.add(c.getLong(0));
                names.add(c.getString(1));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names);
        calendarsSpinner.setAdapter(adapter);
        // indexOf gives -1 when the model's calendar is not listed or unset, and Math.max turns
        // that into the first entry.
        calendarsSpinner.setSelection(Math.max(0, calendarIds.indexOf(model.calendarId)));
    }

    /** One reminder row per reminder of the event; a new event takes the default reminders (none: a row at none). */
    private void setupReminders() {
        // A new event drops whatever reminders it had and takes the defaults for the current
        // calendar and All day; an edited event keeps those loaded in readModel.
        if (model.id == -1) {
            reminderMinutes.clear();
            customReminders.clear();
            addDefaultReminders();
        }
        showCustomReminders();
        notificationsLayout.removeAllViews();
        // A new event without defaults still gets one row, set at none.
        if (reminderMinutes.isEmpty() && model.id == -1) {
            notificationsLayout.addNotification();
        }
        int[] values = getResources().getIntArray(R.array.preferences_default_reminder_values);
        for (int minutes : reminderMinutes) {
            notificationsLayout.addNotification();
            // addNotification appends a row, so the last child is the new one; its spinner is set
            // to the index of the equal listed value, which exists because addReminder only puts
            // listed lengths here.
            LinearLayout row = (LinearLayout) notificationsLayout.getChildAt(notificationsLayout.getChildCount() - 1);
            for (int i = 0; i < values.length; i++) {
                if (values[i] == minutes) {
                    ((Spinner) row.findViewById(R.id.notifications)).setSelection(i);
                }
            }
        }
        // Snapshot of what the form shows now; followDefaultReminders compares against it to tell
        // whether the user has changed anything.
        defaultReminders = remindersShown();
    }

    /** A new event whose reminders the user has left as set takes the defaults again (calendar or All day changed). */
    private void followDefaultReminders() {
        // Example: a new event on calendar A shows A's 10-minute row; picking calendar B without
        // touching reminders still matches the snapshot, so B's defaults replace it. After any
        // edit or custom reminder the lists differ and nothing is replaced.
        if (model.id == -1 && remindersShown().equals(defaultReminders)) {
            setupReminders();
        }
    }

    private List<Object> remindersShown() {
        // Row values are compared as one string; custom entries are int arrays, which compare by
        // identity, so the copy equals the snapshot only while it holds the same array objects.
        return Arrays.asList(Arrays.toString(notificationsLayout.getNoficationTimes()), new ArrayList<>(customReminders));
    }

    /** A notification (or the default method) of a listed length as a row of the list, any other reminder as a custom one. */
    private void addReminder(int minutes, int method) {
        // Listed only when the length equals a value of the settings list and the method is a
        // notification or the default; a listed length by e-mail still becomes a custom reminder.
        boolean listed = false;
        for (int value : getResources().getIntArray(R.array.preferences_default_reminder_values)) {
            listed |= value == minutes && (method == Reminders.METHOD_ALERT || method == Reminders.METHOD_DEFAULT);
        }
        if (listed) {
            reminderMinutes.add(minutes);
        } else {
            customReminders.add(new int[]{minutes, method});
        }
    }

    /**
     * The selected calendar's own default reminders (timed or all-day, as its settings screen stores
     * them: minutes "30,120", methods "0,2"), else the settings' default reminder (10 minutes when
     * unset, -1 none).
     */
    private void addDefaultReminders() {
        SharedPreferences preferences = CalendarUtils.getSharedPreferences(this);
        // With no writable calendar the key is built with -1; for calendar 3 and an all-day event
        // it is "calendar_3_allday_notification".
        long calendarId = calendarIds.isEmpty() ? -1 : calendarIds.get(calendarsSpinner.getSelectedItemPosition());
        String key = String.format(model.allDay ? "calendar_%d_allday_notification" : "calendar_%d_notification", calendarId);
        String minutes = preferences.getString(key, null);
        // Without a per-calendar setting the global default applies; a negative value means none,
        // so nothing is added.
        if (TextUtils.isEmpty(minutes)) {
            int reminder = preferences.getInt("preferences_default_reminder", 10);
            if (reminder >= 0) {
                addReminder(reminder, preferences.getInt("preferences_default_reminder_method", Reminders.METHOD_ALERT));
            }
            return;
        }
        // The two lists are read in parallel: "30,120" with "0,2" gives 30 minutes by method 0 and
        // 120 minutes by method 2.
        String[] methods = preferences.getString(key + "_method", "").split(",");
        String[] values = minutes.split(",");
        for (int i = 0; i < values.length; i++) {
            addReminder(Integer.parseInt(values[i]), Integer.parseInt(methods[i]));
        }
    }

    private void setupTimeField(int id, boolean start, boolean date) {
        findViewById(id).setOnClickListener(v -> {
            // The picker opens at the current start or end in the event's zone; the Calendar keeps
            // its other fields, so picking a date keeps the time of day and picking a time keeps
            // the date.
            Calendar time = Calendar.getInstance(TimeZone.getTimeZone(model.timezone));
            time.setTimeInMillis(start ? model.startMillis : model.endMillis);
            if (date) {
                new DatePickerDialog(this, (picker, year, month, day) -> {
                    time.set(year, month, day);
                    setTime(start, time.getTimeInMillis());
                }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
            } else {
                new TimePickerDialog(this, (picker, hour, minute) -> {
                    time.set(Calendar.HOUR_OF_DAY, hour);
                    time.set(Calendar.MINUTE, minute);
                    setTime(start, time.getTimeInMillis());
                }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), AppUtils.is24HourFormat(this)).show();
            }
        });
    }

    /** A new start moves the end along (same length); an end before the start is set to the start. */
    void setTime(boolean start, long millis) {
        // Example: 09:00 to 10:00 with the start moved to 11:00 becomes 11:00 to 12:00; an end
        // picked at 08:00 with a 09:00 start becomes 09:00.
        if (start) {
            model.endMillis += millis - model.startMillis;
            model.startMillis = millis;
        } else {
            model.endMillis = Math.max(millis, model.startMillis);
        }
        updateTimes();
    }

    private void updateTimes() {
        int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_ALL;
        int timeFlags = DateUtils.FORMAT_SHOW_TIME | (AppUtils.is24HourFormat(this) ? DateUtils.FORMAT_24HOUR : 0);
        ((TextView) findViewById(R.id.start_date)).setText(AppUtils.getEventTimeText(this, model.startMillis, model.startMillis, dateFlags));
        ((TextView) findViewById(R.id.end_date)).setText(AppUtils.getEventTimeText(this, model.endMillis, model.endMillis, dateFlags));
        ((TextView) findViewById(R.id.start_time)).setText(AppUtils.getEventTimeText(this, model.startMillis, model.startMillis, timeFlags));
        ((TextView) findViewById(R.id.end_time)).setText(AppUtils.getEventTimeText(this, model.endMillis, model.endMillis, timeFlags));
        // An all-day event shows dates only.
        findViewById(R.id.start_time).setVisibility(model.allDay ? View.GONE : View.VISIBLE);
        findViewById(R.id.end_time).setVisibility(model.allDay ? View.GONE : View.VISIBLE);
        // The parsed rule gets the event's start before its summary is formatted; a rule that does
        // not parse is passed to the formatter as null.
        EventRecurrence recurrence = RecurrenceUtils.parse(model.rrule);
        if (recurrence != null) {
            recurrence.setStartTime(model.startMillis);
        }
        rruleView.setText(RecurrenceFormatter.formatRepeatRule(this, summaryBuffer, recurrence, model.timezone));
    }

    private void showRecurrenceDialog() {
        RecurrenceDialogFragment dialog = new RecurrenceDialogFragment();
        // The dialog gets the whole model; setting a rule stores only the rrule and refreshes the
        // summary, and cancelling leaves the rule as it was.
        dialog.setEvent(model);
        dialog.setOnRecurrenceSetListener(new RecurrenceDialogFragment.OnRecurrenceSetListener() {
            @Override
            public void onRecurrenceSet(String rrule, EventRecurrence recurrence) {
                model.rrule = rrule;
                updateTimes();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show(getSupportFragmentManager(), "recurrencePickerDialogFragment");
    }

    /** The event's image attachments as thumbnails. */
    private void setupAttachments() {
        // A new event has nothing stored; a duplicate shows the original's attachments because its
        // URI is the original's, and save then writes them under the copy's id.
        if (getIntent().getData() == null) {
            return;
        }
        // Attachments come in their stored order, by the idx column.
        try (Cursor c = getContentResolver().query(AttachmentContract.attachmentsUri, new String[]{"attachment"},
                "eventId=?", new String[]{Long.toString(ContentUris.parseId(getIntent().getData()))}, "idx")) {
            while (c != null && c.moveToNext()) {
                addAttachment(c.getString(0));
            }
        }
    }

    /** A thumbnail with a remove button; a tap shows the event's images in the gallery. */
    void addAttachment(String path) {
        int size = DensityHelper.dpToPx(this, 96);
        ImageRequest request = new ImageRequest();
        request.path = path;
        request.height = size;
        // A 96 dp thumbnail; the tap handler collects the paths when tapped, so thumbnails added
        // or removed since are included, and the gallery opens at the tapped one.
        ImageViewContainer thumbnail = new ImageViewContainer(this, request, true);
        thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT));
        thumbnail.setRemoveButtonResource(R.drawable.ic_remove);
        thumbnail.setBitmap(BitmapLoader.decodeScaledFile(path, size, size, false));
        thumbnail.getImageView().setOnClickListener(v -> {
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < attachmentsView.getChildCount(); i++) {
                paths.add(((ImageViewContainer) attachmentsView.getChildAt(i)).getPath());
            }
            startActivity(new Intent(this, CalendarGalleryActivity.class)
                    .putExtra("images", TextUtils.join(",", paths)).putExtra("currentImage", path));
        });
        attachmentsView.addView(thumbnail);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ATTACHMENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // A URI that resolves to a file path is stored as that path; otherwise the URI's own
            // string is kept.
            String path = UriUtils.resolvePath(this, data.getData());
            addAttachment(path != null ? path : data.getData().toString());
        }
        // The picked place: its address as the location, and the map's snapshot as an attachment.
        if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK && data != null) {
            if (!TextUtils.isEmpty(data.getStringExtra("location"))) {
                locationView.setText(data.getStringExtra("location"));
            }
            if (data.getStringExtra("path") != null) {
                addAttachment(data.getStringExtra("path"));
            }
        }
    }

    private void showCustomReminderDialog() {
        // Opened with the All day state and with methods shown; a saved reminder joins
        // customReminders and the list is redrawn, while cancelling adds nothing.
        CustomNotificationRadioDialog dialog = CustomNotificationRadioDialog.newInstance(model.allDay, null);
        dialog.getArguments().putBoolean("show_method", true);
        dialog.setCallback(new CustomNotificationRadioDialog.ReminderCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSave(int minutes, int method) {
                customReminders.add(new int[]{minutes, method});
                showCustomReminders();
            }
        });
        dialog.show(getFragmentManager(), "customNotificationDialog");
    }

    /** A row per custom reminder: "1 day 2 hours", with its method unless a notification; tap removes it. */
    private void showCustomReminders() {
        customRemindersView.removeAllViews();
        // Tapping a row removes its array by identity, so two reminders with equal values go one
        // at a time.
        for (int[] custom : new ArrayList<>(customReminders)) {
            TextView row = new TextView(this);
            // An all-day reminder counts back from the start of its day: "On the day at 09:00".
            String label = model.allDay ? ReminderUtils.getLabel(this, custom[0], Reminders.METHOD_ALERT, true)
                    : ReminderUtils.formatDuration(this, custom[0], false);
            // Only e-mail reminders get a method suffix; any other method shows the length alone.
            row.setText(custom[1] == Reminders.METHOD_EMAIL ? label + " (" + getString(R.string.as_email) + ")" : label);
            row.setPadding(0, 16, 0, 16);
            row.setOnClickListener(v -> {
                customReminders.remove(custom);
                showCustomReminders();
            });
            customRemindersView.addView(row);
        }
    }

    /** Writes the event (insert or update) and its reminders to the calendar provider. */
    void save() {
        // Without a writable calendar nothing is written and the editor stays open.
        if (calendarIds.isEmpty()) {
            Toast.makeText(this, R.string.no_writable_calendar, Toast.LENGTH_LONG).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarIds.get(calendarsSpinner.getSelectedItemPosition()));
        values.put(Events.TITLE, titleView.getText().toString());
        values.put(Events.EVENT_LOCATION, locationView.getText().toString());
        values.put(Events.DESCRIPTION, descriptionView.getText().toString());
        values.put(Events.ALL_DAY, model.allDay ? 1 : 0);
        long start = model.startMillis;
        long end = model.endMillis;
        if (model.allDay) {
            // The provider keeps all-day events as UTC midnights, the end exclusive (the day after the last).
            start = AppUtils.truncateToDayUtc(null, start, model.timezone);
            // Example: a one-day event on a date has start and end on that date, so it is saved
            // from that date's UTC midnight to the next one, 24 hours.
            end = AppUtils.truncateToDayUtc(null, end, model.timezone) + DateUtils.DAY_IN_MILLIS;
        }
        values.put(Events.DTSTART, start);
        values.put(Events.EVENT_TIMEZONE, model.allDay ? "UTC" : model.timezone);
        values.put(Events.RRULE, model.rrule);
        // A repeating event stores a DURATION instead of DTEND: a timed 09:00 to 10:30 gives
        // "P5400S", a one-day all-day event "P1D".
        if (model.rrule != null) {
            values.put(Events.DURATION, model.allDay ? "P" + (end - start) / DateUtils.DAY_IN_MILLIS + "D"
                    : "P" + (end - start) / 1000 + "S");
            values.putNull(Events.DTEND);
        } else {
            values.put(Events.DTEND, end);
            values.putNull(Events.DURATION);
        }
        // Colour 0 leaves the column out, so an update keeps whatever colour the stored row has.
        if (model.color != 0) {
            values.put(Events.EVENT_COLOR, model.color);
        }
        ContentResolver resolver = getContentResolver();
        // An insert returns the new row's URI, whose id the reminders and attachments below use;
        // an edit deletes all its reminders first so the inserts below replace them.
        if (model.id == -1) {
            model.id = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values));
        } else {
            resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, model.id), values, null, null);
            resolver.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?", new String[]{Long.toString(model.id)});
        }
        // Every row is written as a notification, so a loaded reminder of the default method comes
        // back as a notification.
        for (int minutes : notificationsLayout.getNoficationTimes()) {
            // -1 is the "none" choice.
            if (minutes >= 0) {
                ContentValues reminder = new ContentValues();
                reminder.put(Reminders.EVENT_ID, model.id);
                reminder.put(Reminders.MINUTES, minutes);
                reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                resolver.insert(Reminders.CONTENT_URI, reminder);
            }
        }
        for (int[] custom : customReminders) {
            ContentValues reminder = new ContentValues();
            reminder.put(Reminders.EVENT_ID, model.id);
            reminder.put(Reminders.MINUTES, custom[0]);
            reminder.put(Reminders.METHOD, custom[1]);
            resolver.insert(Reminders.CONTENT_URI, reminder);
        }
        // Attachments are replaced as a whole: all rows for the id are deleted, then one row per
        // thumbnail still shown, in view order.
        resolver.delete(AttachmentContract.attachmentsUri, "eventId=?", new String[]{Long.toString(model.id)});
        for (int i = 0; i < attachmentsView.getChildCount(); i++) {
            ContentValues attachment = new ContentValues();
            attachment.put("eventId", model.id);
            attachment.put("attachment", ((ImageViewContainer) attachmentsView.getChildAt(i)).getPath());
            resolver.insert(AttachmentContract.attachmentsUri, attachment);
        }
        Toast.makeText(this, R.string.event_saved, Toast.LENGTH_SHORT).show();
        // The caller gets the saved event's URI.
        setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Events.CONTENT_URI, model.id)));
        finish();
    }

    /** An RFC 2445 duration in seconds or days ("P3600S", "P1D"), as the provider writes them. */
    private static long durationMillis(String duration) {
        // Strings shorter than three characters count as zero length.
        if (duration == null || duration.length() < 3) {
            return 0;
        }
        // All digits are joined and the last letter picks the unit: "P3600S" gives 3 600 000 ms,
        // "P2D" two days, "P1W" a week; any other ending counts as seconds.
        long n = Long.parseLong(duration.replaceAll("[^0-9]", ""));
        return duration.endsWith("D") ? n * DateUtils.DAY_IN_MILLIS : duration.endsWith("W") ? n * DateUtils.WEEK_IN_MILLIS : n * 1000;
    }
}
