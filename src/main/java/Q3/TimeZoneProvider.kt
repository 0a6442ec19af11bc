package Q3

import android.content.Context
import com.android.calendar.CalendarUtils

/** The time zone the widgets show times in: the app's home zone when set, else the phone's. */
class TimeZoneProvider(private val context: Context) {

    fun getTimeZoneId(): String = CalendarUtils.getTimeZone(context, null)
}
