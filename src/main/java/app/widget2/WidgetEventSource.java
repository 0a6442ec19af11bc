/*
 * Queries the calendar event instances between two millisecond times for one widget, filtered by
 * that widget's preferences. queryInstances builds the selection from the hide-declined and
 * calendar-list settings, builds the instances URI for the time range, and runs the query sorted
 * by start time, then by later end first, then by title. A missing calendar permission or any
 * query failure gives null, and a returned cursor is the caller's to close.
 */
package app.widget2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CalendarContract;

import app.theme.AppUtils;
import app.theme.CalendarHelper;
import app.theme.SdkVersion;

public class WidgetEventSource {

    private Context context;
    private int widgetId;
    private SharedPreferences prefs;

    public WidgetEventSource(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
        this.prefs = AppUtils.getPreferences(context);
    }

    private android.net.Uri buildInstancesUri(long start, long end) {
        // Both branches append "start/end" to the instances path; without CalendarContract the
        // literal provider URI is used.
        if (SdkVersion.hasCalendarContract()) {
            return android.net.Uri.withAppendedPath(
                    CalendarContract.Instances.CONTENT_URI,
                    Long.toString(start) + "/" + end);
        }
        return android.net.Uri.withAppendedPath(
                android.net.Uri.parse("content://com.android.calendar/instances/when"),
                Long.toString(start) + "/" + end);
    }

    private String buildCalendarSelection(int widgetId) {
        boolean hideDeclined = prefs.getBoolean(
                String.format("appwidget%d_hide_declined_events", widgetId),
                AppUtils.isHideDeclined(context));

        String calendarsToDisplay = prefs.getString(
                String.format("appwidget%d_calendars_to_display", widgetId),
                null);
        // An empty calendar list is treated like no setting, so CalendarHelper receives null
        // rather than an empty string.
        if (calendarsToDisplay != null && calendarsToDisplay.isEmpty()) calendarsToDisplay = null;

        return CalendarHelper.buildCalendarSelection(hideDeclined, calendarsToDisplay);
    }

    public Cursor queryEvents(android.net.Uri uri, String selection) {
        Cursor cursor = null;
        try {
            // Without calendar permission the query is skipped and null is returned.
            if (AppUtils.hasCalendarPermission(context)) {
                cursor = context.getContentResolver().query(uri,
                        CalendarHelper.getEventColumns(), selection, null,
                        "begin ASC, end DESC, title ASC");
            }
        } catch (Exception e) {
        }
        return cursor;
    }

    public Cursor queryInstances(long start, long end) {
        String selection = buildCalendarSelection(widgetId);
        android.net.Uri uri = buildInstancesUri(start, end);
        return queryEvents(uri, selection);
    }
}
