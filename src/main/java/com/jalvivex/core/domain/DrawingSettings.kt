package com.jalvivex.core.domain

import android.content.Context
import com.android.calendar.CalendarUtils

/**
 * The drawing choices the setup wizard shows and sets, kept in the app's settings where the
 * widgets read them: the first day of the week (Calendar.SUNDAY ...) and the Saturday and Sunday
 * colours, each Int.MIN_VALUE while unset.
 */
data class DrawingSettings(
    val startDay: Int,
    val saturdayColor: Int,
    val sundayColor: Int,
) {
    /** Stores the first day of the week, the choice the wizard's screen makes. */
    fun save(context: Context) {
        CalendarUtils.getPreferences(context).edit().putInt(KEY_START_DAY, startDay).apply()
    }

    companion object {
        private const val KEY_START_DAY = "preferences_first_day_of_week"

        fun read(context: Context): DrawingSettings {
            val prefs = CalendarUtils.getPreferences(context)
            return DrawingSettings(
                CalendarUtils.getIntPreference(prefs, KEY_START_DAY, Int.MIN_VALUE),
                prefs.getInt("preferences_saturday_color", Int.MIN_VALUE),
                prefs.getInt("preferences_sunday_color", Int.MIN_VALUE),
            )
        }
    }
}
