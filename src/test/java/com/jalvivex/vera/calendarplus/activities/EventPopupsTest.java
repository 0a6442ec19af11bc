package com.jalvivex.vera.calendarplus.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventPopupsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void seed(String events) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), events);
        Phone.setUp(file.getPath());
    }

    private static void addGuest(long eventId, String name, String email) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID, eventId);
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, name);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Attendees.CONTENT_URI, values);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** C6: the pop-up shows the event's details from the provider; closing it closes the activity. */
    @Test
    public void eventInfoPopupShowsDetailsAndClosesWithItsDialog() throws Exception {
        seed("calendar|Personal|#E53935|me@example.com\n"
                + "event|Personal|Dentist|2026-12-17 09:00|2026-12-17 10:00||Main St 1\n");
        addGuest(1, "Ann", "ann@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupEventInfoActivity.class)
                .putExtra("id", 1L);
        PopupEventInfoActivity activity = Robolectric.buildActivity(PopupEventInfoActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Dentist", text(dialog, R.id.title));
        assertEquals("Main St 1", text(dialog, R.id.where));
        assertEquals("Calendar: Personal", text(dialog, R.id.calendar_name));
        assertEquals("Guests:\nAnn <ann@example.com>", text(dialog, R.id.guests));
        assertEquals(null, text(dialog, R.id.description));

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** C6: an event that is gone shows that instead of details. */
    @Test
    public void eventInfoPopupForMissingEvent() throws Exception {
        seed("calendar|Personal|#E53935|me@example.com\n");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupEventInfoActivity.class)
                .putExtra("id", 42L);
        Robolectric.buildActivity(PopupEventInfoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This event no longer exists.", text(ShadowDialog.getLatestDialog(), R.id.title));
    }
}
