package callbacks

import androidx.activity.OnBackPressedCallback
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/** Case 2: system back asks before unsaved changes are dropped, else leaves. */
class SettingsHelper(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    enabled: Boolean,
    private val id: Int,
) : OnBackPressedCallback(enabled) {
    override fun handleOnBackPressed() {
        if (activity.hasUnsavedChanges()) activity.showDiscardDialog() else activity.finish()
    }
}
