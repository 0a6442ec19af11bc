package com.jalvivex.core.domain

/** The days a preview shows (start to end, in millis) and the events and calendars it keeps. */
data class PeriodState(
    val start: Long,
    val end: Long,
    val eventFilter: String?,
    val calendarFilter: String?,
)
