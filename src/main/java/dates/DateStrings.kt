package dates

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** ISO 8601 date-time text of a calendar's instant in its zone, with or without seconds and zone. */
object DateStrings {
    @JvmStatic
    fun formatIso(calendar: Calendar, withSeconds: Boolean, withZone: Boolean): String {
        val pattern = "yyyy-MM-dd'T'HH:mm" + (if (withSeconds) ":ss" else "") + (if (withZone) "XXX" else "")
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = calendar.timeZone
        return format.format(calendar.time)
    }
}
