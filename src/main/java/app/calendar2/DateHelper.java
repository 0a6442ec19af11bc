package app.calendar2;

import android.content.Context;
import android.text.format.DateUtils;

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

    /** The name of a java.util.Calendar weekday (Calendar.SUNDAY is 1), short or long. */
    public static String getDayOfWeekLabel(int dayOfWeek, boolean shortLabel) {
        return DateUtils.getDayOfWeekString(dayOfWeek, shortLabel ? DateUtils.LENGTH_MEDIUM : DateUtils.LENGTH_LONG);
    }

    /** Which week of its month the date falls in: days 1-7 give 1, 8-14 give 2 and so on. */
    public static int getWeekOfMonth(String dateTime) {
        return (getDayOfMonth(dateTime) - 1) / 7 + 1;
    }

    /** The java.util.Calendar weekday (Calendar.SUNDAY is 1) of the date's date part. */
    public static int getDayOfWeek(String dateTime) {
        return dateOf(dateTime).get(Calendar.DAY_OF_WEEK);
    }

    public static int getDayOfMonth(String dateTime) {
        return Integer.parseInt(dateTime.substring(6, 8));
    }

    /** The date part of a date-time shown as a date with year ("May 5, 2026"). */
    public static String formatDisplayDate(Context context, String dateTime) {
        Calendar date = dateOf(dateTime);
        return DateUtils.formatDateTime(context, date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_UTC);
    }

    /** An instant shown as a date with year, in the phone's zone. */
    public static String formatDateTime(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /** Midnight UTC of the date part (the first eight characters). */
    private static Calendar dateOf(String dateTime) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(Integer.parseInt(dateTime.substring(0, 4)), Integer.parseInt(dateTime.substring(4, 6)) - 1,
                getDayOfMonth(dateTime));
        return date;
    }
}
