package com.jalvivex.core.domain

/**
 * The days a preview shows (start to end, in ms) and which events it shows: eventFilter hides
 * declined events, calendarFilter lists the calendars (null for all). A plain class, so that each
 * new state redraws the preview even when its values repeat.
 */
class PeriodState(
    val start: Long,
    val end: Long,
    val eventFilter: Boolean,
    val calendarFilter: String?,
)
