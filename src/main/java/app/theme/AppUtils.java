/*
 * Static helpers shared across the app's screens: they read a palette theme and other settings
 * from one SharedPreferences file, apply matching styles, window insets and bar colours to
 * activities, check permissions and purchases, and convert calendar instants between time zones.
 * The preferences file name is resolved by getPreferencesName and cached in a static field, and
 * the context-based settings readers all go through getPreferences, so that name decides which
 * file they use. A single PrefsAccessor is created lazily for event-time text and time-zone
 * lookups and then reused. Most time helpers mutate the Calendar they are given.
 */
package app.theme;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.jalvivex.calendar.common.R;

import com.android.billingclient.api.BillingClient;
import com.jalvivex.calendar.common.billing.BillingClientLifecycle;
import prefs.PrefsAccessor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public abstract class AppUtils {

    public static String appKey;
    /**
     * True only when savedPaletteTheme equals 0 at the moment initAppKey runs; with the initial -1
     * it stays false.
     */
    public static boolean isDefaultPalette;
    /**
     * Created on the first call to getEventTimeText or either getTimeZoneId, from the cached
     * preferences name, and reused afterwards.
     */
    public static PrefsAccessor prefsAccessor;
    static int timeOffsetMinutes = 1440 - 1200;
    /**
     * -1 means no palette chosen, matching the default used whenever preferences_app_palette_theme
     * is read.
     */
    public static int savedPaletteTheme = -1;
    /**
     * Cache filled by getPreferencesName; null until its first call.
     */
    private static String preferencesName;

    private static String[] calendarPermissions = {Manifest.permission.READ_CALENDAR};
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private static String[] accountPermissions = {Manifest.permission.GET_ACCOUNTS};

    public static boolean hasCalendarPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, calendarPermissions[0]) == PackageManager.PERMISSION_GRANTED;

    }

    public static void initAppKey(Context context) {
        appKey = "APP_KEY_PLACEHOLDER";

        isDefaultPalette = savedPaletteTheme == 0;
    }

    /**
     * Any non-empty purchase list counts as purchased; a null value, meaning nothing posted to the
     * live data yet, or an empty list gives false.
     */
    public static boolean isPurchased(Context context) {
        List<?> purchases = BillingClientLifecycle.getInstance((Application) context.getApplicationContext())
                .purchaseLiveData.getValue();
        return purchases != null && !purchases.isEmpty();
    }

    /**
     * Copies every row of source into an in-memory cursor with the same column names, reading each
     * cell with getString; a null source gives null.
     */
    public static MatrixCursor copyCursor(Cursor source) {
        if (source == null)
            return null;
        String[] columns = source.getColumnNames();
        if (columns == null) {
            columns = new String[0];
        }
        MatrixCursor result = new MatrixCursor(columns);
        int columnCount = source.getColumnCount();
        String[] values = new String[columnCount];
        // Starting at -1 makes the first moveToNext land on row 0, so all rows are copied whatever
        // the source's current position, and the source is left past its last row.
        for (source.moveToPosition(-1); source.moveToNext(); ) {
            for (int index = 0; index < columnCount; index++) {
                values[index] = source.getString(index);
            }
            result.addRow(values);
        }
        return result;
    }

    /**
     * Removes every key whose name contains the decimal form of calendarId anywhere, so id 3 also
     * removes keys containing 13 or 30.
     */
    public static void removeKeysContaining(SharedPreferences p, int calendarId) {
        String str = String.valueOf(calendarId);

        // Keys are gathered first and then removed through one editor, committed with a single
        // asynchronous apply.
        List<String> map = new ArrayList<>();
        for (Map.Entry<String, ?> x : p.getAll().entrySet()) {
            String key = x.getKey();
            if (key.contains(str)) {
                map.add(key);
            }
        }

        int someSize = map.size();
        SharedPreferences.Editor ed = p.edit();
        for (int i = 0; i < someSize; i++) {
            ed.remove(map.get(i));
        }
        ed.apply();
    }

    public static void setLightStatusBar(Context context, Window window, View view) {
        // Does nothing on versions where SdkVersion reports no light status bar support.
        if (SdkVersion.supportsLightStatusBar()) {

            WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(window, view);

            // The light boolean resource chooses dark icons on light bars; the navigation bar
            // follows the same value only where supported.
            boolean isLight = context.getResources().getBoolean(R.bool.light);
            wic.setAppearanceLightStatusBars(isLight);
            if (SdkVersion.supportsLightNavigationBar()) {
                wic.setAppearanceLightNavigationBars(isLight);
            }
        }
    }

    /**
     * A stored -1 or a missing key leaves the context's current theme unchanged.
     */
    public static void applyPaletteTheme(final Context context) {
        SharedPreferences prefs = getPreferences(context);
        final int theme = prefs.getInt("preferences_app_palette_theme", -1);

        if (theme != -1) {
            context.setTheme(ThemeColors.getThemeStyle(theme));
        }
    }

    /**
     * Unlike the other apply methods, passes -1 through to getBottomSheetStyle when nothing is
     * stored.
     */
    public static void applyDefaultTheme(final Context context) {
        SharedPreferences prefs = getPreferences(context);
        final int theme = prefs.getInt("preferences_app_palette_theme", -1);
        context.setTheme(ThemeColors.getBottomSheetStyle(theme));
    }

    public static void applyPaletteDialogTheme(final Context context) {
        SharedPreferences prefs = getPreferences(context);
        final int theme = prefs.getInt("preferences_app_palette_theme", -1);
        // With no stored palette this falls back to the default dialog style instead of leaving
        // the theme alone.
        if (theme != -1) {
            context.setTheme(ThemeColors.getDialogStyle(theme));
        } else {
            context.setTheme(R.style.AppTheme_DynamicColors_Default_Dialog);
        }
    }

    public static void applyPaletteNoActionBar(final Context context) {
        SharedPreferences prefs = getPreferences(context);
        final int theme = prefs.getInt("preferences_app_palette_theme", -1);
        if (theme != -1) {
            context.setTheme(ThemeColors.getNoActionBarStyle(theme));
        }
    }

    public static void applyPalettePopupTheme(final Context context) {
        SharedPreferences prefs = getPreferences(context);
        final int theme = prefs.getInt("preferences_app_palette_theme", -1);
        if (theme != -1) {
            context.setTheme(ThemeColors.getWallpaperStyle(theme));
        }
    }

    // No-op in this build
    public static void init(Context context) {
    }

    public static void incrementLaunchCount(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // A missing counter counts as 0, so the first call stores 1.
        int launchCount = prefs.getInt("launch_count", 0) + 1;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("launch_count", launchCount);
        ed.apply();
    }

    public static boolean is24HourFormat(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // A stored use24HourFormat value wins; without one, the system's 24-hour setting is the
        // default.
        return prefs.getBoolean("use24HourFormat", DateFormat.is24HourFormat(context));
    }

    /**
     * Sets status bar icon contrast first, then, where edge-to-edge is supported, installs a decor
     * view listener that pads the app bar and bottom layout clear of the system bars.
     */
    public static void applyWindowInsets(Activity activity, AppBarLayout appBarLayout,
                                         ViewGroup bottomLayout) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();

        setLightStatusBar(activity, window, decorView);

        if (SdkVersion.supportsEdgeToEdge()) {
            ViewCompat.setOnApplyWindowInsetsListener(decorView, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets mInsets;
                    Insets sysBarInsets = null;
                    int bottomPadding;

                    mInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    sysBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    bottomPadding = mInsets.bottom;

                    // Example: a 24-pixel status bar gives the app bar 24 pixels of top padding,
                    // and a 48-pixel navigation bar gives bottomLayout 48 pixels of bottom
                    // padding.
                    appBarLayout.setPadding(0, sysBarInsets.top, 0, 0);

                    if (SdkVersion.supportsEdgeToEdge()) {
                        bottomLayout.setPadding(0, 0, 0, bottomPadding);
                    } else {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams();
                        mlp.setMargins(0, 0, 0, bottomPadding);
                    }

                    // Returning CONSUMED stops these insets from being passed on to the decor
                    // view's children.
                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }
    }

    /**
     * Returns UTC midnight of the calendar day on which dateTimeInMillis falls in zone tzId; a
     * passed calendar is reused and left in UTC.
     */
    public static long truncateToDayUtc(Calendar calendar, long dateTimeInMillis, String tzId) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        TimeZone timeZone = TimeZone.getTimeZone(tzId);
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(dateTimeInMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // set only records field values, and the zone is switched before the time is recomputed,
        // so these fields are read as UTC. Example: 23:00 in a zone five hours behind UTC is 04:00
        // UTC the next day, yet the result is UTC midnight of the earlier, local day.
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        return calendar.getTimeInMillis();
    }

    /**
     * The reverse of truncateToDayUtc: takes the date dateTimeInMillis has in UTC and returns
     * midnight of that date in zone tzId, leaving the calendar in tzId.
     */
    public static long truncateToDayInZone(Calendar calendar, long dateTimeInMillis, String tzId) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(dateTimeInMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Switching zones before the time is read makes the midnight fields count as local time in
        // tzId.
        calendar.setTimeZone(TimeZone.getTimeZone(tzId));
        return calendar.getTimeInMillis();
    }

    /**
     * Maps Calendar.SUNDAY through SATURDAY to 0 through 6, for example Calendar.MONDAY gives 1;
     * any other input gives -1.
     */
    public static int toZeroBasedDay(int day) {
        int dayOfWeek = -1;

        switch (day) {
            case Calendar.MONDAY:
                dayOfWeek = 1;
                break;
            case Calendar.TUESDAY:
                dayOfWeek = 2;
                break;
            case Calendar.WEDNESDAY:
                dayOfWeek = 3;
                break;
            case Calendar.THURSDAY:
                dayOfWeek = 4;
                break;
            case Calendar.FRIDAY:
                dayOfWeek = 5;
                break;
            case Calendar.SATURDAY:
                dayOfWeek = 6;
                break;
            case Calendar.SUNDAY:
                dayOfWeek = 0;
                break;
        }

        return dayOfWeek;
    }

    /**
     * Reads the date in the given calendar's own zone and returns that date's UTC midnight;
     * reassigning the parameter leaves the caller's calendar untouched.
     */
    public static long getUtcDateMillis(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DATE);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        calendar = Calendar.getInstance(utc);
        calendar.set(year, month, dayOfMonth, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Keeps the wall-clock reading of dateTimeInMillis in fromTZ and returns the instant with that
     * same reading in toTZ, milliseconds dropped. Example: 09:30:15.500 in fromTZ becomes
     * 09:30:15.000 in toTZ.
     */
    public static long getDateTimeMillis(Calendar calendar, long dateTimeInMillis,
                                         String fromTZ, String toTZ) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeZone(TimeZone.getTimeZone(fromTZ));
        calendar.setTimeInMillis(dateTimeInMillis);
        return AppUtils.toTimeZoneMillis(calendar, toTZ);
    }

    public static long toTimeZoneMillis(Calendar calendar, String tz) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        // Re-setting the same fields forces the time to be recomputed, so after the zone switch
        // the wall-clock values are read in tz instead of the old instant being kept; the calendar
        // is left in tz.
        calendar.set(year, month, dayOfMonth, hour, minutes, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setTimeZone(TimeZone.getTimeZone(tz));
        return calendar.getTimeInMillis();
    }

    public static String getEventTimeText(
            Context context,
            long eventStart,
            long eventEnd,
            int flags) {
        // Creates the shared accessor on first use; later calls reuse it whatever context they
        // pass.
        if (prefsAccessor == null) {
            prefsAccessor = new PrefsAccessor(getPreferencesName(context));
        }

        return prefsAccessor.getEventTimeText(context, eventStart, eventEnd, flags);
    }

    public static int getPaletteTheme(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt("preferences_app_palette_theme", -1);
    }

    public static int getPaletteThemeFromPrefs(SharedPreferences prefs) {
        return prefs.getInt("preferences_app_palette_theme", -1);
    }

    public static boolean getBooleanResource(Context context, int id) {
        return context.getResources().getBoolean(id);
    }

    public static int getDefaultAccentColor() {
        return 0xff0078ff;
    }

    public static int getErrorColor() {
        return Color.RED;
    }

    /**
     * Background values 2, 3, 4, 7 and 8 get white; every other value, including unknown ones,
     * gets black.
     */
    public static int getContrastColor(int backgroundColor) {
        switch (backgroundColor) {
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
                return Color.WHITE;
            default:
                return Color.BLACK;
        }
    }

    public static boolean isHideDeclined(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean("preferences_hide_declined", false);
    }

    public static BillingClient getPurchaseManager() {
        return null;
    }

    public static void applyToolbarColor(Activity activity, AppBarLayout appBarLayout,
                                         int themeColor) {
        appBarLayout.setBackgroundColor(themeColor);

        // Branch order matters: where a transparent status bar is used the theme colour never
        // reaches it, even if status bar colouring is also supported; with none of the three
        // supported, the status bar is left as is.
        if (SdkVersion.usesTransparentStatusBar()) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (SdkVersion.supportsStatusBarColor()) {
            activity.getWindow().setStatusBarColor(themeColor);
        } else if (SdkVersion.supportsEdgeToEdge()) {
            activity.getWindow().setStatusBarColor(themeColor);
        }
    }

    // Shared Preferences
    public static SharedPreferences getPreferences(Context context) {
        String prefsName = getPreferencesName(context);
        return getPreferencesByName(context, prefsName);
    }

    public static SharedPreferences getPreferencesByName(Context context, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Returns the cached name while it is non-null; otherwise loads the name property from the
     * config.properties asset, and if opening or reading that asset throws, picks a fixed name by
     * whether the package name contains widgets, storing it in preferencesName.
     */
    public static String getPreferencesName(Context context) {
        String result = preferencesName;
        if (result == null) {
            try {
                Properties prop = new Properties();
                AssetManager assetManager = context.getAssets();
                // try-with-resources closes the asset stream even when loading fails.
                try (InputStream in = assetManager.open("config.properties")) {
                    prop.load(in);
                }
                preferencesName = prop.getProperty("name");
            } catch (Exception e) {
                String packageName = context.getPackageName();
                if (packageName.contains("widgets")) {
                    result = "com.example.vera.calendarpluswidgets.preferences";
                } else {
                    result = "com.example.vera.calendarplus.preferences";
                }
                preferencesName = result;
            }

        }
        return preferencesName;
    }

    public static boolean isShowWeekNumber(Context context) {
        SharedPreferences prefs = getPreferences(context);

        return prefs.getBoolean("show_week_number", false);
    }

    public static String getTimeZoneId(Context context) {
        if (prefsAccessor == null) {
            prefsAccessor = new PrefsAccessor(getPreferencesName(context));
        }
        return prefsAccessor.getTimeZoneId(context);
    }

    public static String getTimeZoneId(Context context, Runnable runnable) {
        if (prefsAccessor == null) {
            prefsAccessor = new PrefsAccessor(getPreferencesName(context));
        }
        // Same lazy accessor setup as the one-argument form; the runnable is handed to the
        // accessor's own lookup.
        return prefsAccessor.getTimeZoneId(context, runnable);
    }

    /**
     * Works on a copy, so day is not changed. The copy counts weeks from firstDayOfWeek.
     */
    public static int getWeekOfYear(int firstDayOfWeek, Calendar day, int weekNumberCalculationMethod) {
        Calendar dayCopy = Calendar.getInstance(day.getTimeZone());
        dayCopy.setFirstDayOfWeek(firstDayOfWeek);
        dayCopy.setTimeInMillis(day.getTimeInMillis());
        int dayOfWeek = dayCopy.get(Calendar.DAY_OF_WEEK);

        // When the week starts on Sunday or Saturday a Sunday is moved one day ahead, and with a
        // Saturday start a Saturday is moved two days ahead, so both are counted in the week of
        // the following Monday. Example: Saturday start and a Saturday date give that Monday's
        // week number.
        if (dayOfWeek == Calendar.SUNDAY && (firstDayOfWeek == Calendar.SUNDAY || firstDayOfWeek == Calendar.SATURDAY)) {
            dayCopy.set(Calendar.DATE, (dayCopy.get(Calendar.DATE) + 1));
        } else if (dayOfWeek == Calendar.SATURDAY && firstDayOfWeek == Calendar.SATURDAY) {
            dayCopy.set(Calendar.DATE, (dayCopy.get(Calendar.DATE) + 2));
        }

        // 1 requires four days of the new year in week one, 2 makes the week holding the year's
        // first day week one; other values keep the default locale's setting.
        if (weekNumberCalculationMethod == 1) {
            dayCopy.setMinimalDaysInFirstWeek(4);
        } else if (weekNumberCalculationMethod == 2) {
            dayCopy.setMinimalDaysInFirstWeek(1);
        }

        return dayCopy.get(Calendar.WEEK_OF_YEAR);
    }

    public static String getMidnightUpdateAction() {
        return "com.example.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE";
    }

    public static String getWidgetUpdateAction(Context context) {
        return "com.example.vera.calendarplus.widgets.APPWIDGET_UPDATE";
    }

    /**
     * Checks only the READ_EXTERNAL_STORAGE entry.
     */
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, storagePermissions[0]) == PackageManager.PERMISSION_GRANTED;

    }
}
