/*
 * Each spinner stores its position in a copy of the look, then the preview is redrawn. The theme
 * and week spinners return early when the position is unchanged.
 */
package R4

import android.view.View
import android.widget.AdapterView
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/** The spinners: 0 theme, 1 colorboard header, 2 weeks shown, 3 event colour highlight. */
class SettingsItemSelectedListener(private val activity: CalendarListWidgetSettingsActivityBase, private val id: Int) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, rowId: Long) {
        val theme = activity.currentTheme
        when (id) {
            0 -> {
                // Selecting the theme already in the look returns before anything is stored,
                // prompted or redrawn.
                if (position == theme.theme) return
                activity.viewModel.theme.value = theme.copy(theme = position)
                activity.updateSelectedType(position)
                // The blurred themes are premium.
                if (position >= 5 && !activity.isPremium()) {
                    activity.showUpgradeDialog(true, R.string.want_to_upgrade)
                }
            }
            1 -> activity.viewModel.theme.value = theme.copy(headerResourceIndex = position)
            2 -> {
                // An unchanged week count returns at once; a changed one stores the count and then
                // reloads the events.
                if (position == theme.type) return
                activity.viewModel.theme.value = theme.copy(type = position)
                activity.loadEvents()
            }
            else -> activity.viewModel.theme.value = theme.copy(eventColorHighlight = position)
        }
        // Runs for every change that did not return early.
        activity.refreshViews()
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }
}
