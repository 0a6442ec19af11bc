package M2

import android.view.ViewTreeObserver
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/** Once the preview is laid out, its size is the widget's, and the blurred background can be made. */
class PreviewLayoutListener(@Suppress("UNUSED_PARAMETER") id: Int, private val activity: CalendarListWidgetSettingsActivityBase) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val root = activity.binding?.preview?.root ?: return
        if (root.width == activity.widgetWidth && root.height == activity.widgetHeight) return
        activity.widgetWidth = root.width
        activity.widgetHeight = root.height
        activity.blurredBitmap = null
        activity.refreshViews()
    }
}
