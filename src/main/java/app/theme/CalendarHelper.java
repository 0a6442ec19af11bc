/*
 * Maps calendar events between the Android calendar content provider and EventRecord objects.
 * queryInstancesByDay turns a millisecond range into day numbers and queries the instances-by-day
 * URI. It uses the projection from getEventColumns and a filter from buildVisibleSelection, and
 * fills one EventRecord per row through readInstanceFields, which starts with readCommonFields.
 * toContentValues goes the other way, turning an EventRecord into column values; startOfDayMillis
 * and buildDurationString normalize all-day times and recurring lengths. Static state is shared by
 * all callers: the cached projection, a reused Calendar, and the base URI that ensureInitialized
 * swaps in once.
 */
package app.theme;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import app.calendar.CalendarEvent2;
import app.calendar.event.EventRecord;
import app.calendar2.DateHelper;
import app.calendar2.JulianDayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public abstract class CalendarHelper {
    /**
     * Projection cached on the first getEventColumns call; its positions are the indexes that
     * readCommonFields and readInstanceFields read by.
     */
    private static String[] columnNames;
    /**
     * Reused by queryInstancesByDay for its conversions instead of allocating a new Calendar per
     * call.
     */
    private static Calendar calendarInstance = null;
    private static boolean initialized = false;
    /**
     * Default provider URI, replaced by the CalendarContract content URI on the first
     * ensureInitialized call.
     */
    private static String baseUri = "content://com.android.calendar";
    private static HashMap cache = new HashMap();

    /**
     * With z true, adds a filter so rows whose selfAttendeeStatus is 2 are left out; for example,
     * true gives "visible = 1 and selfAttendeeStatus !=2".
     */
    public static String buildVisibleSelection(boolean z) {
        StringBuilder sb = new StringBuilder();
        if (z) {
            sb.append("visible = 1 and ");
            sb.append("selfAttendeeStatus");
            sb.append(" !=");
            sb.append(2);
        } else {
            sb.append("visible = 1");
        }
        return sb.toString();
    }

    /**
     * str is placed verbatim inside an IN list, so it must be a comma-separated id list such as
     * "3,5"; when it is null the visible = 1 test takes its place. Example: z false with "3,5"
     * gives "calendar_id in (3,5)", and z true with null gives "visible = 1 and selfAttendeeStatus
     * !=2".
     */
    public static String buildCalendarSelection(boolean z, String str) {
        StringBuilder sb = new StringBuilder();
        if (z) {
            if (str == null) {
                sb.append("visible");
                sb.append(" = 1 and ");
            } else {
                sb.append("calendar_id in (" + str + ") and ");
            }
            sb.append("selfAttendeeStatus");
            sb.append(" !=");
            sb.append(2);
        } else if (str == null) {
            sb.append("visible");
            sb.append(" = 1");
        } else {
            sb.append("calendar_id in (" + str + ")");
        }
        return sb.toString();
    }

    /**
     * Reads the date of instant j as seen in zone str and sets the fields to that date's midnight.
     * It then switches the zone to UTC before the time is recomputed, so the result is midnight
     * UTC of the local date rather than local midnight. The passed calendar is modified and left
     * in UTC; null gets a fresh instance.
     */
    public static long startOfDayMillis(Calendar calendar, long j, String str) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeZone(TimeZone.getTimeZone(str));
        calendar.setTimeInMillis(j);
        // Field indexes 1, 2 and 5 are Calendar's year, month and day of month; 14 on the next
        // line is milliseconds.
        calendar.set(calendar.get(1), calendar.get(2), calendar.get(5), 0, 0, 0);
        calendar.set(14, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        return calendar.getTimeInMillis();
    }

    /**
     * Returns null for null input, otherwise a new list of the same elements; an element that is
     * not a CalendarEvent2 throws ClassCastException.
     */
    public static List castEvents(List list) {
        ArrayList arrayList = null;
        if (list != null) {
            int size = list.size();
            arrayList = new ArrayList();
            for (int i = 0; i < size; i++) {
                arrayList.add((CalendarEvent2) list.get(i));
            }
        }
        return arrayList;
    }

    public static Uri getBaseUri() {
        ensureInitialized();
        return Uri.parse(baseUri);
    }

    public static ContentValues toContentValues(EventRecord eventRecord) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("calendar_id", eventRecord.getCalendarId());
        if (eventRecord.getTitle() != null) {
            contentValues.put("title", eventRecord.getTitle());
        }
        if (!TextUtils.isEmpty(eventRecord.getCalendarName())) {
            contentValues.put("description", eventRecord.getCalendarName());
        }
        // All-day begin and end are both moved to UTC midnight of their dates in the record's
        // zone, which matches the UTC eventTimezone written below.
        if (eventRecord.isAllday()) {
            String timezone = eventRecord.getTimezone();
            Calendar instance = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            instance.setTimeInMillis(eventRecord.getBegin());
            Calendar instance2 = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            instance2.setTimeInMillis(eventRecord.getEnd());
            contentValues.put("dtstart", Long.valueOf(startOfDayMillis(instance, instance.getTimeInMillis(), timezone)));
            contentValues.put("dtend", Long.valueOf(startOfDayMillis(instance2, instance2.getTimeInMillis(), timezone)));
        } else {
            contentValues.put("dtstart", Long.valueOf(eventRecord.getBegin()));
            contentValues.put("dtend", Long.valueOf(eventRecord.getEnd()));
        }
        // Recurring events keep no dtend; their length goes into duration instead. It comes from
        // the record's recurrence rule when present, or else is built from the raw end minus
        // begin, so an hour and a half gives PT1H30M.
        if (eventRecord.isRecurrent()) {
            long end = eventRecord.getEnd() - eventRecord.getBegin();
            contentValues.putNull("dtend");
            if (eventRecord.getRecurrenceRule() != null) {
                contentValues.put("duration", eventRecord.getRecurrenceRule());
            } else {
                contentValues.put("duration", buildDurationString(eventRecord.isAllday(), end));
            }
        }
        contentValues.put("allDay", Integer.valueOf(eventRecord.getAllDay()));
        if (eventRecord.getRecurrence() != null) {
            contentValues.put("rrule", eventRecord.getRecurrence());
        }
        if (eventRecord.isAllday()) {
            contentValues.put("eventTimezone", "UTC");
        } else {
            contentValues.put("eventTimezone", eventRecord.getTimezone());
        }
        // Original-event columns are written only for an owner other than null or "0" together
        // with a positive last sync time; readCommonFields stores a zero original_id as "0", so
        // such rows skip this block.
        if (!(eventRecord.getOwner() == null || eventRecord.getOwner().equals("0") || eventRecord.getLastSyncTime() <= 0)) {
            contentValues.put("originalInstanceTime", Long.valueOf(eventRecord.getLastSyncTime()));
            contentValues.put("original_id", eventRecord.getOwner());
            contentValues.put("originalAllDay", Integer.valueOf(eventRecord.getReminderCount()));
            contentValues.put("original_sync_id", eventRecord.getOrganizerEmail());
        }
        // A missing status falls back to the string "1".
        if (eventRecord.getEventStatus() == null) {
            contentValues.put("eventStatus", "1");
        } else {
            contentValues.put("eventStatus", eventRecord.getEventStatus());
        }
        contentValues.put("hasAttendeeData", Integer.valueOf(1));
        contentValues.put("availability", Integer.valueOf(eventRecord.syncVersion));
        contentValues.put("accessLevel", Integer.valueOf(eventRecord.calendarAccessLevel));
        return contentValues;
    }

    /**
     * Produces a string of the form P[nD][T[nH][nM][nS]]. For all-day events only whole days
     * count, so 172800000 ms gives P2D. Otherwise days come from division, and hours, minutes and
     * seconds from the time of day of j in UTC, so 90000000 ms gives P1DT1H and 0 gives PT0S.
     */
    private static String buildDurationString(boolean z, long j) {
        StringBuilder sb = new StringBuilder();
        sb.append("P");
        if (z) {
            sb.append(j / DateUtils.DAY_IN_MILLIS);
            sb.append("D");
        } else {
            Time time = new Time();
            time.switchTimezone("UTC");
            time.set(j);
            long j2 = j / DateUtils.DAY_IN_MILLIS;
            if (j2 > 0) {
                sb.append(j2);
                sb.append("D");
            }
            int i = time.hour;
            if (i > 0 || time.minute > 0 || time.second > 0) {
                sb.append("T");
            } else if (j2 <= 0) {
                sb.append("T0S");
            }
            if (i > 0) {
                sb.append(i);
                sb.append("H");
            }
            int i2 = time.minute;
            if (i2 > 0) {
                sb.append(i2);
                sb.append("M");
            }
            int i3 = time.second;
            if (i3 > 0) {
                sb.append(i3);
                sb.append("S");
            }
        }
        return sb.toString();
    }

    public static List queryEvents(Context context, long j, long j2, boolean z) {
        return castEvents(queryInstancesByDay(context, j, j2, z));
    }

    public static List queryInstances(Context context, long j, long j2, boolean z) {
        return queryInstancesByDay(context, j, j2, z);
    }

    /**
     * Built once and cached, so later calls return the same array object. The modern layout has 29
     * names with _sync_id at position 28, the legacy layout 28; the read methods depend on these
     * positions, so reorder them together.
     */
    public static String[] getEventColumns() {
        ensureInitialized();
        if (columnNames == null) {
            if (useModernProvider()) {
                columnNames = new String[]{"title", "_id", "calendar_id", "description", "eventLocation", "eventStatus", "eventTimezone", "allDay", "originalInstanceTime", "original_id", "lastDate", "rrule", "dtstart", "dtend", "duration", "begin", "end", "event_id", "hasAlarm", "calendar_color", "selfAttendeeStatus", "calendar_access_level", "organizer", "ownerAccount", "startDay", "endDay", "guestsCanModify", "hasAttendeeData", "_sync_id"};
                // Only the color name at position 19 changes; its position stays the same for the
                // readers.
                if (SdkVersion.hasDisplayColor()) {
                    columnNames[19] = "displayColor";
                }
            } else {
                columnNames = new String[]{"title", "_id", "calendar_id", "description", "eventLocation", "eventStatus", "eventTimezone", "allDay", "originalInstanceTime", "originalEvent", "lastDate", "rrule", "dtstart", "dtend", "duration", "begin", "end", "event_id", "hasAlarm", "color", "selfAttendeeStatus", "visibility", "organizer", "ownerAccount", "startDay", "endDay", "guestsCanModify", "hasAttendeeData"};
            }
        }
        return columnNames;
    }

    public static Uri getInstancesWhenUri() {
        ensureInitialized();
        return Uri.parse(baseUri + "/instances/when");
    }

    /**
     * The flag is never reset, so only the first call changes baseUri.
     */
    public static void ensureInitialized() {
        if (!initialized) {
            baseUri = CalendarContract.CONTENT_URI.toString();
            initialized = true;
        }
    }

    public static boolean useModernProvider() {
        return SdkVersion.hasCalendarContract();
    }

    /**
     * Reads columns 0 to 15 by position from a row whose projection is getEventColumns; z also
     * reads column 16 as the color. The integer at position 9 is stored as the owner string, so a
     * zero value becomes "0".
     */
    private static void readCommonFields(EventRecord eventRecord, Context context, Cursor cursor, boolean z) {
        String string = cursor.getString(0);
        int i = cursor.getInt(1);
        String string2 = cursor.getString(2);
        String string3 = cursor.getString(3);
        String string4 = cursor.getString(4);
        String string5 = cursor.getString(5);
        String string6 = cursor.getString(6);
        int i2 = cursor.getInt(7);
        long j = cursor.getLong(8);
        int i3 = cursor.getInt(9);
        long j2 = cursor.getLong(10);
        String string7 = cursor.getString(11);
        long j3 = cursor.getLong(12);
        long j4 = cursor.getLong(13);
        String string8 = cursor.getString(14);
        String string9 = cursor.getString(15);
        int i4 = 0;
        if (z) {
            i4 = cursor.getInt(16);
        }
        eventRecord.setCalendarName(string3);
        eventRecord.setAccessLevel(i);
        eventRecord.setEventId(i);
        eventRecord.setCalendarId(string2);
        eventRecord.setTitle(string);
        eventRecord.setLocation(string4);
        eventRecord.setEventStatus(string5);
        eventRecord.setTimezone(string6);
        eventRecord.setAllDay(i2);
        eventRecord.setRecurrence(string7);
        eventRecord.setOriginalBegin(j3);
        eventRecord.setOriginalEnd(j4);
        eventRecord.setOwner(Integer.toString(i3));
        eventRecord.setParentId(j2);
        eventRecord.setDescription(DateHelper.formatTimestamp(j));
        eventRecord.setRecurrenceRule(string8);
        eventRecord.setSyncId(string9);
        if (z) {
            eventRecord.setColor(i4);
        }
    }

    /**
     * Fills an EventRecord from one instances row: first the shared columns, then columns 15 to 27
     * for the instance times, event id, color, attendance, access level, people, day span and
     * flags. Values set here replace ones readCommonFields set, such as the event id, and the sync
     * id on the modern provider.
     */
    public static void readInstanceFields(EventRecord eventRecord, Context context, Cursor cursor) {
        readCommonFields(eventRecord, context, cursor, false);
        long j = cursor.getLong(15);
        long j2 = cursor.getLong(16);
        int i = cursor.getInt(17);
        int i2 = cursor.getInt(18);
        int i3 = cursor.getInt(19);
        int i4 = cursor.getInt(20);
        int i5 = cursor.getInt(21);
        String string = cursor.getString(22);
        String string2 = cursor.getString(23);
        int i6 = cursor.getInt(24);
        int i7 = cursor.getInt(25);
        int i8 = cursor.getInt(26);
        int i9 = cursor.getInt(27);
        // Column 28 exists only in the modern projection; the legacy layout ends at 27.
        if (useModernProvider()) {
            eventRecord.setSyncId(cursor.getString(28));
        }
        eventRecord.setBegin(j);
        eventRecord.setEnd(j2);
        eventRecord.setEventId(i);
        eventRecord.setColor(i3);
        eventRecord.setAttendanceStatus(i4);
        eventRecord.setCalendarAccessLevel(i5);
        eventRecord.setOrganizer(string);
        eventRecord.setOwnerAccount(string2);
        eventRecord.startDay = i6;
        eventRecord.endDay = i7;
        // Any positive integer counts as true for these two flags.
        eventRecord.guestsCanModify = i8 > 0;
        eventRecord.hasAttendeeData = i9 > 0;
        eventRecord.setDuration(i2);
    }

    /**
     * Returns instances for the day range from j to j2, with z filtering on selfAttendeeStatus as
     * in buildVisibleSelection. Both bounds pass through the shared calendarInstance before
     * becoming day numbers, which are appended as the last two path segments.
     */
    public static List queryInstancesByDay(Context context, long j, long j2, boolean z) {
        if (calendarInstance == null) {
            calendarInstance = Calendar.getInstance();
        }
        calendarInstance.setTimeInMillis(j);
        int startDay = JulianDayUtils.getDayNumber(calendarInstance);
        calendarInstance.setTimeInMillis(j2);
        int endDay = JulianDayUtils.getDayNumber(calendarInstance);
        Uri.Builder builder = Uri.parse(baseUri + "/instances/whenbyday").buildUpon();
        ContentUris.appendId(builder, startDay);
        ContentUris.appendId(builder, endDay);
        Cursor cursor = null;
        List list = null;
        // An empty result yields null; a failure while reading yields the events read so far.
        try {
            // Sorted by start time, then longer instances first for equal starts, then by title.
            cursor = context.getContentResolver().query(builder.build(), getEventColumns(), buildVisibleSelection(z), null, "begin ASC, end DESC, title ASC");
            list = new ArrayList();
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                do {
                    EventRecord eventRecord = new EventRecord();
                    readInstanceFields(eventRecord, context, cursor);
                    list.add(eventRecord);
                } while (cursor.moveToNext());
                return list;
            }
            return null;
        } catch (Exception ex) {
            // If the query call itself throws, list is still null, so null is returned here too.
            return list;
        } finally {
            // Runs on every exit, including the early returns, so the cursor is closed once
            // reading ends.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
