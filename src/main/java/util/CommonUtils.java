/*
 * Gathers thin static helpers for the widget configure screens: permission checks, preference
 * access, theming, window setup and time-zone choice. Most of them delegate straight to AppUtils.
 * removePreset and getTimeZoneId carry their own logic.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import androidx.core.content.ContextCompat;
import app.theme.AppUtils;

/** Permissions, preferences, theme and window of the widget configure screens. */
public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean hasCalendarPermission(Context context) {
        return AppUtils.hasCalendarPermission(context);
    }

    public static boolean hasStoragePermission(Context context) {
        // Zero is PackageManager.PERMISSION_GRANTED, and any other result counts as not granted.
        return ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == 0;
    }

    public static void applyInsets(Activity activity, AppBarLayout appBarLayout, ViewGroup bottomContainer) {
        AppUtils.applyWindowInsets(activity, appBarLayout, bottomContainer);
    }

    public static void applyAppBarColor(Activity activity, AppBarLayout appBarLayout, int color) {
        AppUtils.applyToolbarColor(activity, appBarLayout, color);
    }

    /** Removes the stored settings of a preset (its "appwidget<id>_" keys). */
    public static void removePreset(SharedPreferences preferences, int presetId) {
        // The trailing underscore keeps preset 1 from matching keys of preset 12, such as
        // "appwidget12_theme".
        String prefix = "appwidget" + presetId + "_";
        // The keys are collected first and removed through one editor afterwards, so the map being
        // looped over is never edited during the loop.
        List<String> keys = new ArrayList<>();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        // apply updates memory at once and writes to disk in the background. When no key matches,
        // the commit is empty.
        editor.apply();
    }

    public static SharedPreferences getPreferences(Context context, String name) {
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultPreferences(Context context) {
        return AppUtils.getPreferences(context);
    }

    /**
     * The first day of the week and the week-number standard are handed to AppUtils, which does
     * the counting.
     */
    public static int getWeekNumber(int firstDayOfWeek, Calendar calendar, int standard) {
        return AppUtils.getWeekOfYear(firstDayOfWeek, calendar, standard);
    }

    public static void applyTheme(Activity activity) {
        AppUtils.applyPaletteNoActionBar(activity);
    }

    public static void setupWindow(Activity activity) {
        AppUtils.setLightStatusBar(activity, activity.getWindow(), activity.getWindow().getDecorView());
    }

    /** The app's time zone, else the given one, else the phone's. */
    public static String getTimeZoneId(Context context, String fallback) {
        // A null result falls through to the fallback. For example, a null app zone with fallback
        // "Europe/Berlin" gives "Europe/Berlin", and a null fallback as well gives the device's
        // default zone id.
        String timezone = AppUtils.getTimeZoneId(context);
        if (timezone != null) {
            return timezone;
        }
        return fallback != null ? fallback : TimeZone.getDefault().getID();
    }
}
