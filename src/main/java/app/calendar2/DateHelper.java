package app.calendar2;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Date helpers: weekday names and the date fields of RFC 5545 date-times ("yyyyMMdd" or
 * "yyyyMMdd'T'HHmmss[Z]").
 */
public abstract class DateHelper {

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
        Calendar date = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(Integer.parseInt(dateTime.substring(0, 4)), Integer.parseInt(dateTime.substring(4, 6)) - 1,
                getDayOfMonth(dateTime));
        return date;
    }
}
