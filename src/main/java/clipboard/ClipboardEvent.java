package clipboard;

import app.calendar.event.EventRecord;

/**
 * A snapshot of an event instance put on the clipboard: what a pasted copy needs.
 */
public class ClipboardEvent {

    public long eventId;
    public String title;
    public long begin;
    public long end;
    public boolean allDay;
    /** The calendar's id (EventRecord's organizer, as CalendarHelper reads it). */
    public String calendarId;
    public String timezone;
    public String location;
    public int color;

    public static ClipboardEvent from(EventRecord record) {
        ClipboardEvent event = new ClipboardEvent();
        event.eventId = record.getEventId();
        event.title = record.getTitle();
        event.begin = record.getBegin();
        event.end = record.getEnd();
        event.allDay = record.isAllday();
        event.calendarId = record.getCalendarId();
        event.timezone = record.getTimezone();
        event.location = record.getLocation();
        event.color = record.getColor();
        return event;
    }
}
