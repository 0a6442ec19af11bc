package theme

import android.app.Activity
import android.widget.FrameLayout
import app.theme.AppUtils
import com.google.android.material.appbar.AppBarLayout

/** The app's palette on a screen with its own toolbar. */
object ThemeUtils {

    fun applyTheme(activity: Activity) {
        AppUtils.applyPaletteNoActionBar(activity)
    }

    fun applyAppBarColor(activity: Activity, appBar: AppBarLayout, color: Int) {
        appBar.setBackgroundColor(color)
    }

    fun applyInsets(activity: Activity, appBar: AppBarLayout, content: FrameLayout) {
        AppUtils.applyWindowInsets(activity, appBar, content)
    }
}
