package calendars

import java.util.Calendar
import java.util.TimeZone

/** A calendar in the given time zone set to the given instant. */
object CalendarFactory {
    @JvmStatic
    fun create(timezone: String, millis: Long): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply { timeInMillis = millis }
}
