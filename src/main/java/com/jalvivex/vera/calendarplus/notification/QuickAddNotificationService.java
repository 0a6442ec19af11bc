/*
 * Starts service that shows or hides the quick-add notification to match a stored preference, then
 * acts on an optional "action" extra sent with the start intent. Every start first syncs the
 * notification to the boolean "showQuickAddMenuInNotificationBar" and then handles "boot",
 * "remove" or "add". Hiding also calls stopSelf, so the service runs on only while the
 * notification is shown. The sticky or not-sticky return depends on whether the intent is null and
 * whether it carries extras.
 */
package com.jalvivex.vera.calendarplus.notification;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.android.calendar.CalendarUtils;

import quickadd.QuickAddNotifier;

public class QuickAddNotificationService extends Service {

    /**
     * Static, so one flag is shared by every instance of the service in the process, and it is set
     * on each show or hide path in onStartCommand.
     */
    private static boolean quickAddEnabled = false;
    SharedPreferences prefs = null;

    @Override
    public void onCreate() {
    }

    private void stopSelfNow() {
        stopSelf();
    }

    public void showQuickAddNotification() {
        QuickAddNotifier.show(this);
    }

    public void onBootCompleted() {
    }

    public void hideQuickAddNotification() {
        QuickAddNotifier.hide(this);
        stopSelfNow();
        quickAddEnabled = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Preferences are read again on each start, so a changed setting takes effect at the next
        // start command.
        prefs = CalendarUtils.getPreferences(this);
        if (prefs.getBoolean("showQuickAddMenuInNotificationBar", false)) {
            showQuickAddNotification();
            quickAddEnabled = true;
        } else {
            // Because hiding calls stopSelf, a start with the preference off stops the service
            // even when the intent asks to "add".
            hideQuickAddNotification();
            quickAddEnabled = false;
        }

        // If we get killed, after returning from here, restart
        if (intent == null) {
            return START_STICKY;
        } else {
            // Handle commands
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("action")) {
                    String action = extras.getString("action");
                    if (action.equals("boot")) {
                        onBootCompleted();
                    } else if (action.equals("remove")) {
                        hideQuickAddNotification();
                    } else if (action.equals("add")) {
                        showQuickAddNotification();
                    }
                }

                // Any intent with extras gives START_STICKY, whether or not an "action" key was
                // present or matched.
                return START_STICKY;
            } else {
                // An intent without extras gives START_NOT_STICKY, so the system will not restart
                // the service on its own after it is killed.
                return START_NOT_STICKY;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only driven through start
        // commands.
        return null;
    }

}
