package P4

import android.content.Context
import android.content.Intent
import app.calendar.WidgetState
import app.theme.DensityHelper
import app.widget.WidgetUpdateTask
import c5.WidgetRenderState
import java.util.Calendar
import java.util.TimeZone

/**
 * Makes the renderer of a month-by-week widget: the month widgets' WidgetUpdateTask, which reads
 * the widget's settings and events, draws the grid, acts on a tapped day and sets the midnight
 * alarm.
 */
class WidgetRendererFactory {

    fun create(context: Context, state: WidgetRenderState): WidgetUpdateTask {
        val range = state.weekRange
        val widgetState = WidgetState()
        widgetState.appWidgetManager = state.appWidgetManager
        widgetState.appWidgetId = state.appWidgetId
        widgetState.remoteViews = state.currentViews
        widgetState.remoteViewsAlt = state.remoteViews
        widgetState.pendingClick = state.intents.alarmIntent
        widgetState.createIntent = state.intents.viewIntent
        widgetState.viewIntent = Intent().setClassName(context, "com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity")
        widgetState.editIntent = state.intents.eventIntent
        widgetState.startTimeInMillis = range.startTimeMillis
        widgetState.selectedTimeInMillis = if (state.loadEvents) -1L else range.currentTimeMillis
        widgetState.eventSource = range.eventParams
        widgetState.begin = range.weekStartMillis
        widgetState.end = range.endDayMillis
        widgetState.timezone = state.timezone
        widgetState.theme = state.theme
        widgetState.weekCount = state.numWeeks
        widgetState.title = state.className
        widgetState.deviceWidth = state.widgetSize.screenWidthPx
        widgetState.widgetWidth = DensityHelper.dpToPx(context, state.widgetSize.widthDp)
        widgetState.widgetHeight = DensityHelper.dpToPx(context, state.widgetSize.heightDp)
        if (!state.loadEvents && range.currentTimeMillis != -1L) {
            // A day tap (drawn again with the events it has): the tapped day's place in the grid, counted in days from the first shown one.
            val day = Calendar.getInstance(TimeZone.getTimeZone(state.timezone))
            day.timeInMillis = range.weekStartMillis
            var index = 0
            day.add(Calendar.DAY_OF_MONTH, 1)
            while (day.timeInMillis <= range.currentTimeMillis) {
                day.add(Calendar.DAY_OF_MONTH, 1)
                index++
            }
            widgetState.row = index / 7
            widgetState.column = index % 7
        }
        return WidgetUpdateTask(context, widgetState)
    }
}
