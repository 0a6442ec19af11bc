/*
 * Holds one calendar event as a bean whose getters the base class invokes to build its property
 * map, which in turn drives compare and clone. excludeGetFields adds more property names to the
 * base class's list of names to leave out. getStartDate and getEndDate format the begin and end
 * instants through one lazily created Calendar, choosing the format flags by the all-day flag.
 * getRecurrenceVO turns the recurrence string into an EventRecurrence on first request and caches
 * it.
 */
package com.jalvivex.vera.domain;

import java.util.ArrayList;
import java.util.Calendar;

import android.provider.CalendarContract;

import app.recurrence.EventRecurrence;
import app.recurrence2.CalendarCursorMapper;
import app.recurrence2.RecurrenceUtils;
import app.calendar2.JulianDayUtils;
import display.Displayable;

public class CalendarEvent extends AbstractDomainObject  implements Displayable {
	/**
	 * Status value written by markDeleted.
	 */
	public static final String DELETED = "deleted";
	
	private int id;
	private String calendarId;
	private int allday;
	private String attachment;
	private int attendeeStatus;
	public int availability;
	private String attendees;
	private int color;
	/**
	 * setColor writes this together with color, so the two match until this public field is
	 * assigned directly.
	 */
	public int originalColor;
	private int complete;
	private String description;
	private long dtend;
	private long dtstart;
	private long end;
	private String endDate;
	public int endDay;
	private String endTimezone;
	private String duration;
	private String exDate;
	private long eventId;
	public boolean guestCanModify;
	private int hasAlarm;
	public boolean hasAttendee;
	private int hasAttendees;
	private String location;
	private Long lastDate;
	private String organizer;
	private int originalAllday;
	private String originalEndDate;
	private String originalId;
	private String originalStartDate;
	private String ownerAccount;
	public int accessLevel;
	private int priority;
	private String recurrence;
	private String startDate;
	public int startDay;
	private String startTimezone;
	private String status;
	private String syncId;
	private String timezone;

	/**
	 * Instance times read by getStartDate and getEndDate; getRecurrenceVO uses dtstart instead.
	 */
	private long begin;
	private long originalInstanceTime;

	private EventRecurrence recurrenceVO;
	/**
	 * Created on first use by either date getter and then reused, with each call overwriting its
	 * time before formatting.
	 */
	private Calendar time = null;

	/**
	 * A new event starts with the mapper's default status, whereas initialize later sets status to
	 * null.
	 */
	public CalendarEvent() {
		time = null;
		status = CalendarCursorMapper.DEFAULT_STATUS;
		availability = 0;
		accessLevel = 0;
	}

	@Override
	public ArrayList<String> excludeGetFields() {
		// Starts from the base list so its names stay excluded, then appends this class's own
		// names.
		ArrayList<String> excludes = super.excludeGetFields();
		excludes.add("when");
		excludes.add("originalWhen");
		excludes.add("displayDate");
		excludes.add("priority");
		excludes.add("tag");
		excludes.add("links");
		excludes.add("OriginalInstanceTime");
		return excludes;
	}

	/**
	 * Built from end on every call; the endDate field set by setEndDate is not read here. With
	 * allday 1 the flags passed are true, true; any other allday value passes false, false.
	 */
	public String getEndDate() {
		if (time == null) {
			time = Calendar.getInstance();
		}

		if (isAllday()) {
			time.setTimeInMillis(getEnd());
			return JulianDayUtils.format(time, true, true);

		} else {
			time.setTimeInMillis(getEnd());
			return JulianDayUtils.format(time, false, false);
		}
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Returns the cached object when there is one. Otherwise, if recurrence is non-null, it parses
	 * the string once and stores the result; with a null recurrence it returns null and caches
	 * nothing.
	 */
	public EventRecurrence getRecurrenceVO() {
		if (recurrenceVO != null) {
			return recurrenceVO;
		}

		// If no vo exists and this is a recurring event create a new vo to
		// return
		if (recurrenceVO == null && recurrence != null) {
			recurrenceVO = RecurrenceUtils.parse(recurrence);
			// The recurrence is anchored at dtstart, not at begin.
			recurrenceVO.setStartTime(dtstart);
		}
		return recurrenceVO;
	}

	/**
	 * Same steps as getEndDate but from begin; the startDate field is not read.
	 */
	public String getStartDate() {
		if (time == null) {
			time = Calendar.getInstance();
		}

		if (isAllday()) {
			time.setTimeInMillis(getBegin());
			return JulianDayUtils.format(time, true, true);

		} else {
			time.setTimeInMillis(getBegin());
			return JulianDayUtils.format(time, false, false);
		}

	}

	/**
	 * Clears only the text fields listed here plus allday. Times, ids, color, attendee data and
	 * the cached recurrenceVO keep their values.
	 */
	@Override
	public void initialize() {
		super.initialize();

		syncId = null;
		startDate = null;
		endDate = null;
		recurrence = null;
		originalId = null;
		// Set to null here, not to the default status the constructor uses.
		status = null;
		originalStartDate = null;
		originalEndDate = null;
		setDescription(null);
		startTimezone = null;
		endTimezone = null;
		location = null;

		allday = 0;
	}

	/**
	 * True when the attendee has declined or has only been invited without answering.
	 */
	public boolean isOutline() {
		return isDeclined() || isNotResponded();
	}

	/**
	 * Tests only for null, so an empty recurrence string still counts as recurrent.
	 */
	public boolean isRecurrent() {
		return getRecurrence() != null;
	}

	public void setRecurrenceVO(EventRecurrence recurrenceVO) {
		this.recurrenceVO = recurrenceVO;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public int getAllday() {
		return allday;
	}

	public String getAttachment() {
		return attachment;
	}

	public int getAttendeeStatus() {
		return attendeeStatus;
	}

	public String getAttendees() {
		return attendees;
	}

	@Override
	public long getBegin() {
		return begin;
	}

	public String getCalendarId() {
		return calendarId;
	}

	@Override
	public int getColor() {
		return color;
	}

	public int getComplete() {
		return complete;
	}

	public String getDescription() {
		return description;
	}

	public long getDtend() {
		return dtend;
	}

	public long getDtstart() {
		return dtstart;
	}

	public String getDuration() {
		return duration;
	}

	@Override
	public long getEnd() {
		return end;
	}

	public String getEndTimezone() {
		return endTimezone;
	}

	public long getEventId() {
		return eventId;
	}

	public String getExDate() {
		return exDate;
	}

	public int getHasAlarm() {
		return hasAlarm;
	}

	public long getOriginalInstanceTime() {
		return originalInstanceTime;
	}

	public int getHasAttendees() {
		return hasAttendees;
	}

	public int getId() {
		return id;
	}

	public Long getLastDate() {
		return lastDate;
	}

	public String getOrganizer() {
		return organizer;
	}

	public int getOriginalAllday() {
		return originalAllday;
	}

	public String getOriginalEndDate() {
		return originalEndDate;
	}

	public String getOriginalId() {
		return originalId;
	}

	public String getOriginalStartDate() {
		return originalStartDate;
	}

	public String getOwnerAccount() {
		return ownerAccount;
	}

	public int getPriority() {
		return priority;
	}

	public String getRecurrence() {
		return recurrence;
	}

	public String getStartTimezone() {
		return startTimezone;
	}

	public String getStatus() {
		return status;
	}

	public String getSyncId() {
		return syncId;
	}

	/**
	 * Fixed name in place of the base class's name taken from the class, which would give
	 * "CalendarEvent".
	 */
	@Override
	public String getTableName() {
		return "event";
	}

	public String getTimezone() {
		return timezone;
	}

	/**
	 * Only the value 1 counts as all-day; for example 2 gives false.
	 */
	@Override
	public boolean isAllday() {
		return allday == 1;
	}

	/**
	 * Any positive value counts as complete; 0 and negative values do not.
	 */
	public boolean isComplete() {
		return complete > 0;
	}

	/**
	 * Compares against the Android calendar provider's declined attendee status.
	 */
	public boolean isDeclined() {
		return attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
	}

	/**
	 * Compares against the provider's invited status, meaning no response has been given.
	 */
	public boolean isNotResponded() {
		return attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
	}

	public void markDeleted() {
		status = DELETED;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public void setAllday(int allday) {
		this.allday = allday;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public void setAttendeeStatus(int attendeeStatus) {
		this.attendeeStatus = attendeeStatus;
	}

	public void setAttendees(String attendees) {
		this.attendees = attendees;
	}

	public void setBegin(long begin) {
		this.begin = begin;
	}

	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	/**
	 * Also records the value in originalColor.
	 */
	public void setColor(int color) {
		this.color = color;
		originalColor = color;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDtend(long dtend) {
		this.dtend = dtend;
	}

	public void setDtstart(long dtstart) {
		this.dtstart = dtstart;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setEndTimezone(String endTimezone) {
		this.endTimezone = endTimezone;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public void setExDate(String exDate) {
		this.exDate = exDate;
	}

	public void setHasAlarm(int hasAlarm) {
		this.hasAlarm = hasAlarm;
	}

	public void setHasAttendees(int hasAttendees) {
		this.hasAttendees = hasAttendees;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLastDate(Long lastDate) {
		this.lastDate = lastDate;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public void setOriginalAllday(int originalAllday) {
		this.originalAllday = originalAllday;
	}

	public void setOriginalEndDate(String originalEndDate) {
		this.originalEndDate = originalEndDate;
	}

	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	public void setOriginalInstanceTime(long originalInstanceTime) {
		this.originalInstanceTime = originalInstanceTime;
	}

	public void setOriginalStartDate(String originalStartDate) {
		this.originalStartDate = originalStartDate;
	}

	public void setOwnerAccount(String ownerAccount) {
		this.ownerAccount = ownerAccount;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setRecurrence(String recurrence) {
		this.recurrence = recurrence;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setStartTimezone(String startTimezone) {
		this.startTimezone = startTimezone;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

}
