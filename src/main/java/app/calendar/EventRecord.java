/*
 * Mutable record of one calendar event: its calendar, its start and end as year, day and minute,
 * repeat and reminder data, sync bookkeeping and location. clone builds a field-by-field copy and
 * isSameAs compares the same event fields, so together they can detect whether a record changed.
 * The class also carries a separate group of agenda widget settings that neither method reads or
 * writes.
 */
package app.calendar;

import android.text.TextUtils;

public class EventRecord {
    public int calendarId;
    public int startYear;
    public int startDay;
    public int startMinute;
    public int endYear;
    public int endDay;
    public int endMinute;
    public int allDay;
    public int repeatRule;
    public int reminderMinutes;
    public int responseStatus;
    public String location;
    public int color;
    public int timeZoneId;
    public int flags;
    public int syncState;
    public int organizerId;
    public int lastModified;
    public int sequence;
    /**
     * deleted starts false explicitly; every other field relies on the Java default of 0 or null.
     */
    public boolean deleted = false;
    public int accessLevel;
    public int version;
    public int visibility;

    /**
     * Copies the event fields into a new instance without calling Object.clone, so no Cloneable
     * check applies. location is shared as the same String reference, and the agenda settings
     * fields in the copy stay at their defaults.
     */
    @Override
    public EventRecord clone() {
        EventRecord r = new EventRecord();
        r.calendarId = calendarId;
        r.startMinute = startMinute;
        r.endMinute = endMinute;
        r.startDay = startDay;
        r.endDay = endDay;
        r.startYear = startYear;
        r.endYear = endYear;
        r.allDay = allDay;
        r.repeatRule = repeatRule;
        r.reminderMinutes = reminderMinutes;
        r.responseStatus = responseStatus;
        r.accessLevel = accessLevel;
        r.location = location;
        r.color = color;
        r.timeZoneId = timeZoneId;
        r.flags = flags;
        r.syncState = syncState;
        r.organizerId = organizerId;
        r.visibility = visibility;
        r.lastModified = lastModified;
        r.sequence = sequence;
        r.deleted = deleted;
        r.version = version;

        return r;
    }

    /**
     * Checks the same event fields that clone copies and returns false at the first difference, so
     * r.clone().isSameAs(r) holds for any record. The agenda settings fields are ignored, and r
     * must not be null.
     */
    public boolean isSameAs(EventRecord r) {
        if (r.calendarId != calendarId) {
            return false;
        }

        if (r.startMinute != startMinute) {
            return false;
        }

        if (r.endMinute != endMinute) {
            return false;
        }

        if (r.startDay != startDay) {
            return false;
        }

        if (r.endDay != endDay) {
            return false;
        }

        if (r.startYear != startYear) {
            return false;
        }

        if (r.endYear != endYear) {
            return false;
        }

        if (r.allDay != allDay) {
            return false;
        }

        if (r.repeatRule != repeatRule) {
            return false;
        }

        if (r.reminderMinutes != reminderMinutes) {
            return false;
        }

        if (r.responseStatus != responseStatus) {
            return false;
        }

        if (r.accessLevel != accessLevel) {
            return false;
        }

        if (r.color != color) {
            return false;
        }

        if (r.timeZoneId != timeZoneId) {
            return false;
        }

        if (r.flags != flags) {
            return false;
        }

        if (r.syncState != syncState) {
            return false;
        }

        if (r.organizerId != organizerId) {
            return false;
        }

        if (r.visibility != visibility) {
            return false;
        }

        if (r.lastModified != lastModified) {
            return false;
        }

        if (r.sequence != sequence) {
            return false;
        }

        if (r.deleted != deleted) {
            return false;
        }

        // Locations are compared by content through TextUtils.equals, and two null locations count
        // as equal.
        if (!TextUtils.equals(r.location, location)) {
            return false;
        }

        // The last check returns its comparison directly, so version decides the result once all
        // other fields match.
        return r.version == version;
    }

    // The agenda widget settings that WidgetPrefs.loadAgendaConfig / saveAgendaConfig keep here.
    public int alpha;
    public boolean ancienLayout;
    public int blur;
    public String calendarsToDisplay;
    public int dateColor;
    public int dateSize;
    public int dayOfWeekColor;
    public int eventColorHighlightOption;
    public int eventLocationColor;
    public int eventTimeColor;
    public int eventTitleColor;
    public int headerColor;
    public int headerResource;
    public int leftRightPadding;
    public int locationSize;
    public int theme;
    public int timeSize;
    public int titleSize;
    public int todayDateSize;
    public int todayDayOfWeekSize;
    public int topBottomPadding;
    public int type;
}
