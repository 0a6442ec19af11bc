package Q3

import android.content.Context
import com.android.calendar.CalendarUtils

/** The time zone the widgets show times in: the app's home zone when set, else the phone's. */
class TimeZoneProvider(private val context: Context) {

    fun getTimeZoneId(): String = CalendarUtils.getTimeZone(context, null)

    /** The same zone; callback runs once the app's home zone is read, where it was not yet. */
    fun getTimeZoneId(callback: Runnable?): String = CalendarUtils.getTimeZone(context, callback)

    fun getTimeZone(callback: Runnable?): String = getTimeZoneId(callback)
}
