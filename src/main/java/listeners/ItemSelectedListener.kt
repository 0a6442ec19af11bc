package listeners

import android.view.View
import android.widget.AdapterView
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/** The configure screen's lists by number: each picks the setting it names when the user changes it. */
class ItemSelectedListener(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val id: Int,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, rowId: Long) {
        // The tag holds the position last taken; the first report is the list's initial
        // selection, which changes nothing.
        val last = parent.tag
        parent.tag = position
        if (last == null || last == position) return
        val vo = activity.getThemeVo()
        val changed = when (id) {
            0 -> vo.copy(timezone = parent.getItemAtPosition(position) as String)
            1 -> vo.copy(themeIndex = position)
            2 -> vo.copy(headerStyleIndex = position)
            3 -> vo
            4 -> vo.copy(eventDayTapAction = position)
            5 -> vo.copy(primaryColor = position)
            6 -> vo.copy(transparency = position * 255 / 4)
            7 -> vo.copy(colorMode = position)
            8 -> vo.copy(highlightStyle = position)
            9 -> vo.copy(themeIndex = position)
            10 -> vo.copy(dateSize = 11 + position)
            11 -> vo.copy(frameColorIndex = position)
            // The title, arrows and the grid's text take the theme's colours.
            13 -> vo.withTheme(position)
            14 -> activity.weekDayValues.value[position].let { vo.copy(firstDayOfWeek = it, weekStartDay = it) }
            else -> vo.copy(weekNumberStandard = position)
        }
        if (changed != vo) {
            activity.themeHolder.updateSettings(changed)
            // The theme, the first day of the week and the week-number standard are drawn from the
            // preview's own settings.
            if (id >= 12) activity.monthByWeekModelCoordinator.update(changed.toModelSettings())
            if (id == 13) activity.refreshPreview() else activity.updateWidgetModel()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
