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

    /** The name of a day of the week (Calendar constant, 1 = Sunday): "Monday", or "Mon" when abbreviated. */
    public static String getDayOfWeekLabel(int dayOfWeek, boolean abbreviated) {
        return android.text.format.DateUtils.getDayOfWeekString(dayOfWeek,
                abbreviated ? android.text.format.DateUtils.LENGTH_MEDIUM : android.text.format.DateUtils.LENGTH_LONG);
    }
}
