package storage

import android.content.Context
import android.content.SharedPreferences
import app.widget2.WidgetPrefs
import model.MonthByWeekSettings

/** Reads a month-by-week widget's settings from the preferences its widget draws from. */
object MonthByWeekSettingsStore {

    @JvmStatic
    fun load(context: Context, prefs: SharedPreferences?, appWidgetId: Int): MonthByWeekSettings =
        WidgetPrefs.loadMonthConfig(context, prefs, appWidgetId)
}
