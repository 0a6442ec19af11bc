package h5

import android.net.Uri
import android.provider.CalendarContract
import R4.EventLoadCallback
import app.theme.AppUtils
import com.android.calendar.widget.WidgetEventCache
import kotlinx.coroutines.CoroutineScope
import widgetbase.BaseWidgetAdapter

/**
 * Loads the phone's event instances from start to end (ms) of the given calendars (ids split by
 * commas; null for the visible ones), in the list widget's rows, and hands them to the callback.
 */
class LoadEventsJob(
    private val model: TodayWidgetViewModel,
    private val start: Long,
    private val end: Long,
    private val calendars: String?,
    private val callback: EventLoadCallback,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val context = callback.activity
        val tz = AppUtils.getTimeZoneId(context, null)
        val args = calendars?.split(",")?.toTypedArray() ?: emptyArray()
        val selection = if (args.isEmpty()) "${CalendarContract.Instances.VISIBLE} = 1"
        else "${CalendarContract.Instances.CALENDAR_ID} in (${args.joinToString(",") { "?" }})"
        val cache = WidgetEventCache(context, tz)
        try {
            context.contentResolver.query(Uri.withAppendedPath(CalendarContract.Instances.CONTENT_URI, "$start/$end"),
                BaseWidgetAdapter.EVENT_PROJECTION, selection, args, "startDay ASC, startMinute ASC, endDay ASC, endMinute")
                .use { cache.load(it, tz) }
        } catch (e: SecurityException) {
            // no calendar permission: the preview stays empty
        }
        callback(cache)
    }
}
