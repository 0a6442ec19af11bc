package R4

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/** The picked custom background image: kept in the edited look, and blurred for the preview. */
class SettingsActivityResultCallback(private val activity: CalendarListWidgetSettingsActivityBase) :
    ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val uri = result.data?.data ?: return
        activity.viewModel.theme.value = activity.currentTheme.copy(customBackgroundImage = uri.toString())
        activity.blurredBitmap = null
        activity.prepareBlurredBitmap()
    }
}
