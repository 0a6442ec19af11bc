/*
 * Provides a shared base type for notification preference rows: a plain Preference with a public
 * mutable enabled flag that subclasses inherit.
 */
package com.jalvivex.vera.calendarplus.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class BaseNotificationPreference extends Preference {

    /**
     * Public, non-final field that callers set and read directly, separate from Preference's own
     * enabled state.
     */
    public boolean enabled;

    public BaseNotificationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseNotificationPreference(Context context) {
        super(context);
    }
}
