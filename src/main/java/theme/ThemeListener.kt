package theme

import android.content.Context
import com.android.calendar.CalendarUtils

/** The app's settings that the setup wizard starts from: the first day of the week. */
class ThemeListener(context: Context) {
    val startDay: Int = CalendarUtils.getFirstDayOfWeek(context)
}
