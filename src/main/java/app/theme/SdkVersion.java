package app.theme;

import android.os.Build;

/**
 * Platform features by API level.
 */
public abstract class SdkVersion {

    /** Since Android 8, manifest receivers get implicit broadcasts no more. */
    public static boolean requiresExplicitBroadcast() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean supportsStatusBarColor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean supportsLightStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean supportsLightNavigationBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    public static boolean supportsEdgeToEdge() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** From Android 15 on, the status bar colour is ignored and the bar stays transparent. */
    public static boolean usesTransparentStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    /** Colours taken from the wallpaper, since Android 12. */
    public static boolean supportsDynamicColors() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** Notification channels, whose sound the system settings own, since Android 8. */
    public static boolean hasNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Night mode that follows the time of day or the battery saver, since Android 5. */
    public static boolean supportsAutoTheme() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** A system-wide dark theme to follow, since Android 10. */
    public static boolean supportsSystemTheme() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** A language for each app, set in the system settings, since Android 13. */
    public static boolean supportsAppLocales() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /** Full screen is the default where the system draws edge to edge (Android 15). */
    public static boolean isFullScreenByDefault() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    /** The platform date picker in its Material look, since Android 5. */
    public static boolean supportsDefaultDatePicker() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** CalendarContract and its column names, since Android 4.0. */
    public static boolean hasCalendarContract() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** The Instances displayColor column, since Android 4.1. */
    public static boolean hasDisplayColor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** Mutable PendingIntents of implicit intents are refused, since Android 14. */
    public static boolean requiresImmutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /** PendingIntents must say FLAG_MUTABLE or FLAG_IMMUTABLE, since Android 12. */
    public static boolean supportsMutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** StaticLayout.Builder, since Android 6. */
    public static boolean supportsLayoutBuilder() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** AppWidgetManager.getAppWidgetOptions (the launcher's widget sizes), since Android 4.1. */
    public static boolean supportsWidgetOptions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** Android 5 and later, where drawables take colour filters in place of compat tint lists. */
    public static boolean isModern() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** JobScheduler takes work for JobIntentService (enqueue), since Android 8. */
    public static boolean isJobServiceSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Full screen is the default where the app draws edge to edge (Android 11 and later). */
    public static boolean isFullScreenDefault() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
