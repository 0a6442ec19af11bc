package app.calendar2;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.TimeZone;

import app.theme.AppUtils;
import weeknumber.WeekNumberSettings;

/**
 * Julian day numbers, as android.text.format.Time counts them (2440588 is 1970-01-01).
 */
public abstract class JulianDayUtils {

    private static final int EPOCH_JULIAN_DAY = 2440588;

    /** The Julian day of the calendar's date, read in the calendar's own time zone. */
    public static int getDayNumber(Calendar calendar) {
        LocalDate date = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        return (int) date.toEpochDay() + EPOCH_JULIAN_DAY;
    }

    /** Midnight of the given Julian day in the zone tz. */
    public static Calendar toCalendar(int julianDay, String tz) {
        LocalDate date = LocalDate.ofEpochDay(julianDay - EPOCH_JULIAN_DAY);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
        calendar.clear();
        calendar.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), 0, 0, 0);
        return calendar;
    }

    /** The same calendar, set back to the start of its day. */
    public static Calendar normalizeDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** The week of the year of the calendar's date, counted as WeekNumberSettings says. */
    public static int getWeekNumber(Calendar calendar) {
        return AppUtils.getWeekOfYear(calendar.getFirstDayOfWeek(), calendar,
                WeekNumberSettings.getInstance().standard);
    }
}
