/*
 * Each switch copies the current look with one flag changed and stores it in the view model. The
 * list padding and button visibility are then updated from the look.
 */
package R4

import android.widget.CompoundButton
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/** The switches: 0 new design, 1 show empty days, 2 custom background. */
class SettingsCheckedListener(private val activity: CalendarListWidgetSettingsActivityBase, private val id: Int) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        val theme = activity.currentTheme
        activity.viewModel.theme.value = when (id) {
            // The switch reads "new design" while the look stores the opposite flag: checked gives
            // useOldDesign false.
            0 -> theme.copy(useOldDesign = !checked)
            1 -> theme.copy(showEmptyDays = checked)
            else -> theme.copy(useCustomBackground = checked)
        }
        activity.applyListPadding(activity.currentTheme)
        activity.updateButtonVisibility()
        // Only the custom background switch changes the backdrop, so only it drops the cached
        // blurred bitmap and redraws.
        if (id == 2) {
            activity.blurredBitmap = null
            activity.refreshViews()
        }
    }
}
