package app.calendar.event;

import android.text.TextUtils;

import app.calendar.CalendarEvent2;

/**
 * One instance of a calendar event as read from the calendar provider (see
 * app.theme.CalendarHelper.readInstanceFields, which decides what each field holds).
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
    private String title;
    private int color;
    private long begin;
    private long end;
    private int allDay;
    private String organizer;
    private String calendarName;
    private String timezone;
    private String recurrenceRule;
    private String recurrence;
    private String owner;
    private long lastSyncTime;
    private int reminderCount;
    private String organizerEmail;
    private String calendarId;
    private int accessLevel;
    private String location;
    private long originalBegin;
    private long originalEnd;
    private long parentId;
    private String description;
    private String syncId;
    private int attendanceStatus;
    private String notes;
    private String attendees;
    private int duration;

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

    @Override
    public boolean isRecurrent() {
        return !TextUtils.isEmpty(recurrence);
    }

    @Override
    public boolean isAllday() {
        return allDay != 0;
    }

    @Override
    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    @Override
    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getAllDay() {
        return allDay;
    }

    public void setAllDay(int allDay) {
        this.allDay = allDay;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public void setRecurrenceRule(String recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public int getReminderCount() {
        return reminderCount;
    }

    public String getOrganizerEmail() {
        return organizerEmail;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setOriginalBegin(long originalBegin) {
        this.originalBegin = originalBegin;
    }

    public void setOriginalEnd(long originalEnd) {
        this.originalEnd = originalEnd;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public int getAttendanceStatus() {
        return attendanceStatus;
    }

    public void setAttendanceStatus(int attendanceStatus) {
        this.attendanceStatus = attendanceStatus;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setAttendees(String attendees) {
        this.attendees = attendees;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
