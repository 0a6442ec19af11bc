package app.calendar2;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date arithmetic for the calendar grids, in a given time zone, and date formatting.
 */
public abstract class DateHelper {

    /** The time as a medium date and time in the default locale and zone. */
    public static String formatTimestamp(long millis) {
        return DateFormat.getDateTimeInstance().format(new Date(millis));
    }

    /** Midnight of the first day of the month that lies months after the time's month. */
    public static long addMonthsToFirstDay(long millis, int months, String tz) {
        Calendar calendar = startOfDay(millis, tz);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    /** Midnight of the day that lies weeks weeks after the time's day. */
    public static long addWeeks(long millis, int weeks, String tz) {
        Calendar calendar = startOfDay(millis, tz);
        calendar.add(Calendar.DAY_OF_MONTH, weeks * 7);
        return calendar.getTimeInMillis();
    }

    /**
     * Midnight of the first day of a month grid: the week start (firstDayOfWeek, as Calendar
     * numbers the days) on or before the first day of the time's month.
     */
    public static long startOfWeek(long millis, int firstDayOfWeek, String tz) {
        return startOfWeekLocal(addMonthsToFirstDay(millis, 0, tz), firstDayOfWeek, tz);
    }

    /** Midnight of the week start (firstDayOfWeek) on or before the time's day. */
    public static long startOfWeekLocal(long millis, int firstDayOfWeek, String tz) {
        Calendar calendar = startOfDay(millis, tz);
        int back = (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -back);
        return calendar.getTimeInMillis();
    }

    private static Calendar startOfDay(long millis, String tz) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
