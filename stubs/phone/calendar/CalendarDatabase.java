// Stand-in for the database of the phone's calendar provider (CalendarContract), which Robolectric lacks.
package phone.calendar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * In-memory SQLite store behind CalendarProviderStub: tables calendars, events, reminders,
 * attendees, a scratch table instances (filled per Instances query) and two views that add the
 * calendar columns to events (events_view) and to instances (instances_view).
 */
public class CalendarDatabase extends SQLiteOpenHelper {

    /** Events columns other than _id, as "name TYPE"; the views list them by name. */
    static final String[] EVENT_COLUMNS = {
        "calendar_id INTEGER", "title TEXT", "description TEXT", "eventLocation TEXT",
        "eventStatus INTEGER", "selfAttendeeStatus INTEGER NOT NULL DEFAULT 0",
        "dtstart INTEGER", "dtend INTEGER", "duration TEXT", "eventTimezone TEXT",
        "eventEndTimezone TEXT", "allDay INTEGER NOT NULL DEFAULT 0",
        "accessLevel INTEGER NOT NULL DEFAULT 0", "availability INTEGER NOT NULL DEFAULT 0",
        "hasAlarm INTEGER NOT NULL DEFAULT 0", "hasExtendedProperties INTEGER NOT NULL DEFAULT 0",
        "rrule TEXT", "rdate TEXT", "exrule TEXT", "exdate TEXT",
        "original_id INTEGER", "original_sync_id TEXT", "originalInstanceTime INTEGER",
        "originalAllDay INTEGER", "lastDate INTEGER", "hasAttendeeData INTEGER NOT NULL DEFAULT 0",
        "guestsCanModify INTEGER NOT NULL DEFAULT 0", "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1",
        "guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1", "organizer TEXT",
        "isOrganizer INTEGER", "eventColor INTEGER", "eventColor_index TEXT",
        "customAppPackage TEXT", "customAppUri TEXT", "uid2445 TEXT",
        "_sync_id TEXT", "dirty INTEGER NOT NULL DEFAULT 0", "deleted INTEGER NOT NULL DEFAULT 0",
    };

    /** Calendar columns shown with each event, as in the real provider's Events and Instances. */
    private static final String CALENDAR_COLUMNS_OF_EVENTS =
            "c.account_name, c.account_type, c.calendar_displayName, c.calendar_color,"
            + " c.calendar_access_level, c.visible, c.sync_events, c.ownerAccount,"
            + " c.calendar_timezone, c.maxReminders, c.allowedReminders, c.canOrganizerRespond,"
            + " COALESCE(e.eventColor, c.calendar_color) AS displayColor";

    public CalendarDatabase(Context context) {
        super(context, null, null, 1); // null name: in-memory, gone with the provider
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The phone's calendars table also has cal_sync1 to cal_sync10, which are absent here, so
        // a projection or selection naming them throws SQLiteException.
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_name TEXT, account_type TEXT, name TEXT, calendar_displayName TEXT,"
                + " calendar_color INTEGER, calendar_color_index TEXT,"
                + " calendar_access_level INTEGER NOT NULL DEFAULT 0,"
                + " visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 1,"
                + " calendar_location TEXT, calendar_timezone TEXT, ownerAccount TEXT,"
                + " isPrimary INTEGER, canOrganizerRespond INTEGER NOT NULL DEFAULT 1,"
                + " canModifyTimeZone INTEGER NOT NULL DEFAULT 1, maxReminders INTEGER NOT NULL DEFAULT 5,"
                + " allowedReminders TEXT, allowedAvailability TEXT, allowedAttendeeTypes TEXT,"
                + " _sync_id TEXT, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");

        // The phone's Events table also has columns such as sync_data1 to sync_data10 and
        // lastSynced, so naming them here, in events or events_view, throws SQLiteException.
        StringBuilder events = new StringBuilder("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        StringBuilder eventNames = new StringBuilder();
        for (String column : EVENT_COLUMNS) {
            events.append(", ").append(column);
            eventNames.append("e.").append(column.substring(0, column.indexOf(' '))).append(", ");
        }
        db.execSQL(events.append(")").toString());

        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " event_id INTEGER, minutes INTEGER NOT NULL DEFAULT -1, method INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER NOT NULL DEFAULT 0,"
                + " attendeeRelationship INTEGER NOT NULL DEFAULT 0, attendeeType INTEGER NOT NULL DEFAULT 0,"
                + " attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
        // The phone's provider keeps its Instances table as a lasting cache of expanded
        // occurrences, while this one is empty between queries.
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER,"
                + " startMinute INTEGER, endMinute INTEGER)");

        db.execSQL("CREATE VIEW events_view AS SELECT e._id AS _id, " + eventNames
                + CALENDAR_COLUMNS_OF_EVENTS
                + " FROM events e LEFT JOIN calendars c ON c._id = e.calendar_id");
        db.execSQL("CREATE VIEW instances_view AS SELECT i._id AS _id, i.event_id AS event_id,"
                + " i.begin AS begin, i.end AS end, i.startDay AS startDay, i.endDay AS endDay,"
                + " i.startMinute AS startMinute, i.endMinute AS endMinute, " + eventNames
                + CALENDAR_COLUMNS_OF_EVENTS
                + " FROM instances i JOIN events e ON e._id = i.event_id"
                + " JOIN calendars c ON c._id = e.calendar_id");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists and the database lives in memory.
    }
}
