/*
 * Adds reminder minutes and method fields to the notification preference base, set and read
 * directly by callers.
 */
package com.jalvivex.vera.calendarplus.preferences;

import android.content.Context;
import android.util.AttributeSet;

public class NotificationPreference extends BaseNotificationPreference {

    public int reminderMinutes;
    public int reminderMethod;

    public NotificationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationPreference(Context context) {
        super(context);
    }
}
