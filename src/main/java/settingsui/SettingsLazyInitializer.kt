package settingsui

import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone

/**
 * The screen's lazily made values by number: 0 the colour picker's reset label, 1 a formatter
 * over the shared string builder, 3 the options spinner's entries, 11 a calendar in the widget's
 * time zone, 13 the range options.
 */
class SettingsLazyInitializer(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val id: Int,
) : () -> Any {
    override fun invoke(): Any = when (id) {
        0 -> activity.getString(R.string.mbw_default_button)
        1 -> Formatter(activity.lazyStringBuilder.value, Locale.getDefault())
        3 -> activity.resources.getStringArray(R.array.event_layouts)
        11 -> Calendar.getInstance(TimeZone.getTimeZone(activity.timezone))
        else -> activity.rangeOptions
    }
}
