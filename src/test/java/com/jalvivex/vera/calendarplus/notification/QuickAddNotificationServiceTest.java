/*
 * Starts the quick-add notification service with different action extras and checks what the
 * notification manager has posted. On boot it posts nothing while the preference is off. Once the
 * preference is on, it posts one ongoing entry that opens the quick-add activity. After a remove
 * action nothing is left.
 */
package com.jalvivex.vera.calendarplus.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.activities.QuickAddActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickAddNotificationServiceTest {

    /**
     * Each call builds and creates a new service instance and delivers one start command with
     * flags 0 and start id 1, carrying the action in the "action" extra.
     */
    private static void start(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickAddNotificationService.class)
                .putExtra("action", action);
        Robolectric.buildService(QuickAddNotificationService.class, intent).create().startCommand(0, 1);
    }

    /** With the setting on, the service keeps a quick-add entry in the bar that opens quick add; "remove" takes it away. */
    @Test
    public void entryOpensQuickAddAndGoes() throws Exception {
        Phone.setUp(null);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        start("boot");
        // The preference is still at its default here, and a boot start posts nothing.
        assertEquals(0, shadowOf(manager).size());

        // commit writes synchronously, so the next service start already sees the new value.
        CalendarUtils.getSharedPreferences(app).edit().putBoolean("showQuickAddMenuInNotificationBar", true).commit();
        start("boot");
        assertEquals(1, shadowOf(manager).size());
        Notification entry = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(QuickAddActivity.class.getName(),
                shadowOf(entry.contentIntent).getSavedIntent().getComponent().getClassName());
        // The mask keeps only the ongoing bit, so other flags on the entry don't affect the check.
        assertEquals(Notification.FLAG_ONGOING_EVENT, entry.flags & Notification.FLAG_ONGOING_EVENT);

        start("remove");
        assertEquals(0, shadowOf(manager).size());
    }
}
