/*
 * Drives the event editor through intents that create, edit or duplicate an event, then reads back
 * what each save wrote to the provider's events and reminders tables. Each test starts from a
 * provider that Phone.setUp fills from a text file holding two calendars and one timed event. The
 * default time zone is pinned, so the all-day conversions give fixed instants. Reminder
 * preferences are committed before the activity is built, so the editor sees them when it fills
 * its form.
 */
package com.android.calendar.event;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditEventActivityTest {

    /**
     * Each test gets its own directory for the events file, and JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Read when the test instance is built, before setUp changes the zone, so tearDown can put
     * back whatever default the JVM had.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        // The default zone is global to the JVM, so without this, later test classes would run in
        // Berlin time.
        TimeZone.setDefault(zone);
    }

    @Before
    public void setUp() throws Exception {
        // A fixed zone puts the all-day test's local midnight at a known instant: its begin of
        // 1797462000000 is local midnight here, and 1797465600000, one hour later, is the UTC
        // midnight of the same day.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        File events = folder.newFile("events.txt");
        // The single event is the one the edit test opens as id 1, where it expects the title
        // Dentist and this place.
        Files.writeString(events.toPath(), "calendar|Personal|#E53935|me@example.com\n"
                + "calendar|Work|#1E88E5|me@example.com\n"
                + "event|Work|Dentist|2026-12-17 09:00|2026-12-17 10:00||Main St 1\n");
        Phone.setUp(events.getPath());
    }

    /** The intent a month-view tap sends creates the event, with its rule, a reminder and its calendar's default one (one of the default method shown as the list's row). */
    @Test
    public void createFromIntentExtrasSavesEventWithRuleAndReminder() {
        // The settings' default is 60 minutes. Calendar 2 gets a list of reminder minutes with a
        // list of methods, paired by position: 30 with 2, and 120 with 0.
        CalendarUtils.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("preferences_default_reminder", 60)
                .putString("calendar_2_notification", "30,120").putString("calendar_2_notification_method", "2,0").commit();
        // The begin and end are one hour apart: 1797512400000 − 1797508800000 = 3600000 ms.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), EditEventActivity.class)
                .putExtra("beginTime", 1797508800000L).putExtra("endTime", 1797512400000L)
                .putExtra("title", "Lunch").putExtra("rrule", "FREQ=WEEKLY;BYDAY=TH")
                .putExtra("calendarId", 2L).putExtra("event_color", 0xff00ff00);
        // setup() runs create, start and resume, so the form is already filled from the extras
        // when the test changes it.
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
        ((Spinner) activity.findViewById(R.id.notifications)).setSelection(4);
        // No idling follows the click, so the provider rows must exist as soon as the click
        // returns.
        activity.findViewById(R.id.save).performClick();

        assertTrue(activity.isFinishing());
        try (Cursor c = query(Events.CONTENT_URI, "title=?", "Lunch")) {
            c.moveToFirst();
            assertEquals(2, c.getLong(c.getColumnIndexOrThrow(Events.CALENDAR_ID)));
            assertEquals(1797508800000L, c.getLong(c.getColumnIndexOrThrow(Events.DTSTART)));
            assertEquals("FREQ=WEEKLY;BYDAY=TH", c.getString(c.getColumnIndexOrThrow(Events.RRULE)));
            // The length is kept as a DURATION string: 3600000 ms is 3600 seconds, which is
            // written as P3600S.
            assertEquals("P3600S", c.getString(c.getColumnIndexOrThrow(Events.DURATION)));
            assertEquals(0xff00ff00, c.getInt(c.getColumnIndexOrThrow(Events.EVENT_COLOR)));
            try (Cursor r = query(Reminders.CONTENT_URI, "event_id=?", c.getString(c.getColumnIndexOrThrow(Events._ID)))) {
                assertEquals(2, r.getCount());
                r.moveToFirst();
                // The first reminder is the spinner's choice, position 4 of its list, which is 10
                // minutes.
                assertEquals(10, r.getInt(r.getColumnIndexOrThrow(Reminders.MINUTES)));
                r.moveToNext();
                // The second is the first entry of calendar 2's list, 30 minutes, with its paired
                // method 2, which CalendarContract defines as METHOD_EMAIL.
                assertEquals(30, r.getInt(r.getColumnIndexOrThrow(Reminders.MINUTES)));
                assertEquals(Reminders.METHOD_EMAIL, r.getInt(r.getColumnIndexOrThrow(Reminders.METHOD)));
            }
        }
    }

    /** Editing an event of the provider updates it; duplicating saves a copy at the given time. */
    @Test
    public void editUpdatesAndDuplicateCopies() {
        // The title check below confirms that id 1 is the event setUp wrote.
        Uri dentist = ContentUris.withAppendedId(Events.CONTENT_URI, 1);
        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class,
                new Intent(Intent.ACTION_EDIT, dentist).putExtra("editMode", true)).setup().get();
        assertEquals("Dentist", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        ((EditText) edit.findViewById(R.id.title)).setText("Dentist (moved)");
        // Only the start moves. The saved end below is 1797573600000, one hour later, so the
        // editor keeps the event's one-hour length.
        edit.setTime(true, 1797570000000L);
        edit.findViewById(R.id.save).performClick();

        // The copy is opened after the edit is saved, so it copies the renamed event. That is why
        // two rows match the new title.
        Intent copy = new Intent(Intent.ACTION_EDIT, dentist).putExtra("duplicate", true)
                .putExtra("beginTime", 1797656400000L).putExtra("endTime", 1797660000000L);
        // The copy takes the times from the extras, not from the source event.
        Robolectric.buildActivity(EditEventActivity.class, copy).setup().get().findViewById(R.id.save).performClick();

        try (Cursor c = query(Events.CONTENT_URI, "title=?", "Dentist (moved)")) {
            // Rows come sorted by _id: the edited original first, then the copy.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(1797570000000L, c.getLong(c.getColumnIndexOrThrow(Events.DTSTART)));
            assertEquals(1797573600000L, c.getLong(c.getColumnIndexOrThrow(Events.DTEND)));
            // A field the test never touched survives the edit.
            assertEquals("Main St 1", c.getString(c.getColumnIndexOrThrow(Events.EVENT_LOCATION)));
            c.moveToNext();
            assertEquals(1797656400000L, c.getLong(c.getColumnIndexOrThrow(Events.DTSTART)));
            assertNull(c.getString(c.getColumnIndexOrThrow(Events.RRULE)));
        }
    }

    /** An all-day event is stored as UTC midnights with the end exclusive; its reminders follow All day (the calendar's timed ones leave it the settings' one) and the calendar picked. */
    @Test
    public void allDayIsSavedAsUtcDates() {
        // Calendar 1 has only a timed default of 30 minutes, and calendar 2 only an all-day
        // default of 900 minutes.
        CalendarUtils.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("preferences_default_reminder", 60)
                .putString("calendar_1_notification", "30").putString("calendar_1_notification_method", "1")
                .putString("calendar_2_allday_notification", "900").putString("calendar_2_allday_notification_method", "1").commit();
        Intent intent = new Intent(Intent.ACTION_INSERT).setClass(RuntimeEnvironment.getApplication(), EditEventActivity.class)
                .putExtra("beginTime", 1797462000000L).putExtra("endTime", 1797462000000L).putExtra("title", "Trip");
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
        // Once All day is on, calendar 1's timed reminder no longer applies, so the spinner falls
        // back to the settings' 60 minutes, shown as 1 hour.
        activity.findViewById(R.id.is_all_day).performClick();
        assertEquals("1 hour", ((Spinner) activity.findViewById(R.id.notifications)).getSelectedItem());
        ((Spinner) activity.findViewById(R.id.calendars_spinner)).setSelection(1);
        // Idling lets the editor handle the switch to calendar 2, and take up its all-day
        // reminder, before the save.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.save).performClick();
        try (Cursor c = query(Events.CONTENT_URI, "title=?", "Trip")) {
            c.moveToFirst();
            assertEquals(1797465600000L, c.getLong(c.getColumnIndexOrThrow(Events.DTSTART)));
            // The end is exclusive, one day of 86400000 ms after the start, even though begin and
            // end were equal in the intent.
            assertEquals(1797552000000L, c.getLong(c.getColumnIndexOrThrow(Events.DTEND)));
            assertEquals("UTC", c.getString(c.getColumnIndexOrThrow(Events.EVENT_TIMEZONE)));
            try (Cursor r = query(Reminders.CONTENT_URI, "event_id=?", c.getString(c.getColumnIndexOrThrow(Events._ID)))) {
                r.moveToFirst();
                assertEquals(900, r.getInt(r.getColumnIndexOrThrow(Reminders.MINUTES)));
            }
            // Opened again it shows its one day; an end date two days on saves three days.
            EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class, new Intent(Intent.ACTION_EDIT,
                    ContentUris.withAppendedId(Events.CONTENT_URI, c.getLong(c.getColumnIndexOrThrow(Events._ID))))).setup().get();
            // The exclusive end that is stored shows one day back, on the event's only day.
            assertEquals("Thu, Dec 17, 2026", ((TextView) edit.findViewById(R.id.end_date)).getText().toString());
            // The new end date is two days after the start date. Stored as an exclusive end it
            // becomes 1797465600000 + 3 × 86400000 = 1797724800000.
            edit.setTime(false, 1797462000000L + 2 * 86400000L);
            edit.findViewById(R.id.save).performClick();
        }
        try (Cursor c = query(Events.CONTENT_URI, "title=?", "Trip")) {
            c.moveToFirst();
            assertEquals(1797724800000L, c.getLong(c.getColumnIndexOrThrow(Events.DTEND)));
        }
    }

    /**
     * Queries all columns with one selection argument, ordered by _id so the rows come back in
     * insert order.
     */
    private static Cursor query(Uri uri, String selection, String arg) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection,
                new String[]{arg}, "_id");
    }
}
