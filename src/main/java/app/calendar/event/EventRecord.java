/*
 * Holds one event instance as plain fields with getters and setters, and derives a few flags from
 * them: isAllday from allDay, isRecurrent from recurrence, and isDeclined and isOutline from
 * attendanceStatus. No setter checks its value, and only these derived getters do more than return
 * a field. AgendaAdapter reads a record through Displayable for its title, times, all-day flag and
 * colour, and casts to EventRecord only to get the location.
 */
package app.calendar.event;

import app.calendar.CalendarEvent2;

/**
 * One instance of an event as CalendarHelper reads it from the Instances table (see
 * readCommonFields / readInstanceFields for which column lands in which member) and as
 * toContentValues writes it back.
 */
public class EventRecord implements CalendarEvent2 {

    /** Julian days of the instance's first and last day (Instances startDay / endDay). */
    public int startDay;
    /**
     * startDay and endDay have no setters; callers assign them directly, and getStartDay and
     * getEndDay return whatever was last written.
     */
    public int endDay;
    /**
     * These flags are public and read or written directly; calendarAccessLevel also has a getter
     * and setter that touch the same field.
     */
    public boolean guestsCanModify;
    public boolean hasAttendeeData;
    public int syncVersion;
    public int calendarAccessLevel;

    private long eventId;
    private String title;
    private String calendarName;
    private String calendarId;
    private String organizerEmail;
    private String location;
    private String eventStatus;
    private String timezone;
    /**
     * Kept as an int, not a boolean: isAllday treats any nonzero value, not just 1, as all-day.
     */
    private int allDay;
    private String recurrence;
    private String recurrenceRule;
    private long originalBegin;
    private long originalEnd;
    private String owner;
    private long parentId;
    private String description;
    private String syncId;
    private int color;
    /**
     * Instants in epoch milliseconds. For an all-day row AgendaAdapter formats in UTC up to end
     * minus 1 ms, so an end at the next midnight shows as the day before it.
     */
    private long begin;
    private long end;
    private int accessLevel;
    private int attendanceStatus;
    private String organizer;
    private String ownerAccount;
    private int duration;
    private int eventType;
    private long lastSyncTime;
    /**
     * Has a getter but no setter, so it stays 0 unless set by code in this class.
     */
    private int reminderCount;

    @Override
    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getOrganizerEmail() {
        return organizerEmail;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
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

    @Override
    public boolean isAllday() {
        // 1 gives true, 0 gives false, and a value such as -1 also gives true.
        return allDay != 0;
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    /** An event with a repeat rule. */
    @Override
    public boolean isRecurrent() {
        // Both null and an empty string count as not repeating; recurrenceRule is not consulted,
        // so a record with only recurrenceRule set gives false.
        return recurrence != null && !recurrence.isEmpty();
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public void setRecurrenceRule(String recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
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

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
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

    @Override
    public int getStartDay() {
        return startDay;
    }

    @Override
    public int getEndDay() {
        return endDay;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public int getAttendanceStatus() {
        return attendanceStatus;
    }

    public void setAttendanceStatus(int attendanceStatus) {
        this.attendanceStatus = attendanceStatus;
    }

    /** Declined by the calendar's owner (Attendees.ATTENDEE_STATUS_DECLINED). */
    public boolean isDeclined() {
        // Only status 2 counts; 3 (invited) is handled by isOutline, and any other value gives
        // false from both.
        return attendanceStatus == 2;
    }

    public void setCalendarAccessLevel(int calendarAccessLevel) {
        this.calendarAccessLevel = calendarAccessLevel;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public void setOwnerAccount(String ownerAccount) {
        this.ownerAccount = ownerAccount;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public int getReminderCount() {
        return reminderCount;
    }

    /** An invitation not answered yet (Attendees.ATTENDEE_STATUS_INVITED): drawn as an outlined chip. */
    public boolean isOutline() {
        // Tested on the same attendanceStatus as isDeclined, so at most one of the two is true for
        // a record.
        return attendanceStatus == 3;
    }

    /**
     * May return null; AgendaAdapter then hides the row's "where" view, as it also does for an
     * empty string.
     */
    public String getLocation() {
        return location;
    }

    /** The calendar's access level (calendar_access_level, as CalendarHelper reads it). */
    public int getCalendarAccessLevel() {
        // This is the public calendarAccessLevel field, distinct from the private accessLevel that
        // setAccessLevel writes.
        return calendarAccessLevel;
    }

    /** The event's organizer (as CalendarHelper reads it). */
    public String getOrganizer() {
        return organizer;
    }
}
