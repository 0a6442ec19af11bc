/*
 * Runs when the preview's events are loaded: wraps the event cache in a new EventsAdapter and
 * keeps it on the activity.
 */
package R4

import com.android.calendar.widget.WidgetEventCache
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/** Shows the loaded events in the configure screen's preview list. */
class EventLoadCallback(val activity: CalendarListWidgetSettingsActivityBase, @Suppress("UNUSED_PARAMETER") days: Int) {
    operator fun invoke(cache: WidgetEventCache) {
        // If the views are already gone, the loaded events are dropped.
        val binding = activity.binding ?: return
        val adapter = EventsAdapter(activity, cache)
        activity.eventsAdapter = adapter
        binding.preview.eventsList.adapter = adapter
    }
}
