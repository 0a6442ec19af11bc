package com.jalvivex.calendar.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.widget.RemoteViews;

import com.jalvivex.calendar.common.R;

import java.util.Calendar;
import java.util.TimeZone;

import app.calendar.WidgetSettings;
import app.calendar.WidgetState;
import app.calendar.weekview.EventTime;
import app.calendar2.DateHelper;
import app.theme.AppUtils;
import app.theme.PendingIntentHelper;
import app.theme.ThemeColors;
import app.theme.WidgetSizes;
import app.widget.WidgetUpdateTask;
import app.widget2.WidgetPrefs;

/**
 * The month-grid widgets. Each size's provider names its rows, its component and the intents that
 * come back to it; this base draws the widgets through WidgetUpdateTask and handles what comes
 * back: the update broadcast, the midnight alarm, previous / next / today, and a tapped cell
 * (extras appWidgetId, date, id, row and column). The shown month is kept in the preference
 * "<widget id>.startTime" (-1 follows today).
 */
public abstract class CalendarMonthWidgetProviderBase extends AppWidgetProvider {

    public static final String ACTION_PREV = "com.jalvivex.calendar.widget.ACTION_MOVE_TO_PREV";
    public static final String ACTION_NEXT = "com.jalvivex.calendar.widget.ACTION_MOVE_TO_NEXT";
    public static final String ACTION_TODAY = "com.jalvivex.calendar.widget.ACTION_MOVE_TO_TODAY";
    /** Followed by the cell index 0-41, so each cell's PendingIntent is its own. */
    public static final String ACTION_CELL = "com.jalvivex.calendar.widget.ACTION_CELL_";

    private static final int[] CELL_IDS = {
            R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine, R.id.ten, R.id.eleven, R.id.twelve, R.id.thirteen,
            R.id.fourteen, R.id.fifteen, R.id.sixteen, R.id.seventeen, R.id.eighteen, R.id.nineteen, R.id.twenty,
            R.id.twentyone, R.id.twentytwo, R.id.twentythree, R.id.twentyfour, R.id.twentyfive, R.id.twentysix, R.id.twentyseven,
            R.id.twentyeight, R.id.twentynine, R.id.thirty, R.id.thirtyone, R.id.thirtytwo, R.id.thirtythree, R.id.thirtyfour,
            R.id.thirtyfive, R.id.thirtysix, R.id.thirtyseven, R.id.thirtyeight, R.id.thirtynine, R.id.forty, R.id.fortyone};

    protected abstract int getRowCount();

    protected abstract ComponentName getComponentName(Context context);

    /** The midnight refresh, sent back to the provider. */
    protected abstract PendingIntent getUpdatePendingIntent(Context context);

    /** A tap on a cell or a header button, sent back to the provider with its extras. */
    protected abstract PendingIntent getCellPendingIntent(Context context, String action, int row, int column,
                                                          Calendar day, int id, int appWidgetId);

    protected PendingIntent createPendingIntent(Context context, int requestCode, Intent intent) {
        return PendingIntentHelper.createBroadcastIntent(context, requestCode, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            update(context, appWidgetManager, appWidgetId, -1, -1, -1L);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // The midnight alarm, and an update broadcast that names no widget (as the app sends at
        // its start), redraw all of this provider's widgets.
        if (action.equals(AppUtils.getMidnightUpdateAction()) || (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                && !intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))) {
            onUpdate(context, manager, manager.getAppWidgetIds(getComponentName(context)));
        } else if (action.equals(AppUtils.getWidgetUpdateAction(context))) {
            // Sent by the configure screen after a save: redraw that widget with its new settings.
            update(context, manager, appWidgetId, -1, -1, -1L);
        } else if (action.equals(ACTION_PREV) || action.equals(ACTION_NEXT) || action.equals(ACTION_TODAY)) {
            moveMonth(context, appWidgetId, action);
            update(context, manager, appWidgetId, -1, -1, -1L);
        } else if (action.startsWith(ACTION_CELL)) {
            update(context, manager, appWidgetId, intent.getIntExtra("row", -1),
                    intent.getIntExtra("column", -1), intent.getLongExtra("date", -1L));
        } else {
            super.onReceive(context, intent);
        }
    }

    /** Moves the shown month one back or on, or back to today's. */
    private void moveMonth(Context context, int appWidgetId, String action) {
        SharedPreferences prefs = AppUtils.getPreferences(context);
        long startTime = -1L;
        if (!action.equals(ACTION_TODAY)) {
            Calendar month = Calendar.getInstance(TimeZone.getTimeZone(getTimeZone(context)));
            long stored = prefs.getLong(appWidgetId + ".startTime", -1L);
            month.setTimeInMillis(stored == -1L ? System.currentTimeMillis() : stored);
            month.set(Calendar.DAY_OF_MONTH, 1);
            month.add(Calendar.MONTH, action.equals(ACTION_NEXT) ? 1 : -1);
            startTime = month.getTimeInMillis();
        }
        prefs.edit().putLong(appWidgetId + ".startTime", startTime).apply();
    }

    private static String getTimeZone(Context context) {
        String timezone = AppUtils.getTimeZoneId(context);
        return timezone == null ? TimeZone.getDefault().getID() : timezone;
    }

    /**
     * Draws one widget, or with a row and column handles a tap on the cell of that date: the
     * header, buttons and cell intents are set here, then WidgetUpdateTask reads the events,
     * draws the grid and sets the midnight alarm.
     */
    protected void update(Context context, AppWidgetManager manager, int appWidgetId, int row, int column, long date) {
        SharedPreferences prefs = AppUtils.getPreferences(context);
        WidgetSettings settings = WidgetPrefs.loadMonthConfig(context, prefs, appWidgetId);
        String timezone = getTimeZone(context);
        long startTime = prefs.getLong(appWidgetId + ".startTime", -1L);
        long shown = startTime == -1L ? System.currentTimeMillis() : startTime;
        int weekCount = settings.type == 4 ? getRowCount() : settings.type + 1;
        long begin = weekCount >= 5
                ? DateHelper.startOfWeek(shown, settings.startDayOfWeek, timezone)
                : DateHelper.startOfWeekLocal(shown, settings.startDayOfWeek, timezone);
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        end.setTimeInMillis(begin);
        end.add(Calendar.DAY_OF_MONTH, weekCount * 7);

        WidgetState state = new WidgetState();
        state.appWidgetId = appWidgetId;
        state.appWidgetManager = manager;
        state.pendingClick = getUpdatePendingIntent(context);
        state.startTimeInMillis = startTime;
        state.selectedTimeInMillis = date;
        state.row = row;
        state.column = column;
        state.theme = settings.theme;
        state.begin = begin;
        state.end = end.getTimeInMillis() - 1;
        state.timezone = timezone;
        state.weekCount = weekCount;
        state.title = getComponentName(context).getClassName();
        state.deviceWidth = WidgetSizes.getScreenWidth(context);
        state.widgetWidth = WidgetSizes.getWidgetWidth(context, prefs, appWidgetId);
        state.widgetHeight = WidgetSizes.getWidgetHeight(context, prefs, appWidgetId);
        state.remoteViews = buildViews(context, settings, appWidgetId, shown, begin, weekCount, timezone);
        state.remoteViewsAlt = buildViews(context, settings, appWidgetId, shown, begin, weekCount, timezone);
        if (date != -1L) {
            state.eventSource = new EventTime();
            state.eventSource.setStart(date, settings.eventDuration, timezone);
            // A new event on the tapped day, the app at that day, or the day's events in a pop-up.
            state.editIntent = new Intent().setClassName(context, "com.android.calendar.event.EditEventActivity");
            state.viewIntent = new Intent().setClassName(context,
                    "com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity");
            state.createIntent = new Intent(Intent.ACTION_VIEW).setClassName(context,
                    "com.jalvivex.vera.calendarplus.activities.PopupEventListActivity");
        }
        // The grid takes its default colours from the app's palette theme.
        Context themed = new ContextThemeWrapper(context, ThemeColors.getThemeStyle(AppUtils.getPaletteTheme(context)));
        new WidgetUpdateTask(themed, state).execute((Object[]) new String[0]);
    }

    /** The header (month title, buttons) and one tap intent per shown cell. */
    private RemoteViews buildViews(Context context, WidgetSettings settings, int appWidgetId, long shown,
                                   long begin, int weekCount, String timezone) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_month);
        views.setTextViewText(R.id.title, DateUtils.formatDateRange(context, new java.util.Formatter(),
                shown, shown, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY
                        | DateUtils.FORMAT_SHOW_YEAR, timezone).toString());
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        day.setTimeInMillis(shown);
        views.setOnClickPendingIntent(R.id.prev, getCellPendingIntent(context, ACTION_PREV, -1, -1, day, R.id.prev, appWidgetId));
        views.setOnClickPendingIntent(R.id.next, getCellPendingIntent(context, ACTION_NEXT, -1, -1, day, R.id.next, appWidgetId));
        views.setOnClickPendingIntent(R.id.today, getCellPendingIntent(context, ACTION_TODAY, -1, -1, day, R.id.today, appWidgetId));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(context, "com.android.calendar.widget.CalendarWidgetSettingsActivity")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra("launchedFromWidget", true);
        views.setOnClickPendingIntent(R.id.setting, PendingIntent.getActivity(context, appWidgetId, configure,
                PendingIntentHelper.getPendingIntentFlags()));

        day.setTimeInMillis(begin);
        int columns = 7;
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < columns; column++) {
                int cell = row * columns + column;
                if (row >= weekCount) {
                    views.setViewVisibility(CELL_IDS[cell], android.view.View.GONE);
                    continue;
                }
                views.setOnClickPendingIntent(CELL_IDS[cell], getCellPendingIntent(context, ACTION_CELL + cell,
                        row, column, day, CELL_IDS[cell], appWidgetId));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return views;
    }
}
