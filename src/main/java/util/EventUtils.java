/*
 * Forwards to CalendarHelper for the event query's column projection, for copying one cursor row's
 * instance fields into an EventRecord, and for casting an event list for the grid.
 */
package util;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import app.calendar.event.EventRecord;
import app.theme.CalendarHelper;

/** Event instances read from the calendar provider, as the grid takes them. */
public final class EventUtils {
    private EventUtils() {
    }

    public static String[] getProjection() {
        return CalendarHelper.getEventColumns();
    }

    public static void fillFromCursor(EventRecord event, Context context, Cursor cursor) {
        CalendarHelper.readInstanceFields(event, context, cursor);
    }

    public static List prepareEvents(List events) {
        return CalendarHelper.castEvents(events);
    }
}
