package drawing

import android.appwidget.AppWidgetManager
import android.graphics.Canvas
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import app.theme.CalendarHelper
import app.theme.EventListReader
import app.widget2.WidgetEventSource
import calendar.view.MonthView
import com.jalvivex.core.domain.MonthByWeekDrawingSettings
import com.jalvivex.core.domain.PeriodState

/**
 * Draws a month-by-week widget for a preview, at the size of the view that shows it, with the
 * widget's own renderer (MonthView): the given settings, and the events of the period, as the
 * widget's update task draws them.
 */
class DrawingCoordinator(
    private val view: View,
    private val settings: () -> MonthByWeekDrawingSettings,
    private val period: () -> PeriodState?,
) {
    val width: Int
        get() = view.width.coerceAtLeast(1)
    val height: Int
        get() = view.height.coerceAtLeast(1)

    /** Draws nothing until a period is set. */
    fun draw(canvas: Canvas) {
        val state = period() ?: return
        val widgetSettings = settings().settings
        val context = view.context
        val scaledDensity = context.resources.displayMetrics.scaledDensity
        val renderer = MonthView()
        renderer.settings = widgetSettings
        renderer.eventTextSize = widgetSettings.titleSize * scaledDensity
        renderer.textSize = widgetSettings.dateSize * scaledDensity
        renderer.colorAlpha = 255 - widgetSettings.alpha
        val weeks = ((state.end - state.start) / WEEK_MILLIS + 1).toInt()
        renderer.init(
            context, width, height, System.currentTimeMillis(), state.start, weeks,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        val cursor = WidgetEventSource(context, AppWidgetManager.INVALID_APPWIDGET_ID).queryEvents(
            Uri.withAppendedPath(CalendarContract.Instances.CONTENT_URI, "${state.start}/${state.end}"),
            CalendarHelper.buildCalendarSelection(state.eventFilter, state.calendarFilter),
        )
        renderer.setEvents(EventListReader.readEvents(context, cursor))
        renderer.draw(context, canvas)
    }

    private companion object {
        const val WEEK_MILLIS = 7 * 86400000L
    }
}
