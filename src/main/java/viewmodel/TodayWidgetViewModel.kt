/*
 * Holds the configure screen's edited month-by-week theme in a state flow and loads event titles
 * for its preview from the calendar provider. updateSettings and SettingsFlow.publish both write
 * the same themeState, so either path reaches its collectors. fetchEvents runs the query off the
 * main thread and returns the list through onLoaded.
 */
package viewmodel

import android.app.Application
import android.provider.CalendarContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvivex.core.domain.MonthByWeekThemeVO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The configure screen's edited settings (themeState) and the events its preview shows. */
class TodayWidgetViewModel(application: Application) : AndroidViewModel(application) {
    val themeState = MutableStateFlow<MonthByWeekThemeVO?>(null)
    val settingsFlow = SettingsFlow(themeState)

    fun updateSettings(vo: MonthByWeekThemeVO) {
        themeState.value = vo
    }

    /** The instances between start and end of the given calendars (all when null), by begin. */
    fun fetchEvents(start: Long, end: Long, calendarFilter: String?, eventSource: String?, onLoaded: (List<Any>) -> Unit) {
        // viewModelScope runs on the main dispatcher, so onLoaded is called there once the IO
        // query returns; the job is cancelled when the model is cleared.
        viewModelScope.launch {
            onLoaded(withContext(Dispatchers.IO) { queryInstances(start, end, calendarFilter) })
        }
    }

    private fun queryInstances(start: Long, end: Long, calendarFilter: String?): List<Any> {
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
        android.content.ContentUris.appendId(uri, start)
        android.content.ContentUris.appendId(uri, end)
        // Blank entries are dropped: "3,,7" gives two ids and CALENDAR_ID IN (?,?); no ids means
        // no selection, so every calendar is queried.
        val ids = calendarFilter?.split(',')?.filter { it.isNotBlank() }.orEmpty()
        val selection = if (ids.isEmpty()) null
        else CalendarContract.Instances.CALENDAR_ID + " IN (" + ids.joinToString(",") { "?" } + ")"
        val events = ArrayList<Any>()
        try {
            // Rows come sorted by BEGIN, null titles become empty strings, and without
            // READ_CALENDAR the SecurityException leaves the list empty.
            getApplication<Application>().contentResolver.query(
                uri.build(), arrayOf(CalendarContract.Instances.TITLE), selection,
                ids.toTypedArray().ifEmpty { null }, CalendarContract.Instances.BEGIN,
            )?.use { while (it.moveToNext()) events.add(it.getString(0) ?: "") }
        } catch (e: SecurityException) {
        }
        return events
    }

    /** Publishes a new state to the screen. */
    class SettingsFlow(private val state: MutableStateFlow<MonthByWeekThemeVO?>) {
        fun publish(vo: MonthByWeekThemeVO) {
            state.value = vo
        }
    }
}
