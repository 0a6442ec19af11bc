package r4

import android.content.SharedPreferences

/** Drops what a removed widget kept: its "appwidget<id>_..." settings and its "<id>.startTime". */
object WidgetPrefsCleaner {

    @JvmStatic
    fun deletePreferences(prefs: SharedPreferences, appWidgetId: Int) {
        val editor = prefs.edit()
        for (key in prefs.all.keys) {
            if (key.startsWith("appwidget${appWidgetId}_") || key.startsWith("$appWidgetId.")) {
                editor.remove(key)
            }
        }
        editor.apply()
    }
}
