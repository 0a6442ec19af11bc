/*
 * Renders a month-grid calendar widget into a bitmap on an AsyncTask and pushes it to the home
 * screen through RemoteViews. The constructor copies everything it needs from a WidgetState and
 * builds a MonthView with this widget's saved settings. onPreExecute may first draw an event-less
 * placeholder with a loader spinner. doInBackground then loads event instances and refreshes a
 * blurred wallpaper bitmap. onPostExecute either redraws the full widget or handles a day tap,
 * then arms a midnight alarm. Wallpaper bitmaps and their refresh times live in two static maps
 * shared by every task and guarded by a lock on bitmapCache.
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
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.jalvivex.calendar.common.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.calendar.WidgetSettings;
import app.calendar.WidgetState;
import app.calendar.event.EventRecord;
import app.calendar2.JulianDayUtils;
import app.theme.AppUtils;
import app.theme.CalendarHelper;
import app.theme.DensityHelper;
import app.theme.EventListReader;
import app.widget2.WallpaperBitmaps;
import app.widget2.WidgetEventSource;
import app.widget2.WidgetPrefs;
import calendar.view.MonthView;

/**
 * One instance serves one update of one widget. Fields are filled in the constructor and in
 * doInBackground, and read on the UI thread in onPreExecute and onPostExecute.
 */
public class WidgetUpdateTask extends AsyncTask {

    /**
     * Blurred wallpaper bitmap per widget id, shared by all tasks. A null value means the next
     * background run rebuilds it. The map is also the lock for lastUpdateTimes.
     */
    static private HashMap bitmapCache = new HashMap();
    /**
     * Wall-clock millis of the last successful wallpaper rebuild per widget id. It is read and
     * written only while holding the bitmapCache lock.
     */
    static private HashMap lastUpdateTimes = new HashMap();
    /**
     * Instant of the tapped day. It is used by isFreeDay and sent to the opened activities.
     */
    private long selectedTime;
    /**
     * Taken from config.weekCount and passed unchanged to renderer.init.
     */
    private int dayOffset;
    private WidgetState config;
    private int widgetId;
    private Context context;
    /**
     * Device width from the config. For themes 7 and 8 it caps the bitmap width in renderWidget.
     */
    private int maxSize;
    private int width, height;
    private String timeZone;
    /**
     * Start time for the grid; -1 means use the current time.
     */
    private long overrideTime;
    /**
     * True only when the primary RemoteViews exists; onPreExecute needs this before drawing the
     * placeholder.
     */
    private boolean ready = false;
    /**
     * Range for the event-instance query. startTime is also passed to renderer.init.
     */
    private long startTime, endTime;
    /**
     * Set on the worker thread in loadInBackground and read on the UI thread by updateWidget. It
     * stays null if the query throws.
     */
    private List events;
    private MonthView renderer;
    /**
     * remoteViews carries the placeholder (partial update) and remoteViewsAlt the final full
     * update.
     */
    private RemoteViews remoteViews, remoteViewsAlt;
    private AppWidgetManager widgetManager;
    private SharedPreferences prefs;

    /**
     * Runs on the caller's thread. Settings are loaded here so that applyTheme, isFreeDay and
     * renderWidget all see one snapshot of this widget's MonthView configuration.
     */
    public WidgetUpdateTask(Context context, WidgetState config) {
        super();
        this.context = context;
        this.prefs = AppUtils.getPreferences(context);
        this.config = config;
        this.remoteViews = config.remoteViews;
        this.remoteViewsAlt = config.remoteViewsAlt;
        this.widgetId = config.appWidgetId;
        this.overrideTime = config.startTimeInMillis;

        this.startTime = config.begin;
        this.endTime = config.end;
        this.selectedTime = config.selectedTimeInMillis;
        this.timeZone = config.timezone;
        this.dayOffset = config.weekCount;
        this.width = config.widgetWidth;
        this.height = config.widgetHeight;
        this.maxSize = config.deviceWidth;
        this.widgetManager = config.appWidgetManager;

        renderer = new MonthView();
        renderer.settings = WidgetPrefs.loadMonthConfig(context, null, widgetId);

        // Without remoteViews the placeholder pass in onPreExecute is skipped.
        this.ready = (remoteViews != null);
    }

    /**
     * Stores null rather than removing the key. cachedBitmap returns null either way, so the next
     * loadInBackground sees b2 true and rebuilds the wallpaper. lastUpdateTimes is left untouched.
     */
    public static void invalidate(int appWidgetId) {
        synchronized (bitmapCache) {
            bitmapCache.put(appWidgetId, null);
        }
    }

    /**
     * May return null when no wallpaper was built yet or after invalidate. The null reaches
     * applyTheme as the theme 7/8 background.
     */
    private Bitmap cachedBitmap() {
        synchronized (bitmapCache) {
            return (Bitmap) bitmapCache.get(widgetId);
        }
    }

    /**
     * Placeholder pass on the UI thread, before events are loaded. It applies the theme to
     * remoteViews, draws the grid with no events and no highlight (row and column -1), and keeps
     * the loader visible. renderWidget then sends it as a partial update.
     */
    private void updateView() {
        java.util.Calendar utcTime = java.util.Calendar.getInstance();
        utcTime.setTimeInMillis(System.currentTimeMillis());

        java.util.Calendar startTime = java.util.Calendar.getInstance(TimeZone.getTimeZone(timeZone));

        // The -1 sentinel selects the current instant; otherwise the grid is anchored at the
        // configured start.
        if (overrideTime == -1)
            startTime.setTimeInMillis(System.currentTimeMillis());
        else
            startTime.setTimeInMillis(overrideTime);


        int theme = applyTheme(remoteViews, cachedBitmap());

        // Guarantees the placeholder grid is drawn without event data, whatever the renderer held.
        renderer.setEvents(null);

        setLoaderVisibility(remoteViews, true);

        renderWidget(context, renderer, startTime, remoteViews, widgetManager, -1, -1, false, theme, widgetId, true);
    }

    /**
     * Returns the next 00:00 in the given zone. Calendar is lenient, so adding one to DAY_OF_MONTH
     * rolls over correctly; for example, the 31st becomes the 1st of the next month, and the last
     * day of a year moves into the next year. The millisecond field is not cleared.
     */
    private static long nextMidnightMillis(String tz) {
        java.util.Calendar midnight = java.util.Calendar.getInstance(TimeZone.getTimeZone(tz));
        midnight.setTimeInMillis(System.currentTimeMillis());
        midnight.set(java.util.Calendar.DAY_OF_MONTH, midnight.get(java.util.Calendar.DAY_OF_MONTH) + 1);
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        return midnight.getTimeInMillis();
    }

    /**
     * Returns true when no event touches the day starting at day's instant, and also when events
     * is null. All-day events are matched by Julian day. Timed events are matched by overlap with
     * a 24-hour window, optionally narrowed to the visible hours. The first event that survives
     * every filter makes the day busy.
     */
    private boolean isFreeDay(List events, java.util.Calendar day) {
        if (events == null)
            return true;

        long st = day.getTimeInMillis();
        int dayJulian = JulianDayUtils.getDayNumber(day);
        // Window end is one second short of a full day. With st at 00:00:00, et is 23:59:59 on the
        // same day.
        long et = st + DateUtils.DAY_IN_MILLIS - DateUtils.SECOND_IN_MILLIS;

        int size = events.size();
        // Created lazily in the widget zone and reused for both hour checks, so one Calendar
        // serves all events.
        java.util.Calendar endTime = null;

        for (int i = 0; i < size; i++) {
            EventRecord event = (EventRecord) events.get(i);
            boolean allDay = event.isAllday();

            if (allDay) {
                // All-day times are converted with a zero offset, so they count as UTC day
                // boundaries. Example: begin day 100 and end day 103 make days 100, 101 and 102
                // busy; day 103 is free because the end is exclusive.
                int beginDay = Time.getJulianDay(event.getBegin(), 0);
                // beginDay is inclusive, endDay is exclusive
                if (beginDay == dayJulian) {
                    return false;
                } else if (beginDay <= dayJulian) {
                    int endDay = Time.getJulianDay(event.getEnd(), 0);
                    if (endDay > dayJulian) {
                        // the day lies between beginDay and endDay
                        return false;
                    }
                }
                continue;
            }

            // The event starts after this day's window.
            if (event.getBegin() > et)
                continue;

            // The event ends at or before the window start. An event ending exactly at st, such as
            // one finishing at midnight, does not mark the following day.
            if (event.getBegin() < st && event.getEnd() <= st)
                continue;

            // with limited visible hours, events outside them do not count
            if (renderer.settings.showVisibleHoursOnly) {
                if (endTime == null)
                    endTime = java.util.Calendar.getInstance(TimeZone.getTimeZone(timeZone));

                // event ends before the visible start time of that day
                endTime.setTimeInMillis(event.getEnd());
                // Example with startHour 8 and startMinute 0: an event ending 07:30 on this day is
                // skipped, one ending 08:00 is skipped by the equal-hour branch, and one ending
                // 08:01 counts. An end on another day is not skipped here.
                if (endTime.get(java.util.Calendar.HOUR_OF_DAY) < renderer.settings.startHour) {
                    int eventEndJulianDay = JulianDayUtils.getDayNumber(endTime);
                    if (eventEndJulianDay == dayJulian)
                        continue;
                } else if (endTime.get(java.util.Calendar.HOUR_OF_DAY) == renderer.settings.startHour
                        && endTime.get(java.util.Calendar.MINUTE) <= renderer.settings.startMinute) {
                    int eventEndJulianDay = JulianDayUtils.getDayNumber(endTime);
                    if (eventEndJulianDay == dayJulian)
                        continue;
                }

                // event starts after the visible end time of that day
                if (event.getBegin() >= st) {
                    endTime.setTimeInMillis(event.getBegin());
                    // Despite its name, this local holds the last visible hour from
                    // getVisibleEndHour.
                    int startHour = renderer.settings.getVisibleEndHour();
                    // Example with visible end hour 20 and endMinute 0: events beginning 21:15 or
                    // 20:00 on this day are skipped, and one beginning 19:59 counts.
                    if (endTime.get(java.util.Calendar.HOUR_OF_DAY) > startHour) {
                        int eventBeginJulianDay = JulianDayUtils.getDayNumber(endTime);
                        if (eventBeginJulianDay == dayJulian)
                            continue;
                    } else if (endTime.get(java.util.Calendar.HOUR_OF_DAY) == startHour
                            && endTime.get(java.util.Calendar.MINUTE) >= renderer.settings.endMinute) {
                        int eventEndJulianDay = JulianDayUtils.getDayNumber(endTime);
                        if (eventEndJulianDay == dayJulian)
                            continue;
                    }
                }
            }

            // A timed event that overlaps the window and passed the visible-hours filters makes
            // the day busy.
            return false;
        }
        return true;
    }

    /**
     * Cells zero, seven … thirtyfive form the first column of the six-row, seven-column grid.
     * Whether that column is Sunday or Saturday depends on startDayOfWeek in applyTheme.
     */
    private void setSundayVisibility(RemoteViews remoteViews, int visibility) {
        remoteViews.setViewVisibility(R.id.zero, visibility);
        remoteViews.setViewVisibility(R.id.seven, visibility);
        remoteViews.setViewVisibility(R.id.fourteen, visibility);
        remoteViews.setViewVisibility(R.id.twentyone, visibility);
        remoteViews.setViewVisibility(R.id.twentyeight, visibility);
        remoteViews.setViewVisibility(R.id.thirtyfive, visibility);
    }

    /**
     * Second grid column (cells 1, 8 … 36). applyTheme hides it only when the week starts on
     * Saturday.
     */
    private void setMondayVisibility(RemoteViews remoteViews, int visibility) {
        remoteViews.setViewVisibility(R.id.one, visibility);
        remoteViews.setViewVisibility(R.id.eight, visibility);
        remoteViews.setViewVisibility(R.id.fifteen, visibility);
        remoteViews.setViewVisibility(R.id.twentytwo, visibility);
        remoteViews.setViewVisibility(R.id.twentynine, visibility);
        remoteViews.setViewVisibility(R.id.thirtysix, visibility);
    }

    /**
     * Last grid column (cells 6, 13 … 41).
     */
    private void setSaturdayVisibility(RemoteViews remoteViews, int visibility) {
        remoteViews.setViewVisibility(R.id.six, visibility);
        remoteViews.setViewVisibility(R.id.thirteen, visibility);
        remoteViews.setViewVisibility(R.id.twenty, visibility);
        remoteViews.setViewVisibility(R.id.twentyseven, visibility);
        remoteViews.setViewVisibility(R.id.thirtyfour, visibility);
        remoteViews.setViewVisibility(R.id.fortyone, visibility);
    }

    /**
     * Sixth grid column (cells 5, 12 … 40). It is hidden only for weeks that start on neither
     * Sunday nor Saturday.
     */
    private void setFridayVisibility(RemoteViews remoteViews, int visibility) {
        remoteViews.setViewVisibility(R.id.five, visibility);
        remoteViews.setViewVisibility(R.id.twelve, visibility);
        remoteViews.setViewVisibility(R.id.nineteen, visibility);
        remoteViews.setViewVisibility(R.id.twentysix, visibility);
        remoteViews.setViewVisibility(R.id.thirtythree, visibility);
        remoteViews.setViewVisibility(R.id.forty, visibility);
    }

    /**
     * Worker-thread step. It queries instances in [startTime, endTime], hands the records to the
     * renderer, then refreshes the wallpaper if needed. Any exception is swallowed, and it always
     * returns null, so onPostExecute receives a null Canvas.
     */
    protected Canvas loadInBackground(String... params) {
        try {

            WidgetEventSource eSource = new WidgetEventSource(context, widgetId);
            Cursor cursor = eSource.queryInstances(startTime, endTime);
            events = EventListReader.readEvents(context, cursor);

            renderer.setEvents(events);


            // -1 stands for never refreshed, which makes the one-hour test below true.
            long lastUpdate = -1;
            // Read under the bitmapCache lock because other tasks write lastUpdateTimes inside the
            // same lock.
            synchronized (bitmapCache) {
                if (lastUpdateTimes.get(widgetId) != null)
                    lastUpdate = (Long) lastUpdateTimes.get(widgetId);
            }

            // 60 * 60 * 1000 = 3,600,000 ms. A wallpaper built 40 minutes ago with a non-null
            // cache entry is kept.
            boolean b1 = (System.currentTimeMillis() - lastUpdate) >= 60 * 60 * 1000;
            boolean b2 = (cachedBitmap() == null);

            // Uses config.theme, not the loaded settings. The map and timestamp change only when a
            // usable bitmap comes back, so a failed build is retried on the next run.
            if ((config.theme >= 7) && (b1 || b2)) {
                Bitmap bmp = WallpaperBitmaps.createBlurredWallpaper(context, widgetId, width, height);
                if (bmp != null && !bmp.isRecycled()) {
                    synchronized (bitmapCache) {
                        bitmapCache.put(widgetId, bmp);
                        lastUpdateTimes.put(widgetId, System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Sets every theme-dependent view property on the given RemoteViews, along with the renderer's
     * text sizes, paddings and alpha. It returns the settings' theme id, which renderWidget uses
     * for size capping. btm is only placed into views for themes 7 and 8.
     */
    protected int applyTheme(RemoteViews remoteViews, Bitmap btm) {
        int theme, row;

        WidgetSettings s = renderer.settings;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // scaledDensity includes the user's font scale. A setting of 12 with scaledDensity 2.0
        // gives 24 px, and -1 keeps the resource size.
        float densityScale = metrics.scaledDensity;

        float fontSize = context.getResources().getDimensionPixelSize(com.jalvivex.calendar.common.R.dimen.calendar_content_size);
        if (s.titleSize != -1) {
            fontSize = s.titleSize * densityScale;
        }
        renderer.eventTextSize = fontSize;

        float dateFontSize = context.getResources().getDimensionPixelSize(R.dimen.calendar_date_size);
        if (s.dateSize != -1) {
            dateFontSize = s.dateSize * densityScale;
        }
        renderer.textSize = dateFontSize;

        if (s.showWeekNumber) {
            remoteViews.setViewVisibility(R.id.weeknumber, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.weeknumber, View.GONE);
        }

        remoteViews.setViewVisibility(R.id.widget_blank_body, View.GONE);

        theme = s.theme;
        // The skin overlay sits above the wallpaper only in the two wallpaper themes. Every other
        // theme hides it.
        if (theme == 7 || theme == 8) {
            remoteViews.setViewVisibility(R.id.skin, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.skin, View.GONE);
        }

        // The stored alpha is inverted: 0 gives 255 (opaque) and 255 gives 0 (fully transparent).
        // The value is shared by the background views and the renderer.
        renderer.colorAlpha = 255 - s.alpha;

        renderer.setIgnoreLayoutDirection(s.useLtr);

        // The footer is hidden here for every theme; case 1 repeats it.
        remoteViews.setViewVisibility(com.jalvivex.calendar.common.R.id.footerBg, View.GONE);


        // A theme id outside 0–8 matches no case, so the bg and headerBg visibility, paddings and
        // renderer alpha are left unchanged.
        switch (theme) {
            case 0: {
                // header only, with header transparency

                // clear main background
                remoteViews.setViewVisibility(R.id.bg, View.GONE);

                // show header
                remoteViews.setViewVisibility(R.id.headerBg, View.VISIBLE);

                // light header background
                remoteViews.setImageViewResource(R.id.headerBg, WidgetPrefs.whiteHeaderForRadius(s.headerRadius));
                // Paddings are in pixels; the other themes convert dp with DensityHelper.
                renderer.setLeftPadding(0);
                renderer.setBottomPadding(0);

                // header text color
                remoteViews.setTextColor(R.id.title, s.headerTextColor);

                // apply header transparency
                remoteViews.setInt(R.id.headerBg, "setAlpha", renderer.colorAlpha);

                // no need to change text alpha here
                renderer.setAlpha(255);
            }
            break;

            // The drawable id comes from a per-widget preference (default colorboard_blue) and is
            // mapped through getThemeDrawable for theme 1 and the double-line layout.
            case 1: {
                // colorboard background and header
                String resName =
                        String.format("appwidget%d_header_resource", widgetId);
                // The key is built from the widget id, so each widget keeps its own colour choice.
                int resId = prefs.getInt(resName, R.drawable.colorboard_blue);
                resId = EventListReader.getThemeDrawable(resId, 1, renderer.settings.useDoubleLineHeader);
                remoteViews.setImageViewResource(R.id.bg, resId);
                remoteViews.setViewVisibility(R.id.headerBg, View.GONE);

                remoteViews.setViewVisibility(com.jalvivex.calendar.common.R.id.footerBg, View.GONE);
                // header text color
                remoteViews.setTextColor(R.id.title, s.headerTextColor);
                renderer.setLeftPadding(0);
                renderer.setBottomPadding(DensityHelper.dpToPx(context, 1));

                // apply colorboard transparency
                remoteViews.setViewVisibility(R.id.bg, View.VISIBLE);
                remoteViews.setInt(R.id.bg, "setAlpha", renderer.colorAlpha);

                // text alpha
                renderer.setAlpha(127);
            }
            break;

            case 2: {
                // whiteframe background
                String resName =
                        String.format("appwidget%d_header_resource", widgetId);
                // Same per-widget key as theme 1, but with a whiteframe default and theme index 2.
                int resId = prefs.getInt(resName, R.drawable.whiteframe_blue);
                resId = EventListReader.getThemeDrawable(resId, 2, renderer.settings.useDoubleLineHeader);
                remoteViews.setImageViewResource(R.id.bg, resId);

                // hide header
                remoteViews.setViewVisibility(R.id.headerBg, View.GONE);
                // header text color
                remoteViews.setTextColor(R.id.title, s.headerTextColor);

                renderer.setLeftPadding(0);
                renderer.setBottomPadding(DensityHelper.dpToPx(context, 1));

                // apply whiteframe transparency
                remoteViews.setViewVisibility(R.id.bg, View.VISIBLE);
                remoteViews.setInt(R.id.bg, "setAlpha", renderer.colorAlpha);

                // text alpha
                renderer.setAlpha(127);
            }
            break;

            case 3: {
                // darkness background
                if (renderer.settings.useDoubleLineHeader)
                    remoteViews.setImageViewResource(R.id.bg, R.drawable.darkness_double_line);
                else
                    remoteViews.setImageViewResource(R.id.bg, R.drawable.darkness);

                remoteViews.setViewVisibility(R.id.headerBg, View.GONE);
                renderer.setLeftPadding(DensityHelper.dpToPx(context, 3));
                renderer.setBottomPadding(DensityHelper.dpToPx(context, 4));
                remoteViews.setTextColor(R.id.title, s.headerTextColor);

                // apply darkness transparency
                remoteViews.setViewVisibility(R.id.bg, View.VISIBLE);
                remoteViews.setInt(R.id.bg, "setAlpha", renderer.colorAlpha);

                // text alpha
                renderer.setAlpha(127);
            }
            break;

            case 4: {
                // brightness background
                if (renderer.settings.useDoubleLineHeader)
                    remoteViews.setImageViewResource(R.id.bg, R.drawable.brightness_double_line);
                else
                    remoteViews.setImageViewResource(R.id.bg, R.drawable.brightness);

                remoteViews.setViewVisibility(R.id.headerBg, View.GONE);
                remoteViews.setTextColor(R.id.title, s.headerTextColor);

                // Uses the fractional dp variant, 2.8 dp, unlike the whole-dp paddings of the
                // other themes.
                renderer.setLeftPadding(DensityHelper.dpToPxPrecise(context, 2.8));
                renderer.setBottomPadding(DensityHelper.dpToPx(context, 4));

                // apply brightness transparency
                remoteViews.setViewVisibility(R.id.bg, View.VISIBLE);
                remoteViews.setInt(R.id.bg, "setAlpha", renderer.colorAlpha);

                // text alpha
                renderer.setAlpha(127);
            }
            break;

            case 5: {
                // modern background
                if (renderer.settings.useDoubleLineHeader)
                    remoteViews.setImageViewResource(R.id.bg, R.drawable.modern_double_line);
                else
                    remoteViews.setImageViewResource(R.id.bg, R.drawable.modern);
                remoteViews.setViewVisibility(R.id.headerBg, View.GONE);
                renderer.setLeftPadding(0);
                renderer.setBottomPadding(DensityHelper.dpToPx(context, 6));
                remoteViews.setTextColor(R.id.title, s.headerTextColor);

                // apply modern transparency
                remoteViews.setViewVisibility(R.id.bg, View.VISIBLE);
                remoteViews.setInt(R.id.bg, "setAlpha", renderer.colorAlpha);

                // text alpha
                renderer.setAlpha(255);
            }
            break;

            case 6: {
                // classic background
                if (renderer.settings.useDoubleLineHeader)
                    remoteViews.setImageViewResource(R.id.bg, R.drawable.classic_double_line);
                else
                    remoteViews.setImageViewResource(R.id.bg, R.drawable.classic);

                remoteViews.setViewVisibility(R.id.headerBg, View.GONE);
                renderer.setLeftPadding(0);
                renderer.setBottomPadding(DensityHelper.dpToPx(context, 7));
                remoteViews.setTextColor(R.id.title, s.headerTextColor);

                // apply classic transparency
                remoteViews.setViewVisibility(R.id.bg, View.VISIBLE);
                remoteViews.setInt(R.id.bg, "setAlpha", renderer.colorAlpha);

                // text alpha
                renderer.setAlpha(255);
            }
            break;

            // The wallpaper bitmap from the cache goes under the skin. Themes 7 and 8 do not call
            // renderer.setAlpha, so text alpha stays at the renderer's current value.
            case 7: {
                // translucent background with text and alpha per user settings

                // wallpaper background
                remoteViews.setImageViewBitmap(R.id.bg, btm);

                if (renderer.settings.useDoubleLineHeader)
                    remoteViews.setImageViewResource(R.id.skin, R.drawable.translucent_double_line);
                else
                    remoteViews.setImageViewResource(R.id.skin, R.drawable.translucent);

                // no header with this theme
                remoteViews.setViewVisibility(R.id.headerBg, View.GONE);

                // Reads the header colour through renderer.settings; this is the same object as s.
                remoteViews.setTextColor(R.id.title, renderer.settings.headerTextColor);

                // apply general transparency
                remoteViews.setInt(R.id.bg, "setAlpha", renderer.colorAlpha);
                // apply background skin transparency
                remoteViews.setInt(R.id.skin, "setAlpha", renderer.colorAlpha);

                // ensure that main background is visible
                remoteViews.setViewVisibility(R.id.bg, View.VISIBLE);

                renderer.setLeftPadding(0);
                renderer.setBottomPadding(DensityHelper.dpToPx(context, 1));
            }
            break;

            // Same as theme 7 except for the dark skin drawables.
            case 8: {
                // translucent background with text and alpha per user settings,
                // with a dark skin

                // wallpaper background
                remoteViews.setImageViewBitmap(R.id.bg, btm);

                if (renderer.settings.useDoubleLineHeader)
                    remoteViews.setImageViewResource(R.id.skin, R.drawable.translucent_dark_double_line);
                else
                    remoteViews.setImageViewResource(R.id.skin, R.drawable.translucent_dark);

                // no header with this theme
                remoteViews.setViewVisibility(R.id.headerBg, View.GONE);
                remoteViews.setTextColor(R.id.title, renderer.settings.headerTextColor);

                // apply general transparency
                remoteViews.setInt(R.id.bg, "setAlpha", renderer.colorAlpha);
                // apply background skin transparency
                remoteViews.setInt(R.id.skin, "setAlpha", renderer.colorAlpha);

                // ensure that main background is visible
                remoteViews.setViewVisibility(R.id.bg, View.VISIBLE);

                renderer.setLeftPadding(0);
                renderer.setBottomPadding(DensityHelper.dpToPx(context, 1));
            }
            break;
        }

        // Applied after the switch for every theme, although only theme 0 shows headerBg.
        int color = s.headerColor;

        // header background tint
        remoteViews.setInt(R.id.headerBg, "setColorFilter", color);

        // control button color
        remoteViews.setInt(R.id.next, "setColorFilter", s.headerTextColor);
        // The navigation, settings and today icons are tinted with the header text colour so they
        // match the title.
        remoteViews.setInt(R.id.prev, "setColorFilter", s.headerTextColor);

        remoteViews.setInt(R.id.setting, "setColorFilter", s.headerTextColor);
        remoteViews.setInt(R.id.today, "setColorFilter", s.headerTextColor);

        // startDayOfWeek uses Calendar numbering: 1 is Sunday and 7 is Saturday, and any other
        // value is laid out as a Monday start. Each branch also forces the other two edge columns
        // visible, so changing the start day cannot leave a stale hidden column.
        row = s.startDayOfWeek;

        // show or hide the weekend columns, depending on where the week starts

        if (row == 1) {
            // first column follows showSunday, last column follows showSaturday
            if (!s.showSunday) {
                setSundayVisibility(remoteViews, View.GONE);
            } else {
                setSundayVisibility(remoteViews, View.VISIBLE);
            }

            if (!s.showSaturday) {
                setSaturdayVisibility(remoteViews, View.GONE);
            } else {
                setSaturdayVisibility(remoteViews, View.VISIBLE);
            }

            // With a Sunday start, the second and sixth columns are weekdays and always shown.
            setMondayVisibility(remoteViews, View.VISIBLE);
            setFridayVisibility(remoteViews, View.VISIBLE);
        } else if (row == 7) {
            // first column follows showSaturday, second column follows showSunday
            if (!s.showSaturday) {
                setSundayVisibility(remoteViews, View.GONE);
            } else {
                setSundayVisibility(remoteViews, View.VISIBLE);
            }

            if (!s.showSunday) {
                setMondayVisibility(remoteViews, View.GONE);
            } else {
                setMondayVisibility(remoteViews, View.VISIBLE);
            }

            // With a Saturday start, the last two columns are weekdays.
            setFridayVisibility(remoteViews, View.VISIBLE);
            setSaturdayVisibility(remoteViews, View.VISIBLE);
        } else {
            // sixth column follows showSaturday, last column follows showSunday
            if (!s.showSaturday) {
                setFridayVisibility(remoteViews, View.GONE);
            } else {
                setFridayVisibility(remoteViews, View.VISIBLE);
            }

            if (!s.showSunday) {
                setSaturdayVisibility(remoteViews, View.GONE);
            } else {
                setSaturdayVisibility(remoteViews, View.VISIBLE);
            }

            // With a Monday start, the first two columns are weekdays.
            setSundayVisibility(remoteViews, View.VISIBLE);
            setMondayVisibility(remoteViews, View.VISIBLE);
        }
        return theme;
    }

    /**
     * Worker-thread entry point; it forwards to loadInBackground.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return loadInBackground((String[]) params);
    }

    /**
     * Draws the month into a new bitmap and sends it. showLoader true means a partial update that
     * keeps the loader; false hides the loader and replaces the whole widget. An oversize
     * rejection lowers a stored per-widget scale factor and broadcasts an update request to retry.
     */
    protected void renderWidget(Context context, MonthView renderer,
                                java.util.Calendar time, RemoteViews remoteViews,
                                AppWidgetManager widgetManager, int row, int column,
                                boolean isHighlighted, int theme, int appWidgetId,
                                boolean showLoader) {
        int wDpi = width, hDpi = height;

        // Subtracts 48 dp when useDoubleLineHeader is set, otherwise 32 dp, from the height the
        // grid may use.
        hDpi -= DensityHelper.dpToPx(context, renderer.settings.useDoubleLineHeader ? 48 : 32);

        if ((theme == 7) || (theme == 8)) {
            // Caps wallpaper themes at the device width. For width 1200 and maxSize 1080 the
            // factor is about 1.11, giving width 1080, and a height of 600 becomes 540. The
            // compound division truncates back to int.
            float factor = wDpi / (float) maxSize;

            if (factor > 1f) {
                wDpi /= factor;
                hDpi /= factor;
            }
        }
        // The placeholder pass keeps the loader; the final pass hides it before sending.
        if (!showLoader)
            setLoaderVisibility(remoteViews, false);
        // Skips drawing when the header reserve leaves no positive height, or the width is zero.
        if (wDpi > 0 && hDpi > 0) {
            try {
                Bitmap btm;
                String resName =
                        String.format("appwidget%d_scale_factor", widgetId);
                // -1 means no shrink has been stored yet. Otherwise both sides are multiplied, so
                // 0.97 turns 1000×500 into 970×485.
                float factor = prefs.getFloat(resName, -1);
                if (factor != -1) {
                    wDpi *= factor;
                    hDpi *= factor;
                }
                // The 2-byte RGB_565 format is chosen only for theme 0 with stored alpha 0; every
                // other case keeps the 4-byte ARGB_8888 so transparency survives.
                if (renderer.settings.theme == 0 && renderer.settings.alpha == 0) {
                    btm = Bitmap.createBitmap(wDpi, hDpi,
                            Bitmap.Config.RGB_565);
                } else {
                    btm = Bitmap.createBitmap(wDpi, hDpi,
                            Bitmap.Config.ARGB_8888);
                }
                try {
                    long time1 = time.getTimeInMillis();
                    // The renderer gets the anchor instant plus the query start field, not the
                    // local startTime of the callers.
                    renderer.init(context, wDpi, hDpi, time1, startTime, dayOffset, appWidgetId);
                    Canvas canvas = new Canvas(btm);
                    canvas.drawColor(Color.TRANSPARENT);
                    renderer.drawWithHighlight(context, canvas, row, column, isHighlighted);

                    remoteViews.setImageViewBitmap(R.id.image, btm);
                    // partiallyUpdateAppWidget merges into the current views; updateAppWidget
                    // replaces them.
                    if (showLoader) {
                        widgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
                    } else
                        widgetManager.updateAppWidget(appWidgetId, remoteViews);
                } catch (IllegalArgumentException e) {
                    {
                        // bitmap too large for RemoteViews: shrink it and ask for a redraw
                        if (e.getMessage() != null && e.getMessage().contains("RemoteViews for widget update exceeds")) {
                            // Each rejection lowers the factor by 0.01 from a first value of 0.99.
                            // Three failures give 0.99, 0.98 and 0.97, and the value persists
                            // across updates.
                            factor = prefs.getFloat(resName, -1);
                            if (factor == -1)
                                factor = .99f;
                            else {
                                factor -= .01f;
                            }
                            // apply() writes asynchronously; the value is in the in-memory
                            // preferences before the broadcast below.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putFloat(resName, factor);
                            editor.apply();

                            Intent i = new Intent();
                            try {
                                // config.title is treated as a fully qualified class name for the
                                // update broadcast. If the class cannot be loaded, no retry is
                                // requested.
                                Class<?> cls = Class.forName(config.title);
                                i.setClass(context, cls);
                                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                context.sendBroadcast(i);
                            } catch (Exception exc) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the calendar's day view at selectedTime. An existing config.viewIntent is reused and
     * its action, flags, type and data are overwritten. Launch failures are ignored.
     */
    protected void openEvent() {
        Intent intent = config.viewIntent;
        if (intent == null) {
            intent = new Intent();
        }

        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setType("vnd.android.cursor.item/event");

        java.util.Calendar time = java.util.Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        time.setTimeInMillis(selectedTime);

        // The same instant goes both in the selectedTime extra and as the trailing id of the time
        // path.
        Uri.Builder builder = CalendarHelper.getBaseUri().buildUpon();
        builder.appendPath("time");
        long timeInMillis = time.getTimeInMillis();
        intent.putExtra("selectedTime", timeInMillis);
        ContentUris.appendId(builder, timeInMillis);
        intent.setData(builder.build());
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Starts event creation with begin, end and all-day taken from config.eventSource, reusing
     * config.editIntent when set. The duration extra is end minus begin; for example, 10:00 to
     * 11:00 gives 3,600,000.
     */
    protected void createEvent(java.util.Calendar time) {
        Intent intent = config.editIntent;
        if (intent == null) {
            intent = new Intent();
        }

        intent.setAction(Intent.ACTION_INSERT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean isAllDay = config.eventSource.isAllDayEvent();
        long beginTime = config.eventSource.getBeginMillis();
        long endTime = config.eventSource.getEndMillis();

        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, isAllDay);
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("duration", config.eventSource.getEndMillis() - config.eventSource.getBeginMillis());
        intent.setType("vnd.android.cursor.item/event");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the UI thread after the background step. A cancelled task neither redraws nor
     * reschedules the midnight alarm.
     */
    protected void finishUpdate(Canvas canvas) {
        if (isCancelled()) {
            return;
        }

        updateWidget();
        scheduleNextUpdate();
    }

    /**
     * At the default position it does a full render of remoteViewsAlt with the configured
     * highlight cell. Otherwise it treats the update as a tap on selectedTime: the theme is
     * applied, but no bitmap is sent. The day is classified by isFreeDay and the per-widget tap
     * preference is dispatched.
     */
    protected void updateWidget() {

        java.util.Calendar time = java.util.Calendar.getInstance();
        time.setTimeInMillis(System.currentTimeMillis());

        java.util.Calendar startTime = java.util.Calendar.getInstance(TimeZone.getTimeZone(timeZone));

        if (overrideTime == -1)
            startTime.setTimeInMillis(System.currentTimeMillis());
        else
            startTime.setTimeInMillis(overrideTime);

        // The wallpaper may have been refreshed by loadInBackground just before this call.
        int theme = applyTheme(remoteViewsAlt, cachedBitmap());
        if (config.isDefaultPosition()) {
            renderWidget(context, renderer, startTime, remoteViewsAlt, widgetManager, config.row, config.column, false, theme, widgetId, false);
        } else {

            // The day is built in the widget zone so the visible-hours checks in isFreeDay read
            // hours in that zone.
            java.util.Calendar day = java.util.Calendar.getInstance(TimeZone.getTimeZone(timeZone));
            day.setTimeInMillis(selectedTime);
            selectedTime = day.getTimeInMillis();
            boolean freeDay = isFreeDay(events, day);

            String nameOnEventDay =
                    String.format("appwidget%d_event_day_tap_action", widgetId);
            // Both tap preferences default to 0: open the day when it has events, create an event
            // when it is empty.
            int eventTime = prefs.getInt(nameOnEventDay, 0);

            String nameOnOtherDay =
                    String.format("appwidget%d_empty_day_tap_action", widgetId);
            int emptyTime = prefs.getInt(nameOnOtherDay, 0);
            // Tap actions. On a day with events: 0 opens the day, 1 lists its events, 2 creates an
            // event. On an empty day: 0 creates an event, 1 opens the day, and any other value
            // does nothing.
            if (((!freeDay) && (eventTime == 2)) || freeDay && (emptyTime == 0)) {
                // createEvent is reached for a busy day with action 2 or an empty day with action
                // 0. The return keeps the dispatch below from also firing.
                createEvent(time);
                return;
            }

            // An empty day with action 2, or a busy day with action 3, reaches no branch and opens
            // nothing.
            if (freeDay) {
                if (emptyTime == 1)
                    openEvent();
            } else {
                if (eventTime == 0)
                    openEvent();
                else if (eventTime == 1)
                    launchSettings();
            }
        }
    }

    /**
     * Arms a one-shot RTC_WAKEUP alarm for config.pendingClick at the next midnight in the widget
     * zone. The earlier alarm is cancelled first, so at most one is pending for that intent.
     */
    protected void scheduleNextUpdate() {
        if (context != null) {
            long millisUtilMidnight = nextMidnightMillis(timeZone);
            long now = System.currentTimeMillis();

            // Fallback when the computed midnight is earlier than now: 6 × 3,600,000 = 21,600,000
            // ms from now.
            if (millisUtilMidnight < now)
                millisUtilMidnight = now + 6 * DateUtils.HOUR_IN_MILLIS;

            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(config.pendingClick);
                am.set(AlarmManager.RTC_WAKEUP, millisUtilMidnight,
                        config.pendingClick);
            }
        }
    }

    /**
     * The palette theme picks which loader view to toggle. For any palette other than -1, the
     * generic loader is hidden first so only the themed one shows. Palette 4 shares loader0, and
     * -1 or values above 15 fall to the generic loader.
     */
    protected void setLoaderVisibility(RemoteViews remoteViews, boolean visible) {
        int type = AppUtils.getPaletteTheme(context);
        int visibility;
        // Example: palette 3 made visible gives loader GONE and loader3 VISIBLE.
        if (type != -1)
            remoteViews.setViewVisibility(R.id.loader, View.GONE);

        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        switch (type) {
            case 0:
                remoteViews.setViewVisibility(R.id.loader0, visibility);
                break;
            case 1:
                remoteViews.setViewVisibility(R.id.loader1, visibility);
                break;
            case 2:
                remoteViews.setViewVisibility(R.id.loader2, visibility);
                break;
            case 3:
                remoteViews.setViewVisibility(R.id.loader3, visibility);
                break;
            case 4:
                remoteViews.setViewVisibility(R.id.loader0, visibility);
                break;
            case 5:
                remoteViews.setViewVisibility(R.id.loader5, visibility);
                break;
            case 6:
                remoteViews.setViewVisibility(R.id.loader6, visibility);
                break;
            case 7:
                remoteViews.setViewVisibility(R.id.loader7, visibility);
                break;
            case 8:
                remoteViews.setViewVisibility(R.id.loader8, visibility);
                break;
            case 9:
                remoteViews.setViewVisibility(R.id.loader9, visibility);
                break;
            case 10:
                remoteViews.setViewVisibility(R.id.loader10, visibility);
                break;
            case 11:
                remoteViews.setViewVisibility(R.id.loader11, visibility);
                break;
            case 12:
                remoteViews.setViewVisibility(R.id.loader12, visibility);
                break;
            case 13:
                remoteViews.setViewVisibility(R.id.loader13, visibility);
                break;
            case 14:
                remoteViews.setViewVisibility(R.id.loader14, visibility);
                break;
            case 15:
                remoteViews.setViewVisibility(R.id.loader15, visibility);
                break;
            default:
                remoteViews.setViewVisibility(R.id.loader, visibility);
                break;
        }
    }

    /**
     * Opens the day's events (config.createIntent, the pop-up list) and passes the selected day
     * along with the widget id.
     */
    protected void launchSettings() {
        // config.createIntent is used without a null check and is modified in place.
        Intent intent = config.createIntent;
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("selectedTime", selectedTime);
        // Unlike openEvent and createEvent, this start is not wrapped in a try. A failure
        // propagates out of updateWidget before scheduleNextUpdate runs.
        context.startActivity(intent);
    }

    /**
     * UI thread; result is always null because loadInBackground returns null.
     */
    @Override
    protected void onPostExecute(Object result) {
        finishUpdate((Canvas) result);
    }

    /**
     * The placeholder is drawn only for a default-position update whose primary views exist; tap
     * updates go straight to the background step.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!config.isDefaultPosition() || !ready)
            return;

        updateView();
    }
}
