package com.jalvivex.core.domain

import app.calendar.WidgetSettings

/**
 * A month-by-week widget's settings as a preview draws them: the first day of the week and the
 * event and calendar filters of its period.
 */
class MonthByWeekDrawingSettings(val settings: WidgetSettings) {
    val startDay: Int
        get() = settings.startDayOfWeek
    val eventFilter: Boolean
        get() = settings.hideDeclinedEvents
    val calendarFilter: String?
        get() = settings.calendarsToDisplay
}
