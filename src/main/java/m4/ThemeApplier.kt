package m4

import android.content.Context
import app.theme.AppUtils

/** Puts the app's colour palette on a context before widget views are built with it. */
class ThemeApplier {

    fun applyTheme(context: Context) {
        AppUtils.applyPaletteTheme(context)
    }
}
