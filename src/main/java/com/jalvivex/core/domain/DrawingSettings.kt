package com.jalvivex.core.domain

import android.content.Context
import app.theme.AppUtils

/**
 * How a widget preview is drawn. Int.MIN_VALUE marks what is not set: the first day of the week
 * (Calendar.SUNDAY ...) and the weekend colours.
 */
data class DrawingSettings(
    val startDay: Int = Int.MIN_VALUE,
    val saturdayColor: Int = Int.MIN_VALUE,
    val sundayColor: Int = Int.MIN_VALUE,
    val eventFilter: String? = null,
    val calendarFilter: String? = null,
) {
    companion object {
        /** The first day of the week as the app's settings store it, if they do. */
        fun read(context: Context): DrawingSettings =
            DrawingSettings(startDay = AppUtils.getPreferences(context).getInt("preferences_first_day_of_week", Int.MIN_VALUE))
    }
}
