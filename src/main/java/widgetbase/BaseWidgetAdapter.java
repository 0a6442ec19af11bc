/*
 * Supplies the rows of an agenda-style widget list. onDataSetChanged reloads the widget's
 * settings, queries calendar instances from now over the configured number of weeks into a fresh
 * WidgetEventCache, and sets an alarm for the next reload. getCount and getViewAt then turn the
 * cache's rows into day headings and event rows, showing the loading layout while cache is still
 * null. Subclasses give the widget component, the fill-in intent each tap carries and the pending
 * intent the alarm fires.
 */
package widgetbase;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.android.calendar.widget.WidgetEventCache;
import com.jalvivex.calendar.common.R;

import app.calendar.EventRecord;
import app.theme.AppUtils;
import app.widget2.WidgetPrefs;

/**
 * The rows of a list (agenda) widget: the upcoming instances of the widget's calendars, over the
 * number of weeks its settings give, as day headings and event rows coloured and sized by those
 * settings. A row tap fills in the widget's template with createIntent; the list reloads itself
 * at the next event end or midnight through createPendingIntent.
 */
public abstract class BaseWidgetAdapter implements RemoteViewsService.RemoteViewsFactory {

    public static final String EXTRA_EVENT_ID = "com.android.calendar.EXTRA_EVENT_ID";

    public static final String[] EVENT_PROJECTION = {
            CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END, CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.START_DAY, CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.DISPLAY_COLOR, CalendarContract.Instances.SELF_ATTENDEE_STATUS};

    protected final Context context;
    protected final int widgetId;
    /**
     * Null until the first onDataSetChanged; each reload replaces it whole.
     */
    private WidgetEventCache cache;
    /**
     * Assigned before cache in onDataSetChanged, so wherever cache is non-null this is set too.
     */
    private EventRecord settings;

    public BaseWidgetAdapter(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
    }

    public abstract ComponentName getWidgetComponent(Context context);

    protected abstract Intent createIntent(Context context, long selectedTime,
                                           long start, long end, boolean allDay);

    protected abstract PendingIntent createPendingIntent(Context context);

    /** Reloads the rows of this widget's list. */
    public void refresh() {
        // notifyAppWidgetViewDataChanged makes the system call onDataSetChanged again for the
        // events_list collection.
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, R.id.events_list);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        SharedPreferences prefs = AppUtils.getPreferences(context);
        settings = WidgetPrefs.loadAgendaConfig(context, prefs, widgetId);
        String tz = AppUtils.getTimeZoneId(context, null);
        long now = System.currentTimeMillis();
        // The setting's position p covers p + 1 weeks, as the configure screen shows it.
        long end = now + (settings.type + 1) * 7 * DateUtils.DAY_IN_MILLIS;
        // Instances takes begin and end millis as two path segments; with a type of 1 the window
        // runs from now to now + 14 days.
        Uri uri = Uri.withAppendedPath(CalendarContract.Instances.CONTENT_URI, now + "/" + end);
        StringBuilder selection = new StringBuilder();
        // Calendar ids come comma-separated, and null or empty means no filter: "3,7" gives two
        // args and the selection calendar_id in (?,?).
        String[] args = settings.calendarsToDisplay == null || settings.calendarsToDisplay.isEmpty()
                ? new String[0] : settings.calendarsToDisplay.split(",");
        if (args.length == 0) {
            // Without chosen calendars, only instances of calendars marked visible are listed.
            selection.append(CalendarContract.Instances.VISIBLE).append(" = 1");
        } else {
            selection.append(CalendarContract.Instances.CALENDAR_ID).append(" in (?");
            for (int i = 1; i < args.length; i++) {
                selection.append(",?");
            }
            selection.append(")");
        }
        // Declined instances are dropped by the app-wide AppUtils check, not by anything in this
        // widget's settings.
        if (AppUtils.isHideDeclined(context)) {
            selection.append(" and ").append(CalendarContract.Instances.SELF_ATTENDEE_STATUS)
                    .append(" != ").append(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
        }
        WidgetEventCache loaded = new WidgetEventCache(context, tz);
        try (Cursor cursor = context.getContentResolver().query(uri, EVENT_PROJECTION, selection.toString(),
                args, "startDay ASC, startMinute ASC, endDay ASC, endMinute")) {
            loaded.load(cursor, tz);
        } catch (SecurityException e) {
            // no calendar permission: the list stays empty
        }
        // Set even when the query threw SecurityException, so losing permission empties the list
        // rather than keeping the old rows.
        cache = loaded;
        // Runs after cache is assigned because scheduleNextUpdate reads cache.events.
        scheduleNextUpdate(now, tz);
    }

    /** The list changes when an event ends, and at midnight. */
    private void scheduleNextUpdate(long now, String tz) {
        // Next midnight in the widget's zone: now at 14:00 on the 5th gives 00:00 on the 6th.
        java.util.Calendar midnight = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(tz));
        midnight.setTimeInMillis(now);
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        midnight.set(java.util.Calendar.MILLISECOND, 0);
        midnight.add(java.util.Calendar.DAY_OF_MONTH, 1);
        long next = midnight.getTimeInMillis();
        // Pulls next forward to the earliest timed event ending after now and before midnight;
        // all-day events are skipped. With now at 14:00 and events ending at 15:30 and 18:00, the
        // alarm is set for 15:30.
        for (WidgetEventCache.EventItem item : cache.events) {
            if (!item.allDay && item.endMillis > now && item.endMillis < next) {
                next = item.endMillis;
            }
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so the alarm fires at next or when the device next wakes;
        // when createPendingIntent returns an equal PendingIntent each time, this replaces the
        // alarm set by the previous reload.
        alarms.set(AlarmManager.RTC, next, createPendingIntent(context));
    }

    @Override
    public void onDestroy() {
    }

    /** Never less than one row: the loading row, or the "no events" row that opens the calendar. */
    @Override
    public int getCount() {
        return cache == null ? 1 : Math.max(1, cache.rows.size());
    }

    @Override
    public RemoteViews getViewAt(int position) {
        if (cache == null) {
            return getLoadingView();
        }
        // Themes 1, 2 and 6 are dark: unset text colours are white there.
        boolean dark = settings.theme == 1 || settings.theme == 2 || settings.theme == 6;
        int defaultColor = dark ? 0xffffffff : context.getResources().getColor(R.color.appwidget_item_standard_color);
        // getCount reports one row when rows is empty, so position 0 lands here and shows the
        // no-events row.
        if (cache.rows.isEmpty() || position >= cache.rows.size()) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_no_events);
            views.setTextColor(R.id.no_events, defaultColor);
            views.setOnClickFillInIntent(R.id.no_events, createIntent(context, 0, 0, 0, false));
            return views;
        }
        WidgetEventCache.EventRow row = cache.rows.get(position);
        // Type 0 is a day heading whose index points into cache.days; any other type indexes
        // cache.events.
        if (row.type == 0) {
            WidgetEventCache.DayItem day = cache.days.get(row.index);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_day);
            views.setTextViewText(R.id.date, day.dateText);
            views.setTextColor(R.id.date, color(settings.dateColor, defaultColor));
            // TextView.setTextSize(float) takes scaled pixels, so the size settings are read as
            // sp.
            views.setFloat(R.id.date, "setTextSize", settings.dateSize);
            views.setOnClickFillInIntent(R.id.date, createIntent(context, 0, 0, 0, false));
            return views;
        }
        WidgetEventCache.EventItem item = cache.events.get(row.index);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        views.setTextViewText(R.id.title, item.titleText);
        views.setViewVisibility(R.id.when, item.whenVisible);
        views.setTextViewText(R.id.when, item.whenText);
        views.setViewVisibility(R.id.where, item.whereVisible);
        views.setTextViewText(R.id.where, item.whereText);
        boolean declined = item.selfStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
        // Declined rows keep only the top alpha bit: 0xff112233 & 0x80ffffff is 0x80112233, about
        // half opaque.
        int dim = declined ? 0x80ffffff : 0xffffffff;
        views.setTextColor(R.id.title, color(settings.eventTitleColor, defaultColor) & dim);
        views.setTextColor(R.id.when, color(settings.eventTimeColor, defaultColor) & dim);
        views.setTextColor(R.id.where, color(settings.eventLocationColor, defaultColor) & dim);
        views.setFloat(R.id.title, "setTextSize", settings.titleSize);
        views.setFloat(R.id.when, "setTextSize", settings.timeSize);
        views.setFloat(R.id.where, "setTextSize", settings.locationSize);
        // An invited status, not yet answered, gets the not-responded chip; every other status
        // gets the responded one.
        views.setImageViewResource(R.id.agenda_item_color,
                item.selfStatus == CalendarContract.Attendees.ATTENDEE_STATUS_INVITED
                        ? R.drawable.widget_chip_not_responded_bg : R.drawable.widget_chip_responded_bg);
        // The OR makes the calendar colour opaque before dimming: 0x00336699 becomes 0xff336699,
        // or 0x80336699 when declined.
        views.setInt(R.id.agenda_item_color, "setColorFilter", (item.displayColor | 0xff000000) & dim);
        views.setOnClickFillInIntent(R.id.widget_row,
                createIntent(context, item.eventId, item.startMillis, item.endMillis, item.allDay));
        return views;
    }

    private static int color(int setting, int defaultColor) {
        // Integer.MIN_VALUE marks a colour left unset, which falls back to the theme default.
        return setting == Integer.MIN_VALUE ? defaultColor : setting;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.appwidget_loading);
    }

    @Override
    public int getViewTypeCount() {
        // getViewAt can return four layouts: loading, no events, day heading and event row.
        return 4;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an event when rows shift; hasStableIds reports
        // false to match.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
