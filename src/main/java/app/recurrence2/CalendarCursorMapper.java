package app.recurrence2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.jalvivex.vera.domain.CalendarEvent;
import com.jalvivex.vera.domain.CalendarVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Maps between the app's event objects and the columns of the phone's calendar provider.
 */
public abstract class CalendarCursorMapper {

    /** The type of an event the user creates: a plain event. */
    public static int defaultEventType = 0;

    /** The status a new event gets: confirmed (CalendarContract.Events.STATUS_CONFIRMED). */
    public static final String DEFAULT_STATUS = String.valueOf(CalendarContract.Events.STATUS_CONFIRMED);

    /**
     * The values of a new event as the provider takes them. An all-day event is stored from UTC
     * midnight of its first date to UTC midnight after its last, in zone UTC. A repeating event
     * keeps its rule and a DURATION instead of DTEND.
     */
    public static ContentValues toContentValues(CalendarEvent event) {
        long begin = event.getBegin();
        long end = event.getEnd();
        String timezone = event.getTimezone() != null ? event.getTimezone() : TimeZone.getDefault().getID();
        if (event.isAllday()) {
            begin = toUtcMidnight(begin, timezone);
            end = toUtcMidnight(end, timezone);
            timezone = "UTC";
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(event.getCalendarId()));
        values.put(CalendarContract.Events.TITLE, event.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
        values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.ALL_DAY, event.isAllday() ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
        values.put(CalendarContract.Events.AVAILABILITY, event.availability);
        values.put(CalendarContract.Events.ACCESS_LEVEL, event.accessLevel);
        if (event.getStatus() != null) {
            values.put(CalendarContract.Events.STATUS, Integer.parseInt(event.getStatus()));
        }
        if (event.getColor() != 0) {
            values.put(CalendarContract.Events.EVENT_COLOR, event.getColor());
        }
        if (event.getRecurrence() == null) {
            values.put(CalendarContract.Events.DTEND, end);
        } else {
            values.put(CalendarContract.Events.RRULE, event.getRecurrence());
            values.put(CalendarContract.Events.DURATION, event.isAllday()
                    ? "P" + Math.max(1, (end - begin) / 86_400_000L) + "D"
                    : "P" + (end - begin) / 1000L + "S");
        }
        return values;
    }

    /**
     * The id of the calendar new events go to when none is chosen: the first visible calendar the
     * user may write to, a primary one first; null when there is none.
     */
    public static String getDefaultCalendarId(Context context) {
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + "=1 AND "
                        + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                CalendarContract.Calendars.IS_PRIMARY + " DESC, " + CalendarContract.Calendars._ID)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /** Midnight UTC of the date that time falls on in the zone tz. */
    private static long toUtcMidnight(long time, String tz) {
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone(tz));
        local.setTimeInMillis(time);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }


    private static final String[] CALENDAR_PROJECTION = {
            Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.NAME, Calendars.CALENDAR_COLOR,
            Calendars.VISIBLE, Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE,
            Calendars.CALENDAR_ACCESS_LEVEL};

    /** Fills vo from the calendar row the cursor is on; columns the cursor lacks are left as they are. */
    public static void map(Cursor cursor, CalendarVO vo) {
        int i = cursor.getColumnIndex(Calendars._ID);
        if (i >= 0) vo.setId(cursor.getString(i));
        i = cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME);
        if (i >= 0) {
            String name = cursor.getString(i);
            int n = cursor.getColumnIndex(Calendars.NAME);
            if (name == null && n >= 0) name = cursor.getString(n);
            vo.setTitle(name);
            vo.setText(name);
        }
        i = cursor.getColumnIndex(Calendars.CALENDAR_COLOR);
        if (i >= 0) vo.setColor(cursor.getInt(i));
        i = cursor.getColumnIndex(Calendars.VISIBLE);
        if (i >= 0) vo.setVisible(cursor.getInt(i));
        i = cursor.getColumnIndex(Calendars.OWNER_ACCOUNT);
        if (i >= 0) vo.setOwnerAccount(cursor.getString(i));
        i = cursor.getColumnIndex(Calendars.ACCOUNT_NAME);
        if (i >= 0) vo.setAccountName(cursor.getString(i));
        i = cursor.getColumnIndex(Calendars.ACCOUNT_TYPE);
        if (i >= 0) vo.setAccountType(cursor.getString(i));
        i = cursor.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL);
        if (i >= 0) vo.accessLevel = cursor.getInt(i);
    }

    /** The calendars the user may add events to, in the provider's order. */
    public static List<CalendarVO> getCalendars(Context context) {
        List<CalendarVO> calendars = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI, CALENDAR_PROJECTION,
                Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[]{String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR)}, Calendars._ID)) {
            while (cursor != null && cursor.moveToNext()) {
                CalendarVO vo = new CalendarVO();
                map(cursor, vo);
                calendars.add(vo);
            }
        }
        return calendars;
    }

    /** The calendar new events go to when none is chosen: the first one the user may add events to, or null. */
    public static CalendarVO getDefaultCalendar(Context context) {
        List<CalendarVO> calendars = getCalendars(context);
        return calendars == null || calendars.isEmpty() ? null : calendars.get(0);
    }

    /** The Instances columns fillEvent reads. */
    public static String[] getProjection() {
        return new String[]{CalendarContract.Instances._ID, CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.DISPLAY_COLOR, CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.SELF_ATTENDEE_STATUS, CalendarContract.Instances.EVENT_TIMEZONE,
                CalendarContract.Instances.RRULE};
    }

    /** Fills event from the instance row the cursor is on; columns the cursor lacks are left as they are. */
    public static void fillEvent(CalendarEvent event, Context context, Cursor cursor) {
        int i = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
        if (i >= 0) event.setEventId(cursor.getLong(i));
        i = cursor.getColumnIndex(CalendarContract.Instances.TITLE);
        if (i >= 0) event.setTitle(cursor.getString(i));
        i = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
        if (i >= 0) event.setBegin(cursor.getLong(i));
        i = cursor.getColumnIndex(CalendarContract.Instances.END);
        if (i >= 0) event.setEnd(cursor.getLong(i));
        i = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY);
        if (i >= 0) event.setAllday(cursor.getInt(i));
        i = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID);
        if (i >= 0) event.setCalendarId(cursor.getString(i));
        i = cursor.getColumnIndex(CalendarContract.Instances.DISPLAY_COLOR);
        if (i >= 0) event.setColor(cursor.getInt(i));
        i = cursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION);
        if (i >= 0) event.setLocation(cursor.getString(i));
        i = cursor.getColumnIndex(CalendarContract.Instances.SELF_ATTENDEE_STATUS);
        if (i >= 0) event.setAttendeeStatus(cursor.getInt(i));
        i = cursor.getColumnIndex(CalendarContract.Instances.EVENT_TIMEZONE);
        if (i >= 0) event.setTimezone(cursor.getString(i));
        i = cursor.getColumnIndex(CalendarContract.Instances.RRULE);
        if (i >= 0) event.setRecurrence(cursor.getString(i));
    }

    /**
     * The instances of visible calendars that overlap start..end, by begin, declined ones left out
     * when hideDeclined. All-day instances, which the provider gives from UTC midnight, are moved
     * to midnight of the same dates in the zone tz. Null when the query yields no rows.
     */
    public static List<CalendarEvent> getEventsInRange(Context context, long start, long end, String tz,
            boolean hideDeclined) {
        android.net.Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        android.content.ContentUris.appendId(uri, start);
        android.content.ContentUris.appendId(uri, end);
        String selection = CalendarContract.Instances.VISIBLE + "=1";
        String[] args = null;
        if (hideDeclined) {
            selection += " AND " + CalendarContract.Instances.SELF_ATTENDEE_STATUS + "!=?";
            args = new String[]{String.valueOf(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED)};
        }
        List<CalendarEvent> events = null;
        try (Cursor cursor = context.getContentResolver().query(uri.build(), getProjection(), selection, args,
                "begin ASC, end DESC, title ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                CalendarEvent event = new CalendarEvent();
                fillEvent(event, context, cursor);
                if (event.isAllday()) {
                    event.setBegin(fromUtcMidnight(event.getBegin(), tz));
                    event.setEnd(fromUtcMidnight(event.getEnd(), tz));
                }
                if (events == null) events = new ArrayList<>();
                events.add(event);
            }
        }
        return events;
    }

    /** Midnight in the zone tz of the date that the UTC midnight utcMidnight stands for. */
    private static long fromUtcMidnight(long utcMidnight, String tz) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMidnight);
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone(tz));
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTimeInMillis();
    }
}
