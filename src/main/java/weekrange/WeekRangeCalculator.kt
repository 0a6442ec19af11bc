package weekrange

import java.util.Calendar
import java.util.TimeZone

/** The first shown day of a week row or of a month grid, at midnight in the given zone. */
object WeekRangeCalculator {
    /** Midnight of the day starting the week (weekStartDay: Calendar.SUNDAY ... SATURDAY) that holds time. */
    @JvmStatic
    fun getWeekStart(weekStartDay: Int, time: Long, timezone: String): Long {
        val c = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        c.timeInMillis = time
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        val back = (c.get(Calendar.DAY_OF_WEEK) - weekStartDay + 7) % 7
        c.add(Calendar.DAY_OF_MONTH, -back)
        return c.timeInMillis
    }

    /** The start of the week that holds the first of time's month. */
    @JvmStatic
    fun getMonthGridStart(weekStartDay: Int, time: Long, timezone: String): Long {
        val c = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        c.timeInMillis = time
        c.set(Calendar.DAY_OF_MONTH, 1)
        return getWeekStart(weekStartDay, c.timeInMillis, timezone)
    }
}
