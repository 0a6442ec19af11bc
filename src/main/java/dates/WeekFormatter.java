/*
 * Passes week-number requests unchanged to AppUtils.getWeekOfYear.
 */
package dates;

import java.util.Calendar;
import java.util.Locale;

import app.theme.AppUtils;

/** Week numbers, counted by the chosen standard. */
public final class WeekFormatter {
    /**
     * This is read once when the class loads, so a later change of the default locale is not seen
     * here.
     */
    public static final Locale locale = Locale.getDefault();

    private WeekFormatter() {
    }

    public static int getWeekNumber(int weekStartDay, Calendar calendar, int mode) {
        return AppUtils.getWeekOfYear(weekStartDay, calendar, mode);
    }
}
