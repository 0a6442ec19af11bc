/*
 * Switches the month-by-week configure screen between its three setting pages. The selected tab's
 * position decides which of the three containers is visible. The id argument is kept but not read.
 */
package R4

import android.view.View
import com.google.android.material.tabs.TabLayout
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/** Case 1: the tabs show the general settings (0), the colours (1) or the extras (2). */
class TabSelectedListener(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val id: Int,
) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        val b = activity.requireBinding()
        // Each container is visible only for its own position; for example, tab 1 shows only the
        // colour options and hides the other two.
        b.generalSettings.settingsLayout.visibility = if (tab.position == 0) View.VISIBLE else View.GONE
        b.colorSettings.unusedOptionLayout.visibility = if (tab.position == 1) View.VISIBLE else View.GONE
        b.extraSettings.scrollView.visibility = if (tab.position == 2) View.VISIBLE else View.GONE
    }

    /**
     * Only selection changes the page; unselecting or reselecting a tab leaves the views as they
     * are.
     */
    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
