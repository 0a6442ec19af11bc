/*
 * A Robolectric test of the event editor's custom-reminder dialog. It sets up the phone without an
 * event file, inserts one calendar, opens the editor for a new event and deletes the reminder row
 * the editor starts with. It then enters a 2-hour e-mail reminder through the dialog, saves the
 * event, and checks that the Reminders table holds that reminder and no other.
 */
package com.android.calendar.event;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Reminders;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvivex.vera.calendarplus.containers.NotificationsLayout;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomNotificationRadioDialogTest {

    /** A custom reminder (2 hours, as e-mail) and a removed list row give the event one reminder. */
    @Test
    public void customReminderIsSavedWithItsMethod() throws Exception {
        Phone.setUp(null);
        android.content.ContentValues calendar = new android.content.ContentValues();
        calendar.put("calendar_displayName", "Personal");
        // 700 is the value of Calendars.CAL_ACCESS_OWNER, so the calendar has owner access.
        calendar.put("calendar_access_level", 700);
        RuntimeEnvironment.getApplication().getContentResolver().insert(android.provider.CalendarContract.Calendars.CONTENT_URI, calendar);
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class,
                new Intent(Intent.ACTION_INSERT).putExtra("beginTime", 1797508800000L)).setup().get();
        NotificationsLayout list = activity.findViewById(R.id.notifications_layout);
        // The editor opens with one reminder row; deleting it leaves the list empty, so the saved
        // reminder can only come from the dialog.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(0, list.getChildCount());

        activity.findViewById(R.id.add_custom_reminder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CustomNotificationRadioDialog fragment = (CustomNotificationRadioDialog) activity.getFragmentManager()
                .findFragmentByTag("customNotificationDialog");
        Dialog dialog = fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.interval)).setText("2");
        dialog.findViewById(R.id.hours).performClick();
        // The e-mail option is visible once hours are chosen as the unit.
        assertEquals(android.view.View.VISIBLE, dialog.findViewById(R.id.as_email).getVisibility());
        dialog.findViewById(R.id.as_email).performClick();
        dialog.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout custom = activity.findViewById(R.id.custom_reminders);
        // The custom row sums up the interval, the unit and the method.
        assertEquals("2 hours (As e-mail)", ((TextView) custom.getChildAt(0)).getText().toString());
        activity.findViewById(R.id.save).performClick();
        try (Cursor c = activity.getContentResolver().query(Reminders.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // 2 hours are saved as 2 × 60 = 120 minutes.
            assertEquals(120, c.getInt(c.getColumnIndexOrThrow(Reminders.MINUTES)));
            assertEquals(Reminders.METHOD_EMAIL, c.getInt(c.getColumnIndexOrThrow(Reminders.METHOD)));
        }
    }
}
