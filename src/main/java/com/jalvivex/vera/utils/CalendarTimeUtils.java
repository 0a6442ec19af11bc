package com.jalvivex.vera.utils;

import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads a Time's wall-clock date and time in a given zone.
 */
public abstract class CalendarTimeUtils {

    /** The day of the week of the time's date, as java.util.Calendar counts it (1 is Sunday). */
    public static int getDayOfWeek(Time time, String timeZone) {
        return toCalendar(time, timeZone).get(Calendar.DAY_OF_WEEK);
    }

    /** The instant at which the time's date and time of day occur in timeZone. */
    public static long toMillis(Time time, String timeZone) {
        return toCalendar(time, timeZone).getTimeInMillis();
    }

    private static Calendar toCalendar(Time time, String timeZone) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        calendar.clear();
        calendar.set(time.year, time.month, time.monthDay, time.hour, time.minute, time.second);
        return calendar;
    }
}
