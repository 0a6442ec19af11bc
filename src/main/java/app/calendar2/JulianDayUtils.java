package app.calendar2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Locale;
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

    /**
     * The calendar as an RFC 5545 value: "yyyyMMdd" for an all-day value, else
     * "yyyyMMdd'T'HHmmss", read in UTC with a trailing Z when utc is set, else in the calendar's
     * own zone.
     */
    public static String format(Calendar calendar, boolean utc, boolean allDay) {
        SimpleDateFormat format = new SimpleDateFormat(allDay ? "yyyyMMdd" : utc ? "yyyyMMdd'T'HHmmss'Z'"
                : "yyyyMMdd'T'HHmmss", Locale.US);
        format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Reads an RFC 5545 value: a date alone is midnight UTC, a value ending in Z is UTC, any other
     * is local time in the phone's zone. The calendar comes back in that zone.
     */
    public static Calendar parse(String value) {
        TimeZone zone = value.length() == 8 || value.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        SimpleDateFormat format = new SimpleDateFormat(value.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", Locale.US);
        format.setTimeZone(zone);
        Calendar calendar = Calendar.getInstance(zone);
        try {
            calendar.setTime(format.parse(value));
        } catch (ParseException e) {
            throw new IllegalArgumentException(value, e);
        }
        return calendar;
    }

    /** A copy with the same wall-clock fields in another zone (so another instant). */
    public static Calendar convertTimeZone(Calendar calendar, String tzId) {
        Calendar converted = Calendar.getInstance(TimeZone.getTimeZone(tzId));
        converted.clear();
        converted.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        return converted;
    }

    /** An all-day date (kept as midnight UTC) as midnight of the same date in the phone's zone. */
    public static Calendar adjustForAllDay(Calendar calendar) {
        return convertTimeZone(normalizeDay((Calendar) calendar.clone()), TimeZone.getDefault().getID());
    }
}
