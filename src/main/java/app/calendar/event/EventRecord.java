package app.calendar.event;

import app.calendar.CalendarEvent2;

/**
 * One event instance as CalendarHelper reads it from the provider's Instances table. The setter
 * names follow CalendarHelper's mapping of the columns (see readCommonFields and
 * readInstanceFields): e.g. the organizer holds calendar_id and the response status holds the
 * calendar's access level.
 */
public class EventRecord implements CalendarEvent2 {

    /** Julian days of the instance's first and last day. */
    public int startDay;
    public int endDay;
    public boolean guestsCanModify;
    public boolean hasAttendeeData;
    public int syncVersion;
    public int responseStatus;

    private long eventId;
    private int accessLevel;
    private String title;
    private String calendarName;
    private String organizer;
    private String location;
    private String calendarId;
    private String timezone;
    private int allDay;
    private String recurrence;
    private long originalBegin;
    private long originalEnd;
    private String owner;
    private long parentId;
    private String description;
    private String recurrenceRule;
    private String syncId;
    private int color;
    private long begin;
    private long end;
    private int attendanceStatus;
    private String notes;
    private String attendees;
    private int duration;
    private long lastSyncTime;
    private int reminderCount;

    @Override
    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    @Override
    public int getStartDay() {
        return startDay;
    }

    @Override
    public int getEndDay() {
        return endDay;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** An instance of a repeating event has a repeat rule. */
    @Override
    public boolean isRecurrent() {
        return recurrence != null && !recurrence.isEmpty();
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getAllDay() {
        return allDay;
    }

    public void setAllDay(int allDay) {
        this.allDay = allDay;
    }

    public boolean isAllday() {
        return allDay != 0;
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    public void setOriginalBegin(long originalBegin) {
        this.originalBegin = originalBegin;
    }

    public void setOriginalEnd(long originalEnd) {
        this.originalEnd = originalEnd;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public void setRecurrenceRule(String recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public String getOrganizerEmail() {
        return syncId;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getAttendanceStatus() {
        return attendanceStatus;
    }

    public void setAttendanceStatus(int attendanceStatus) {
        this.attendanceStatus = attendanceStatus;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getAttendees() {
        return attendees;
    }

    public void setAttendees(String attendees) {
        this.attendees = attendees;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** The original instance's time, for an exception of a repeating event; 0 for none. */
    public long getLastSyncTime() {
        return lastSyncTime;
    }

    /** The original instance's all-day flag. */
    public int getReminderCount() {
        return reminderCount;
    }
}
