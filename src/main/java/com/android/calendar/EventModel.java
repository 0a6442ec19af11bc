package com.android.calendar;

/**
 * The event being edited: what the editor reads from the calendar provider or from the intent
 * that started it, and writes back.
 */
public class EventModel {
    public long id = -1;
    public long calendarId = -1;
    public String title;
    public String location;
    public String description;
    public long startMillis;
    public long endMillis;
    public boolean allDay;
    public String timezone;
    public String rrule;
    /** The event's own colour, 0 for the calendar's. */
    public int color;
}
