package g5

import android.content.Context
import android.content.SharedPreferences
import app.theme.WidgetSizes

/** A widget's size in dp: its stored explicit size, else the one the home screen gives. */
object WidgetDimensions {

    fun getWidthDp(context: Context, prefs: SharedPreferences, appWidgetId: Int): Int =
        (WidgetSizes.getWidgetWidth(context, prefs, appWidgetId) / context.resources.displayMetrics.density).toInt()

    fun getHeightDp(context: Context, prefs: SharedPreferences, appWidgetId: Int): Int =
        (WidgetSizes.getWidgetHeight(context, prefs, appWidgetId) / context.resources.displayMetrics.density).toInt()
}
