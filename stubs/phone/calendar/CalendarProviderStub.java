// Stand-in for the phone's calendar provider (CalendarContract), which Robolectric lacks.
package phone.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Answers content://com.android.calendar/ for calendars, events, reminders and attendees (with or
 * without /#, sync-adapter query parameters ignored) and for instances/when/BEGIN/END (epoch ms)
 * and instances/whenbyday/STARTDAY/ENDDAY (Julian days in the default time zone). Instances are
 * computed at query time: each event in range, recurring ones expanded by RecurrenceExpander, is
 * written to a scratch table that is read through instances_view with the caller's projection,
 * selection and sort order, then rolled back. Event rows of Events and Instances carry the
 * calendar columns (visible, calendar_color, displayColor, account_name, ...).
 */
public class CalendarProviderStub extends ContentProvider {

    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final int REMINDERS = 5;
    private static final int REMINDER_ID = 6;
    private static final int ATTENDEES = 7;
    private static final int ATTENDEE_ID = 8;
    private static final int INSTANCES_WHEN = 9;
    private static final int INSTANCES_BY_DAY = 10;

    /** Julian day of 1970-01-01, as android.text.format.Time.getJulianDay counts. */
    private static final int JULIAN_DAY_OF_EPOCH = 2440588;
    private static final long DAY_MILLIS = 86_400_000L;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = CalendarContract.AUTHORITY;
        MATCHER.addURI(authority, "calendars", CALENDARS);
        MATCHER.addURI(authority, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(authority, "events", EVENTS);
        MATCHER.addURI(authority, "events/#", EVENT_ID);
        MATCHER.addURI(authority, "reminders", REMINDERS);
        MATCHER.addURI(authority, "reminders/#", REMINDER_ID);
        MATCHER.addURI(authority, "attendees", ATTENDEES);
        MATCHER.addURI(authority, "attendees/#", ATTENDEE_ID);
        MATCHER.addURI(authority, "instances/when/#/#", INSTANCES_WHEN);
        // The phone's provider also answers URIs such as instances/search, instances/groupbyday,
        // extendedproperties and colors. Here they match nothing, so query, insert, update and
        // delete throw IllegalArgumentException for them.
        MATCHER.addURI(authority, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
    }

    /** Keeps hasAlarm true exactly for events that have reminders. */
    private static final String SYNC_HAS_ALARM =
            "UPDATE events SET hasAlarm = EXISTS (SELECT 1 FROM reminders r WHERE r.event_id = events._id)";

    /** The owner's attendee row (attendeeEmail = the calendar's ownerAccount) sets selfAttendeeStatus. */
    private static final String OWNER_ATTENDEE =
            "FROM attendees a JOIN calendars c ON c._id = events.calendar_id"
            + " WHERE a.event_id = events._id AND a.attendeeEmail = c.ownerAccount";
    private static final String SYNC_SELF_ATTENDEE_STATUS =
            "UPDATE events SET selfAttendeeStatus = (SELECT a.attendeeStatus " + OWNER_ATTENDEE + ")"
            + " WHERE EXISTS (SELECT 1 " + OWNER_ATTENDEE + ")";

    private CalendarDatabase database;

    @Override
    public boolean onCreate() {
        database = new CalendarDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case EVENTS: return "vnd.android.cursor.dir/event";
            case EVENT_ID: return "vnd.android.cursor.item/event";
            // The phone's provider also names types for reminders and instances, while this stub
            // gives null for them.
            default: return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The phone's provider guards reads with READ_CALENDAR and writes with WRITE_CALENDAR,
        // while this class checks no permission.
        SQLiteDatabase db = database.getWritableDatabase();
        int match = MATCHER.match(uri);
        Cursor cursor;
        if (match == INSTANCES_WHEN || match == INSTANCES_BY_DAY) {
            cursor = queryInstances(db, uri, match, projection, selection, selectionArgs, sortOrder);
        } else {
            String table = match == EVENTS || match == EVENT_ID ? "events_view" : tableOf(uri, match);
            cursor = db.query(table, projection, withId(match, selection),
                    withIdArg(uri, match, selectionArgs), null, null, sortOrder);
        }
        // Any change under the authority refreshes the cursor, as instances depend on events too.
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = database.getWritableDatabase();
        int match = MATCHER.match(uri);
        // The phone's provider also takes inserts into tables such as extendedproperties and
        // colors, while this stub throws for them.
        if (match != CALENDARS && match != EVENTS && match != REMINDERS && match != ATTENDEES) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // Values go in unchecked here. The phone's provider rejects an event without calendar_id,
        // dtstart, an end (dtend or duration) or eventTimezone, and a reminder or attendee without
        // event_id.
        long id = db.insertOrThrow(tableOf(uri, match), null, values);
        if (match == EVENTS) {
            // As the phone's provider does, an event inserted without an organizer gets the calendar's owner.
            db.execSQL("UPDATE events SET organizer = (SELECT ownerAccount FROM calendars WHERE _id = events.calendar_id)"
                    + " WHERE _id = ? AND organizer IS NULL", new Object[] {id});
            updateLastDate(db, id);
        } else if (match == REMINDERS) {
            db.execSQL(SYNC_HAS_ALARM);
        } else if (match == ATTENDEES) {
            db.execSQL(SYNC_SELF_ATTENDEE_STATUS);
        }
        Uri inserted = ContentUris.withAppendedId(contentUriOf(match), id);
        // The phone's provider notifies CalendarContract.CONTENT_URI and broadcasts
        // ACTION_PROVIDER_CHANGED, while here only the given URI is notified, at once.
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        int match = MATCHER.match(uri);
        String table = tableOf(uri, match);
        String where = withId(match, selection);
        String[] whereArgs = withIdArg(uri, match, selectionArgs);

        // The selection may name columns the update changes, so the rows are picked first.
        List<Long> eventIds = new ArrayList<>();
        if (match == EVENTS || match == EVENT_ID) {
            try (Cursor rows = db.query("events", new String[] {"_id"}, where, whereArgs, null, null, null)) {
                while (rows.moveToNext()) {
                    eventIds.add(rows.getLong(0));
                }
            }
        }
        // The phone's provider also sets dirty to 1 on events changed by a caller that is not a
        // sync adapter, while this stub writes only the given values.
        int count = db.update(table, values, where, whereArgs);
        for (long id : eventIds) {
            updateLastDate(db, id);
        }
        if (match == REMINDERS || match == REMINDER_ID) {
            db.execSQL(SYNC_HAS_ALARM);
        } else if (match == ATTENDEES || match == ATTENDEE_ID) {
            db.execSQL(SYNC_SELF_ATTENDEE_STATUS);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        int match = MATCHER.match(uri);
        // Rows are removed at once here. For a caller that is not a sync adapter, the phone's
        // provider only marks an event that has a _sync_id as deleted and dirty.
        int count = db.delete(tableOf(uri, match), withId(match, selection),
                withIdArg(uri, match, selectionArgs));
        // A calendar takes its events along, an event its reminders and attendees.
        db.execSQL("DELETE FROM events WHERE calendar_id NOT IN (SELECT _id FROM calendars)");
        db.execSQL("DELETE FROM reminders WHERE event_id NOT IN (SELECT _id FROM events)");
        db.execSQL("DELETE FROM attendees WHERE event_id NOT IN (SELECT _id FROM events)");
        if (match == REMINDERS || match == REMINDER_ID) {
            db.execSQL(SYNC_HAS_ALARM);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Lays out the instances overlapping the range in the scratch table, queries instances_view
     * with the caller's arguments and returns a copy of the rows; the transaction is never marked
     * successful, so the scratch rows vanish with it.
     */
    private synchronized Cursor queryInstances(SQLiteDatabase db, Uri uri, int match, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        long first = Long.parseLong(segments.get(2));
        long last = Long.parseLong(segments.get(3));
        ZoneId local = TimeZone.getDefault().toZoneId();
        long rangeBegin = first;
        long rangeEnd = last;
        if (match == INSTANCES_BY_DAY) {
            // Widened by a day on each side: all-day instances are laid out in UTC, not local time.
            rangeBegin = dayStart(first, local) - DAY_MILLIS;
            rangeEnd = dayStart(last + 1, local) + DAY_MILLIS;
        }

        db.beginTransaction();
        try {
            db.delete("instances", null, null);

            // Instances replaced by an exception event (original_id + originalInstanceTime).
            Set<String> replaced = new HashSet<>();
            try (Cursor exceptions = db.rawQuery("SELECT original_id, originalInstanceTime FROM events"
                    + " WHERE original_id IS NOT NULL AND originalInstanceTime IS NOT NULL", null)) {
                while (exceptions.moveToNext()) {
                    replaced.add(exceptions.getLong(0) + "@" + exceptions.getLong(1));
                }
            }

            try (Cursor events = db.rawQuery("SELECT _id, dtstart, dtend, duration, rrule, allDay,"
                    + " eventTimezone, original_id, eventStatus FROM events"
                    + " WHERE dtstart <= ? AND (lastDate IS NULL OR lastDate >= ?)",
                    new String[] {Long.toString(rangeEnd), Long.toString(rangeBegin)})) {
                while (events.moveToNext()) {
                    long eventId = events.getLong(0);
                    long dtstart = events.getLong(1);
                    long length = lengthOf(events.isNull(2) ? null : events.getLong(2), dtstart, events.getString(3));
                    String rrule = events.getString(4);
                    boolean allDay = events.getInt(5) != 0;
                    boolean canceledException = !events.isNull(7)
                            && !events.isNull(8) && events.getInt(8) == CalendarContract.Events.STATUS_CANCELED;
                    if (canceledException) {
                        continue;
                    }
                    List<Long> starts = new ArrayList<>();
                    if (TextUtils.isEmpty(rrule)) {
                        starts.add(dtstart);
                    } else {
                        starts.addAll(RecurrenceExpander.expand(rrule, dtstart, length,
                                zoneOf(allDay, events.getString(6)), rangeBegin, rangeEnd));
                    }
                    for (long begin : starts) {
                        if (!replaced.contains(eventId + "@" + begin)) {
                            addInstance(db, match, eventId, begin, begin + length, allDay ? ZoneOffset.UTC : local,
                                    first, last);
                        }
                    }
                }
            }

            try (Cursor rows = db.query("instances_view", projection, selection, selectionArgs,
                    null, null, sortOrder)) {
                return copyOf(rows);
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes one instance to the scratch table if it overlaps the queried range: [first, last] in
     * ms for "when", Julian days for "whenbyday". Days and minutes are taken in dayZone (UTC for
     * all-day events); an instance ending exactly at midnight ends on the day before, at minute 1440.
     */
    private static void addInstance(SQLiteDatabase db, int match, long eventId, long begin, long end,
            ZoneId dayZone, long first, long last) {
        ZonedDateTime start = Instant.ofEpochMilli(begin).atZone(dayZone);
        ZonedDateTime finish = Instant.ofEpochMilli(end).atZone(dayZone);
        int startDay = julianDay(start.toLocalDate());
        int startMinute = start.getHour() * 60 + start.getMinute();
        int endDay = julianDay(finish.toLocalDate());
        int endMinute = finish.getHour() * 60 + finish.getMinute();
        if (end > begin && finish.toLocalTime().equals(LocalTime.MIDNIGHT)) {
            endDay--;
            endMinute = 24 * 60;
        }
        boolean inRange = match == INSTANCES_BY_DAY
                ? startDay <= last && endDay >= first
                : begin <= last && end >= first;
        if (!inRange) {
            return;
        }
        ContentValues row = new ContentValues();
        row.put("event_id", eventId);
        row.put("begin", begin);
        row.put("end", end);
        row.put("startDay", startDay);
        row.put("endDay", endDay);
        row.put("startMinute", startMinute);
        row.put("endMinute", endMinute);
        db.insertOrThrow("instances", null, row);
    }

    /** Stores lastDate: end of the last instance, or null for a rule without COUNT or UNTIL. */
    private static void updateLastDate(SQLiteDatabase db, long id) {
        String[] idArg = {Long.toString(id)};
        Long lastDate = null;
        try (Cursor event = db.rawQuery("SELECT dtstart, dtend, duration, rrule, allDay, eventTimezone"
                + " FROM events WHERE _id = ?", idArg)) {
            if (!event.moveToFirst() || event.isNull(0)) {
                return;
            }
            long dtstart = event.getLong(0);
            long length = lengthOf(event.isNull(1) ? null : event.getLong(1), dtstart, event.getString(2));
            String rrule = event.getString(3);
            if (TextUtils.isEmpty(rrule)) {
                lastDate = dtstart + length;
            } else if (RecurrenceExpander.isBounded(rrule)) {
                List<Long> starts = RecurrenceExpander.expand(rrule, dtstart, length,
                        zoneOf(event.getInt(4) != 0, event.getString(5)), Long.MIN_VALUE, Long.MAX_VALUE);
                lastDate = (starts.isEmpty() ? dtstart : starts.get(starts.size() - 1)) + length;
            }
        }
        ContentValues values = new ContentValues();
        values.put("lastDate", lastDate);
        db.update("events", values, "_id = ?", idArg);
    }

    /** dtend - dtstart when dtend is set, else the RFC 2445 DURATION. */
    private static long lengthOf(Long dtend, long dtstart, String duration) {
        return dtend != null ? dtend - dtstart : RecurrenceExpander.parseDuration(duration);
    }

    /** All-day events are laid out in UTC, timed ones in their eventTimezone (default zone if unset). */
    private static ZoneId zoneOf(boolean allDay, String eventTimezone) {
        if (allDay) {
            return ZoneOffset.UTC;
        }
        return eventTimezone == null ? TimeZone.getDefault().toZoneId()
                : TimeZone.getTimeZone(eventTimezone).toZoneId();
    }

    private static int julianDay(LocalDate date) {
        return (int) (date.toEpochDay() + JULIAN_DAY_OF_EPOCH);
    }

    private static long dayStart(long julianDay, ZoneId zone) {
        return LocalDate.ofEpochDay(julianDay - JULIAN_DAY_OF_EPOCH).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    private static Cursor copyOf(Cursor rows) {
        MatrixCursor copy = new MatrixCursor(rows.getColumnNames(), rows.getCount());
        while (rows.moveToNext()) {
            Object[] row = new Object[rows.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                switch (rows.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER: row[i] = rows.getLong(i); break;
                    case Cursor.FIELD_TYPE_FLOAT: row[i] = rows.getDouble(i); break;
                    case Cursor.FIELD_TYPE_STRING: row[i] = rows.getString(i); break;
                    case Cursor.FIELD_TYPE_BLOB: row[i] = rows.getBlob(i); break;
                    default: row[i] = null; break;
                }
            }
            copy.addRow(row);
        }
        return copy;
    }

    private static String tableOf(Uri uri, int match) {
        switch (match) {
            case CALENDARS: case CALENDAR_ID: return "calendars";
            case EVENTS: case EVENT_ID: return "events";
            case REMINDERS: case REMINDER_ID: return "reminders";
            case ATTENDEES: case ATTENDEE_ID: return "attendees";
            default: throw new IllegalArgumentException("Unknown calendar URI " + uri);
        }
    }

    private static Uri contentUriOf(int match) {
        switch (match) {
            case CALENDARS: return CalendarContract.Calendars.CONTENT_URI;
            case EVENTS: return CalendarContract.Events.CONTENT_URI;
            case REMINDERS: return CalendarContract.Reminders.CONTENT_URI;
            default: return CalendarContract.Attendees.CONTENT_URI;
        }
    }

    private static boolean isItem(int match) {
        return match == CALENDAR_ID || match == EVENT_ID || match == REMINDER_ID || match == ATTENDEE_ID;
    }

    /** For /#: "_id = ?" ANDed with the caller's selection, which is passed through as given. */
    private static String withId(int match, String selection) {
        if (!isItem(match)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] withIdArg(Uri uri, int match, String[] selectionArgs) {
        if (!isItem(match)) {
            return selectionArgs;
        }
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        args[0] = uri.getLastPathSegment();
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }
}
