/*
 * Tests how QuickAddActivity turns free text into calendar events. setUp seeds one calendar
 * through Phone.setUp, start() launches the activity with optional text, and events() reads back
 * what was inserted. Without the confirm preference, the text is saved at once and the activity
 * finishes. With it, a dialog shows the parsed event and either saves an edited title or passes
 * the parse to the event editor.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.calendar.CalendarUtils;
import com.android.calendar.event.EditEventActivity;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickAddActivityTest {

    @Before
    public void setUp() throws Exception {
        // One calendar line is seeded, so a default calendar exists for the new events.
        File events = File.createTempFile("events", ".txt");
        Files.writeString(events.toPath(), "calendar|Personal|#E53935|me@example.com\n");
        Phone.setUp(events.getPath());
    }

    private static QuickAddActivity start(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickAddActivity.class);
        // A null text starts the activity without EXTRA_TEXT, and the test then types the text
        // into its field.
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        QuickAddActivity activity = Robolectric.buildActivity(QuickAddActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Rows of the phone's calendar: title, dtstart, dtend, allDay, rrule, duration, timezone. */
    private static Cursor events() {
        // Sorted by _ID, so the rows come back in insertion order and the first row is the first
        // event saved.
        return RuntimeEnvironment.getApplication().getContentResolver().query(Events.CONTENT_URI,
                new String[]{Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.RRULE,
                        Events.DURATION, Events.EVENT_TIMEZONE}, null, null, Events._ID);
    }

    /** Typed text becomes an event in the default calendar at once, with a summary toast. */
    @Test
    public void typedTextIsSavedWithSummary() {
        QuickAddActivity activity = start(null);
        ((EditText) activity.findViewById(R.id.quick_add_text)).setText("Lunch with Anna tomorrow at 1pm");
        activity.findViewById(R.id.quick_add_button).performClick();

        // The expected start is tomorrow at 13:00:00.000 local time, from the 1pm in the text, and
        // the end is one hour (3600000 ms) later.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 13);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        try (Cursor c = events()) {
            assertTrue(c.moveToFirst());
            assertEquals("Lunch with Anna", c.getString(0));
            assertEquals(start.getTimeInMillis(), c.getLong(1));
            assertEquals(start.getTimeInMillis() + 3600000L, c.getLong(2));
            // Exactly one row, so the click saved only once.
            assertEquals(1, c.getCount());
        }
        // The toast begins with the creating-event text and then the parsed title under the what
        // label; the rest of the toast is not fixed here.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.creating_event)
                + " (" + activity.getString(R.string.hint_what) + ": Lunch with Anna, "));
        assertTrue(activity.isFinishing());
    }

    /** All-day events are stored from UTC midnight; repeating ones with their rule and a duration. */
    @Test
    public void storedAsTheProviderWants() {
        // Two launches without the confirm setting insert two rows, which are read back in that
        // order.
        start("Conference 2027-05-04");
        start("Gym daily 7am");
        try (Cursor c = events()) {
            c.moveToFirst();
            assertEquals(1809388800000L, c.getLong(1));
            // The all-day event ends exactly one day (86400000 ms) after its start, with the
            // all-day flag set to 1 and the time zone UTC.
            assertEquals(1809388800000L + 86400000L, c.getLong(2));
            assertEquals(1, c.getInt(3));
            assertEquals("UTC", c.getString(6));
            c.moveToNext();
            // The repeating event carries a daily rule and a duration of 3600 seconds, or one
            // hour, in the device's time zone.
            assertEquals("FREQ=DAILY;INTERVAL=1;", c.getString(4));
            assertEquals("P3600S", c.getString(5));
            assertEquals(TimeZone.getDefault().getID(), c.getString(6));
        }
    }

    /** With the confirm setting, a dialog shows the parsed event; OK needs a title and saves it. */
    @Test
    public void confirmDialogSavesTheEditedTitle() {
        // The confirm preference must be committed before start(), because the activity is built
        // there.
        CalendarUtils.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("useQuickAddConfirm", true).commit();
        QuickAddActivity activity = start("Gym daily 7am");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.content);
        // Only the title is left in the field, while the time and the repeat go to the date line.
        assertEquals("Gym", title.getText().toString());
        String date = ((TextView) dialog.findViewById(R.id.date)).getText().toString();
        // Only the two ends of the date text are fixed, which leaves free the character between
        // the time and AM.
        assertTrue(date, date.startsWith("7:00") && date.endsWith("AM, Daily"));

        title.setText("");
        // An empty title disables OK, so a blank event cannot be saved.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        title.setText("Gym session");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor c = events()) {
            assertTrue(c.moveToFirst());
            assertEquals("Gym session", c.getString(0));
            assertEquals("FREQ=DAILY;INTERVAL=1;", c.getString(4));
        }
        assertTrue(activity.isFinishing());
    }

    /** The dialog's edit button opens the editor with what was parsed, and saves nothing. */
    @Test
    public void editButtonOpensTheEditor() {
        CalendarUtils.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("useQuickAddConfirm", true).commit();
        QuickAddActivity activity = start("Standup every monday wednesday friday at 10am");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button passes the parsed event to EditEventActivity through extras instead
        // of saving it.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Standup", editor.getStringExtra("title"));
        // Three weekdays become one weekly rule, with BYDAY listing them in week order.
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE,FR;", editor.getStringExtra("rrule"));
        assertFalse(editor.getBooleanExtra("allDay", true));
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(editor.getLongExtra("beginTime", 0));
        assertEquals(10, begin.get(Calendar.HOUR_OF_DAY));
        // The editor gets a one-hour span, with end minus begin equal to 3600000 ms, starting at
        // 10.
        assertEquals(3600000L, editor.getLongExtra("endTime", 0) - begin.getTimeInMillis());
        assertTrue(activity.isFinishing());
        try (Cursor c = events()) {
            // No row reached the provider, since this path leaves the saving to the editor.
            assertEquals(0, c.getCount());
        }
    }
}
