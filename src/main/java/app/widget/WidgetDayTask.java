/*
 * Refreshes a multi-day calendar widget, or answers a tap on one of its days, from a
 * WidgetInstanceConfig. The constructor loads theme, size and range settings and prepares a
 * WeekView2 renderer. loadData, run from doInBackground, queries event instances for the range and
 * hands them to the renderer. For themes 5 and above it also refreshes a blurred-wallpaper bitmap,
 * kept in static per-widget caches at most once an hour. On the main thread, refresh hides the
 * loader and then takes one of two paths. It either draws the widget into the config's
 * RemoteViews, or, when the config carries a selected time, uses the loaded events and per-widget
 * tap preferences to create an event, open the day view or open the editor. In both cases it
 * reschedules the next-midnight alarm.
 */
package app.widget;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.jalvivex.calendar.common.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.theme.AlarmHelper;
import app.theme.AppUtils;
import app.theme.CalendarHelper;
import app.theme.DensityHelper;
import app.theme.EventListReader;
import app.theme.ThemeColors;
import app.theme.WidgetSizes;

import app.calendar.CalendarEvent2;
import app.calendar.CalendarSettings;
import app.calendar.WeekViewSettings;
import app.calendar.event.EventRecord;
import app.calendar.weekview.EventTime;
import app.calendar2.JulianDayUtils;
import calendar.view.WeekView2;

import app.widget2.WallpaperBitmaps;
import app.widget2.WidgetEventSource;
import app.widget2.WidgetPrefs;

import widgetconfig.WidgetInstanceConfig;

public class WidgetDayTask extends AsyncTask {
    /**
     * Static per widget id and shared by every task; all access is locked on WidgetDayTask.class.
     */
    private static HashMap bitmapCache = new HashMap();
    /**
     * Creation time of each cached background; a missing entry reads as -1, so the age test
     * passes.
     */
    private static HashMap timestampCache = new HashMap();
    /**
     * Mirrors theme.showWeekNumbers; it selects the taller header offset and the double_line
     * drawables.
     */
    boolean doubleLine = false;
    Context context;
    SharedPreferences prefs;
    WidgetInstanceConfig config;
    int width;
    int height;
    int appWidgetId;
    long rangeStart;
    long rangeEnd;
    WeekView2 renderer;

    protected WeekViewSettings theme;
    private List events;

    /**
     * -1 means no tap; any other value from the config makes this task a tap handler instead of a
     * redraw.
     */
    private long selectedTime = -1;
    private boolean showBitmap = true;
    private boolean ready = false;

    int contentHeight;

    /**
     * theme must be loaded before doubleLine and contentHeight are derived from it; width and
     * height come from stored widget sizes, not from the config.
     */
    public WidgetDayTask(Context context, WidgetInstanceConfig config) {
        this.context = context;
        prefs = AppUtils.getPreferences(context);
        this.config = config;

        if (config.selectedTime != -1) {
            showBitmap = false;
            selectedTime = config.selectedTime;
        }

        appWidgetId = config.appWidgetId;

        rangeStart = config.rangeStart;
        rangeEnd = config.rangeEnd;

        theme = WidgetPrefs.loadConfig(context, prefs, appWidgetId);

        width = WidgetSizes.getWidgetWidth(context, prefs, appWidgetId);
        height = WidgetSizes.getWidgetHeight(context, prefs, appWidgetId);

        doubleLine = theme.showWeekNumbers;
        int offset = doubleLine ? 48 : 32;
        int dp = DensityHelper.dpToPx(context, offset);
        // Drawing area below the header, which is 48 dp with week numbers and 32 dp without; e.g.
        // height 300 px at density 2 with week numbers gives 300 − 96 = 204 px.
        contentHeight = height - dp;

        renderer = new WeekView2();
        renderer.setViewSettings(theme);
        renderer.setDateRange(config.dateRange);
        renderer.setTimeZone(config.timeZone);
    }

    /**
     * Stores null instead of removing the key, so the next loadData rebuilds the background
     * regardless of its timestamp.
     */
    public static void invalidate(int appWidgetId) {
        synchronized (WidgetDayTask.class) {
            bitmapCache.put(appWidgetId, null);
        }
    }

    /**
     * All-day events always count; otherwise theme.eventLimit picks the rule: 0 never, 1 when the
     * event lasts at least 86,400,000 ms, 2 when it spans more than one day number, and any other
     * value never.
     */
    private boolean isDisplayable(CalendarEvent2 event) {
        if (event.isAllday())
            return true;

        switch (theme.eventLimit) {
            case 0:
                return false;
            case 1:
                // e.g. 9:00 to 9:00 the next day is exactly 86,400,000 ms and passes, while 9:00
                // to 8:59 the next day does not.
                return (event.getEnd() - event.getBegin()) >= 24 * 60 * 60 * 1000;
            case 2:
                return (event.getEndDay() - event.getStartDay()) > 0;
            default:
                return false;
        }
    }

    /**
     * Renders the events into a fresh transparent bitmap of width × contentHeight, styles the
     * header and background layers from theme.theme, and sends the views; bg is shown only by
     * themes 5 and 6.
     */
    private void drawWidget(Bitmap bg, RemoteViews views) {
        renderer.width = width;
        renderer.height = contentHeight;

        Bitmap bitmap = Bitmap.createBitmap(renderer.width, renderer.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        boolean useAlt = renderer.usesAltWeekStart();

        int headerTextColor = ThemeColors.getOutlineColor(theme.theme, theme.colorScheme);
        int headerColor = useAlt ? ThemeColors.getTintColor(1) : ThemeColors.getTintColor(0);
        // theme.alpha is inverted into an opacity; e.g. theme.alpha 55 gives setAlpha 200, and 0
        // gives fully opaque.
        int alpha = 255 - theme.alpha;

        // Integer.MIN_VALUE marks a color with no override, so the tint or outline default
        // computed above is kept.
        headerColor = theme.headerColor != Integer.MIN_VALUE ? theme.headerColor : headerColor;
        headerTextColor = theme.headerTextColor != Integer.MIN_VALUE ? theme.headerTextColor : headerTextColor;

        views.setTextColor(R.id.title, headerTextColor);
        updateDayCells(views);

        views.setViewVisibility(R.id.prev, View.VISIBLE);
        views.setViewVisibility(R.id.next, View.VISIBLE);
        views.setViewVisibility(R.id.today, View.VISIBLE);
        views.setViewVisibility(R.id.setting, View.VISIBLE);
        views.setInt(R.id.prev, "setColorFilter", headerTextColor);
        views.setInt(R.id.next, "setColorFilter", headerTextColor);
        views.setInt(R.id.today, "setColorFilter", headerTextColor);
        views.setInt(R.id.setting, "setColorFilter", headerTextColor);
        views.setInt(R.id.headerBg, "setColorFilter", headerColor);
        views.setInt(R.id.headerBg, "setAlpha", alpha);

        // Theme 0 shows only the tinted header strip; themes 1 to 4 show a drawable background; 5
        // and above layer a skin over the bitmap background, with alpha applied to each visible
        // layer.
        if (theme.theme == 0) {
            views.setViewVisibility(R.id.headerBg, View.VISIBLE);
            views.setViewVisibility(R.id.bg, View.GONE);
            views.setViewVisibility(R.id.skin, View.GONE);
        } else if (theme.theme >= 1 && theme.theme < 5) {
            views.setViewVisibility(R.id.headerBg, View.GONE);
            views.setViewVisibility(R.id.skin, View.GONE);
            views.setViewVisibility(R.id.bg, View.VISIBLE);
            views.setInt(R.id.bg, "setAlpha", alpha);
        } else if (theme.theme >= 5) {
            views.setViewVisibility(R.id.headerBg, View.GONE);
            views.setViewVisibility(R.id.bg, View.VISIBLE);
            views.setViewVisibility(R.id.skin, View.VISIBLE);
            views.setInt(R.id.bg, "setAlpha", alpha);
            views.setInt(R.id.skin, "setAlpha", alpha);
        }

        // Themes above 6 match no case here, so bg and skin keep whatever image they already had.
        switch (theme.theme) {
            case 1:
                if (doubleLine)
                    views.setImageViewResource(R.id.bg, R.drawable.darkness_double_line);
                else
                    views.setImageViewResource(R.id.bg, R.drawable.darkness);
                break;
            case 2:
                if (doubleLine)
                    views.setImageViewResource(R.id.bg, R.drawable.brightness_double_line);
                else
                    views.setImageViewResource(R.id.bg, R.drawable.brightness);
                break;
            case 3:
                if (doubleLine)
                    views.setImageViewResource(R.id.bg, R.drawable.modern_double_line);
                else
                    views.setImageViewResource(R.id.bg, R.drawable.modern);
                break;
            case 4:
                if (doubleLine)
                    views.setImageViewResource(R.id.bg, R.drawable.classic_double_line);
                else
                    views.setImageViewResource(R.id.bg, R.drawable.classic);
                break;
            case 5:
                views.setImageViewBitmap(R.id.bg, bg);
                if (doubleLine)
                    views.setImageViewResource(R.id.skin, R.drawable.translucent_double_line);
                else
                    views.setImageViewResource(R.id.skin, R.drawable.translucent);
                break;
            case 6:
                views.setImageViewBitmap(R.id.bg, bg);
                if (doubleLine)
                    views.setImageViewResource(R.id.skin, R.drawable.translucent_dark_double_line);
                else
                    views.setImageViewResource(R.id.skin, R.drawable.translucent_dark);
                break;
        }

        // The renderer draws with the width and height set at the top of this method, so the
        // canvas and the drawing agree in size.
        renderer.draw(context, canvas);

        views.setImageViewBitmap(R.id.image, bitmap);

        // Identity comparison: only the config's partialViews object takes the partial-update
        // path, which merges into the widget's current views instead of replacing them.
        if (views == config.partialViews) {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        } else {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Adds one to DAY_OF_MONTH and lets Calendar roll it over, so the 31st moves to the 1st of the
     * next month; MILLISECOND is left as read from the current time.
     */
    private static long getNextMidnight(String tz) {
        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone(tz));
        midnight.setTimeInMillis(System.currentTimeMillis());
        midnight.set(Calendar.DAY_OF_MONTH, midnight.get(Calendar.DAY_OF_MONTH) + 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        return midnight.getTimeInMillis();
    }

    /**
     * Decision table: an event day with tapAction 2, or an empty day with emptyAction 0, creates
     * an event; an empty day with emptyAction 1 opens the day view; an event day with tapAction 0
     * opens the day view and 1 opens the editor; any other value does nothing.
     */
    private void handleDayTap() {
        Calendar newTime = Calendar.getInstance(TimeZone.getTimeZone(config.timeZone));
        newTime.setTimeInMillis(selectedTime);

        selectedTime = newTime.getTimeInMillis();

        boolean empty = isDayFree(events, newTime);

        // The keys embed the widget id, e.g. widget 12 reads appwidget12_event_day_tap_action;
        // both preferences default to 0.
        String tapActionKey = String.format("appwidget%d_event_day_tap_action", appWidgetId);
        int tapAction = prefs.getInt(tapActionKey, 0);

        String emptyActionKey = String.format("appwidget%d_empty_day_tap_action", appWidgetId);
        int emptyAction = prefs.getInt(emptyActionKey, 0);

        if ((!empty && tapAction == 2) ||
                (empty && emptyAction == 0)) {
            createEvent(newTime);
            return;
        }

        if (empty) {
            if (emptyAction == 1) {
                openDayView();
            }
        } else {
            switch (tapAction) {
                case 0:
                    openDayView();
                    break;
                case 1:
                    openEventEditor();
                    break;
            }
        }
    }

    /**
     * Returns true when there are no events or when every event touching the tapped Julian day
     * passes the hidden-hour checks; the first event that fails them ends the loop with false.
     */
    private boolean isDayFree(List events, Calendar newTime) {
        if (events == null) {
            return true;
        }

        int julianDay = JulianDayUtils.getDayNumber(newTime);

        int eventCount = events.size();
        boolean ret = true;
        CalendarSettings s = theme;
        String timezone = config.timeZone;

        // When this is false, or an event passes isDisplayable, any event on the day makes the day
        // non-free at once.
        boolean checkEventTexts = s.showClock && (s.eventTextSize > 0 || s.hourHeight < 24);

        Calendar startTime = null;
        Calendar endTime = null;

        for (int i = 0; i < eventCount; ++i) {
            EventRecord event = (EventRecord) events.get(i);

            int startDay = event.getStartDay();
            int endDay = event.getEndDay();

            // Only events whose start-to-end day range includes the tapped day are examined.
            if (startDay > julianDay || endDay < julianDay) {
                continue; // don't need to check events that are not on this day
            }

            // Assume non-free; the hour checks below can set it back to true for this event.
            ret = false;
            if (isDisplayable(event) || !checkEventTexts) {
                break;
            }

            // Created on first need and reused for every later event in the loop.
            if (startTime == null) {
                startTime = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            }

            if (endTime == null) {
                endTime = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            }

            long starts = event.getBegin();
            long ends = event.getEnd();
            startTime.setTimeInMillis(starts);
            endTime.setTimeInMillis(ends);

            // event starts and ends on the same day
            if (startDay == endDay) {
                int startHour = startTime.get(java.util.Calendar.HOUR_OF_DAY);

                // For a same-day event: it counts as free when it starts at or after
                // getEffectiveHourHeight; otherwise its end hour is compared with eventTextSize.
                if (startHour >= s.getEffectiveHourHeight()) ret = true;
                else {
                    int endHour = endTime.get(java.util.Calendar.HOUR_OF_DAY);
                    // An end at exactly 00:00 is treated as hour 24, so it compares after every
                    // other hour of the day.
                    if (endHour == 0 && endTime.get(java.util.Calendar.MINUTE) == 0)
                            endHour = 24;

                    // e.g. with eventTextSize 8, an end at 7:30 or 8:00 gives true, and an end at
                    // 8:15 gives false.
                    ret = endHour < s.eventTextSize ||
                            endHour == s.eventTextSize && endTime.get(java.util.Calendar.MINUTE) == 0;
                }
            }
            // event starts sometime in the past and ends today
            else if (startDay < julianDay && endDay == julianDay) {
                int endHour = endTime.get(java.util.Calendar.HOUR_OF_DAY);
                if (endHour == 0 && endTime.get(java.util.Calendar.MINUTE) == 0) {
                    endHour = 24;
                }

                ret = endHour < s.eventTextSize ||
                        endHour == s.eventTextSize && endTime.get(java.util.Calendar.MINUTE) == 0;
            }
            // event starts today and ends some time in the future
            else if (startDay == julianDay && endDay > julianDay) {
                // event starts on one of the hidden hours
                ret = startTime.get(java.util.Calendar.HOUR_OF_DAY) >= s.getEffectiveHourHeight();
            }

            // An event that starts before the tapped day and ends after it matches no branch above
            // and keeps false, so the loop stops here.
            if (!ret) {
                break;
            }
        }

        return ret;
    }

    /**
     * Cells zero through six. For counts 1 to 6, the cells numbered numDays and up are hidden,
     * e.g. numDays 3 shows one and two and hides three to six, and zero is left as it was. Counts
     * of 7 or more show all seven cells, and 0 or negative matches no case.
     */
    protected void updateDayCells(RemoteViews views) {
        int numDays = theme.numDays;
        if (numDays < 7) {
            switch (numDays) {
                case 1:
                    views.setViewVisibility(R.id.one, View.GONE);
                    views.setViewVisibility(R.id.two, View.GONE);
                    views.setViewVisibility(R.id.three, View.GONE);
                    views.setViewVisibility(R.id.four, View.GONE);
                    views.setViewVisibility(R.id.five, View.GONE);
                    views.setViewVisibility(R.id.six, View.GONE);
                    break;
                case 2:
                    views.setViewVisibility(R.id.one, View.VISIBLE);
                    views.setViewVisibility(R.id.two, View.GONE);
                    views.setViewVisibility(R.id.three, View.GONE);
                    views.setViewVisibility(R.id.four, View.GONE);
                    views.setViewVisibility(R.id.five, View.GONE);
                    views.setViewVisibility(R.id.six, View.GONE);
                    break;
                case 3:
                    views.setViewVisibility(R.id.one, View.VISIBLE);
                    views.setViewVisibility(R.id.two, View.VISIBLE);
                    views.setViewVisibility(R.id.three, View.GONE);
                    views.setViewVisibility(R.id.four, View.GONE);
                    views.setViewVisibility(R.id.five, View.GONE);
                    views.setViewVisibility(R.id.six, View.GONE);
                    break;
                case 4:
                    views.setViewVisibility(R.id.one, View.VISIBLE);
                    views.setViewVisibility(R.id.two, View.VISIBLE);
                    views.setViewVisibility(R.id.three, View.VISIBLE);
                    views.setViewVisibility(R.id.four, View.GONE);
                    views.setViewVisibility(R.id.five, View.GONE);
                    views.setViewVisibility(R.id.six, View.GONE);
                    break;
                case 5:
                    views.setViewVisibility(R.id.one, View.VISIBLE);
                    views.setViewVisibility(R.id.two, View.VISIBLE);
                    views.setViewVisibility(R.id.three, View.VISIBLE);
                    views.setViewVisibility(R.id.four, View.VISIBLE);
                    views.setViewVisibility(R.id.five, View.GONE);
                    views.setViewVisibility(R.id.six, View.GONE);
                    break;
                case 6:
                    views.setViewVisibility(R.id.one, View.VISIBLE);
                    views.setViewVisibility(R.id.two, View.VISIBLE);
                    views.setViewVisibility(R.id.three, View.VISIBLE);
                    views.setViewVisibility(R.id.four, View.VISIBLE);
                    views.setViewVisibility(R.id.five, View.VISIBLE);
                    views.setViewVisibility(R.id.six, View.GONE);
                    break;
            }
        } else {
            views.setViewVisibility(R.id.zero, View.VISIBLE);
            views.setViewVisibility(R.id.one, View.VISIBLE);
            views.setViewVisibility(R.id.two, View.VISIBLE);
            views.setViewVisibility(R.id.three, View.VISIBLE);
            views.setViewVisibility(R.id.four, View.VISIBLE);
            views.setViewVisibility(R.id.five, View.VISIBLE);
            views.setViewVisibility(R.id.six, View.VISIBLE);
        }
    }

    /**
     * Runs on the worker thread. The returned Canvas is always null and refresh does not use it.
     * events is kept in a field so handleDayTap can read it on the main thread afterwards.
     */
    protected Canvas loadData(String... params) {
        try {
            WidgetEventSource source = new WidgetEventSource(context, appWidgetId);
            Cursor cursor = source.queryInstances(rangeStart, rangeEnd);
            events = EventListReader.readEvents(context, cursor);
            renderer.setEvents(CalendarHelper.castEvents(events));

            long lastUpdateTime;
            boolean hasNoBitmap;
            synchronized (WidgetDayTask.class) {
                lastUpdateTime = timestampCache.get(appWidgetId) == null ? -1 : (long) timestampCache.get(appWidgetId);
                hasNoBitmap = bitmapCache.get(appWidgetId) == null;
            }
            // refresh the cached background at most once an hour
            boolean needsUpdate = ((System.currentTimeMillis() - lastUpdateTime) >= DateUtils.HOUR_IN_MILLIS);

            // Only the wallpaper themes (5 and above) need the blurred bitmap; contentHeight is
            // used so the bitmap matches the drawn area.
            if (theme.theme >= 5 && (needsUpdate || hasNoBitmap)) {
                Bitmap bitmap = WallpaperBitmaps.createBlurredWallpaper(context, appWidgetId, width, contentHeight);

                if (bitmap != null && !bitmap.isRecycled()) {
                    synchronized (WidgetDayTask.class) {
                        bitmapCache.put(appWidgetId, bitmap);
                        timestampCache.put(appWidgetId, System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and then swallowed; if the query failed, events stays null,
            // which isDayFree treats as a free day.
            Log.e("WidgetDayTask", "Failed to load widget data", e);
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return loadData((String[]) objects);
    }

    /**
     * Reuses config.viewIntent when present, overriding its action, flags and type. The data URI
     * is the calendar base URI plus time/<millis>, and the same millis go in the selectedTime
     * extra; e.g. selectedTime 1000 ends in time/1000. Launch failures are ignored.
     */
    protected void openDayView() {
        Intent intent = config.viewIntent != null ? config.viewIntent : new Intent();

        intent.setAction(android.content.Intent.ACTION_VIEW);
        // NEW_TASK lets the start work from a non-Activity context.
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("vnd.android.cursor.item/event");

        Calendar newTime = Calendar.getInstance(TimeZone.getTimeZone(config.timeZone));
        newTime.setTimeInMillis(selectedTime);

        Uri.Builder builder = CalendarHelper.getBaseUri().buildUpon();
        builder.appendPath("time");

        long millis = newTime.getTimeInMillis();

        intent.putExtra("selectedTime", millis);
        ContentUris.appendId(builder, millis);

        intent.setData(builder.build());
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Uses config.editIntent as given and adds the widget id and the tapped time as extras before
     * starting it.
     */
    protected void openEventEditor() {
        Intent intent = config.editIntent;
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("selectedTime", selectedTime);
        context.startActivity(intent);
    }

    /**
     * Times come from config.eventTime. For an all-day event the end calendar is first truncated
     * with AppUtils.truncateToDayUtc, endTime is sent equal to beginTime, and duration is computed
     * after that truncation.
     */
    protected void createEvent(Calendar newTime) {
        Intent intent = config.createIntent != null ? config.createIntent : new Intent();

        intent.setAction(android.content.Intent.ACTION_INSERT);
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean isAllday = config.eventTime.isAllDayEvent();

        if (isAllday) {
            EventTime evt = config.eventTime;

            long end = AppUtils.truncateToDayUtc(evt.endCal, evt.getBeginMillis(),
                    config.eventTime.endCal.getTimeZone().getID());
            config.eventTime.endCal.setTimeInMillis(end);
        }

        intent.putExtra("beginTime", config.eventTime.getBeginMillis());

        if (isAllday) {
            intent.putExtra("endTime", config.eventTime.getBeginMillis());
        } else {
            intent.putExtra("endTime", config.eventTime.getEndMillis());
        }

        intent.putExtra("allDay", config.eventTime.isAllDayEvent());
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("duration", config.eventTime.getEndMillis() - config.eventTime.getBeginMillis());
        intent.setType("vnd.android.cursor.item/event");

        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Main-thread step; a cancelled task changes nothing, not even the alarm. The loader is hidden
     * first so that the same views carry that change when drawWidget sends them.
     */
    protected void refresh(Canvas result) {
        if (isCancelled()) {
            return;
        }

        setLoaderVisibility(config.remoteViews, false);

        Bitmap background;
        synchronized (WidgetDayTask.class) {
            background = (Bitmap) bitmapCache.get(appWidgetId);
        }
        // The background may be null when nothing was built; only themes 5 and 6 place it in the
        // views.
        applyBitmap(background);
        scheduleAlarm();
    }

    /**
     * showBitmap is false only when the config carried a selected time, which routes to tap
     * handling instead of drawing.
     */
    protected void applyBitmap(Bitmap background) {
        if (showBitmap) {
            drawWidget(background, config.remoteViews);
        } else {
            handleDayTap();
        }
    }

    /**
     * Cancelling first replaces any pending alarm for config.alarmIntent; RTC_WAKEUP fires at the
     * next local midnight even while the device sleeps.
     */
    protected void scheduleAlarm() {
        if (context != null) {
            long time = getNextMidnight(config.timeZone);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (am != null) {
                am.cancel(config.alarmIntent);
                AlarmHelper.scheduleAlarm(am, AlarmManager.RTC_WAKEUP, time, config.alarmIntent);
            }
        }
    }

    /**
     * Palette theme -1 leaves the generic loader to the default branch; values 0 to 15 hide it and
     * toggle the matching loaderN, with 4 mapped to loader0. Values above 15 hide it first and
     * then, in the default branch, set it to the requested visibility.
     */
    protected void setLoaderVisibility(RemoteViews views, boolean isVisible) {
        int theme = AppUtils.getPaletteTheme(context);

        if (theme != -1) {
            views.setViewVisibility(R.id.loader, View.GONE);
        }

        int visibility = isVisible ? View.VISIBLE : View.GONE;
        switch (theme) {
            case 0:
                views.setViewVisibility(R.id.loader0, visibility);
                break;
            case 1:
                views.setViewVisibility(R.id.loader1, visibility);
                break;
            case 2:
                views.setViewVisibility(R.id.loader2, visibility);
                break;
            case 3:
                views.setViewVisibility(R.id.loader3, visibility);
                break;
            case 4:
                views.setViewVisibility(R.id.loader0, visibility);
                break;
            case 5:
                views.setViewVisibility(R.id.loader5, visibility);
                break;
            case 6:
                views.setViewVisibility(R.id.loader6, visibility);
                break;
            case 7:
                views.setViewVisibility(R.id.loader7, visibility);
                break;
            case 8:
                views.setViewVisibility(R.id.loader8, visibility);
                break;
            case 9:
                views.setViewVisibility(R.id.loader9, visibility);
                break;
            case 10:
                views.setViewVisibility(R.id.loader10, visibility);
                break;
            case 11:
                views.setViewVisibility(R.id.loader11, visibility);
                break;
            case 12:
                views.setViewVisibility(R.id.loader12, visibility);
                break;
            case 13:
                views.setViewVisibility(R.id.loader13, visibility);
                break;
            case 14:
                views.setViewVisibility(R.id.loader14, visibility);
                break;
            case 15:
                views.setViewVisibility(R.id.loader15, visibility);
                break;
            default:
                views.setViewVisibility(R.id.loader, visibility);
                break;
        }
    }

    @Override
    protected void onPostExecute(Object object) {
        // The argument is always null because loadData returns null; refresh reads the cache and
        // fields instead.
        refresh(((Canvas) object));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
