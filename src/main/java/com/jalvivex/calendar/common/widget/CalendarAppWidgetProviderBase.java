/*
 * Draws an agenda-style home-screen widget: a header with today's weekday and short date, a
 * per-widget theme background and transparency, a settings button and an events list fed by a
 * remote adapter. onReceive, onUpdate and onAppWidgetOptionsChanged all end in updateWidget,
 * either for one widget id or for every id of the subclass's component. onReceive stores the
 * Context and the SharedPreferences in fields that updateWidget, the cell-size helpers and the dp
 * conversions then read, so those depend on it having run first. Subclasses supply the component,
 * the alarm and the events-adapter, settings and list-item intents. Themes 5 and 6 size a
 * background through BackgroundBitmapTask and are not pushed directly by updateWidget.
 */
package com.jalvivex.calendar.common.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.jalvivex.calendar.common.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import app.theme.AppUtils;
import app.theme.DensityHelper;
import app.theme.PendingIntentHelper;
import app.theme.SdkVersion;
import app.theme.ThemeColors;

import app.calendar.EventRecord;

import app.widget.BackgroundBitmapTask;

import app.widget2.WidgetPrefs;

import calendar.util.LogHelper;

public abstract class CalendarAppWidgetProviderBase extends AppWidgetProvider {
    /**
     * ARGB dark grey used instead of white for the settings icon tint and the default header text
     * on the light themes 3, 4 and 5.
     */
    final int defaultTextColor = 0xff333333;
    private static HashMap widgetCache = new HashMap();
    /**
     * Loaded lazily from AppUtils.getPreferences and shared by updateWidget, the cell-size helpers
     * and onAppWidgetOptionsChanged. Per-widget values live under keys built as
     * appwidget<id>_<name>; for example, widget 7's transparency is read from appwidget7_alpha.
     */
    private SharedPreferences prefs = null;
    /**
     * Set only in onReceive, before the framework dispatch. The config load in updateWidget, the
     * size helpers and every dpToPx call read it, so they need onReceive to have run on this
     * instance first.
     */
    protected Context context = null;

    /**
     * Alarm that onDisabled cancels once the last widget of this provider is gone.
     */
    public abstract PendingIntent getAlarmIntent(Context context);

    /**
     * Used by onReceive to find every widget id of this provider when a broadcast names no single
     * widget.
     */
    public abstract ComponentName getComponentName();

    /**
     * Base intent for the events list's remote adapter; setEventsAdapter adds the widget id and
     * any event ids to it.
     */
    public abstract Intent createEventsIntent();

    /**
     * Activity opened by the settings button; updateWidget adds the widget id as an extra and uses
     * that id as the request code.
     */
    public abstract Intent createSettingsIntent();

    /**
     * Points the events list at the adapter intent for one widget. A null eventIds leaves the
     * event-id extra out entirely.
     */
    private void setEventsAdapter(RemoteViews views, int appWidgetId,
                                  long[] eventIds) {
        Intent intent = createEventsIntent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        if (eventIds != null) {
            intent.putExtra("com.android.calendar.EXTRA_EVENT_IDS", eventIds);
        }
        // Extras do not count toward Intent equality. Copying the whole intent, extras included,
        // into its data makes the intent for each widget id distinct, so each widget gets its own
        // list adapter instead of sharing the first one.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.events_list, intent);
    }

    /**
     * Fallback sizes in pixels, 300dp high and 160dp wide, used when neither a saved span nor the
     * widget options give a size.
     */
    private int getDefaultHeight() {
        return DensityHelper.dpToPx(context, 300);
    }

    private int getDefaultWidth() {
        return DensityHelper.dpToPx(context, 160);
    }

    /**
     * Rebuilds the whole RemoteViews for one widget, pushes it unless the theme is blurred, and
     * then always asks the events list to reload.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId, long[] eventIds) {
        if (prefs == null)
            prefs = AppUtils.getPreferences(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);

        // This local prefs shadows the field. From here on, bare prefs is the loaded EventRecord
        // config and this.prefs is the SharedPreferences. The config is loaded with this.context,
        // not the context parameter.
        EventRecord prefs = WidgetPrefs.loadAgendaConfig(this.context, this.prefs, appWidgetId);

        // Today in the app's chosen time zone. Its millis feed both the date text and the header's
        // click intent.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone(
                AppUtils.getTimeZoneId(context, null)));
        long millis = today.getTimeInMillis();

        String dayOfWeekString = DateUtils.getDayOfWeekString(
                today.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM);
        // Passing the same millis as start and end formats a single date, with an abbreviated
        // month and no year.
        String date = AppUtils.getEventTimeText(context,
                millis, millis, DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_NO_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH);

        views.setTextViewText(R.id.day_of_week, dayOfWeekString);
        views.setTextViewText(R.id.date, date);

        // per widget text sizes for the header
        views.setFloat(R.id.day_of_week, "setTextSize", prefs.todayDayOfWeekSize);
        views.setFloat(R.id.date, "setTextSize", prefs.todayDateSize);

        views.setViewVisibility(R.id.settings, View.VISIBLE);

        // The theme index picks a case in the switch below. Values with no case get only the
        // shared settings.
        int theme = prefs.theme;

        // The stored value is transparency, not opacity: a missing pref (0) gives 255, fully
        // opaque, and a stored 64 gives 191. Header and body fade together.
        String alphaPref = String.format("appwidget%d_alpha", appWidgetId);
        int alpha = 255 - this.prefs.getInt(alphaPref, 0);

        views.setInt(R.id.headerBg, "setAlpha", alpha);
        views.setInt(R.id.body, "setAlpha", alpha);

        // per widget option for the settings button
        int textColor = 0xffffffff;

        // The light themes get dark icon and header text. Every other theme keeps white.
        if (theme == 3
                || theme == 4
                || theme == 5) {
            textColor = defaultTextColor;
        }

        views.setInt(R.id.settings, "setColorFilter", textColor);

        // per widget option for the day of week/date on the widget
        int allDayColor = prefs.dayOfWeekColor;
        // MIN_VALUE means no colour was chosen, so the theme's text colour is used.
        if (allDayColor == Integer.MIN_VALUE)
            allDayColor = textColor;
        views.setTextColor(R.id.day_of_week, allDayColor);

        int dateColor = prefs.dateColor;
        if (dateColor == Integer.MIN_VALUE)
            dateColor = textColor;
        views.setTextColor(R.id.date, dateColor);


        // themes 5 and 6 draw a blurred background image
        if (theme == 5 || theme == 6)
            views.setViewVisibility(R.id.bg, View.VISIBLE);
        else
            views.setViewVisibility(R.id.bg, View.GONE);

        // Each case picks the header and body drawables. Every case except 0 sets colour filter 0,
        // a transparent tint that keeps the drawable's own colours and replaces any tint an
        // earlier theme-0 draw left on the header. A theme value with no case keeps the layout's
        // own drawables.
        switch (theme) {
            case 0: {

                // Header tint comes from the widget's own pref, then from the theme accent, then,
                // if that lookup throws anything, from the default primary colour resource.
                String textPref = String.format("appwidget%d_header_color", appWidgetId);
                int headerColor = this.prefs.getInt(textPref, Integer.MIN_VALUE);
                if (headerColor == Integer.MIN_VALUE) {
                    try {
                        headerColor = ThemeColors.getAccentColorPrimary(context);
                    } catch (Exception ex) {
                        headerColor = context.getResources().getColor(R.color.colorPrimary_default);
                    }
                }

                int res = R.drawable.widget_header_white_radius0;

                views.setImageViewResource(R.id.headerBg, res);
                views.setImageViewResource(R.id.body, R.drawable.white);
                views.setInt(R.id.headerBg, "setColorFilter", headerColor);
                break;
            }

            case 1: {

                String textPref = String.format("appwidget%d_header_resource", appWidgetId);

                // The pref stores a drawable resource id, not a colour, and it defaults to the
                // blue header.
                int headerColor = this.prefs.getInt(textPref, R.drawable.list_colorboard_blue_header);

                int headerRes;
                int bodyRes;

                if (headerColor == R.drawable.list_colorboard_blue_header) {
                    headerRes = R.drawable.list_colorboard_blue_header;
                    bodyRes = R.drawable.list_colorboard_blue_body;

                } else if (headerColor == R.drawable.list_colorboard_green_header) {
                    headerRes = R.drawable.list_colorboard_green_header;
                    bodyRes = R.drawable.list_colorboard_green_body;

                } else if (headerColor == R.drawable.list_colorboard_pink_header) {
                    headerRes = R.drawable.list_colorboard_pink_header;
                    bodyRes = R.drawable.list_colorboard_pink_body;

                } else {
                    headerRes = R.drawable.list_colorboard_blue_header;
                    bodyRes = R.drawable.list_colorboard_blue_body;
                }

                views.setImageViewResource(R.id.headerBg, headerRes);
                views.setImageViewResource(R.id.body, bodyRes);
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                break;
            }

            case 2:
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                views.setImageViewResource(R.id.headerBg, R.drawable.list_darkness_header);
                views.setImageViewResource(R.id.body, R.drawable.list_darkness_body);
                break;

            case 3:
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                views.setImageViewResource(R.id.headerBg, R.drawable.list_brightness_header);
                views.setImageViewResource(R.id.body, R.drawable.white);
                break;

            case 4:
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                views.setImageViewResource(R.id.headerBg, R.drawable.list_modern_header);
                views.setImageViewResource(R.id.body, R.drawable.white);
                break;

            case 6:
                // The blurred background is sized to the widget in pixels, taken from a saved
                // span, the widget options or the defaults, in that order.
                int cellWidth5 = getCellWidth(appWidgetId);
                int cellHeight5 = getCellHeight(appWidgetId);
                new BackgroundBitmapTask(this.context, views, appWidgetId, cellWidth5, cellHeight5)
                        .execute("");

                views.setViewVisibility(R.id.bg, View.VISIBLE);
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                views.setImageViewResource(R.id.headerBg, R.drawable.list_blur_darkness_header);
                views.setImageViewResource(R.id.body, R.drawable.list_blur_darkness_body);

                // The blurred image gets the same alpha as the header and body, so the whole
                // widget fades evenly.
                views.setInt(R.id.bg, "setAlpha", alpha);

                break;

            case 5:
                // Same flow as theme 6 but with the light drawables. The bg view was already made
                // visible above for both blurred themes.
                int cellWidth6 = getCellWidth(appWidgetId);
                int cellHeight6 = getCellHeight(appWidgetId);

                new BackgroundBitmapTask(this.context, views, appWidgetId, cellWidth6, cellHeight6)
                        .execute("");

                views.setImageViewResource(R.id.headerBg, R.drawable.list_blur_light_header);
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                views.setImageViewResource(R.id.body, R.drawable.list_blur_light_body);

                views.setInt(R.id.bg, "setAlpha", alpha);

                break;

            default:
                break;
        }

        // The widget id is the request code, so each widget gets its own PendingIntent carrying
        // its own id, and taps are not merged into one shared PendingIntent.
        Intent settingsIntent = createSettingsIntent();
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        int flags = PendingIntentHelper.getPendingIntentFlags();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, appWidgetId, settingsIntent, flags);
        views.setOnClickPendingIntent(R.id.settings, pendingIntent);

        // clicking on the header opens the calendar at the current time
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, appWidgetId,
                createTimeIntent(millis), flags);
        views.setOnClickPendingIntent(R.id.header, pendingIntent2);


        // ListView
        PendingIntent pendingIntent3 = getEventTemplateIntent(context);

        // List rows supply fill-in intents that merge into this template when tapped.
        views.setPendingIntentTemplate(R.id.events_list, pendingIntent3);

        setEventsAdapter(views, appWidgetId, eventIds);

        // blurred themes are pushed once their background task is done
        if (theme < 5)
            appWidgetManager.updateAppWidget(appWidgetId, views);

        // This runs for every theme, blurred ones included, so the list reloads even when the
        // views are pushed later.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.events_list);

    }

    protected abstract PendingIntent getEventTemplateIntent(Context context);

    protected Intent createTimeIntent(long time) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse("content://com.android.calendar/time/" + time));
        return viewIntent;
    }

    /**
     * Launching this intent clears any existing task of the target and returns to the home screen
     * when that task is left. No data is set here.
     */
    protected Intent createViewIntent() {
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        return viewIntent;
    }

    /**
     * Converts dp to pixels unless the pixel result is at least twice the screen side, in which
     * case the input is returned unchanged. Example: if 250dp becomes 750px on a 2400px side,
     * 750/2400 is 0 and 750 is returned. If 2000dp becomes 6000px, 6000/2400 is 2 and 2000 is
     * returned.
     */
    protected int getSizeForHeight(int dp, boolean isTablet) {
        int newHeight = DensityHelper.dpToPx(context, dp);

        if (isTablet) {

            // A tablet compares against the height in the current orientation, while a phone
            // compares against its longer side.
            int phoneScreenWidth = context.getResources().getDisplayMetrics().heightPixels;

            // A zero screen size would divide by zero, so the converted value is returned as it
            // is.
            if (phoneScreenWidth == 0)
                return newHeight;

            int spanX = newHeight / phoneScreenWidth;
            if (spanX > 1)
                return dp;
            else
                return newHeight;

        } else {

            int phoneScreenHeight = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);

            if (phoneScreenHeight == 0)
                return newHeight;

            int spanY = newHeight / phoneScreenHeight;

            if (spanY > 1) {

                return dp;
            } else {

                return newHeight;
            }

        }

    }

    /**
     * Width counterpart of getSizeForHeight, with the same at-least-twice rule and the same zero
     * guard.
     */
    protected int getSizeForWidth(int dp, boolean isTablet) {
        int newWidth = DensityHelper.dpToPx(context, dp);

        if (isTablet) {

            int phoneScreenWidth =
                    context.getResources().getDisplayMetrics().widthPixels;

            if (phoneScreenWidth == 0)
                return newWidth;

            int spanX = newWidth / phoneScreenWidth;
            if (spanX > 1)
                return dp;
            else
                return newWidth;

        } else {

            // A phone compares against its shorter side, while a tablet compares against the width
            // in the current orientation.
            int phoneScreenWidth =
                    Math.min(context.getResources().getDisplayMetrics().widthPixels,
                            context.getResources().getDisplayMetrics().heightPixels);

            if (phoneScreenWidth == 0)
                return newWidth;

            int spanX = newWidth / phoneScreenWidth;
            if (spanX > 1)
                return dp;
            else
                return newWidth;

        }
    }

    /**
     * Pixel height used to size the blurred background. A saved spany pref wins, then the widget
     * options, then the 300dp default. Reads the prefs field, so that field must already be
     * loaded.
     */
    public int getCellHeight(int appWidgetId) {
        int minHeight;

        boolean isTablet = AppUtils.getBooleanResource(context, R.bool.tablet_config);

        String spanYPref = String.format("appwidget%d_spany", appWidgetId);
        int savedHeight = prefs.getInt(spanYPref, 0);

        if (savedHeight == 0) {

            if (SdkVersion.supportsWidgetOptions()) {

                AppWidgetManager appWidgetManager =
                        AppWidgetManager.getInstance(context);

                Bundle options =
                        appWidgetManager.getAppWidgetOptions(appWidgetId);

                // OPTION_APPWIDGET_MAX_HEIGHT serves as the portrait size and
                // OPTION_APPWIDGET_MIN_HEIGHT as the landscape size. A tablet in landscape uses
                // the min height; every other case uses the max height.
                int sizePortrait = options.getInt(
                        AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

                int sizeLandscape =
                        options.getInt(
                                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                // If the host reports either size as 0, the default height is used. Example: a
                // phone reporting min 110 and max 180 instead goes on to getSizeForHeight(180,
                // false).
                if (sizeLandscape == 0 || sizePortrait == 0) {
                    return getDefaultHeight();
                } else {
                    if (isTablet && context.getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE)
                        minHeight = getSizeForHeight(sizeLandscape, isTablet);
                    else
                        minHeight = getSizeForHeight(sizePortrait, isTablet);

                }
            } else {
                minHeight = getDefaultHeight();
            }

        } else {

            // A nonzero saved span goes through the same dp-or-pixel check as the host-reported
            // sizes.
            return getSizeForHeight(savedHeight, isTablet);

        }

        return minHeight;
    }

    /**
     * Pixel width for the blurred background, resolved like getCellHeight: the saved spanx pref
     * first, then the widget options, then the 160dp default.
     */
    protected int getCellWidth(int appWidgetId) {
        int minWidth;

        boolean isTablet = AppUtils.getBooleanResource(context, R.bool.tablet_config);

        String spanXPref = String.format("appwidget%d_spanx", appWidgetId);
        int savedWidth = prefs.getInt(spanXPref, 0);

        if (savedWidth == 0) {

            if (SdkVersion.supportsWidgetOptions()) {

                AppWidgetManager appWidgetManager =
                        AppWidgetManager.getInstance(context);

                Bundle options =
                        appWidgetManager.getAppWidgetOptions(appWidgetId);

                // OPTION_APPWIDGET_MIN_WIDTH serves as the portrait width and
                // OPTION_APPWIDGET_MAX_WIDTH as the landscape width. A tablet in landscape takes
                // the max width.
                int sizePortrait =
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

                int sizeLandscape =
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

                if (sizeLandscape == 0 || sizePortrait == 0) {
                    return getDefaultWidth();
                } else {
                    if (isTablet && context.getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE)
                        minWidth = getSizeForWidth(sizeLandscape, isTablet);
                    else
                        minWidth = getSizeForWidth(sizePortrait, isTablet);

                }


            } else {
                minWidth = getDefaultWidth();
            }


        } else {

            return getSizeForWidth(savedWidth, isTablet);

        }

        return minWidth;
    }

    /**
     * A resize redraws only the blurred themes, because only their background depends on the
     * widget's pixel size.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        if (this.prefs == null)
            this.prefs = AppUtils.getPreferences(context);

        // update for blurry themes
        if (this.prefs != null) {
            // This check reads the raw per-widget theme key, defaulting to 0, rather than the
            // config that updateWidget loads.
            String themePref = String.format("appwidget%d_theme", appWidgetId);
            int theme = this.prefs.getInt(themePref, 0);
            if (theme == 5 || theme == 6)
                updateWidget(context, appWidgetManager, appWidgetId, null);
        }
    }


    /**
     * AlarmManager.cancel removes only alarms whose PendingIntent matches the one getAlarmIntent
     * returns.
     */
    @Override
    public void onDisabled(Context context) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(getAlarmIntent(context));
    }

    /**
     * Every broadcast is first handed to the framework, which may call onUpdate or
     * onAppWidgetOptionsChanged. The method then redraws the named widget, or every widget when
     * none is named.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A VerifyError thrown anywhere below is caught and dropped, so that broadcast ends
        // without a redraw.
        try {
            // A null intent is passed straight to the framework without setting the context field.
            if (intent == null) {
                super.onReceive(context, intent);
                return;
            }

            // The context is stored before the framework dispatch, so that onUpdate and the size
            // helpers it reaches can read this.context.
            this.context = context;
            super.onReceive(context, intent);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            int appWidgetId = intent
                    .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);

            prefs = AppUtils.getPreferences(context);

            // The app palette theme is applied to the context before the redraws below. A missing
            // pref (-1) selects the default dynamic-colour style.
            int themeIndex = prefs.getInt("preferences_app_palette_theme", -1);
            if (themeIndex > -1) {
                this.context.setTheme(ThemeColors.getThemeStyle(themeIndex));
            } else {
                this.context.setTheme(R.style.AppTheme_DynamicColors_Default);
            }

            // Broadcasts with no single widget id, including the framework's own update broadcasts
            // that carry an id array, redraw every instance of this provider.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                // update all
                ComponentName componentName = this.getComponentName();
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

                for (int i = 0; i < appWidgetIds.length; i++) {
                    int id = appWidgetIds[i];
                    LogHelper.logWithTag("???", "id==" + String.valueOf(id));
                    updateWidget(context, appWidgetManager, id, null);
                }

            } else {

                updateWidget(context, appWidgetManager, appWidgetId, null);

            }

        } catch (VerifyError e) {
        }
    }

    /**
     * Redraws each requested id with no event-id filter.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, null);
        }
    }

}
