package R4

import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import kotlinx.coroutines.CoroutineScope

/** Tells the screen, once it is created, that its settings are loaded and its look is ready. */
class SettingsLoadJob(
    private val activity: CalendarListWidgetSettingsActivityBase,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.onSettingsLoaded()
        activity.onThemeReady()
    }
}
