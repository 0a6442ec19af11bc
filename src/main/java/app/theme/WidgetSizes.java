/*
 * Works out the size at which to lay out a home-screen widget. getWidgetWidth and getWidgetHeight
 * first return any positive explicit size saved in SharedPreferences for the widget id. Otherwise
 * they read the min and max sizes Android reports in the widget options, and fall back to an
 * estimate from the screen width when those are zero or the options call isn't supported.
 * clampWidth and clampHeight convert reported sizes from dp to pixels, unless the pixels reach at
 * least twice a screen dimension. isLandscapeLocked decides which of the min and max sizes is
 * used.
 */
package app.theme;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;

import com.jalvivex.calendar.common.R;

public abstract class WidgetSizes {

    // Keeps the raw value when its pixel conversion is at least twice the screen size
    private static int clampHeight(Context context, int app, boolean landscapeLocked) {
        int res = app;

        // Integer division means only a ratio of 2 or more keeps the raw value. For example, at
        // density 3 with heightPixels 1920, 400dp becomes 1200px; 1200/1920 is 0, so 1200 is
        // returned. 1300dp becomes 3900px; 3900/1920 is 2, so 1300 is returned unconverted.
        int appHeight = DensityHelper.dpToPx(context, app);
        if (landscapeLocked) {
            if (appHeight / context.getResources().getDisplayMetrics().heightPixels >= 2)
                res = app;
            else
                res = appHeight;
        } else {    // landscape or portrait
            // Without the landscape flag, the reference is the larger of the two screen
            // dimensions.
            int tmp = context.getResources().getDisplayMetrics().widthPixels;
            if (context.getResources().getDisplayMetrics().heightPixels > tmp)
                tmp = context.getResources().getDisplayMetrics().heightPixels;
            if (appHeight / tmp >= 2)
                res = app;
            else
                res = appHeight;
        }

        return res;
    }

    /**
     * Works like clampHeight, but the reference is the screen width when the flag is set and the
     * smaller dimension otherwise. On a 1080x1920 portrait screen that is 1080.
     */
    private static int clampWidth(Context context, int app, boolean landscapeLocked) {
        int res = app;

        int appWidth = DensityHelper.dpToPx(context, app);
        if (landscapeLocked) {
            if (appWidth / context.getResources().getDisplayMetrics().widthPixels >= 2)
                res = app;
            else
                res = appWidth;
        } else {    // landscape or portrait
            int tmp = context.getResources().getDisplayMetrics().widthPixels;
            if (context.getResources().getDisplayMetrics().widthPixels
                    >= context.getResources().getDisplayMetrics().heightPixels)
                tmp = context.getResources().getDisplayMetrics().heightPixels;
            if (appWidth / tmp >= 2)
                res = app;
            else
                res = appWidth;
        }

        return res;
    }

    public static int getScreenWidth(Context c) {
        return c.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWidgetHeight(Context context, SharedPreferences prefs, int widgetId) {
        String height_key = String.format("appwidget%d_explicit_height", widgetId);
        // The -1 default lets a missing key fall through, and zero or negative saved values are
        // ignored as well.
        int explicitHeight = prefs.getInt(height_key, -1);
        if (explicitHeight > 0)
            return explicitHeight;
        boolean isRotationLocked = isLandscapeLocked(context);
        boolean isTablet = AppUtils.getBooleanResource(context, R.bool.tablet_config);

        if (SdkVersion.supportsWidgetOptions()) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            Bundle options = widgetManager.getAppWidgetOptions(widgetId);
            int maxHeight;
            int minHeight;
            int desiredHeight = 0;
            maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            // A zero for either bound means no size was reported, so an estimate is used instead.
            if (minHeight == 0 || maxHeight == 0)
                desiredHeight = getDefaultHeight(context, isTablet);
            else {
                // With the landscape flag set, this takes the min height, and otherwise the max
                // height; width does the opposite. This follows Android reporting portrait size as
                // min width by max height, and landscape size as max width by min height.
                if (isRotationLocked) {
                    desiredHeight = clampHeight(context, minHeight, isRotationLocked);
                } else {
                    desiredHeight = clampHeight(context, maxHeight, isRotationLocked);
                }
                return desiredHeight;
            }
            return desiredHeight;
        } else {
            return getDefaultHeight(context, isTablet);
        }
    }

    /**
     * Estimates the height from the default width: 0.75 times it on tablets, 1.23 times it
     * otherwise. A phone width of 1080 gives (int) 1328.4 = 1328.
     */
    private static int getDefaultHeight(Context context, boolean isTablet) {
        int widgetHeightEstimate;
        if (isTablet)
            widgetHeightEstimate = (int) (0.75 * getDefaultWidth(context, isTablet));
        else
            widgetHeightEstimate = (int) (1.23 * getDefaultWidth(context, isTablet));

        return widgetHeightEstimate;
    }

    // Number of 80dp cells across the screen width
    private static int getCellCount(Context context) {
        // Converts pixels to dp before dividing. For example, 1080px at density 3 is 360dp, which
        // is 4 cells.
        return ((int) (getScreenWidth(context) / context.getResources().getDisplayMetrics().density)) / 80;
    }

    public static int getWidgetWidth(Context context, SharedPreferences prefs, int widgetId) {
        String width_key = String.format("appwidget%d_explicit_width", widgetId);
        int explicitWidth = prefs.getInt(width_key, -1);
        if (explicitWidth > 0)
            return explicitWidth;
        boolean isRotationLocked = isLandscapeLocked(context);
        boolean isTablet = AppUtils.getBooleanResource(context, R.bool.tablet_config);
        if (SdkVersion.supportsWidgetOptions()) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            Bundle options = widgetManager.getAppWidgetOptions(widgetId);
            int maxWidth;
            int minWidth;
            int desiredWidth = 0;
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

            maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            if (minWidth == 0 || maxWidth == 0)
                desiredWidth = getDefaultWidth(context, isTablet);
            else {
                if (isRotationLocked)
                    desiredWidth = clampWidth(context, maxWidth, isRotationLocked); // landscape
                else
                    desiredWidth = clampWidth(context, minWidth, isRotationLocked);

                return desiredWidth;
            }
            return desiredWidth;
        } else {
            return getDefaultWidth(context, isTablet);
        }
    }

    private static int getDefaultWidth(Context context, boolean isTablet) {
        // Estimated from the screen width when the widget options give no size.
        int sw = WidgetSizes.getScreenWidth(context);
        // Divides before multiplying, so the result is truncated to whole cells. 1080px with 4
        // cells gives 1080, and 1600px at density 2 (10 cells) gives 640.
        int widgetWidthEstimate = sw / getCellCount(context) * 4;

        if (isTablet) {
            // The compound assignment narrows back to int, so 640 becomes 480.
            widgetWidthEstimate *= 0.75;
        }

        return widgetWidthEstimate;
    }

    /**
     * Reads the auto-rotate setting. When the setting is absent it defaults to 0, which counts as
     * locked.
     */
    public static boolean isRotationLocked(Context context) {
        return Settings.System.getInt(
                context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION,
                0
        ) != 1;
    }

    /**
     * True only when the device is in landscape and auto-rotate is on. This is the flag that
     * getWidgetWidth and getWidgetHeight treat as landscape.
     */
    public static boolean isLandscapeLocked(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE) &&
                !isRotationLocked(context) ? true : false;
    }
}
