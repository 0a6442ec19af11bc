package time;

import java.util.Calendar;

import app.calendar2.JulianDayUtils;

/** Day numbers and timestamps of a Calendar. */
public final class CalendarUtils {
    private CalendarUtils() {
    }

    public static void normalize(Calendar calendar) {
        JulianDayUtils.normalizeDay(calendar);
    }

    public static int getJulianDay(Calendar calendar) {
        return JulianDayUtils.getDayNumber(calendar);
    }

    /** "yyyyMMdd'T'HHmmss" (or the date alone for an all-day value), in UTC with a Z if utc. */
    public static String formatTimestamp(Calendar calendar, boolean utc, boolean allDay) {
        return JulianDayUtils.format(calendar, utc, allDay);
    }
}
