package R4

import androidx.activity.OnBackPressedCallback
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/** Back on the list widget configure screen: confirm when there are unsaved changes, else leave. */
class SettingsBackPressedCallback(
    private val activity: CalendarListWidgetSettingsActivityBase,
    @Suppress("UNUSED_PARAMETER") configure: Boolean,
    @Suppress("UNUSED_PARAMETER") id: Int,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.hasUnsavedChanges()) activity.showDiscardDialog() else activity.finish()
    }
}
