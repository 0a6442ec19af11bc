package settingsui

import androidx.activity.result.ActivityResultCallback
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/** With the calendar permissions granted, the preview loads its events. */
class PermissionResultCallback(private val activity: MonthByWeekWidgetSettingsActivityBase) :
    ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        if (result.isNotEmpty() && result.values.all { it }) activity.loadEvents()
    }
}
