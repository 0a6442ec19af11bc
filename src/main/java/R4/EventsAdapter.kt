/*
 * Builds one list row per entry of the cache's rows. Type 0 rows are day headers whose index
 * points into cache.days; all other rows are events whose index points into cache.events. Both
 * kinds pass their text through style, which reads the current look each time, so a redraw picks
 * up colour and size edits.
 */
package R4

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.android.calendar.widget.WidgetEventCache
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * The preview's rows: a day's date, then its events (title, time, place), in the edited look's
 * text colours and sizes.
 */
class EventsAdapter(private val activity: CalendarListWidgetSettingsActivityBase, private val cache: WidgetEventCache) :
    BaseAdapter() {
    /**
     * A row is either a day header or an event, so the count covers both kinds.
     */
    override fun getCount() = cache.rows.size

    override fun getItem(position: Int): Any = cache.rows[position]

    /**
     * Rows have no own ids, so the position serves as one.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val theme = activity.currentTheme
        val row = cache.rows[position]
        val inflater = LayoutInflater.from(activity)
        // Type 0 marks a day header; every other type is drawn as an event.
        if (row.type == 0) {
            val view = inflater.inflate(R.layout.appwidget_day, parent, false)
            style(view.requireViewById<TextView>(R.id.date), cache.days[row.index].dateText, theme.dateColor, theme.dateSize)
            return view
        }
        val item = cache.events[row.index]
        val view = inflater.inflate(R.layout.widget_item, parent, false)
        style(view.requireViewById<TextView>(R.id.title), item.titleText, theme.eventTitleColor, theme.titleSize)
        style(view.requireViewById<TextView>(R.id.`when`), item.whenText, theme.eventTimeColor, theme.timeSize)
        style(view.requireViewById<TextView>(R.id.where), item.whereText, theme.eventLocationColor, theme.locationSize)
        // OR-ing with 0xFF000000 forces full opacity on the calendar colour, so 0x3366CC becomes
        // 0xFF3366CC.
        view.requireViewById<ImageView>(R.id.agenda_item_color).setColorFilter(item.displayColor or -0x1000000)
        return view
    }

    private fun style(view: TextView, text: String, color: Int, size: Int) {
        view.text = text
        // Empty text hides the view, so an event with no place loses its place line instead of
        // leaving a blank gap.
        view.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        // As in the widget: unset colours are white on the dark themes (1, 2, 6), else the row colour.
        val theme = activity.currentTheme.theme
        val default = if (theme == 1 || theme == 2 || theme == 6) Color.WHITE
        else activity.getColor(R.color.appwidget_item_standard_color)
        // Int.MIN_VALUE is the look's "no colour chosen" value, so the theme default is used in
        // that case.
        view.setTextColor(if (color == Int.MIN_VALUE) default else color)
        // Sizes in the look are taken as sp, so they follow the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    }
}
