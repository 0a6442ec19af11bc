/*
 * Adds a distinct notification preference type for "add" rows, with no behaviour beyond its base
 * class.
 */
package com.jalvivex.vera.calendarplus.preferences;

import android.content.Context;
import android.util.AttributeSet;

public class NotificationAddPreference extends BaseNotificationPreference {

    public NotificationAddPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationAddPreference(Context context) {
        super(context);
    }
}
