/*
 * Robolectric tests of the event pop-ups: a details dialog for one event id, and a day list dialog
 * started the way a widget cell starts it. Each test writes a pipe-separated events file into a
 * temporary folder and hands its path to Phone.setUp. A test may add attendees through the
 * calendar provider. It then builds the activity, idles the main looper and reads the latest
 * dialog Robolectric recorded. The day-list tests share one seed with two calendars and set widget
 * 3's preferences before opening the list.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.calendar.CalendarUtils;
import com.android.calendar.EventInfoActivity;
import com.android.calendar.event.EditEventActivity;

import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventPopupsTest {

    /**
     * The rule creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call writes a new file, so no two tests share event data.
     */
    private void seed(String events) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), events);
        Phone.setUp(file.getPath());
    }

    /**
     * Rows are inserted straight into the provider by event id. The tests assume that event ids
     * follow the order of the seed's event lines, starting at 1.
     */
    private static void addGuest(long eventId, String name, String email) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID, eventId);
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, name);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Attendees.CONTENT_URI, values);
    }

    /**
     * A hidden view gives null, so a test can assert that a field is not shown, as for the
     * description.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The pop-up shows the event's details from the provider; closing it closes the activity. */
    @Test
    public void eventInfoPopupShowsDetailsAndClosesWithItsDialog() throws Exception {
        seed("calendar|Personal|#E53935|me@example.com\n"
                + "event|Personal|Dentist|2026-12-17 09:00|2026-12-17 10:00||Main St 1\n");
        // The guest should appear as name followed by the email in angle brackets, under a
        // "Guests:" label.
        addGuest(1, "Ann", "ann@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupEventInfoActivity.class)
                .putExtra("id", 1L);
        PopupEventInfoActivity activity = Robolectric.buildActivity(PopupEventInfoActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The details live in a dialog the activity shows, so views are looked up on the latest
        // dialog, not on the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Dentist", text(dialog, R.id.title));
        assertEquals("Main St 1", text(dialog, R.id.where));
        assertEquals("Calendar: Personal", text(dialog, R.id.calendar_name));
        assertEquals("Guests:\nAnn <ann@example.com>", text(dialog, R.id.guests));
        assertEquals(null, text(dialog, R.id.description));

        // Dismissing the dialog and idling must finish the activity as well.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // An untitled event shows the no-title label.
        ContentValues untitled = new ContentValues();
        // With no selection, this update blanks the title of every event in the provider, which
        // here is just the one.
        untitled.put(CalendarContract.Events.TITLE, "");
        RuntimeEnvironment.getApplication().getContentResolver().update(CalendarContract.Events.CONTENT_URI, untitled, null, null);
        // A second activity is built from the same intent, so the latest dialog is now its own.
        Robolectric.buildActivity(PopupEventInfoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(No title)", text(ShadowDialog.getLatestDialog(), R.id.title));
    }

    /** An event that is gone shows that instead of details. */
    @Test
    public void eventInfoPopupForMissingEvent() throws Exception {
        seed("calendar|Personal|#E53935|me@example.com\n");
        // Id 42 has no row, since this seed holds a calendar but no events.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupEventInfoActivity.class)
                .putExtra("id", 42L);
        Robolectric.buildActivity(PopupEventInfoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This event no longer exists.", text(ShadowDialog.getLatestDialog(), R.id.title));
    }

    /**
     * Two calendars: the second one, Work, is the one the calendar filter value "2" selects in a
     * later test. The first day holds two events, and Gym on the next day must stay out of that
     * day's list.
     */
    private static final String DAY = "calendar|Personal|#E53935|me@example.com\n"
            + "calendar|Work|#1E88E5|me@work.example.com\n"
            + "event|Personal|Dentist|2026-12-17 09:00|2026-12-17 10:00||Main St 1\n"
            + "event|Work|Team meeting|2026-12-17 11:00|2026-12-17 12:00||Room 4\n"
            + "event|Personal|Gym|2026-12-18 18:00|2026-12-18 19:00||\n";

    /** A widget cell's pop-up, as the widget starts it, lists that day's events of widget 3. */
    private ListView dayPopup() {
        // Noon local time on the day of the first two events keeps the selected time well away
        // from either edge of the day in any zone.
        long noon = LocalDateTime.of(2026, 12, 17, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // appWidgetId 3 makes the pop-up read the widget's appwidget3_ preferences.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(),
                PopupEventListActivity.class).putExtra("appWidgetId", 3).putExtra("selectedTime", noon);
        Robolectric.buildActivity(PopupEventListActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The pop-up is an AlertDialog, and its list view holds the day's rows.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static String title(ListView list, int position) {
        // getView builds a fresh row for the position, independent of what is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /** The day's events in the pop-up; tapping one opens its details on a phone. */
    @Test
    public void dayPopupListsTheDayAndOpensAnEvent() throws Exception {
        seed(DAY);
        ListView list = dayPopup();
        // Only the two events of the selected day are listed, in start order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Dentist", title(list, 0));
        assertEquals("Team meeting", title(list, 1));

        // Clicking position 1 opens the second event, so the started URI ends in event id 2.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("content://com.android.calendar/events/2", started.getData().toString());

        // Building the started intent checks that the details screen really loads Team meeting.
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class, started).setup().get();
        assertEquals("Team meeting", ((TextView) info.findViewById(R.id.title)).getText().toString());
    }

    /** The widget's calendar filter decides which events the pop-up lists. */
    @Test
    public void dayPopupFollowsTheWidgetsCalendars() throws Exception {
        seed(DAY);
        // Filter "2" is the Work calendar's id in this seed, so only Team meeting remains.
        CalendarUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("appwidget3_calendars_to_display", "2").commit();
        ListView list = dayPopup();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Team meeting", title(list, 0));
    }

    /** A row's menu creates a new event on the day, lasting the widget's event duration. */
    @Test
    public void dayPopupCreatesAnEvent() throws Exception {
        seed(DAY);
        // 30 minutes for new events of widget 3.
        CalendarUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("appwidget3_event_duration", 30).commit();
        ListView list = dayPopup();
        View row = list.getAdapter().getView(0, null, list);
        // The row's context_menu button opens a popup menu. Its listener is then called directly
        // with the create item, without a real tap.
        row.findViewById(R.id.context_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_create_event));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), started.getComponent().getClassName());
        long begin = started.getLongExtra("beginTime", 0);
        // On the list's day, at the default start time of day.
        assertEquals(java.time.LocalDate.of(2026, 12, 17), java.time.Instant.ofEpochMilli(begin)
                .atZone(ZoneId.systemDefault()).toLocalDate());
        // 30 minutes × 60,000 ms = 1,800,000 ms between the begin and end extras.
        assertEquals(30 * 60000L, started.getLongExtra("endTime", 0) - begin);
    }
}
