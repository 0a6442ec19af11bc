package com.jalvivex.core.domain

/** What a month-by-week drawing needs to find its days and events. */
data class MonthByWeekDrawingSettings(
    val startDay: Int,
    val eventFilter: String?,
    val calendarFilter: String?,
)
