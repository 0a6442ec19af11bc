package calendarutil;

import java.util.Calendar;
import java.util.HashMap;

import app.calendar2.JulianDayUtils;

/** Day steps on a Calendar. */
public final class CalendarUtils {
    public static final HashMap cache = new HashMap();

    private CalendarUtils() {
    }

    public static void advanceDay(Calendar calendar) {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
    }

    public static void setToMidnight(Calendar calendar) {
        JulianDayUtils.normalizeDay(calendar);
    }

    /** The first day of the week of the calendar's locale (a Calendar day constant). */
    public static int firstDayOfWeek(Calendar calendar) {
        return calendar.getFirstDayOfWeek();
    }
}
