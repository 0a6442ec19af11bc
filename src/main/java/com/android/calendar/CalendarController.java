package com.android.calendar;

import android.content.Context;

/**
 * The main screen's shared state: the time that its views and drawer show. One for the app.
 */
public class CalendarController {

    private static CalendarController instance;

    private long time = System.currentTimeMillis();

    public static synchronized CalendarController getInstance(Context context) {
        if (instance == null) {
            instance = new CalendarController();
        }
        return instance;
    }

    /** The time shown, in milliseconds; now until a view moves it. */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
