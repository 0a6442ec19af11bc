package app.calendar2;

import java.time.LocalDate;
import java.util.Calendar;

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

    /** A copy of the calendar set to 00:00:00.000 of its day, in its own time zone. */
    public static Calendar toStartOfDay(Calendar calendar) {
        Calendar start = (Calendar) calendar.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }
}
