package h2

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

/** The live preview of the list widget in its configure screen. */
class TodayWidgetSettingsBinding(
    val bg: ImageView,
    val body: ImageView,
    val date: TextView,
    val dayOfWeek: TextView,
    val eventsList: ListView,
    val headerBg: ImageView,
    val root: RelativeLayout,
    val settings: ImageButton,
)
