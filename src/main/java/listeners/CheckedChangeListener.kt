/*
 * Turns one switch of the month-by-week configure screen into a theme change. It copies the
 * activity's current MonthByWeekThemeVO with the field that the construction-time id picks, stores
 * the copy in the theme holder and rebuilds the widget preview.
 */
package listeners

import android.widget.CompoundButton
import com.jalvivex.core.domain.MonthByWeekThemeVO
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/** The configure screen's switches by number: each turns the setting it names on or off. */
class CheckedChangeListener(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val id: Int,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, on: Boolean) {
        val vo = activity.getThemeVo()
        val b = activity.requireBinding().colorSection
        // Several ids write the same field: 0 and 19, 4 and 15, 7 and 9, 11 to 13, and 18 with 24
        // to 26. Any id outside 0 to 26 sets doubleLine.
        val changed: MonthByWeekThemeVO = when (id) {
            0 -> vo.copy(headerOptionsEnabled = on)
            1 -> vo.copy(showWeekNumber = on)
            2 -> vo.copy(firstColumnFullWidth = on)
            // For 3, 7, 9, 10 and 23 the stored flag is the opposite of the switch, so a checked
            // switch stores false.
            3 -> vo.copy(dontShowGrid = !on)
            4 -> vo.copy(highlightTodayDayOfWeek = on)
            // 5 and 6 only enable a text-size slider and return vo unchanged, yet the holder and
            // the preview are still updated.
            5 -> { b.eventTextSizeSeekBar.isEnabled = on; vo }
            6 -> { b.dateTextSizeSeekBar.isEnabled = on; vo }
            7 -> vo.copy(fadeSideMonths = !on)
            8 -> vo.copy(highlightMultiweekEvents = on)
            9 -> vo.copy(fadeSideMonths = !on)
            10 -> vo.copy(hideDeclinedEvents = !on)
            11, 12, 13 -> vo.copy(drawNonalldayEventsWithRects = on)
            14 -> vo.copy(themeType = if (on) 1 else 0)
            15 -> vo.copy(highlightTodayDayOfWeek = on)
            16 -> vo.copy(useArrowEdge = on)
            // Transparency is all or nothing here: 255 when on, 0 when off.
            17 -> vo.copy(transparency = if (on) 255 else 0)
            18, 24, 25, 26 -> vo.copy(drawWithRoundedRects = on)
            19 -> vo.copy(headerOptionsEnabled = on)
            20 -> vo.copy(showSaturday = on)
            21 -> vo.copy(showSunday = on)
            22 -> vo.copy(adjustAlldayTextColor = on)
            23 -> vo.copy(dimPastEvents = !on)
            else -> vo.copy(doubleLine = on)
        }
        activity.themeHolder.updateSettings(changed)
        // The week numbers are drawn from the preview's own settings.
        if (id == 1) activity.monthByWeekModelCoordinator.update(changed.toModelSettings())
        activity.updateWidgetModel()
    }
}
