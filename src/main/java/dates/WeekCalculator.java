package dates;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.calendar2.DateHelper;

/** The start of a week. */
public final class WeekCalculator {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private WeekCalculator() {
    }

    /** Midnight of the first day of the week that holds millis; weekStartDay: 1 = Sunday. */
    public static long getWeekStart(int weekStartDay, long millis, String timezone) {
        return DateHelper.startOfWeekLocal(millis, weekStartDay, timezone);
    }
}
