package com.jalvivex.vera.domain;

/**
 * An item the calendar lists hold: a calendar or an event.
 */
public interface CalendarItem {
}
