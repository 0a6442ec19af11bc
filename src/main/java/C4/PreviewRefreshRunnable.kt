/*
 * Lets a refresh of the list widget preview be posted or scheduled as a plain Runnable; the id
 * argument is not kept.
 */
package C4

import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/** Draws the configure screen's preview again. */
class PreviewRefreshRunnable(@Suppress("UNUSED_PARAMETER") id: Int, private val activity: CalendarListWidgetSettingsActivityBase) :
    Runnable {
    override fun run() {
        activity.refreshViews()
    }
}
