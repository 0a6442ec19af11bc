/*
 * Schedules a single alarm by passing all four arguments straight to AlarmManager.set.
 */
package app.theme;

import android.app.AlarmManager;
import android.app.PendingIntent;

public abstract class AlarmHelper {

    public static void scheduleAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent pendingIntent) {
        alarmManager.set(type, triggerAtMillis, pendingIntent);
    }
}
