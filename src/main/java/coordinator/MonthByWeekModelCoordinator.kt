package coordinator

import android.content.Context
import app.theme.EventListReader
import app.widget2.WidgetEventSource
import calendar.view.MonthView
import com.jalvivex.calendar.common.WidgetDrawView
import model.MonthByWeekSettings

/**
 * The configure screen's preview model: the month widgets' renderer (MonthView) drawing the
 * edited settings and the widget's events at the preview's size into its draw view.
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

    /**
     * Lays the grid out over the preview for the shown weeks and draws it: startMillis is the
     * widget's time (today unless paged), focusMillis the first day of its first week.
     */
    fun update(weeksInView: Int, startMillis: Long, focusMillis: Long) {
        if (drawView.width <= 0 || drawView.height <= 0 || monthView.settings == null) return
        monthView.setup(context, drawView.width, drawView.height, startMillis, focusMillis, weeksInView, appWidgetId, monthView.settings.dateSize, monthView.settings.titleSize)
        // The widget's events of the shown weeks, read as the widget's update task reads them.
        val end = focusMillis + weeksInView * 7 * 86400000L
        monthView.setEvents(EventListReader.readEvents(context, WidgetEventSource(context, appWidgetId).queryInstances(focusMillis, end)))
        drawView.coordinator = monthView
    }
}
