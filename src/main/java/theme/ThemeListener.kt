package theme

import android.content.Context
import com.android.calendar.CalendarUtils

/** The app's look that the wizard starts from: its first day of the week. */
class ThemeListener(context: Context) {
    val startDay: Int = CalendarUtils.getFirstDayOfWeek(context)
}
