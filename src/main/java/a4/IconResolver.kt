/*
 * Loads a ListThemeVO from the agenda config that WidgetPrefs reads for one widget. The header
 * choice comes from an extra per-widget key. Saving works the other way: it fills an EventRecord
 * field by field and passes it to WidgetPrefs. It then writes the header index and a configured
 * flag to keys built from the widget id; for id 12 these are "appwidget12_header_resource_index"
 * and "appwidget12_configured". The arguments are positional, so their order must follow
 * ListThemeVO's constructor.
 */
package a4

import T3.ListThemeVO
import android.content.Context
import android.content.SharedPreferences
import app.calendar.EventRecord
import app.widget2.WidgetPrefs
import com.jalvivex.widgets.presentation.R

/** Reads and writes the list widget's look in the entries that the list widget reads. */
object IconResolver {
    /** The colorboard headers by the index the configure screen shows them in. */
    private val HEADERS = intArrayOf(R.drawable.list_colorboard_blue_header, R.drawable.list_colorboard_green_header,
        R.drawable.list_colorboard_pink_header)

    @JvmStatic
    fun loadTheme(context: Context, prefs: SharedPreferences, appWidgetId: Int): ListThemeVO {
        // Every look value except the header index comes from this config; the header index is
        // read separately and defaults to 0, the blue header.
        val s = WidgetPrefs.loadAgendaConfig(context, prefs, appWidgetId)
        return ListThemeVO(s.theme, s.type, s.headerColor,
            prefs.getInt(String.format("appwidget%d_header_resource_index", appWidgetId), 0), s.dayOfWeekColor,
            s.dateColor, s.eventTitleColor, s.eventTimeColor, s.eventLocationColor, s.alpha, s.blur,
            s.todayDayOfWeekSize, s.todayDateSize, s.dateSize, s.titleSize, s.timeSize, s.locationSize,
            s.leftRightPadding, s.topBottomPadding, s.ancienLayout, visibleCalendars = s.calendarsToDisplay,
            eventColorHighlight = s.eventColorHighlightOption)
    }

    @JvmStatic
    fun saveTheme(context: Context, prefs: SharedPreferences, appWidgetId: Int, theme: ListThemeVO) {
        val s = EventRecord()
        s.theme = theme.theme
        s.type = theme.type
        s.headerColor = theme.headerColor
        // The index is clamped to 0..2 so it always falls inside the three headers; for example 5
        // gives 2, the pink header. The unclamped index is the one stored below.
        s.headerResource = HEADERS[theme.headerResourceIndex.coerceIn(0, 2)]
        s.dayOfWeekColor = theme.dayOfWeekColor
        s.dateColor = theme.dateColor
        s.eventTitleColor = theme.eventTitleColor
        s.eventTimeColor = theme.eventTimeColor
        s.eventLocationColor = theme.eventLocationColor
        s.alpha = theme.alpha
        s.blur = theme.blur
        s.todayDayOfWeekSize = theme.todayDayOfWeekSize
        s.todayDateSize = theme.todayDateSize
        s.dateSize = theme.dateSize
        s.titleSize = theme.titleSize
        s.timeSize = theme.timeSize
        s.locationSize = theme.locationSize
        s.leftRightPadding = theme.leftRightPadding
        s.topBottomPadding = theme.topBottomPadding
        s.ancienLayout = theme.useOldDesign
        s.calendarsToDisplay = theme.visibleCalendars
        s.eventColorHighlightOption = theme.eventColorHighlight
        // The config is written first, and the header index and the configured flag follow in one
        // edit; apply writes them asynchronously.
        WidgetPrefs.saveAgendaConfig(context, s, prefs, appWidgetId)
        prefs.edit().putInt(String.format("appwidget%d_header_resource_index", appWidgetId), theme.headerResourceIndex)
            .putBoolean(String.format("appwidget%d_configured", appWidgetId), true).apply()
    }
}
