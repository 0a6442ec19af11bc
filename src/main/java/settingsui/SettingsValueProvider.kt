package settingsui

import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/** The screen's lazily made values by number: 0 the widget's preferences, 1 the preset ones, 2 a lock. */
class SettingsValueProvider(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val id: Int,
) : () -> Any {
    override fun invoke(): Any = when (id) {
        0 -> activity.getWidgetPrefs()
        1 -> activity.getPresetPrefs()
        else -> Any()
    }
}
