package coordinator

import android.content.Context
import calendar.view.MonthView
import com.jalvivex.calendar.common.WidgetDrawView
import model.MonthByWeekSettings

/**
 * The configure screen's preview model: the month widgets' renderer (MonthView) drawing the
 * edited settings at the preview's size into its draw view.
 */
class MonthByWeekModelCoordinator(
    private val context: Context,
    private val drawView: WidgetDrawView,
    private val appWidgetId: Int,
) {
    val monthView = MonthView()
    var headerBackgroundColor = 0
    var gridBackgroundColor = 0
    var isMonthView = false
    var weekCount = 0

    fun update(settings: MonthByWeekSettings) {
        monthView.settings = settings
    }

    /** Lays the grid out over the preview for the shown weeks, from startMillis, and draws it. */
    fun update(weeksInView: Int, startMillis: Long, focusMillis: Long) {
        if (drawView.width <= 0 || drawView.height <= 0 || monthView.settings == null) return
        monthView.init(context, drawView.width, drawView.height, focusMillis, startMillis, weeksInView, appWidgetId)
        drawView.coordinator = monthView
    }
}
