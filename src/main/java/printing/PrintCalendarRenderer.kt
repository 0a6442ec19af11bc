package printing

import android.content.Context
import android.content.SharedPreferences
import app.print.WidgetPrinter
import com.jalvivex.core.domain.MonthByWeekThemeVO

/** A print of the configure screen's widget: its edited settings, weeks and title over the print path. */
class PrintCalendarRenderer(
    val context: Context,
    themeVo: MonthByWeekThemeVO,
    val appWidgetId: Int,
    val events: List<Any>?,
    val startTimePreferenceMillis: Long,
    val startMillis: Long,
    val title: String,
    prefs: SharedPreferences,
    weeks: Int = 5,
) : WidgetPrinter() {
    init {
        setPreferences(prefs)
        setSettings(themeVo.toModelSettings())
        setWeeks(weeks)
    }
}
