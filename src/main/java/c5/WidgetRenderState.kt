package c5

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViews
import T3.EventParams

/** The size of a widget: width and height in dp, and the screen's width in pixels. */
class WidgetSize(val widthDp: Int, val heightDp: Int, val screenWidthPx: Int)

/**
 * The days a widget shows (weekStartMillis to endDayMillis), the time it is paged to, and the tapped
 * day (currentTimeMillis, -1 for none) with the times a new event there gets.
 */
class WeekRange(
    val weekStartMillis: Long,
    val endDayMillis: Long,
    val eventParams: EventParams,
    val startTimeMillis: Long,
    val currentTimeMillis: Long,
)

/**
 * What the drawn widget starts: the midnight alarm, the day's events in a pop-up, and, where the
 * provider has them, its settings and a new event.
 */
class WidgetIntents(
    val alarmIntent: PendingIntent,
    val viewIntent: Intent,
    val settingsIntent: Intent?,
    val eventIntent: Intent?,
)

/** One drawing of one widget: currentViews (may be null) is shown while the events load. */
class WidgetRenderState(
    val appWidgetManager: AppWidgetManager,
    val appWidgetId: Int,
    val weekRange: WeekRange,
    val widgetSize: WidgetSize,
    val numWeeks: Int,
    val timezone: String,
    val theme: Int,
    val remoteViews: RemoteViews,
    val intents: WidgetIntents,
    val className: String,
    val currentViews: RemoteViews?,
    val loadEvents: Boolean,
)
