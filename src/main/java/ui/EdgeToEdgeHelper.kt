/*
 * Lets a screen draw behind the system bars, then gives the bars and the app bar one colour and
 * pads the app bar and the bottom row clear of the bars. Call enable before applyInsets; without
 * it the window already fits the bars and there would be nothing to pad.
 */
package ui

import android.app.Activity
import android.util.TypedValue
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Draws a screen edge to edge: bars coloured, and the app bar and bottom row kept clear of them. */
object EdgeToEdgeHelper {
    @JvmStatic
    fun enable(activity: Activity) {
        // Passing false lets content extend under the status and navigation bars, which is why
        // applyInsets is needed.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    @JvmStatic
    fun resolveColor(activity: Activity, attr: Int): Int {
        val value = TypedValue()
        activity.theme.resolveAttribute(attr, value, true)
        // An attribute that points to a colour resource is loaded through the resource. A literal
        // colour is taken from data, for example 0xFF2196F3 as it stands.
        return if (value.resourceId != 0) activity.getColor(value.resourceId) else value.data
    }

    @JvmStatic
    fun setAppBarColor(activity: Activity, appBar: View, color: Int) {
        appBar.setBackgroundColor(color)
        activity.window.statusBarColor = color
    }

    @JvmStatic
    fun applyInsets(activity: Activity, appBar: View, bottom: View) {
        // The listener replaces any earlier one on the decor view.
        ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding on the other sides is set to 0, so any padding the layout gave these views
            // is overwritten.
            appBar.setPadding(0, bars.top, 0, 0)
            bottom.setPadding(0, 0, 0, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }
}
