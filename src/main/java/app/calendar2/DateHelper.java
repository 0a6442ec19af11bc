package app.calendar2;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date arithmetic for the month and week grids, and date formatting.
 */
public abstract class DateHelper {

    /**
     * Start (midnight) of the week that holds the first day of time's month: where a month grid
     * begins. firstDayOfWeek is a Calendar day constant (1 = Sunday).
     */
    public static long startOfWeek(long time, int firstDayOfWeek, String tz) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return startOfWeekLocal(calendar.getTimeInMillis(), firstDayOfWeek, tz);
    }

    /** Start (midnight) of the week that holds time. */
    public static long startOfWeekLocal(long time, int firstDayOfWeek, String tz) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
        calendar.setTimeInMillis(time);
        JulianDayUtils.normalizeDay(calendar);
        int diff = calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek;
        if (diff < 0) {
            diff += 7;
        }
        calendar.add(Calendar.DAY_OF_MONTH, -diff);
        return calendar.getTimeInMillis();
    }

    /** Date and time of a timestamp in the default locale and zone. */
    public static String formatTimestamp(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    /** Midnight of the first day of the month that lies months after time's month. */
    public static long addMonthsToFirstDay(long time, int months, String tz) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
        calendar.setTimeInMillis(time);
        JulianDayUtils.normalizeDay(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    /** Midnight of the day that lies weeks weeks after time's day. */
    public static long addWeeks(long time, int weeks, String tz) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
        calendar.setTimeInMillis(time);
        JulianDayUtils.normalizeDay(calendar);
        calendar.add(Calendar.DAY_OF_MONTH, weeks * 7);
        return calendar.getTimeInMillis();
    }
}
