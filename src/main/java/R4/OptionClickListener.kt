package R4

import android.content.DialogInterface
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * The configure screen's dialog buttons: 1 discards the changes and leaves; 3 to 6 reset the
 * header text, day-of-week text, header background and grid background colours to unset.
 */
class OptionClickListener(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val id: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val colors = activity.requireBinding().colorSettings
        when (id) {
            1 -> activity.finish()
            3 -> colors.headerTextColorPanel.setColor(Int.MIN_VALUE)
            4 -> colors.dayOfWeekTextColorPanel.setColor(Int.MIN_VALUE)
            5 -> colors.headerBackgroundColorPanel.setColor(Int.MIN_VALUE)
            6 -> colors.gridBackgroundColorPanel.setColor(Int.MIN_VALUE)
        }
        if (id != 1) {
            dialog.dismiss()
            activity.updateWidgetModel()
        }
    }
}
