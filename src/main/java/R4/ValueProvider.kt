package R4

import android.content.Context
import com.jalvivex.widgets.presentation.R

/**
 * The spinners' entries of the list widget configure screen: 0 the themes, 1 the colorboard
 * headers, 2 the weeks shown, 3 the event colour highlights.
 */
class ValueProvider(private val context: Context, private val id: Int) : () -> Any? {
    override fun invoke(): Any? = context.resources.getStringArray(
        when (id) {
            0 -> R.array.list_widget_themes
            1 -> R.array.theme_colors
            2 -> R.array.list_widget_weeks
            else -> R.array.pe_preferences_event_color_highlight_option
        }
    )
}
