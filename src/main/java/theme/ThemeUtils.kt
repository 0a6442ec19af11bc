package theme

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.theme.AppUtils
import com.google.android.material.appbar.AppBarLayout

/** The app's theme on a screen with its own app bar. */
object ThemeUtils {

    /** The app's colour palette, before the screen's views are made. */
    fun applyTheme(activity: Activity) {
        AppUtils.applyPaletteTheme(activity)
    }

    /** The app bar and the status bar behind it in the given colour. */
    fun applyAppBarColor(activity: Activity, appBar: AppBarLayout, color: Int) {
        appBar.setBackgroundColor(color)
        activity.window.statusBarColor = color
    }

    /** Keeps the app bar below the status bar and the content above the navigation bar. */
    fun applyInsets(activity: Activity, appBar: AppBarLayout, content: View) {
        ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            appBar.setPadding(0, bars.top, 0, 0)
            content.setPadding(0, 0, 0, bars.bottom)
            ViewCompat.onApplyWindowInsets(view, insets)
        }
    }
}
