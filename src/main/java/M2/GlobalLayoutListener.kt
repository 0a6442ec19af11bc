package M2

import android.view.ViewTreeObserver
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * Case 3: once the preview is laid out, its cells take their size from it (7 columns, one row a
 * shown week) and the preview is drawn at that size.
 */
class GlobalLayoutListener(
    private val id: Int,
    private val activity: MonthByWeekWidgetSettingsActivityBase,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val layout = activity.binding?.preview?.previewLayout ?: return
        if (layout.width <= 0 || layout.height <= 0) return
        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.cellWidth = layout.width / 7
        activity.cellHeight = layout.height / maxOf(1, activity.getDisplayWeeks())
        activity.updateWidgetModel()
    }
}
