package com.jalvivex.calendar.common.debug;

import android.util.Log;

/** Debug output of the widget screens, on when the phone's log level for "CalendarWidget" is DEBUG. */
public abstract class DebugFlags {

    public static final String TAG = "CalendarWidget";

    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
