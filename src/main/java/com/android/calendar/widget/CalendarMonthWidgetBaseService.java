/*
 * Draws calendar app widgets as a bitmap grid of weeks and keeps them current from a background
 * work queue. handleIntent passes the row, column, action and date extras, under a lock, to a
 * cached WidgetUpdater for each listed widget whose configured and initialized flags are both set.
 * load applies any navigation step, queries calendar instances for the shown range on the worker
 * thread and posts redraw to the main looper. redraw applies per-widget preferences to a
 * WidgetDrawConfig, then either pushes the drawn image and arms a day-change alarm or, for a
 * tapped day, starts an activity. The shown period lives in the "<id>.startTime" preference.
 */
package com.android.calendar.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.android.calendar.CalendarUtils;
import com.android.calendar.PreferencesKey;
import com.android.calendar.event.DefaultEventTime;
import com.android.calendar.event.EditEventActivity;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.activities.PopupEventListActivity;
import com.jalvivex.vera.calendarplus.activities.PopupEventListDarkActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.view.WidgetDrawConfig;
import com.jalvivex.vera.domain.CalendarEvent;
import com.jalvivex.vera.domain.CalendarItem;
import com.jalvivex.vera.utils.CalendarTimeUtils;
import com.jalvivex.vera.utils.CursorMapper;
import com.jalvivex.vera.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses provide the layouts, the broadcast and alarm intents, the widget component and the
 * default sizes. WidgetUpdater casts its context back to this class to reach them, and
 * handleIntent creates each updater with the service itself as that context.
 */
@SuppressLint({"WrongCall", "NewApi"})
public abstract class CalendarMonthWidgetBaseService extends JobIntentService {
    // Written by every redraw from the tablet_config boolean resource and read by getScreenWidth
    // and getScreenHeight. Being static, its value is shared by all instances in the process, and
    // it stays false until the first redraw has run.
    protected static boolean isTablet;
    // Set at the start of every handleIntent call. getWidgetStartTime reads it, so that method
    // needs at least one handled intent before it is called.
    SharedPreferences preferences = null;
    protected int cachedWidth;
    protected int cachedColumns = -1;
    protected int cachedRows = -1;
    protected int screenDimension;
    // Refreshed by each handleIntent call and passed to the grid-start helpers in
    // getWidgetStartTime.
    protected String timezone = null;
    // Holds one WidgetUpdater per widget ID, created on first use and reused for later intents.
    // That reuse lets the updater's cached Time, draw config and formatter carry over between
    // updates of the same widget while this service instance lives.
    HashMap<Integer, WidgetUpdater> updaters = new HashMap();

    // Any exception from the JobIntentService start path is swallowed and START_REDELIVER_INTENT
    // is returned, so the system is asked to deliver the intent again rather than the service
    // failing.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            return super.onStartCommand(intent, flags, startId);
        } catch (Exception e) {
            return START_REDELIVER_INTENT;
        }
    }

    // Runs on the JobIntentService background thread once for each queued intent; all real work
    // goes through handleIntent, which subclasses may override.
    @Override
    protected void onHandleWork(Intent intent) {
        if(PreferencesKey.isDebugMode()) {
            Log.d("calendar+", "onHandleWork");
        }

        this.handleIntent(intent);
    }

    // Process-wide flag so that the default handler is wrapped only once, even though every
    // handleIntent call goes through disableCrashReporting.
    private static boolean crashHandlerInstalled = false;

    // Wraps the process-wide default handler once per process. Every uncaught exception on any
    // thread is still passed on to the handler that was in place before.
    private void disableCrashReporting() {
        if(crashHandlerInstalled) {
            return;
        }

        crashHandlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if(previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    // Static so that the nested WidgetUpdater can refresh its own timezone from the same source
    // the service uses.
    private static String getTimezone(Context context) {
        String tz = CalendarUtils.getTimeZone(context);
        return tz;
    }

    // Order matters here. The timezone, the preferences and the optional language override are set
    // first because getWidgetStartTime and the updaters read them. Intents without extras do
    // nothing. Missing row and column extras read as 0 and a missing selectedDate reads as -1, and
    // the same values are copied to every listed widget.
    protected void handleIntent(Intent intent) {
        this.disableCrashReporting();
        this.timezone = getTimezone(this);
        this.preferences = CalendarUtils.getSharedPreferences(this);
        // A stored language code switches the service locale before any strings or date formats
        // are produced.
        String lang = this.preferences.getString("preferences_default_language", (String)null);
        if(lang != null) {
            CalendarUtils.setLocale(this, lang);
        }

        if(intent != null && intent.getExtras() != null) {
            int row = intent.getExtras().getInt("row");
            int column = intent.getExtras().getInt("column");
            int[] appWidgetIds = intent.getExtras().getIntArray("appWidgetIds");
            String action = intent.getExtras().getString("action");
            long startMillis = intent.getLongExtra("selectedDate", -1L);
            if(PreferencesKey.isDebugMode()) {
                Log.d("calendar+", "handleOnStart");
            }

            if(appWidgetIds != null && appWidgetIds.length > 0) {
                int[] ids = appWidgetIds;
                int count = appWidgetIds.length;

                for(int index = 0; index < count; ++index) {
                    int appWidgetId = ids[index];
                    // Per-widget keys are built by formatting the ID into a fixed pattern: widget
                    // 12 reads "appwidget12_settings_initalized" and "appwidget12_configured".
                    String settingsInitalizedKey = String.format("appwidget%d_settings_initalized", appWidgetId);
                    String configured = String.format("appwidget%d_configured", appWidgetId);
                    boolean displayWidgetConfiguration = this.preferences.getBoolean(configured, false);
                    // The expression is true only when both flags are true. With initialized true
                    // and configured false it reads !(false | true), which is false, so a widget
                    // that is still being configured is left alone.
                    if(!(!this.preferences.getBoolean(settingsInitalizedKey, false) | !displayWidgetConfiguration)) {
                        WidgetUpdater widgetUpdater = (WidgetUpdater)this.updaters.get(Integer.valueOf(appWidgetId));
                        if(widgetUpdater == null) {
                            widgetUpdater = new WidgetUpdater(this, appWidgetId);
                            this.updaters.put(Integer.valueOf(appWidgetId), widgetUpdater);
                        }

                        // The extras are written under the updater's lock because a redraw posted
                        // by an earlier load may be reading the same fields on the main thread.
                        synchronized(widgetUpdater.lock) {
                            widgetUpdater.row = row;
                            widgetUpdater.column = column;
                            widgetUpdater.action = action;
                            widgetUpdater.startMillis = startMillis;
                        }
                        // load runs synchronously here on the worker thread; only the drawing part
                        // is deferred to the main thread.
                        widgetUpdater.load();
                        if(PreferencesKey.isDebugMode()) {
                            Log.d("calendar+", "widgetUpdater.load()");
                        }
                    }
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Converts the screen width to dp and allots 80 dp per column, using integer division. For
    // example, 1080 px at density 3.0 gives 360 dp and 4 columns.
    public int getColumnCount() {
        return (int)(this.getScreenWidth() / this.getResources().getDisplayMetrics().density) / 80;
    }

    // Works like getColumnCount but allots 100 dp per row. For example, 1920 px at density 3.0
    // gives 640 dp and 6 rows.
    public int getRowCount() {
        return (int)(this.getScreenHeight() / this.getResources().getDisplayMetrics().density) / 100;
    }

    // Picks widthPixels or heightPixels from the current display metrics by orientation. Tablets
    // and phones take opposite fields for the orientation value 2, so the result depends on
    // isTablet as last set by a redraw.
    public int getScreenWidth() {
        return isTablet?(this.getResources().getConfiguration().orientation == 2?this.getResources().getDisplayMetrics().widthPixels:this.getResources().getDisplayMetrics().heightPixels):(this.getResources().getConfiguration().orientation == 2?this.getResources().getDisplayMetrics().heightPixels:this.getResources().getDisplayMetrics().widthPixels);
    }

    // In debug mode the result is also stored in screenDimension and follows the phone rule
    // whatever isTablet holds. Otherwise it mirrors getScreenWidth with the two fields swapped.
    public int getScreenHeight() {
        if(PreferencesKey.isDebugMode()) {
            if(this.getResources().getConfiguration().orientation == 2) {
                this.screenDimension = this.getResources().getDisplayMetrics().widthPixels;
            } else {
                this.screenDimension = this.getResources().getDisplayMetrics().heightPixels;
            }

            return this.screenDimension;
        } else {
            return isTablet?(this.getResources().getConfiguration().orientation == 2?this.getResources().getDisplayMetrics().heightPixels:this.getResources().getDisplayMetrics().widthPixels):(this.getResources().getConfiguration().orientation == 2?this.getResources().getDisplayMetrics().widthPixels:this.getResources().getDisplayMetrics().heightPixels);
        }
    }

    // Builds the SQL selection for the instances query. Without calendar IDs it filters on the
    // visibility column, named visible from API 15 and selected before that. With IDs, the
    // comma-separated string is placed inside an IN list exactly as given. A true first argument
    // appends a self-attendee status condition that excludes the value 2. Examples on API 15 or
    // later: (true, "1,3") yields "calendar_id in (1,3) and selfAttendeeStatus !=2", and (false,
    // null) yields "visible = 1".
    private static String buildEventWhere(boolean requestDeclinedEvents, String calendarIds) {
        StringBuilder selection = new StringBuilder();
        if(requestDeclinedEvents) {
            if(isApi15OrLater()) {
                if(calendarIds == null) {
                    selection.append("visible = 1 and ");
                } else {
                    selection.append("calendar_id in (" + calendarIds + ") and ");
                }

                selection.append("selfAttendeeStatus");
                selection.append(" !=");
                selection.append(2);
            } else {
                if(calendarIds == null) {
                    selection.append("selected = 1 and ");
                } else {
                    selection.append("calendar_id in (" + calendarIds + ") and ");
                }

                selection.append("selfAttendeeStatus");
                selection.append(" !=");
                selection.append("2");
            }
        } else if(isApi15OrLater()) {
            if(calendarIds == null) {
                selection.append("visible = 1");
            } else {
                selection.append("calendar_id in (" + calendarIds + ")");
            }
        } else if(calendarIds == null) {
            selection.append("selected = 1");
        } else {
            selection.append("calendar_id in (" + calendarIds + ")");
        }

        return selection.toString();
    }

    // Chooses which visibility column name buildEventWhere uses.
    private static boolean isApi15OrLater() {
        return Build.VERSION.SDK_INT >= 15;
    }

    // Supplies the widget layout for the given widget ID; buildViews fills it in on every redraw.
    protected abstract RemoteViews createRemoteViews(int var1);

    // Supplies the PendingIntent that the day-change alarm fires. redraw cancels the earlier alarm
    // with this intent before setting a new one, so successive calls must return intents that
    // match for the cancel to take effect.
    protected abstract PendingIntent createClickIntent(Context var1);

    // Supplies the base Intent that every widget broadcast (cell taps, refresh, today, previous
    // and next) starts from before its action and extras are set.
    abstract Intent getUpdateIntent();

    // Supplies the component that redraw passes on to drawWidget.
    protected abstract ComponentName getComponentName();

    // Aligns a time to the first cell of the grid. A stored widget type of -1 or 4 uses the month
    // grid start; every other type uses the week grid start. This matches getViewType, which maps
    // type 4 to six weeks and -1 to the default view type. It needs preferences and timezone set
    // by handleIntent.
    protected long getWidgetStartTime(long time, int firstDayOfWeek, int widgetId) {
        String monthType = String.format("appwidget%d_type", widgetId);
        int type = this.preferences.getInt(monthType, -1);
        return type != -1 && type != 4?CalendarTimeUtils.getWeekGridStart(time, firstDayOfWeek, this.timezone):CalendarTimeUtils.getMonthGridStart(time, firstDayOfWeek, this.timezone);
    }

    // Fallback cell size in pixels, used when neither stored spans nor widget options give a size.
    // The base returns 0 for both. A subclass that keeps 0 needs stored spans or widget options
    // for every widget, because a zero or negative size makes bitmap creation in drawWidget throw.
    protected int getDefaultCellWidth() {
        return 0;
    }

    protected int getDefaultCellHeight() {
        return 0;
    }

    // Number of week rows for a widget with no stored type. A value of 6 makes isMonthView true
    // and the queried range 42 days.
    public int getDefaultViewType() {
        return 6;
    }

    // Holds all drawing and navigation state for one widget ID; its context is the owning service,
    // which it casts back to reach the abstract hooks. The row, column, action and startMillis
    // fields are handed over from handleIntent under the lock. The remaining state is used by load
    // on the worker thread and by redraw on the main thread.
    private static class WidgetUpdater {
        private Context context = null;
        private int widgetId = -1;
        /**
         * Guards the hand-over fields between the worker thread and the main-thread redraw.
         */
        private Object lock = new Object();
        /**
         * Bound to the main looper, so redraw runs on the UI thread whichever thread called load.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private SharedPreferences prefs = null;
        public int row = -1;
        public int column = -1;
        /**
         * Anchor of the shown period. It is reloaded from the stored start time before each use
         * and moved by the navigation actions in getInstancesUri.
         */
        private Time time = null;
        /**
         * Reused by redraw for the tapped day.
         */
        private Time selectedTime = null;
        WidgetDrawConfig drawConfig = null;
        private StringBuilder timeBuilder;
        private Formatter formatter;
        /**
         * Date of a tapped cell taken from the selectedDate extra, or -1 when the extra is absent.
         */
        long startMillis = -1L;
        /**
         * Last navigation action received; it stays set until the next handleIntent call
         * overwrites it.
         */
        public String action = null;
        private String timezone;

        public WidgetUpdater(Context context, int widgetId) {
            this.context = context;
            this.widgetId = widgetId;
            this.prefs = CalendarUtils.getSharedPreferences(context);
        }

        /**
         * Under the lock, getInstancesUri applies any pending navigation step, persists the new
         * start and yields the query URI, and the hand-over fields are copied into locals. The
         * query itself runs outside the lock. The cursor and the optional blurred wallpaper are
         * built on the calling thread, and only the redraw is posted. Without calendar read access
         * the redraw still happens, with a null cursor and so a null event list.
         */
        public void load() {
            String where = this.getWhereClause(this.widgetId);

            try {
                Uri instances;
                final int loadRow;
                final int loadColumn;
                final long loadStartMillis;
                synchronized(this.lock) {
                    instances = this.getInstancesUri();
                    loadRow = this.row;
                    loadColumn = this.column;
                    loadStartMillis = this.startMillis;
                }
                if(CalendarUtils.canReadCalendar(this.context)) {
                    // Rows come sorted by begin time, then by end time descending, so longer
                    // events come first among those with the same begin, then by title. readEvents
                    // keeps this order.
                    final Cursor cursor = this.context.getContentResolver().query(instances, CursorMapper.getProjection(), where, (String[])null, "begin ASC, end DESC, title ASC");
                    String theme = String.format("appwidget%d_theme", this.widgetId);
                    int prefsTheme = this.prefs.getInt(theme, 0);
                    // The wallpaper is blurred only for themes 7 and 8, the two themes whose
                    // background redraw sets from a bitmap.
                    final Bitmap background = prefsTheme != 7 && prefsTheme != 8?null:this.getBlurredWallpaper(this.widgetId);
                    // The posted task restores the snapshot taken above, so the redraw uses the
                    // values that produced its cursor even if another intent changed the fields in
                    // the meantime. The cursor passes to redraw, which closes it.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized(WidgetUpdater.this.lock) {
                                WidgetUpdater.this.row = loadRow;
                                WidgetUpdater.this.column = loadColumn;
                                WidgetUpdater.this.startMillis = loadStartMillis;
                                WidgetUpdater.this.redraw(cursor, (Bitmap)null, background);
                            }
                        }
                    });
                } else {
                    String theme1 = String.format("appwidget%d_theme", this.widgetId);
                    int prefsTheme1 = this.prefs.getInt(theme1, 0);
                    final Bitmap background1 = prefsTheme1 != 7 && prefsTheme1 != 8?null:this.getBlurredWallpaper(this.widgetId);
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized(WidgetUpdater.this.lock) {
                                WidgetUpdater.this.row = loadRow;
                                WidgetUpdater.this.column = loadColumn;
                                WidgetUpdater.this.startMillis = loadStartMillis;
                                WidgetUpdater.this.redraw((Cursor)null, (Bitmap)null, background1);
                            }
                        }
                    });
                }
            } catch (android.database.a_2 e) {
                ;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Runs on the main thread with the lock held, as both posted tasks ensure. It takes the
         * cursor and closes it, either in the skip branch or after reading events. When row or
         * column is not -1 the call is handled as a day tap: an activity is started and the widget
         * image is not updated. Otherwise the grid is drawn and the next day-change alarm is
         * scheduled.
         */
        private void redraw(Cursor c, Bitmap bitmap, Bitmap background) {
            if(PreferencesKey.isDebugMode()) {
                Log.d("calendar+", "redraw");
            }

            Time currentTime = new Time();
            currentTime.setToNow();
            // The builder and formatter are created once and reused by formatWeekRange, which
            // clears the builder before each format.
            if(this.timeBuilder == null) {
                this.timeBuilder = new StringBuilder(50);
            }

            if(this.formatter == null) {
                this.formatter = new Formatter(this.timeBuilder, Locale.getDefault());
            }

            this.timezone = CalendarMonthWidgetBaseService.getTimezone(this.context);
            // Refreshes the shared static isTablet before any screen-size helper of the service
            // reads it.
            CalendarMonthWidgetBaseService.isTablet = CalendarUtils.getConfigBool(this.context, R.bool.tablet_config);
            // An existing Time is switched to the new zone rather than recreated, so it keeps its
            // instant when the user or device timezone changes.
            if(this.time == null) {
                this.time = new Time(this.timezone);
            } else if(!this.time.timezone.equals(this.timezone)) {
                this.time.switchTimezone(this.timezone);
            }

            String settingsInitalizedKey = String.format("appwidget%d_settings_initalized", this.widgetId);
            String configured = String.format("appwidget%d_configured", this.widgetId);
            boolean displayWidgetConfiguration = this.prefs.getBoolean(configured, false);
            // Drawing is skipped only when the widget is initialized but not yet configured. Every
            // other combination proceeds, including a widget that was never initialized.
            if(!displayWidgetConfiguration & this.prefs.getBoolean(settingsInitalizedKey, false)) {
                if(c != null) {
                    c.close();
                }

            } else {
                // Resets the anchor from the stored start, so a redraw shows the persisted period;
                // a stored -1 means the widget follows today.
                long prevStartTime = this.prefs.getLong(Integer.toString(this.widgetId) + ".startTime", -1L);
                if(prevStartTime == -1L) {
                    this.time.setToNow();
                } else {
                    this.time.set(prevStartTime);
                }

                CalendarTimeUtils.getMillis(this.time, this.timezone);
                // buildViews wires all click targets. The refresh button then gets an
                // APPWIDGET_UPDATE broadcast, and the loading indicator is hidden.
                RemoteViews views = this.buildViews(this.context, this.widgetId, this.timeBuilder, this.formatter);
                PendingIntent calendarEvents = this.createUpdateIntent(this.context, this.widgetId);
                views.setOnClickPendingIntent(R.id.refresh, calendarEvents);
                views.setViewVisibility(R.id.loading, View.GONE);
                // Both lookups rely on the context being the owning service.
                ComponentName widgetManager = ((CalendarMonthWidgetBaseService)this.context).getComponentName();
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);

                List<CalendarItem> events;
                // A failure while reading rows gives a null event list instead of stopping the
                // draw. The finally block closes the cursor whether or not reading succeeded.
                try {
                    events = this.readEvents(c);
                } catch (android.database.a_2 e) {
                    events = null;
                } catch (Exception e) {
                    events = null;
                } finally {
                    if(c != null) {
                        c.close();
                    }

                }

                if(this.drawConfig == null) {
                    this.drawConfig = new WidgetDrawConfig();
                }

                // Each style value is read from an "appwidget<id>_..." key with a built-in
                // default; some values fall back to a global key first.
                String alpha = String.format("appwidget%d_saturday_event_color", this.widgetId);
                int background1 = this.prefs.getInt(alpha, -16746241);
                this.drawConfig.setSaturdayColor(background1);
                String float_size = String.format("appwidget%d_sunday_event_color", this.widgetId);
                int theme = this.prefs.getInt(float_size, -65536);
                this.drawConfig.setSundayColor(theme);
                String view_change = String.format("appwidget%d_theme", this.widgetId);
                int prefsTheme = this.prefs.getInt(view_change, 0);
                this.drawConfig.theme = prefsTheme;
                String alphaKey = String.format("appwidget%d_alpha", this.widgetId);
                // The stored value is an amount of transparency, so it is inverted: a stored 0
                // gives alpha 255 and a stored 100 gives 155. The theme switch applies the result
                // to the background images.
                int alpha1 = 255 - this.prefs.getInt(alphaKey, 0);
                this.drawConfig.alpha = alpha1;
                // Each per-widget text color falls back to its global key when the widget key is
                // missing or stored as -1. If both are absent, -1 is used.
                String headerResourceKey = String.format("appwidget%d_allday_event_color", this.widgetId);
                int headerResource = this.prefs.getInt(headerResourceKey, -1);
                if(headerResource == -1) {
                    headerResource = this.prefs.getInt("allday_event_text_color", -1);
                }

                String contentResKey = String.format("appwidget%d_nonallday_event_color", this.widgetId);
                int contentRes = this.prefs.getInt(contentResKey, -1);
                if(contentRes == -1) {
                    contentRes = this.prefs.getInt("non_allday_event_text_color", -1);
                }

                String float_size1 = String.format("appwidget%d_show_event_start_hour", this.widgetId);
                boolean view_change1 = this.prefs.getBoolean(float_size1, false);
                this.drawConfig.showEventStartHour = view_change1;
                this.drawConfig.allDayTextColor = headerResource;
                this.drawConfig.nonAllDayTextColor = contentRes;
                String adjustColorKey = String.format("appwidget%d_adjust_color_and_brightness", this.widgetId);
                boolean adjustColor = this.prefs.getBoolean(adjustColorKey, true);
                String useRectsKey = String.format("appwidget%d_draw_with_rounded_rects", this.widgetId);
                boolean useRects = this.prefs.getBoolean(useRectsKey, true);
                String useRecsNonAllDayKey = String.format("appwidget%d_draw_nonallday_events_with_rects", this.widgetId);
                boolean useRecsNonAllDayKey1 = this.prefs.getBoolean(useRecsNonAllDayKey, false);
                String highlightTypeKey = String.format("appwidget%d_today_highlight_type", this.widgetId);
                String sizeChange = String.format("appwidget%d_today_highlight_color", this.widgetId);
                String resourceChange = String.format("appwidget%d_show_lunar_dates", this.widgetId);
                String drawVerticalLine = String.format("appwidget%d_draw_vertical_line", this.widgetId);
                String useDarkThemeKey = String.format("appwidget%d_use_dark_theme", this.widgetId);
                this.drawConfig.todayHighlightType = this.prefs.getInt(highlightTypeKey, 0);
                this.drawConfig.todayHighlightColor = this.prefs.getInt(sizeChange, -12417548);
                this.drawConfig.adjustColorAndBrightness = adjustColor;
                this.drawConfig.drawWithRoundedRects = useRects;
                this.drawConfig.drawNonAllDayEventsWithRects = useRecsNonAllDayKey1;
                this.drawConfig.useDarkTheme = this.prefs.getBoolean(useDarkThemeKey, false);
                Resources res = this.context.getResources();
                float padding = res.getDisplayMetrics().scaledDensity;
                // A stored size of -1 keeps the resource dimension. Any other value is treated as
                // sp and scaled, so 14 at scaledDensity 3.0 gives 42 px.
                String dim_todayHeight = String.format("appwidget%d_title_size", this.widgetId);
                float defaultTitleSize = (float)res.getDimensionPixelSize(R.dimen.calendar_content_size);
                int values = this.prefs.getInt(dim_todayHeight, -1);
                float titleSize = (float)values == (float)-1?defaultTitleSize:padding * (float)values;
                this.drawConfig.titleSize = titleSize;
                String keyShowWeek = String.format("appwidget%d_show_week_number", this.widgetId);
                // The week number setting, and the lunar date and vertical line settings further
                // down, use the per-widget key when present and the global preference otherwise.
                boolean highlightType = this.prefs.getBoolean(keyShowWeek, this.prefs.getBoolean("preferences_show_week_num", false));
                this.drawConfig.showWeekNumber = highlightType;
                String keyStartDay = String.format("appwidget%d_start_day_of_week", this.widgetId);
                // A stored -1 means the widget has no first-day choice of its own, so the global
                // firstDayOfWeek is used, or 1 when that is absent too. The same fallback is
                // repeated wherever this class needs the first day.
                this.drawConfig.firstDayOfWeek = this.prefs.getInt(keyStartDay, -1);
                if(this.drawConfig.firstDayOfWeek == -1) {
                    this.drawConfig.firstDayOfWeek = this.prefs.getInt("firstDayOfWeek", 1);
                }

                // Date size starts from the resource dimension and is replaced by the stored sp
                // value times scaledDensity when a value is stored.
                this.drawConfig.dateSize = (float)res.getDimensionPixelSize(R.dimen.calendar_date_size);
                String dateSize = String.format("appwidget%d_date_size", this.widgetId);
                int dateSizePref = this.prefs.getInt(dateSize, -1);
                if((float)dateSizePref != (float)-1) {
                    float dateScale = res.getDisplayMetrics().scaledDensity;
                    this.drawConfig.dateSize = dateScale * (float)dateSizePref;
                }

                if(this.drawConfig.showWeekNumber) {
                    views.setViewVisibility(R.id.weeknumber, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.weeknumber, View.GONE);
                }

                // The skin overlay is shown only for themes 7 and 8, where the theme switch fills
                // it with its own drawable.
                if(prefsTheme != 7 && prefsTheme != 8) {
                    views.setViewVisibility(R.id.skin, View.GONE);
                } else {
                    views.setViewVisibility(R.id.skin, View.VISIBLE);
                }

                this.drawConfig.showLunarDates = this.prefs.getBoolean(resourceChange, this.prefs.getBoolean("preferences_show_lunar_dates", false));
                this.drawConfig.drawVerticalLine = this.prefs.getBoolean(drawVerticalLine, this.prefs.getBoolean("preferences_draw_vertical_line", true));
                // Each of themes 0 to 8 picks its background, header, footer and arrow images,
                // text colors, grid padding and, except themes 7 and 8, grid alpha; any other
                // value sets none of these. Theme 0 uses separate header and footer images, themes
                // 1 to 6 a single background drawable, and themes 7 and 8 the blurred wallpaper
                // plus a skin drawable.
                switch(prefsTheme) {
                    case 0:
                        // The title color is set twice in this branch, and the later call wins.
                        views.setTextColor(R.id.title, -16777216);
                        views.setViewVisibility(R.id.bg, View.GONE);
                        views.setViewVisibility(R.id.headerBg, View.VISIBLE);
                        views.setViewVisibility(R.id.footerBg, View.VISIBLE);
                        views.setImageViewResource(R.id.footerBg, R.drawable.white);
                        views.setImageViewResource(R.id.next, R.drawable.icon_light_enabled_next);
                        views.setImageViewResource(R.id.prev, R.drawable.icon_light_enabled_prev);
                        views.setImageViewResource(R.id.setting, R.drawable.ic_settings_white_24dp);
                        this.drawConfig.setHorizontalPadding(0);
                        views.setTextColor(R.id.title, -1);
                        views.setTextColor(R.id.today, -1);
                        views.setInt(R.id.headerBg, "setAlpha", alpha1);
                        views.setInt(R.id.footerBg, "setAlpha", alpha1);
                        // Theme 0's header image comes from the stored header resource as mapped
                        // by getHeaderResource; the default stored value maps to
                        // widget_header_default.
                        String headerKey = String.format("appwidget%d_header_resource", this.widgetId);
                        int headerPref = this.prefs.getInt(headerKey, R.drawable.header_transparent);
                        int defaultColor = getHeaderResource(headerPref, 0);
                        this.drawConfig.setGridAlpha(255);
                        views.setImageViewResource(R.id.headerBg, defaultColor);
                        break;
                    case 1:
                        String colorboardKey = String.format("appwidget%d_header_resource", this.widgetId);
                        // Themes 1 and 2 store one of three drawable IDs; getHeaderResource turns
                        // any other value into the blue variant.
                        int colorboardResource = getHeaderResource(this.prefs.getInt(colorboardKey, R.drawable.colorboard_blue), 1);
                        views.setImageViewResource(R.id.bg, colorboardResource);
                        views.setImageViewResource(R.id.next, R.drawable.icon_light_enabled_next);
                        views.setImageViewResource(R.id.prev, R.drawable.icon_light_enabled_prev);
                        views.setImageViewResource(R.id.setting, R.drawable.ic_settings_white_24dp);
                        views.setViewVisibility(R.id.headerBg, View.GONE);
                        views.setViewVisibility(R.id.footerBg, View.GONE);
                        views.setTextColor(R.id.title, -1);
                        views.setTextColor(R.id.today, -1);
                        // Paddings are given in dp and converted to pixels for the current
                        // density.
                        this.drawConfig.setHorizontalPadding(DisplayUtils.dpToPx(this.context, 2.8D));
                        this.drawConfig.setVerticalPadding(DisplayUtils.dpToPx(this.context, 3));
                        views.setViewVisibility(R.id.bg, View.VISIBLE);
                        views.setInt(R.id.bg, "setAlpha", alpha1);
                        this.drawConfig.setGridAlpha(127);
                        break;
                    case 2:
                        String whiteframeKey = String.format("appwidget%d_header_resource", this.widgetId);
                        int whiteframeResource = getHeaderResource(this.prefs.getInt(whiteframeKey, R.drawable.whiteframe_blue), 2);
                        views.setImageViewResource(R.id.bg, whiteframeResource);
                        views.setImageViewResource(R.id.next, R.drawable.icon_light_enabled_next);
                        views.setImageViewResource(R.id.prev, R.drawable.icon_light_enabled_prev);
                        views.setImageViewResource(R.id.setting, R.drawable.ic_settings_white_24dp);
                        views.setViewVisibility(R.id.headerBg, View.GONE);
                        views.setViewVisibility(R.id.footerBg, View.GONE);
                        views.setTextColor(R.id.title, -1);
                        views.setTextColor(R.id.today, -1);
                        this.drawConfig.setHorizontalPadding(DisplayUtils.dpToPx(this.context, 2.8D));
                        this.drawConfig.setVerticalPadding(DisplayUtils.dpToPx(this.context, 3));
                        views.setViewVisibility(R.id.bg, View.VISIBLE);
                        views.setInt(R.id.bg, "setAlpha", alpha1);
                        this.drawConfig.setGridAlpha(127);
                        break;
                    case 3:
                        views.setImageViewResource(R.id.bg, R.drawable.darkness);
                        views.setImageViewResource(R.id.next, R.drawable.icon_light_enabled_next);
                        views.setImageViewResource(R.id.prev, R.drawable.icon_light_enabled_prev);
                        views.setImageViewResource(R.id.setting, R.drawable.ic_settings_white_24dp);
                        views.setViewVisibility(R.id.headerBg, View.GONE);
                        views.setViewVisibility(R.id.footerBg, View.GONE);
                        this.drawConfig.setHorizontalPadding(DisplayUtils.dpToPx(this.context, 3));
                        this.drawConfig.setVerticalPadding(DisplayUtils.dpToPx(this.context, 4));
                        views.setTextColor(R.id.title, -1);
                        views.setTextColor(R.id.today, -1);
                        views.setViewVisibility(R.id.bg, View.VISIBLE);
                        views.setInt(R.id.bg, "setAlpha", alpha1);
                        this.drawConfig.setGridAlpha(127);
                        break;
                    case 4:
                        views.setImageViewResource(R.id.bg, R.drawable.brightness);
                        views.setImageViewResource(R.id.next, R.drawable.icon_dark_enabled_next);
                        views.setImageViewResource(R.id.prev, R.drawable.icon_dark_enabled_prev);
                        views.setImageViewResource(R.id.setting, R.drawable.ic_settings_grey600_24dp);
                        views.setViewVisibility(R.id.headerBg, View.GONE);
                        views.setViewVisibility(R.id.footerBg, View.GONE);
                        views.setTextColor(R.id.title, -13421773);
                        views.setTextColor(R.id.today, -13421773);
                        this.drawConfig.setHorizontalPadding(DisplayUtils.dpToPx(this.context, 2.8D));
                        this.drawConfig.setVerticalPadding(DisplayUtils.dpToPx(this.context, 4));
                        views.setViewVisibility(R.id.bg, View.VISIBLE);
                        views.setInt(R.id.bg, "setAlpha", alpha1);
                        this.drawConfig.setGridAlpha(127);
                        break;
                    case 5:
                        views.setImageViewResource(R.id.bg, R.drawable.modern);
                        views.setImageViewResource(R.id.next, R.drawable.icon_dark_enabled_next);
                        views.setImageViewResource(R.id.prev, R.drawable.icon_dark_enabled_prev);
                        views.setImageViewResource(R.id.setting, R.drawable.ic_settings_grey600_24dp);
                        views.setViewVisibility(R.id.headerBg, View.GONE);
                        views.setViewVisibility(R.id.footerBg, View.GONE);
                        this.drawConfig.setHorizontalPadding(0);
                        this.drawConfig.setVerticalPadding(DisplayUtils.dpToPx(this.context, 6));
                        views.setTextColor(R.id.title, -13421773);
                        views.setTextColor(R.id.today, -13421773);
                        views.setViewVisibility(R.id.bg, View.VISIBLE);
                        views.setInt(R.id.bg, "setAlpha", alpha1);
                        this.drawConfig.setGridAlpha(255);
                        break;
                    case 6:
                        views.setImageViewResource(R.id.bg, R.drawable.classic);
                        views.setImageViewResource(R.id.next, R.drawable.icon_dark_enabled_next);
                        views.setImageViewResource(R.id.prev, R.drawable.icon_dark_enabled_prev);
                        views.setImageViewResource(R.id.setting, R.drawable.ic_settings_grey600_24dp);
                        views.setViewVisibility(R.id.headerBg, View.GONE);
                        views.setViewVisibility(R.id.footerBg, View.GONE);
                        this.drawConfig.setHorizontalPadding(0);
                        this.drawConfig.setVerticalPadding(DisplayUtils.dpToPx(this.context, 7));
                        views.setTextColor(R.id.title, -13421773);
                        views.setTextColor(R.id.today, -13421773);
                        views.setViewVisibility(R.id.bg, View.VISIBLE);
                        views.setInt(R.id.bg, "setAlpha", alpha1);
                        this.drawConfig.setGridAlpha(255);
                        break;
                    case 7:
                        // background is null here when load skipped the wallpaper or
                        // getBlurredWallpaper returned null.
                        views.setImageViewBitmap(R.id.bg, background);
                        views.setImageViewResource(R.id.skin, R.drawable.blur);
                        views.setImageViewResource(R.id.next, R.drawable.icon_dark_enabled_next);
                        views.setImageViewResource(R.id.prev, R.drawable.icon_dark_enabled_prev);
                        views.setImageViewResource(R.id.setting, R.drawable.ic_settings_grey600_24dp);
                        views.setViewVisibility(R.id.headerBg, View.GONE);
                        views.setViewVisibility(R.id.footerBg, View.GONE);
                        views.setTextColor(R.id.title, -13421773);
                        views.setTextColor(R.id.today, -13421773);
                        views.setInt(R.id.bg, "setAlpha", alpha1);
                        views.setViewVisibility(R.id.bg, View.VISIBLE);
                        this.drawConfig.setHorizontalPadding(0);
                        this.drawConfig.setVerticalPadding(DisplayUtils.dpToPx(this.context, 1));
                        break;
                    case 8:
                        views.setImageViewBitmap(R.id.bg, background);
                        views.setImageViewResource(R.id.skin, R.drawable.translucent_dark);
                        views.setImageViewResource(R.id.next, R.drawable.icon_light_enabled_next);
                        views.setImageViewResource(R.id.prev, R.drawable.icon_light_enabled_prev);
                        views.setImageViewResource(R.id.setting, R.drawable.ic_settings_white_24dp);
                        views.setViewVisibility(R.id.headerBg, View.GONE);
                        views.setViewVisibility(R.id.footerBg, View.GONE);
                        views.setTextColor(R.id.title, -1);
                        views.setTextColor(R.id.today, -1);
                        views.setInt(R.id.bg, "setAlpha", alpha1);
                        views.setViewVisibility(R.id.bg, View.VISIBLE);
                        this.drawConfig.setHorizontalPadding(0);
                        this.drawConfig.setVerticalPadding(DisplayUtils.dpToPx(this.context, 1));
                }

                // Line and date colors are set by theme. Themes 2 and 3 use the same value for
                // both. Themes 7 and 8 use opposite pairs. Theme 4 changes only the line color,
                // and every other theme uses the default pair.
                if(prefsTheme != 3 && prefsTheme != 2) {
                    if(prefsTheme == 7) {
                        this.drawConfig.setLineColor(-1);
                        this.drawConfig.setDateColor(-16777216);
                    } else if(prefsTheme == 8) {
                        this.drawConfig.setLineColor(-16777216);
                        this.drawConfig.setDateColor(-1);
                    } else if(prefsTheme == 4) {
                        this.drawConfig.setLineColor(-1);
                    } else {
                        this.drawConfig.setLineColor(-7829368);
                        this.drawConfig.setDateColor(-16777216);
                    }
                } else {
                    this.drawConfig.setLineColor(-1);
                    this.drawConfig.setDateColor(-1);
                }

                // Themes 4, 6 and 7 draw dark text; every other theme asks the draw config for
                // light text.
                if(prefsTheme != 4 && prefsTheme != 6 && prefsTheme != 7) {
                    this.drawConfig.setUseLightText(true);
                } else {
                    this.drawConfig.setUseLightText(false);
                }

                this.drawConfig.setEvents(events);
                // A tap on a day cell arrives with row and column set. Any value other than -1 in
                // either field selects this branch, and the widget image is not redrawn in it.
                if(this.row != -1 || this.column != -1) {
                    if(this.selectedTime == null) {
                        this.selectedTime = new Time(this.timezone);
                    }

                    this.selectedTime.timezone = this.timezone;
                    // Setting the Julian day truncates the tapped date to local midnight.
                    // startMillis is replaced by that midnight, so the later checks and intents
                    // see the start of the day.
                    this.selectedTime.set(this.startMillis);
                    int julianDay = Time.getJulianDay(this.startMillis, this.selectedTime.gmtoff);
                    this.selectedTime.setJulianDay(julianDay);
                    this.startMillis = CalendarTimeUtils.getMillis(this.selectedTime, this.timezone);
                    // An empty day goes straight to the event editor, with begin and end times
                    // from DefaultEventTime. The method then returns, so none of the tap actions
                    // below run.
                    if(this.isTimeFree(events, this.selectedTime)) {
                        DefaultEventTime calendarId = new DefaultEventTime();
                        calendarId.compute(this.context, this.startMillis, this.timezone);
                        long start = calendarId.getBegin();
                        long end = calendarId.getEnd();
                        boolean isAllDay = calendarId.isAllDay();
                        Intent intent1 = new Intent("android.intent.action.VIEW");
                        intent1.setFlags(268435456);
                        intent1.setClass(this.context, EditEventActivity.class);
                        intent1.putExtra("beginTime", start);
                        intent1.putExtra("endTime", end);
                        intent1.putExtra("allDay", isAllDay);
                        intent1.putExtra("app_launched", true);

                        try {
                            this.context.startActivity(intent1);
                        } catch (Exception e) {
                            ;
                        }

                        return;
                    }

                    // With tap actions enabled, the per-widget choice decides what happens. 0
                    // opens the main activity at the day. 1 opens the popup event list, in its
                    // dark variant when the global dark theme preference is set. 2 opens the event
                    // editor. Other values do nothing.
                    if(CalendarUtils.isWidgetTapActionEnabled(this.context)) {
                        String tapActionKey = String.format("appwidget%d_event_day_tap_action", this.widgetId);
                        int tapAction = this.prefs.getInt(tapActionKey, 0);
                        String viewTypeKey1 = String.format("appwidget%d_start_view", this.widgetId);
                        int viewType = this.prefs.getInt(viewTypeKey1, 0);
                        switch(tapAction) {
                            case 0:
                                Intent viewIntent = new Intent("android.intent.action.VIEW");
                                viewIntent.setFlags(268435456);
                                viewIntent.setClass(this.context, CalendarPlusActivity.class);
                                viewIntent.putExtra("selectedTime", this.startMillis);
                                viewIntent.putExtra("VIEW_TYPE_FROM_WIDGET", viewType);
                                this.context.startActivity(viewIntent);
                                break;
                            case 1:
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setFlags(268435456);
                                boolean isAllDay1 = this.prefs.getBoolean("preferences_use_dark_theme", false);
                                if(isAllDay1) {
                                    intent.setClass(this.context, PopupEventListDarkActivity.class);
                                } else {
                                    intent.setClass(this.context, PopupEventListActivity.class);
                                }

                                intent.putExtra("appWidgetId", this.widgetId);
                                intent.putExtra("selectedTime", this.startMillis);
                                intent.putExtra("VIEW_TYPE_FROM_WIDGET", viewType);

                                try {
                                    this.context.startActivity(intent);
                                } catch (Exception e) {
                                    ;
                                }
                                break;
                            case 2:
                                DefaultEventTime eventTimeListener = new DefaultEventTime();
                                eventTimeListener.compute(this.context, this.startMillis, this.timezone);
                                long start1 = eventTimeListener.getBegin();
                                long end1 = eventTimeListener.getEnd();
                                boolean isAllDay2 = eventTimeListener.isAllDay();
                                Intent editIntent = new Intent("android.intent.action.VIEW");
                                editIntent.setFlags(268435456);
                                editIntent.setClass(this.context, EditEventActivity.class);
                                editIntent.putExtra("beginTime", start1);
                                editIntent.putExtra("endTime", end1);
                                editIntent.putExtra("allDay", isAllDay2);
                                editIntent.putExtra("app_launched", true);

                                try {
                                    this.context.startActivity(editIntent);
                                } catch (Exception e) {
                                    ;
                                }
                        }

                    } else {
                        // With tap actions disabled, a tap on a busy day always opens the main
                        // activity in the widget's start view.
                        Intent calendarIntent = new Intent("android.intent.action.VIEW");
                        calendarIntent.setFlags(268435456);
                        calendarIntent.setClass(this.context, CalendarPlusActivity.class);
                        calendarIntent.putExtra("selectedTime", this.startMillis);
                        String startViewKey = String.format("appwidget%d_start_view", this.widgetId);
                        int startView = this.prefs.getInt(startViewKey, 0);
                        calendarIntent.putExtra("VIEW_TYPE_FROM_WIDGET", startView);

                        try {
                            this.context.startActivity(calendarIntent);
                        } catch (Exception e) {
                            ;
                        }

                    }
                } else {
                    // Row and column are passed as -1 here, so the draw config gets no selected
                    // cell.
                    drawWidget(this.context, this.drawConfig, this.time, views, appWidgetManager, widgetManager, -1, -1, false, prefsTheme, this.widgetId);
                    // Refresh at the next midnight, or six hours from now if that time has already passed
                    long nextMidnight = getEarliestMidnight(this.timezone);
                    long nowMillis = currentTime.toMillis(false);
                    long triggerTime = nextMidnight < System.currentTimeMillis()?21600000L + nowMillis:nextMidnight;
                    AlarmManager alarmManager = (AlarmManager)this.context.getSystemService("alarm");
                    PendingIntent defaultIntent = this.getDefaultPendingIntent();
                    // The earlier alarm with the same PendingIntent is cancelled before the new
                    // one is armed at the computed wall-clock time. The six-hour fallback is 6 ×
                    // 3600 × 1000 = 21600000 ms.
                    alarmManager.cancel(defaultIntent);
                    alarmManager.set(0, triggerTime, defaultIntent);
                }
            }
        }

        /**
         * Maps a stored header preference to the drawable used for the given theme. For theme 0,
         * the eight header_* IDs map directly, with yellow mapping to the orange header. Any other
         * value is looked up as a color index from 0 to 23, and unknown indexes fall back to the
         * default header. Themes 1 and 2 accept only their green and pink variants and map
         * everything else to blue. Any other theme gets the green widget header.
         */
        public static int getHeaderResource(int prefsHeaderResource, int theme) {
            switch(theme) {
                case 0:
                    if(prefsHeaderResource == R.drawable.header_transparent) {
                        return R.drawable.widget_header_default;
                    } else if(prefsHeaderResource == R.drawable.header_theme_blue) {
                        return R.drawable.widget_header_blue;
                    } else if(prefsHeaderResource == R.drawable.header_theme_red) {
                        return R.drawable.widget_header_red;
                    } else if(prefsHeaderResource == R.drawable.header_theme_gray) {
                        return R.drawable.widget_header_gray;
                    } else if(prefsHeaderResource == R.drawable.header_theme_green) {
                        return R.drawable.widget_header_green;
                    } else if(prefsHeaderResource == R.drawable.header_theme_violet) {
                        return R.drawable.widget_header_violet;
                    } else if(prefsHeaderResource == R.drawable.header_theme_yellow) {
                        return R.drawable.widget_header_orange;
                    } else if(prefsHeaderResource == R.drawable.header_theme_hotpink) {
                        return R.drawable.widget_header_hotpink;
                    } else {
                        switch(CalendarUtils.getHeaderColorIndex(prefsHeaderResource)) {
                            case 0:
                                return R.drawable.widget_header_default;
                            case 1:
                                return R.drawable.widget_header_blue;
                            case 2:
                                return R.drawable.widget_header_red;
                            case 3:
                                return R.drawable.widget_header_gray;
                            case 4:
                                return R.drawable.widget_header_green;
                            case 5:
                                return R.drawable.widget_header_violet;
                            case 6:
                                return R.drawable.widget_header_orange;
                            case 7:
                                return R.drawable.widget_header_hotpink;
                            case 8:
                                return R.drawable.widget_header_primary_red;
                            case 9:
                                return R.drawable.widget_header_primary_deep_purple;
                            case 10:
                                return R.drawable.widget_header_primary_indigo;
                            case 11:
                                return R.drawable.widget_header_primary_blue;
                            case 12:
                                return R.drawable.widget_header_primary_light_blue;
                            case 13:
                                return R.drawable.widget_header_primary_cyan;
                            case 14:
                                return R.drawable.widget_header_primary_teal;
                            case 15:
                                return R.drawable.widget_header_primary_green;
                            case 16:
                                return R.drawable.widget_header_primary_lime;
                            case 17:
                                return R.drawable.widget_header_primary_yellow;
                            case 18:
                                return R.drawable.widget_header_primary_amber;
                            case 19:
                                return R.drawable.widget_header_primary_deep_orange;
                            case 20:
                                return R.drawable.widget_header_primary_brown;
                            case 21:
                                return R.drawable.widget_header_primary_black;
                            case 22:
                                return R.drawable.widget_header_primary_dark;
                            case 23:
                                return R.drawable.widget_header_primary_marsala;
                            default:
                                return R.drawable.widget_header_default;
                        }
                    }
                case 1:
                    return prefsHeaderResource == R.drawable.colorboard_green?R.drawable.colorboard_green:(prefsHeaderResource == R.drawable.colorboard_pink?R.drawable.colorboard_pink:R.drawable.colorboard_blue);
                case 2:
                    return prefsHeaderResource == R.drawable.whiteframe_green?R.drawable.whiteframe_green:(prefsHeaderResource == R.drawable.whiteframe_pink?R.drawable.whiteframe_pink:R.drawable.whiteframe_blue);
                default:
                    return R.drawable.widget_header_green;
            }
        }

        /**
         * Runs under the lock, as load calls it, because it reads action. It creates or retimes
         * the anchor, applies the pending navigation action and persists the result, reloads the
         * anchor from storage, and turns it into a query range. The range starts at the grid
         * start, spans viewType weeks less one second, and is appended as "<start>/<end>" to the
         * instances content URI.
         */
        private Uri getInstancesUri() {
            this.timezone = CalendarMonthWidgetBaseService.getTimezone(this.context);
            // On first use the anchor comes from the stored start, or from the current time when
            // none is stored.
            if(this.time == null) {
                this.time = new Time(this.timezone);
                long firstDay = this.prefs.getLong(Integer.toString(this.widgetId) + ".startTime", -1L);
                if(firstDay == -1L) {
                    this.time.setToNow();
                } else {
                    this.time.set(firstDay);
                }

                CalendarTimeUtils.getMillis(this.time, this.timezone);
            } else if(!this.time.timezone.equals(this.timezone)) {
                this.time.switchTimezone(this.timezone);
            }

            // Whatever action the last intent carried is applied on this load; a null action only
            // reloads the stored period.
            if(this.action != null) {
                String firstDay1 = String.format("appwidget%d_start_day_of_week", this.widgetId);
                int monthDay = this.prefs.getInt(firstDay1, -1);
                if(monthDay == -1) {
                    monthDay = this.prefs.getInt("firstDayOfWeek", 1);
                }

                long currentStartTime = CalendarTimeUtils.getMillis(this.time, this.timezone);
                // The grid start of the current period is computed first because views other than
                // month step from it rather than from the anchor.
                long time1 = getWidgetStartMillis(currentStartTime, monthDay, this.widgetId);
                if(this.action.equals("com.android.calendar.ACTION_MOVE_TO_NEXT")) {
                    // In month view the day is set to 1 before the month moves, so normalize
                    // cannot spill over. For example, 31 January becomes 1 February instead of 31
                    // February, which would normalize to early March.
                    if(this.isMonthView()) {
                        this.time.monthDay = 1;
                        ++this.time.month;
                    } else {
                        this.time.set(time1);
                        // Other views move by their own length: a two-week grid (viewType 2) moves
                        // 14 days.
                        this.time.monthDay += 7 * this.getViewType();
                    }

                    this.time.normalize(true);
                    time1 = CalendarTimeUtils.getMillis(this.time, this.timezone);
                    SharedPreferences.Editor nextEditor = this.prefs.edit();
                    nextEditor.putLong(Integer.toString(this.widgetId) + ".startTime", time1);
                    nextEditor.commit();
                } else if(this.action.equals("com.android.calendar.ACTION_MOVE_TO_PREV")) {
                    if(this.isMonthView()) {
                        this.time.monthDay = 1;
                        // Decrementing January gives month -1, which normalize turns into December
                        // of the previous year.
                        --this.time.month;
                    } else {
                        this.time.set(time1);
                        this.time.monthDay -= 7 * this.getViewType();
                    }

                    this.time.normalize(true);
                    SharedPreferences.Editor prevEditor = this.prefs.edit();
                    time1 = CalendarTimeUtils.getMillis(this.time, this.timezone);
                    prevEditor.putLong(Integer.toString(this.widgetId) + ".startTime", time1);
                    prevEditor.commit();
                } else if(this.action.equals("com.android.calendar.ACTION_MOVE_TO_TODAY")) {
                    // Today stores -1 as the start, so the reload below and every later read use
                    // the current time.
                    this.time.setToNow();
                    SharedPreferences.Editor todayEditor = this.prefs.edit();
                    todayEditor.putLong(Integer.toString(this.widgetId) + ".startTime", -1L);
                    todayEditor.commit();
                }
            }

            // The anchor is reloaded from storage so that every path, including a null action,
            // ends on the persisted period.
            long currentStartTime1 = this.prefs.getLong(Integer.toString(this.widgetId) + ".startTime", -1L);
            if(currentStartTime1 == -1L) {
                this.time.setToNow();
            } else {
                this.time.set(currentStartTime1);
            }

            long time = CalendarTimeUtils.getMillis(this.time, this.timezone);
            String keyStartDay = String.format("appwidget%d_start_day_of_week", this.widgetId);
            int firstDayOfWeek1 = this.prefs.getInt(keyStartDay, -1);
            if(firstDayOfWeek1 == -1) {
                firstDayOfWeek1 = this.prefs.getInt("firstDayOfWeek", 1);
            }

            long start = getWidgetStartMillis(time, firstDayOfWeek1, this.widgetId);
            // For month view, viewType 6 gives 42 days, so the end is start + 42 × 86400000 − 1000
            // ms.
            long end = getRangeEnd(start);
            return Uri.withAppendedPath(CalendarContract.Instances.CONTENT_URI, Long.toString(start) + "/" + end);
        }

        /**
         * Reads the per-widget hide-declined flag, which defaults to the app-wide default, and the
         * per-widget list of calendar IDs. A missing list means all visible calendars are shown.
         */
        private String getWhereClause(int widgetId) {
            String keyHideDeclined = String.format("appwidget%d_hide_declined_events", widgetId);
            boolean requestDeclinedEvents = this.prefs.getBoolean(keyHideDeclined, CalendarUtils.getDefaultHideDeclined(this.context));
            String keyCalendars = String.format("appwidget%d_calendars_to_display", widgetId);
            String calendarIds = this.prefs.getString(keyCalendars, (String)null);
            return CalendarMonthWidgetBaseService.buildEventWhere(requestDeclinedEvents, calendarIds);
        }

        /**
         * Converts every row into a CalendarEvent, keeping the cursor order. A null or empty
         * cursor gives null rather than an empty list, and isTimeFree treats null as a free day.
         * This method does not close the cursor.
         */
        private List<CalendarItem> readEvents(Cursor cursor) {
            if(cursor != null && cursor.moveToFirst()) {
                ArrayList events = new ArrayList();
                cursor.moveToFirst();

                do {
                    CalendarEvent calEvent = new CalendarEvent();
                    CursorMapper.populateEvent(calEvent, this.context, cursor);
                    events.add(calEvent);
                } while(cursor.moveToNext());

                return events;
            } else {
                return null;
            }
        }

        /**
         * Returns false as soon as any event touches the given local day. All-day events are
         * compared by UTC Julian day with an exclusive end, so an event from day 100 to day 101
         * covers day 100 only. Timed events count when they begin no later than the day's last
         * second and end after its start. The entries must be CalendarEvent objects, as readEvents
         * builds them.
         */
        private boolean isTimeFree(List<CalendarItem> mEventEntries, Time timeToCheck) {
            if(mEventEntries == null) {
                return true;
            } else {
                long timeMillis = CalendarTimeUtils.getMillis(timeToCheck, this.timezone);
                int julianDay = Time.getJulianDay(timeMillis, timeToCheck.gmtoff);
                // 24 × 60 × 60 × 1000 − 1000 = 86399000 ms past the start, which is the beginning
                // of the day's last second.
                long endTime = timeMillis + 24L * 60L * 60L * 1000L - 1000L;
                int size = mEventEntries.size();

                for(int i = 0; i < size; ++i) {
                    CalendarEvent event = (CalendarEvent)mEventEntries.get(i);
                    if(event.isAllday()) {
                        int startDay = Time.getJulianDay(event.getBegin(), 0L);
                        int endDay = Time.getJulianDay(event.getEnd(), 0L);
                        if(startDay <= julianDay && endDay > julianDay) {
                            return false;
                        }
                    } else if(event.getBegin() <= endTime && event.getEnd() > timeMillis) {
                        return false;
                    }
                }

                return true;
            }
        }

        /**
         * Returns a blurred, downscaled image of the wallpaper. It returns null when the
         * permission check fails, when no wallpaper drawable exists, or when anything throws. A
         * live wallpaper uses its thumbnail, blurred but not cropped. A static wallpaper is
         * rendered small by drawableToBitmap, blurred, and cropped to the widget area. A live
         * wallpaper without a thumbnail takes the drawable path but still skips the crop.
         */
        protected Bitmap getBlurredWallpaper(int widgetId) {
            try {
                if(!CalendarUtils.canReadWallpaper(this.context)) {
                    return null;
                } else {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this.context);
                    WallpaperInfo info = wallpaperManager.getWallpaperInfo();
                    boolean isLiveWallpaper = info != null;
                    String keyBlur = String.format("appwidget%d_blur", widgetId);
                    // The stored blur radius defaults to 10 and is raised to at least 5.
                    int blur = this.prefs.getInt(keyBlur, 10);
                    if(blur <= 5) {
                        blur = 5;
                    }

                    if(isLiveWallpaper) {
                        PackageManager packageManager = this.context.getPackageManager();
                        Drawable thumbnail = info.loadThumbnail(packageManager);
                        if(thumbnail != null) {
                            // The thumbnail is cast to BitmapDrawable; a different drawable type
                            // throws and ends in the catch, which returns null.
                            Bitmap liveWallpaperBitmap = ((BitmapDrawable)thumbnail).getBitmap();
                            return this.blurBitmap(this.context, liveWallpaperBitmap, blur);
                        }
                    }

                    Drawable wallpaper = WallpaperManager.getInstance(this.context).getDrawable();
                    if(wallpaper != null) {
                        Bitmap wallpaperBitmap = null;
                        wallpaperBitmap = this.drawableToBitmap(wallpaper);
                        Bitmap blurredBitmap = this.blurBitmap(this.context, wallpaperBitmap, blur);
                        // The unblurred source can be recycled here because blurBitmap works on a
                        // copy.
                        wallpaperBitmap.recycle();
                        return !isLiveWallpaper?this.cropBitmap(blurredBitmap, widgetId):blurredBitmap;
                    }

                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Ratio between the wallpaper's real size and the small bitmap that blurBitmap works on.
         * It is static, so once drawableToBitmap raises it the new value holds for every later
         * call in the process. cropBitmap multiplies by the same value to scale back up.
         */
        public static int downscaleFactor = 4;

        /**
         * Scales the blurred bitmap back up by downscaleFactor, then cuts out a widget-sized piece
         * centered horizontally and starting below the status bar. For example, a 270×480 bitmap
         * with factor 4 becomes 1080×1920; an 800×600 cell gives x = 140, and with a 72 px status
         * bar the cut is 800×600 at (140, 72). When the status bar height plus the cell height
         * reach the full height, the cut starts at the top and takes the full height.
         */
        public Bitmap cropBitmap(Bitmap bitmap, int widgetId) {
            int statusBarHeight = 0;
            int orientation = 0;
            int x = 0;
            int width1 = bitmap.getWidth() * downscaleFactor;
            int height1 = bitmap.getHeight() * downscaleFactor;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width1, height1, false);
            int width = this.getCellWidth(widgetId);
            int height = this.getCellHeight(widgetId);
            if(width == 0) {
                width = this.getDefaultCellWidth();
            }

            if(height == 0) {
                height = this.getDefaultCellHeight();
            }

            x = (width1 - width) / 2;
            if(x < 0) {
                x = 0;
            }

            // The status bar height comes from the platform dimension resource; when that resource
            // is not found, the crop starts at the top edge.
            int resourceId = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if(resourceId > 0) {
                statusBarHeight = this.context.getResources().getDimensionPixelSize(resourceId);
            }

            if(x + width >= width1) {
                width = width1 - x;
            }

            if(statusBarHeight + height >= height1) {
                statusBarHeight = 0;
            } else {
                height1 = height;
            }

            // Non-positive sizes fall back to the cell sizes. createBitmap may return its source
            // unchanged, so the scaled bitmap is recycled only when it differs from the result.
            Bitmap b = Bitmap.createBitmap(scaledBitmap, x < 0?0:x, statusBarHeight >= 0?statusBarHeight:orientation, width <= 0?this.getCellWidth(widgetId):width, height1 <= 0?this.getCellHeight(widgetId):height1);
            if(scaledBitmap != b) {
                scaledBitmap.recycle();
            }

            return b;
        }

        /**
         * Renders the drawable into an RGB_565 bitmap, which has no alpha channel, reduced by
         * downscaleFactor so the blur works on far fewer pixels. When the drawable is at least
         * twice the screen size in either dimension, the factor becomes 4 times the whole ratio.
         * For example, a 2160×1920 wallpaper on a 1080×1920 screen gives a scale of 2.0 and a
         * factor of 8, so the bitmap is 270×240.
         */
        public Bitmap drawableToBitmap(Drawable drawable) {
            float width = drawable.getIntrinsicWidth();
            float height = drawable.getIntrinsicHeight();
            int wWidth = this.getWidgetWidth();
            int wHeight = this.getWidgetHeight();
            float scale = Math.max(width / (float)wWidth, height / (float)wHeight);
            if(scale >= 2.0F) {
                downscaleFactor = (int)scale * 4;
            }

            Bitmap bitmap = Bitmap.createBitmap((int)width / downscaleFactor, (int)height / downscaleFactor, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }

        /**
         * Stack blur on a mutable copy of the input; a radius below 1 gives null. Each pixel
         * becomes a weighted average of 2×radius+1 neighbours, with weights rising linearly to
         * radius+1 at the centre, first along rows and then along columns. Beyond the image
         * borders the edge pixels are repeated. Running sums keep the cost per pixel independent
         * of the radius.
         */
        public Bitmap blurBitmap(Context context, Bitmap sent, int radius) {
            Bitmap bitmap = sent.copy(sent.getConfig(), true);
            if(radius < 1) {
                return (Bitmap)null;
            } else {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int[] pix = new int[w * h];
                bitmap.getPixels(pix, 0, w, 0, 0, w, h);
                int wm = w - 1;
                int hm = h - 1;
                int wh = w * h;
                // div is the window width, and divsum ends up as (radius+1)², the total of the
                // triangular weights. For radius 10, div is 21 and the weights 1…11…1 sum to 121.
                int div = radius + radius + 1;
                int[] r = new int[wh];
                int[] g = new int[wh];
                int[] b = new int[wh];
                // vmin caches the clamped index of the pixel entering the window; it is filled
                // during the first row, and later the first column, and reused after that.
                int[] vmin = new int[Math.max(w, h)];
                int divsum = div + 1 >> 1;
                divsum *= divsum;
                // dv is a lookup table that divides any weighted channel sum by divsum. A sum
                // never exceeds 255 × divsum, so 256 × divsum entries cover every case.
                int[] dv = new int[256 * divsum];

                int yp;
                for(yp = 0; yp < 256 * divsum; ++yp) {
                    dv[yp] = yp / divsum;
                }

                // Stack blur: a horizontal pass into r, g and b, then a vertical pass back into pix; alpha is kept
                yp = 0;
                int yi = 0;
                // stack is a circular buffer holding the div channel triples currently inside the
                // window.
                int[][] stack = new int[div][3];
                int r1 = radius + 1;

                int x;
                for(int y = 0; y < h; ++y) {
                    int rsum = 0;
                    int gsum = 0;
                    int bsum = 0;
                    int rinsum = 0;
                    int ginsum = 0;
                    int binsum = 0;
                    int routsum = 0;
                    int goutsum = 0;
                    int boutsum = 0;

                    // Seeds the window for one row. Positions left of 0 repeat the first pixel,
                    // and each sample gets weight radius+1−|i|. Samples at or left of the centre
                    // go into the out sums, and those to the right go into the in sums.
                    for(int i = -radius; i <= radius; ++i) {
                        int p = pix[yi + Math.min(wm, Math.max(i, 0))];
                        int[] sir = stack[i + radius];
                        // Channels are pulled from the packed pixel by mask and shift; alpha is
                        // not used in the averages.
                        sir[0] = (p & 16711680) >> 16;
                        sir[1] = (p & 0xff00) >> 8;
                        sir[2] = p & 255;
                        int rbs = r1 - Math.abs(i);
                        rsum += sir[0] * rbs;
                        gsum += sir[1] * rbs;
                        bsum += sir[2] * rbs;
                        if(i > 0) {
                            rinsum += sir[0];
                            ginsum += sir[1];
                            binsum += sir[2];
                        } else {
                            routsum += sir[0];
                            goutsum += sir[1];
                            boutsum += sir[2];
                        }
                    }

                    int stackpointer = radius;

                    // Each sliding step writes the current average and removes the outgoing half
                    // from the sum. It then replaces the oldest stack entry with the pixel
                    // radius+1 to the right, clamped to the last column, and adds it to the
                    // incoming sums. Finally it advances the stack pointer and moves the new
                    // centre from the incoming sums to the outgoing ones.
                    for(x = 0; x < w; ++x) {
                        r[yi] = dv[rsum];
                        g[yi] = dv[gsum];
                        b[yi] = dv[bsum];
                        rsum -= routsum;
                        gsum -= goutsum;
                        bsum -= boutsum;
                        int[] stackstart = stack[(stackpointer - radius + div) % div];
                        routsum -= stackstart[0];
                        goutsum -= stackstart[1];
                        boutsum -= stackstart[2];
                        if(y == 0) {
                            vmin[x] = Math.min(x + radius + 1, wm);
                        }

                        int p = pix[yp + vmin[x]];
                        stackstart[0] = (p & 16711680) >> 16;
                        stackstart[1] = (p & 0xff00) >> 8;
                        stackstart[2] = p & 255;
                        rinsum += stackstart[0];
                        ginsum += stackstart[1];
                        binsum += stackstart[2];
                        rsum += rinsum;
                        gsum += ginsum;
                        bsum += binsum;
                        ++stackpointer;
                        stackpointer %= div;
                        stackstart = stack[stackpointer % div];
                        routsum += stackstart[0];
                        goutsum += stackstart[1];
                        boutsum += stackstart[2];
                        rinsum -= stackstart[0];
                        ginsum -= stackstart[1];
                        binsum -= stackstart[2];
                        ++yi;
                    }

                    yp += w;
                }

                // Vertical pass over the row-blurred channels. The seeding repeats the top row
                // above the image and stops stepping down once i reaches the last row index, which
                // keeps short images in range.
                for(x = 0; x < w; ++x) {
                    int rsum = 0;
                    int gsum = 0;
                    int bsum = 0;
                    int rinsum = 0;
                    int ginsum = 0;
                    int binsum = 0;
                    int routsum = 0;
                    int goutsum = 0;
                    int boutsum = 0;
                    yp = -radius * w;

                    for(int i = -radius; i <= radius; ++i) {
                        yi = Math.max(0, yp) + x;
                        int[] sir = stack[i + radius];
                        sir[0] = r[yi];
                        sir[1] = g[yi];
                        sir[2] = b[yi];
                        int rbs = r1 - Math.abs(i);
                        rsum += r[yi] * rbs;
                        gsum += g[yi] * rbs;
                        bsum += b[yi] * rbs;
                        if(i > 0) {
                            rinsum += sir[0];
                            ginsum += sir[1];
                            binsum += sir[2];
                        } else {
                            routsum += sir[0];
                            goutsum += sir[1];
                            boutsum += sir[2];
                        }

                        if(i < hm) {
                            yp += w;
                        }
                    }

                    yi = x;
                    int stackpointer = radius;

                    for(int y = 0; y < h; ++y) {
                        // Writes the final colour back into pix, keeping each pixel's original
                        // alpha bits.
                        pix[yi] = pix[yi] & -16777216 | dv[rsum] << 16 | dv[gsum] << 8 | dv[bsum];
                        rsum -= routsum;
                        gsum -= goutsum;
                        bsum -= boutsum;
                        int[] stackstart = stack[(stackpointer - radius + div) % div];
                        routsum -= stackstart[0];
                        goutsum -= stackstart[1];
                        boutsum -= stackstart[2];
                        if(x == 0) {
                            // vmin now holds row offsets (row × w) for the pixel radius+1 rows
                            // below, clamped to the last row.
                            vmin[y] = Math.min(y + r1, hm) * w;
                        }

                        int p = x + vmin[y];
                        stackstart[0] = r[p];
                        stackstart[1] = g[p];
                        stackstart[2] = b[p];
                        rinsum += stackstart[0];
                        ginsum += stackstart[1];
                        binsum += stackstart[2];
                        rsum += rinsum;
                        gsum += ginsum;
                        bsum += binsum;
                        ++stackpointer;
                        stackpointer %= div;
                        stackstart = stack[stackpointer];
                        routsum += stackstart[0];
                        goutsum += stackstart[1];
                        boutsum += stackstart[2];
                        rinsum -= stackstart[0];
                        ginsum -= stackstart[1];
                        binsum -= stackstart[2];
                        yi += w;
                    }
                }

                bitmap.setPixels(pix, 0, w, 0, 0, w, h);
                return bitmap;
            }
        }

        /**
         * Gives each day cell of the grid its own broadcast. It recomputes the grid start from the
         * stored period and walks viewType×7 days from there. Cell i gets row i / 7, column i % 7,
         * its own action and view ID, and that day's date; for example, i = 9 gets row 1, column 2
         * and the nine view. Only indexes 0 to 41 have views, enough for the six-week month grid;
         * higher indexes still advance the date but attach nothing.
         */
        private void setCellClickIntents(Context context, RemoteViews view, int widgetId) {
            Time selectedTime = new Time(this.timezone);
            long startMillis = this.prefs.getLong(Integer.toString(widgetId) + ".startTime", -1L);
            if(startMillis == -1L) {
                selectedTime.setToNow();
            } else {
                selectedTime.set(startMillis);
            }

            long timeMillis = CalendarTimeUtils.getMillis(selectedTime, this.timezone);
            String viewType = String.format("appwidget%d_start_day_of_week", this.widgetId);
            int firstDayOfWeek = this.prefs.getInt(viewType, -1);
            if(firstDayOfWeek == -1) {
                firstDayOfWeek = this.prefs.getInt("firstDayOfWeek", 1);
            }

            long widgetStartMillis = getWidgetStartMillis(timeMillis, firstDayOfWeek, this.widgetId);
            Time initEvent = new Time(this.timezone);
            initEvent.set(widgetStartMillis);
            int rows = this.getViewType() * 7;

            for(int i = 0; i < rows; ++i) {
                PendingIntent pendingIntent;
                switch(i) {
                    case 0:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_ZERO_REFRESH", 0, 0, initEvent, R.id.zero, widgetId);
                        view.setOnClickPendingIntent(R.id.zero, pendingIntent);
                        break;
                    case 1:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_ONE_REFRESH", 0, 1, initEvent, R.id.one, widgetId);
                        view.setOnClickPendingIntent(R.id.one, pendingIntent);
                        break;
                    case 2:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWO_REFRESH", 0, 2, initEvent, R.id.two, widgetId);
                        view.setOnClickPendingIntent(R.id.two, pendingIntent);
                        break;
                    case 3:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THREE_REFRESH", 0, 3, initEvent, R.id.three, widgetId);
                        view.setOnClickPendingIntent(R.id.three, pendingIntent);
                        break;
                    case 4:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_FOUR_REFRESH", 0, 4, initEvent, R.id.four, widgetId);
                        view.setOnClickPendingIntent(R.id.four, pendingIntent);
                        break;
                    case 5:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_FIVE_REFRESH", 0, 5, initEvent, R.id.five, widgetId);
                        view.setOnClickPendingIntent(R.id.five, pendingIntent);
                        break;
                    case 6:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_SIX_REFRESH", 0, 6, initEvent, R.id.six, widgetId);
                        view.setOnClickPendingIntent(R.id.six, pendingIntent);
                        break;
                    case 7:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_SEVEN_REFRESH", 1, 0, initEvent, R.id.seven, widgetId);
                        view.setOnClickPendingIntent(R.id.seven, pendingIntent);
                        break;
                    case 8:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_EIGHT_REFRESH", 1, 1, initEvent, R.id.eight, widgetId);
                        view.setOnClickPendingIntent(R.id.eight, pendingIntent);
                        break;
                    case 9:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_NINE_REFRESH", 1, 2, initEvent, R.id.nine, widgetId);
                        view.setOnClickPendingIntent(R.id.nine, pendingIntent);
                        break;
                    case 10:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TEN_REFRESH", 1, 3, initEvent, R.id.ten, widgetId);
                        view.setOnClickPendingIntent(R.id.ten, pendingIntent);
                        break;
                    case 11:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_ELEVEN_REFRESH", 1, 4, initEvent, R.id.eleven, widgetId);
                        view.setOnClickPendingIntent(R.id.eleven, pendingIntent);
                        break;
                    case 12:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWELVE_REFRESH", 1, 5, initEvent, R.id.twelve, widgetId);
                        view.setOnClickPendingIntent(R.id.twelve, pendingIntent);
                        break;
                    case 13:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTEEN_REFRESH", 1, 6, initEvent, R.id.thirteen, widgetId);
                        view.setOnClickPendingIntent(R.id.thirteen, pendingIntent);
                        break;
                    case 14:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_FOURTEEN_REFRESH", 2, 0, initEvent, R.id.fourteen, widgetId);
                        view.setOnClickPendingIntent(R.id.fourteen, pendingIntent);
                        break;
                    case 15:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_FIFTEEN_REFRESH", 2, 1, initEvent, R.id.fifteen, widgetId);
                        view.setOnClickPendingIntent(R.id.fifteen, pendingIntent);
                        break;
                    case 16:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_SIXTEEN_REFRESH", 2, 2, initEvent, R.id.sixteen, widgetId);
                        view.setOnClickPendingIntent(R.id.sixteen, pendingIntent);
                        break;
                    case 17:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_SEVENTEEN_REFRESH", 2, 3, initEvent, R.id.seventeen, widgetId);
                        view.setOnClickPendingIntent(R.id.seventeen, pendingIntent);
                        break;
                    case 18:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_EIGHTEEN_REFRESH", 2, 4, initEvent, R.id.eighteen, widgetId);
                        view.setOnClickPendingIntent(R.id.eighteen, pendingIntent);
                        break;
                    case 19:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_NINETEEN_REFRESH", 2, 5, initEvent, R.id.nineteen, widgetId);
                        view.setOnClickPendingIntent(R.id.nineteen, pendingIntent);
                        break;
                    case 20:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_REFRESH", 2, 6, initEvent, R.id.twenty, widgetId);
                        view.setOnClickPendingIntent(R.id.twenty, pendingIntent);
                        break;
                    case 21:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_ONE_REFRESH", 3, 0, initEvent, R.id.twentyone, widgetId);
                        view.setOnClickPendingIntent(R.id.twentyone, pendingIntent);
                        break;
                    case 22:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_TWO_REFRESH", 3, 1, initEvent, R.id.twentytwo, widgetId);
                        view.setOnClickPendingIntent(R.id.twentytwo, pendingIntent);
                        break;
                    case 23:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_THREE_REFRESH", 3, 2, initEvent, R.id.twentythree, widgetId);
                        view.setOnClickPendingIntent(R.id.twentythree, pendingIntent);
                        break;
                    case 24:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_FOUR_REFRESH", 3, 3, initEvent, R.id.twentyfour, widgetId);
                        view.setOnClickPendingIntent(R.id.twentyfour, pendingIntent);
                        break;
                    case 25:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_FIVE_REFRESH", 3, 4, initEvent, R.id.twentyfive, widgetId);
                        view.setOnClickPendingIntent(R.id.twentyfive, pendingIntent);
                        break;
                    case 26:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_SIX_REFRESH", 3, 5, initEvent, R.id.twentysix, widgetId);
                        view.setOnClickPendingIntent(R.id.twentysix, pendingIntent);
                        break;
                    case 27:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_SEVEN_REFRESH", 3, 6, initEvent, R.id.twentyseven, widgetId);
                        view.setOnClickPendingIntent(R.id.twentyseven, pendingIntent);
                        break;
                    case 28:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_EIGHT_REFRESH", 4, 0, initEvent, R.id.twentyeight, widgetId);
                        view.setOnClickPendingIntent(R.id.twentyeight, pendingIntent);
                        break;
                    case 29:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_NINE_REFRESH", 4, 1, initEvent, R.id.twentynine, widgetId);
                        view.setOnClickPendingIntent(R.id.twentynine, pendingIntent);
                        break;
                    case 30:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_REFRESH", 4, 2, initEvent, R.id.thirty, widgetId);
                        view.setOnClickPendingIntent(R.id.thirty, pendingIntent);
                        break;
                    case 31:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_ONE_REFRESH", 4, 3, initEvent, R.id.thirtyone, widgetId);
                        view.setOnClickPendingIntent(R.id.thirtyone, pendingIntent);
                        break;
                    case 32:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_TWO_REFRESH", 4, 4, initEvent, R.id.thirtytwo, widgetId);
                        view.setOnClickPendingIntent(R.id.thirtytwo, pendingIntent);
                        break;
                    case 33:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_THREE_REFRESH", 4, 5, initEvent, R.id.thirtythree, widgetId);
                        view.setOnClickPendingIntent(R.id.thirtythree, pendingIntent);
                        break;
                    case 34:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_FOUR_REFRESH", 4, 6, initEvent, R.id.thirtyfour, widgetId);
                        view.setOnClickPendingIntent(R.id.thirtyfour, pendingIntent);
                        break;
                    case 35:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_FIVE_REFRESH", 5, 0, initEvent, R.id.thirtyfive, widgetId);
                        view.setOnClickPendingIntent(R.id.thirtyfive, pendingIntent);
                        break;
                    case 36:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_SIX_REFRESH", 5, 1, initEvent, R.id.thirtysix, widgetId);
                        view.setOnClickPendingIntent(R.id.thirtysix, pendingIntent);
                        break;
                    case 37:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_SEVEN_REFRESH", 5, 2, initEvent, R.id.thirtyseven, widgetId);
                        view.setOnClickPendingIntent(R.id.thirtyseven, pendingIntent);
                        break;
                    case 38:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_EIGHT_REFRESH", 5, 3, initEvent, R.id.thirtyeight, widgetId);
                        view.setOnClickPendingIntent(R.id.thirtyeight, pendingIntent);
                        break;
                    case 39:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_NINE_REFRESH", 5, 4, initEvent, R.id.thirtynine, widgetId);
                        view.setOnClickPendingIntent(R.id.thirtynine, pendingIntent);
                        break;
                    case 40:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_FOURTY_REFRESH", 5, 5, initEvent, R.id.fourty, widgetId);
                        view.setOnClickPendingIntent(R.id.fourty, pendingIntent);
                        break;
                    case 41:
                        pendingIntent = this.createCellIntent(context, "com.android.calendar.ACTION_CELL_FOURTY_ONE_REFRESH", 5, 6, initEvent, R.id.fourtyone, widgetId);
                        view.setOnClickPendingIntent(R.id.fourtyone, pendingIntent);
                }

                // normalize rolls the day over into the next month or year, so the loop can simply
                // add one day per cell.
                ++initEvent.monthDay;
                initEvent.normalize(true);
            }

        }

        /**
         * All cell intents share request code widgetId with FLAG_UPDATE_CURRENT. They remain
         * separate PendingIntents because Intent matching compares actions and each cell has its
         * own action. date is the cell's day in milliseconds in the widget timezone.
         */
        protected PendingIntent createCellIntent(Context context, String action, int row, int column, Time time, int id, int widgetId) {
            Intent intent = this.getBaseIntent();
            intent.setAction(action);
            intent.putExtra("appWidgetId", widgetId);
            intent.putExtra("date", CalendarTimeUtils.getMillis(time, this.timezone));
            intent.putExtra("id", id);
            intent.putExtra("row", row);
            intent.putExtra("column", column);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            return pendingIntent;
        }

        /**
         * Refresh broadcast for the refresh button. It shares the request code with the cell and
         * navigation intents but not their action, so it stays a separate PendingIntent.
         */
        protected PendingIntent createUpdateIntent(Context context, int widgetId) {
            Intent intent = this.getBaseIntent();
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("appWidgetId", widgetId);
            return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        protected RemoteViews getRemoteViews(int widgetId) {
            return ((CalendarMonthWidgetBaseService)this.context).createRemoteViews(widgetId);
        }

        protected PendingIntent getDefaultPendingIntent() {
            // The alarm's PendingIntent is the subclass's click intent, built fresh on each call.
            return ((CalendarMonthWidgetBaseService)this.context).createClickIntent(this.context);
        }

        /**
         * Fills the layout's text and click targets for the current period. The title is a month
         * name in month view and a date range from formatWeekRange otherwise. The title opens the
         * main activity at the period start through a time content URI, and the settings button
         * opens the widget settings screen. Today, previous and next send broadcasts carrying the
         * actions that getInstancesUri handles. The header controls are made visible and the day
         * cells are wired last.
         */
        public RemoteViews buildViews(Context context, int widgetId, StringBuilder timeBuilder, Formatter formatter) {
            RemoteViews view = this.getRemoteViews(widgetId);
            // t starts in the device default timezone and is then set from the stored instant or
            // the current time.
            Time t = new Time(Time.getCurrentTimezone());
            long now = this.getStartMillis();
            if(now == -1L) {
                t.setToNow();
            } else {
                t.set(now);
            }

            long selectedTime = CalendarTimeUtils.getMillis(t, this.timezone);
            String title = null;
            if(this.isMonthView()) {
                title = CalendarUtils.formatDateRange(context, selectedTime, selectedTime, 262180);
            } else {
                title = this.formatWeekRange(t, timeBuilder, formatter);
            }

            view.setTextViewText(R.id.title, title);
            String today = context.getResources().getString(R.string.today);
            view.setTextViewText(R.id.today, today);
            Intent calendarEvents = new Intent("android.intent.action.VIEW");
            calendarEvents.setClass(context, CalendarPlusActivity.class);
            String typeKey = String.format("appwidget%d_start_view", widgetId);
            int viewType1 = this.prefs.getInt(typeKey, 0);
            calendarEvents.putExtra("VIEW_TYPE_FROM_WIDGET", viewType1);
            calendarEvents.setData(Uri.parse("content://com.android.calendar/time/" + selectedTime));
            // The title and settings PendingIntents both use request code widgetId. They stay
            // distinct because their intents differ in action, data and target class.
            PendingIntent pendingCalendarEventsIntent = PendingIntent.getActivity(context, widgetId, calendarEvents, 0);
            view.setOnClickPendingIntent(R.id.title, pendingCalendarEventsIntent);
            Intent widgetConfiguration = new Intent();
            widgetConfiguration.putExtra("launchedFromWidget", true);
            widgetConfiguration.putExtra("appWidgetId", widgetId);
            widgetConfiguration.setClass(context, CalendarWidgetSettingsActivity.class);
            PendingIntent pendingWidgetConfigurationIntent = PendingIntent.getActivity(context, widgetId, widgetConfiguration, 0);
            view.setOnClickPendingIntent(R.id.setting, pendingWidgetConfigurationIntent);
            view.setOnClickPendingIntent(R.id.today, this.createActionIntent(context, "com.android.calendar.ACTION_MOVE_TO_TODAY", widgetId));
            view.setOnClickPendingIntent(R.id.prev, this.createActionIntent(context, "com.android.calendar.ACTION_MOVE_TO_PREV", widgetId));
            view.setOnClickPendingIntent(R.id.next, this.createActionIntent(context, "com.android.calendar.ACTION_MOVE_TO_NEXT", widgetId));
            view.setViewVisibility(R.id.today, View.VISIBLE);
            view.setViewVisibility(R.id.prev, View.VISIBLE);
            view.setViewVisibility(R.id.next, View.VISIBLE);
            view.setViewVisibility(R.id.setting, View.VISIBLE);
            this.setCellClickIntents(context, view, widgetId);
            return view;
        }

        /**
         * Sizes a bitmap to the widget cell with 32 dp taken off the height, has drawConfig set up
         * and draw the grid on it, and pushes it with the other views through AppWidgetManager.
         * For themes 7 and 8, a cell wider than the screen is shrunk with its aspect ratio kept.
         * For example, a 1200 px cell on a 1080 px screen gives a ratio of about 1.11, so the cell
         * becomes 1080 px wide and its height shrinks by the same ratio.
         */
        private void drawWidget(Context context, WidgetDrawConfig drawConfig, Time time, RemoteViews views, AppWidgetManager appWidgetManager, ComponentName thisWidget, int row, int column, boolean isUserInitiated, int theme, int widgetId) {
            Bitmap bitmap = null;
            int width = this.getCellWidth(widgetId);
            if(width <= 0) {
                width = this.getDefaultCellWidth();
            }

            int height = this.getCellHeight(widgetId);
            if(height <= 0) {
                height = this.getDefaultCellHeight();
            }

            height -= DisplayUtils.dpToPx(context, 32);
            if(theme == 7 || theme == 8) {
                int screenWidth = this.getWidgetWidth();
                int screenHeight = this.getWidgetHeight();
                float widthRatio = (float)width / (float)screenWidth;
                if(widthRatio > 1.0F) {
                    height = (int)((float)height / widthRatio);
                    width = (int)((float)width / widthRatio);
                }
            }

            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                String keyStartDay = String.format("appwidget%d_start_day_of_week", this.widgetId);
                int firstDayOfWeek = this.prefs.getInt(keyStartDay, -1);
                if(firstDayOfWeek == -1) {
                    firstDayOfWeek = this.prefs.getInt("firstDayOfWeek", 1);
                }

                long startWidgetTime = this.getWidgetStartMillis(time.toMillis(false), firstDayOfWeek, widgetId);
                // The draw config gets the anchor instant, the grid start and the week count, so
                // it draws the same range that getInstancesUri queried.
                drawConfig.setup(context, width, height, time.toMillis(false), startWidgetTime, this.getViewType(), widgetId);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(0);
                drawConfig.draw(context, canvas, row, column, isUserInitiated);
                views.setImageViewBitmap(R.id.image, bitmap);
                if(appWidgetManager == null) {
                    appWidgetManager = AppWidgetManager.getInstance(this.context);
                }

                appWidgetManager.updateAppWidget(widgetId, views);
            } catch (Exception e) {
                // On an exception the whole draw is retried in ARGB_4444, which takes half the
                // memory of ARGB_8888. A failure on this second try is ignored.
                try {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                    String keyStartDay1 = String.format("appwidget%d_start_day_of_week", this.widgetId);
                    int firstDayOfWeek1 = this.prefs.getInt(keyStartDay1, -1);
                    if(firstDayOfWeek1 == -1) {
                        firstDayOfWeek1 = this.prefs.getInt("firstDayOfWeek", 1);
                    }

                    long startWidgetTime1 = this.getWidgetStartMillis(time.toMillis(false), firstDayOfWeek1, widgetId);
                    drawConfig.setup(context, width, height, time.toMillis(false), startWidgetTime1, this.getViewType(), widgetId);
                    Canvas canvas1 = new Canvas(bitmap);
                    canvas1.drawColor(0);
                    drawConfig.draw(context, canvas1, row, column, isUserInitiated);
                    views.setImageViewBitmap(R.id.image, bitmap);
                    if(appWidgetManager == null) {
                        appWidgetManager = AppWidgetManager.getInstance(this.context);
                    }

                    try {
                        appWidgetManager.updateAppWidget(widgetId, views);
                    } catch (Exception updateError) {
                        ;
                    }
                } catch (Exception retryError) {
                    ;
                }
            }

        }

        /**
         * Number of week rows for the widget. Stored type 4 gives 6, any other stored type gives
         * type+1 (so 0 gives one week), and no stored type gives the service's default view type.
         */
        protected int getViewType() {
            String monthType = String.format("appwidget%d_type", this.widgetId);
            int type = this.prefs.getInt(monthType, -1);
            return type != -1?(type == 4?6:type + 1):((CalendarMonthWidgetBaseService)this.context).getDefaultViewType();
        }

        protected Intent getBaseIntent() {
            return ((CalendarMonthWidgetBaseService)this.context).getUpdateIntent();
        }

        /**
         * Month view means exactly six rows; the navigation actions and the title formatting
         * branch on this.
         */
        protected boolean isMonthView() {
            return this.getViewType() == 6;
        }

        protected PendingIntent createActionIntent(Context context, String action, int widgetId) {
            Intent intent = this.getBaseIntent();
            intent.setAction(action);
            intent.putExtra("appWidgetId", widgetId);
            return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * The widget bounds here are the full display size in pixels, used to scale wallpapers and
         * to cap the bitmap for the blurred themes.
         */
        protected int getWidgetWidth() {
            return this.context.getResources().getDisplayMetrics().widthPixels;
        }

        protected int getWidgetHeight() {
            return this.context.getResources().getDisplayMetrics().heightPixels;
        }

        /**
         * Returns the widget width in pixels. A non-zero stored span wins. Otherwise, where widget
         * options are supported, the maximum width is used when orientation equals 2 and the
         * minimum width otherwise. Missing options, or no options support, fall back to the
         * default cell width.
         */
        protected int getCellWidth(int widgetId) {
            String keySpanx = String.format("appwidget%d_spanx", widgetId);
            int spanx = this.prefs.getInt(keySpanx, 0);
            if(spanx == 0) {
                if(CalendarUtils.supportsAppWidgetOptions()) {
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.context);
                    Bundle options = widgetManager.getAppWidgetOptions(widgetId);
                    int minWidth = options.getInt("appWidgetMinWidth");
                    int maxWidth = options.getInt("appWidgetMaxWidth");
                    boolean downscaleToMin = PreferencesKey.isDebugMode();
                    // Both bounds must be non-zero; a widget whose options report 0 for either one
                    // uses the default width.
                    if(minWidth != 0 && maxWidth != 0) {
                        return this.context.getResources().getConfiguration().orientation == 2?this.getCellSizeForWidth(maxWidth, true):this.getCellSizeForWidth(minWidth, false);
                    } else {
                        return this.getDefaultCellWidth();
                    }
                } else {
                    return this.getDefaultCellWidth();
                }
            } else {
                return this.context.getResources().getConfiguration().orientation == 2?this.getCellSizeForWidth(spanx, true):this.getCellSizeForWidth(spanx, false);
            }
        }

        /**
         * Converts a dp size to pixels and returns the pixel value, unless it is at least twice
         * the reference screen dimension, in which case the input is returned unchanged. For
         * example, 300 dp at density 3.0 is 900 px, and 900 / 1080 is 0, so 900 is returned. By
         * contrast, 800 dp gives 2400 / 1080 = 2, so 800 is returned. The first branch measures
         * against widthPixels and the second against the smaller screen dimension.
         */
        protected int getCellSizeForWidth(int spanx, boolean isPortrait) {
            int width = DisplayUtils.dpToPx(this.context, spanx);
            if(isPortrait) {
                int screenWidth1;
                if(this.context.getResources().getDisplayMetrics().widthPixels != 0) {
                    screenWidth1 = width / this.context.getResources().getDisplayMetrics().widthPixels;
                } else {
                    screenWidth1 = 0;
                }

                return screenWidth1 > 1?spanx:width;
            } else {
                int screenWidth2 = this.context.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
                int screenMin = Math.min(screenWidth2, screenHeight);
                if(screenMin != 0) {
                    screenMin = width / screenMin;
                }

                return screenMin > 1?spanx:width;
            }
        }

        /**
         * Height counterpart of getCellWidth, with the option choice reversed: the minimum height
         * when orientation equals 2 and the maximum height otherwise.
         */
        public int getCellHeight(int widgetId) {
            String keySpany = String.format("appwidget%d_spany", widgetId);
            int spany = this.prefs.getInt(keySpany, 0);
            if(spany == 0) {
                if(CalendarUtils.supportsAppWidgetOptions()) {
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.context);
                    Bundle options = widgetManager.getAppWidgetOptions(widgetId);
                    int maxHeight = options.getInt("appWidgetMaxHeight");
                    int minHeight = options.getInt("appWidgetMinHeight");
                    boolean downscaleToMin = PreferencesKey.isDebugMode();
                    if(minHeight != 0 && maxHeight != 0) {
                        return this.context.getResources().getConfiguration().orientation == 2?this.getCellSizeForHeight(minHeight, true):this.getCellSizeForHeight(maxHeight, false);
                    } else {
                        return this.getDefaultCellHeight();
                    }
                } else {
                    return this.getDefaultCellHeight();
                }
            } else {
                return this.context.getResources().getConfiguration().orientation == 2?this.getCellSizeForHeight(spany, true):this.getCellSizeForHeight(spany, false);
            }
        }

        /**
         * Same rule as getCellSizeForWidth, except that the first branch compares with
         * heightPixels and the second with the larger screen dimension.
         */
        protected int getCellSizeForHeight(int spany, boolean isPortrait) {
            int height = DisplayUtils.dpToPx(this.context, spany);
            if(isPortrait) {
                int screenHeight1;
                if(this.context.getResources().getDisplayMetrics().heightPixels != 0) {
                    screenHeight1 = height / this.context.getResources().getDisplayMetrics().heightPixels;
                } else {
                    screenHeight1 = 0;
                }

                return screenHeight1 > 1?spany:height;
            } else {
                int screenHeight2 = this.context.getResources().getDisplayMetrics().widthPixels;
                int screenWidth = this.context.getResources().getDisplayMetrics().heightPixels;
                int screenMin = Math.max(screenHeight2, screenWidth);
                if(screenMin != 0) {
                    screenMin = height / screenMin;
                }

                return screenMin > 1?spany:height;
            }
        }

        /**
         * Delegates to the service, so a subclass overriding getWidgetStartTime changes how every
         * period is aligned to its grid.
         */
        protected long getWidgetStartMillis(long time, int firstDayOfWeek, int widgetId) {
            return ((CalendarMonthWidgetBaseService)this.context).getWidgetStartTime(time, firstDayOfWeek, widgetId);
        }

        /**
         * End of the queried and formatted range: viewType weeks after the start, less one second,
         * so the first instant of the next period is excluded.
         */
        protected long getRangeEnd(long startRange) {
            return startRange + (long)this.getViewType() * 7L * 86400000L - 1000L;
        }

        protected int getDefaultCellHeight() {
            return ((CalendarMonthWidgetBaseService)this.context).getDefaultCellHeight();
        }

        protected int getDefaultCellWidth() {
            return ((CalendarMonthWidgetBaseService)this.context).getDefaultCellWidth();
        }

        /**
         * Computes the next midnight twice, once in the device default timezone and once in the
         * calendar timezone, and returns the earlier instant, so the alarm fires no later than
         * either day change. Setting the timezone and calling setToNow again refills the fields as
         * local time in that zone before the day is moved forward.
         */
        private static long getEarliestMidnight(String timezone) {
            Time time = new Time();
            time.setToNow();
            ++time.monthDay;
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            long systemMidnight = time.normalize(true);
            time.timezone = timezone;
            time.setToNow();
            ++time.monthDay;
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            long calendarMidnight = time.normalize(true);
            return Math.min(systemMidnight, calendarMidnight);
        }

        /**
         * Builds the title for views other than month, spanning the grid start to the range end.
         * The 1-based first-day preference is lowered by 1 to compare with Time.weekDay. startTime
         * is walked back to that weekday and only decides whether the range crosses a month, which
         * switches the format flags. The shared builder is emptied first because the formatter
         * appends to it.
         */
        private String formatWeekRange(Time time, StringBuilder timeBuilder, Formatter formatter) {
            String keyStartDay = String.format("appwidget%d_start_day_of_week", this.widgetId);
            int firstDayOfWeek = this.prefs.getInt(keyStartDay, -1);
            if(firstDayOfWeek == -1) {
                firstDayOfWeek = this.prefs.getInt("firstDayOfWeek", 1);
            }

            firstDayOfWeek -= 1;
            long currentTime = CalendarTimeUtils.getMillis(time, this.timezone);
            long start = getWidgetStartMillis(currentTime, firstDayOfWeek + 1, this.widgetId);
            long end = getRangeEnd(start);
            Time startTime = new Time(this.timezone);
            startTime.set(start);
            startTime.second = 0;
            startTime.minute = 0;
            startTime.hour = 0;
            int dayDiff = startTime.weekDay - firstDayOfWeek;
            if(dayDiff != 0) {
                if(dayDiff < 0) {
                    dayDiff += 7;
                }

                startTime.monthDay -= dayDiff;
                startTime.normalize(true);
            }

            Time endTime = new Time(this.timezone);
            endTime.set(end);
            int formatFlags = 24;
            if(startTime.month != endTime.month) {
                formatFlags = 65560;
            }

            timeBuilder.setLength(0);
            return DateUtils.formatDateRange(this.context, formatter, start, end, formatFlags, this.timezone).toString();
        }

        /**
         * Returns the stored period start in milliseconds, or the current time when none is
         * stored; buildViews uses it for the title and its click target.
         */
        private long getStartMillis() {
            Time selectedTime = new Time(this.timezone);
            long startMillis = this.prefs.getLong(Integer.toString(this.widgetId) + ".startTime", -1L);
            if(startMillis == -1L) {
                selectedTime.setToNow();
            } else {
                selectedTime.set(startMillis);
            }

            return CalendarTimeUtils.getMillis(selectedTime, this.timezone);
        }
    }
}
