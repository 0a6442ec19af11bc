package com.android.calendar;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.text.format.Time;
import android.view.WindowManager;

import java.util.HashMap;

import app.theme.SdkVersion;

/**
 * The list widget configure screen's helpers that CalendarUtils does not hold: header colour
 * lookups, event chip colours, the widget's provider, the premium lock and analytics timing.
 */
public final class TypefaceUtils {

    private TypefaceUtils() {
    }

    /** A declined event's colour: the colour faded halfway to white. */
    public static int adjustedColor(int color) {
        return Color.rgb((Color.red(color) + 255) / 2, (Color.green(color) + 255) / 2, (Color.blue(color) + 255) / 2);
    }

    /** A calendar colour as it is shown: opaque. */
    public static int toDisplayColor(int color) {
        return color | 0xff000000;
    }

    /** Full screen when the settings ask for it. */
    public static void applyWindowSettings(Activity activity) {
        if (CalendarUtils.getSharedPreferences(activity).getBoolean("preferences_use_full_screen",
                SdkVersion.isFullScreenByDefault())) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** The index of a header colour in CalendarUtils.HEADER_COLORS (0 when it is not there). */
    public static int colorIndexFor(int color) {
        for (int i = 0; i < CalendarUtils.HEADER_COLORS.length; i++) {
            if (CalendarUtils.HEADER_COLORS[i] == color) {
                return i;
            }
        }
        return 0;
    }

    /** The header colour index that a saved header setting gives: a colour, or an index. */
    public static int headerIndexFor(int headerSetting) {
        if (headerSetting >= 0 && headerSetting < CalendarUtils.HEADER_COLORS.length) {
            return headerSetting;
        }
        return colorIndexFor(headerSetting);
    }

    /** The provider the widget id is bound to, or null. */
    public static ComponentName getWidgetComponent(Context context, int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        return info == null ? null : info.provider;
    }

    /** Premium themes are locked for those who have not bought the upgrade. */
    public static boolean isWidgetUpgradeEnabled(Context context) {
        return !CalendarUtils.isPremium(context);
    }

    public static void setTimeWithZone(Time time, long millis, String timeZone) {
        time.timezone = timeZone;
        time.set(millis);
        time.normalize(true);
    }

    public static void logSimpleEvent(String name) {
        CalendarUtils.logEvent(name, CalendarUtils.newEventParams());
    }

    public static void logTimedEvent(String name, HashMap<String, String> params, boolean timed) {
        CalendarUtils.logEvent(name, params);
    }

    public static void endTimedEvent(String name) {
        CalendarUtils.trackSession(name);
    }
}
