package time;

import android.text.format.DateUtils;

import app.calendar2.DateHelper;

/** Day names and week starts. */
public final class WeekUtils {
    private WeekUtils() {
    }

    /** The name of a Calendar day (1 = Sunday), short or in full. */
    public static String getDayOfWeekName(int day, boolean shortName) {
        return DateUtils.getDayOfWeekString(day, shortName ? DateUtils.LENGTH_SHORT : DateUtils.LENGTH_LONG);
    }

    public static long getWeekStartMillis(long millis, int firstDayOfWeek, String timezone) {
        return DateHelper.startOfWeekLocal(millis, firstDayOfWeek, timezone);
    }
}
