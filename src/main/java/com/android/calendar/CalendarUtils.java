package com.android.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Calendar;
import java.util.TimeZone;

import analytics.AdAnalytics;
import app.theme.AppUtils;
import app.theme.SdkVersion;
import componentinfo.ComponentEntry;

/**
 * App-wide helpers: preferences, language and the home-screen widget providers.
 */
public abstract class CalendarUtils {

    /**
     * The app's widget providers, as the manifest declares them: every receiver of this package
     * that takes ACTION_APPWIDGET_UPDATE.
     */
    public static List<ComponentName> getWidgetProviders(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setPackage(context.getPackageName());
        List<ComponentName> providers = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            providers.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return providers;
    }

    public static Intent withComponent(Context context, Intent intent, ComponentName componentName) {
        intent.setComponent(componentName);
        return intent;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return AppUtils.getPreferences(context);
    }

    /**
     * Applies the language chosen in the settings, if any, to the resources of the context.
     */
    public static void refreshConfiguration(Context context) {
        String lang = getSharedPreferences(context).getString("preferences_default_language", null);
        if (lang != null) {
            setLocale(context, lang);
        }
    }

    /**
     * lang is a language tag such as "de" or "pt-BR"; an empty one means the phone's language.
     */
    public static void setLocale(Context context, String lang) {
        Locale locale = lang.isEmpty() ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : Locale.forLanguageTag(lang.replace('_', '-'));
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /** The zone the app shows times in (the home zone when set); callback is run on a change. */
    public static String getTimeZone(Context context, Runnable callback) {
        return AppUtils.getTimeZoneId(context, callback);
    }

    /** Makes tzId the home time zone, the one the app shows times in while the home zone is on. */
    public static void setTimeZone(Context context, String tzId) {
        getSharedPreferences(context).edit().putString("preferences_home_tz", tzId).apply();
    }

    public static SharedPreferences getPreferences(Context context) {
        return AppUtils.getPreferences(context);
    }

    /** An int setting, which list preferences store as a string. */
    public static int getIntPreference(SharedPreferences prefs, String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return Integer.parseInt(prefs.getString(key, Integer.toString(defaultValue)));
        }
    }

    public static boolean hasStoragePermission(Context context) {
        return AppUtils.hasStoragePermission(context);
    }

    /** Premium is what the store reports as bought. */
    public static boolean isPremium(Context context) {
        return AppUtils.isPurchased(context);
    }

    /** The paid build is the one that holds premium. */
    public static boolean isPaidVersion(Context context) {
        return isPremium(context);
    }

    /** Whether the phone's country is one where the GDPR applies (the EEA, Switzerland and the UK). */
    public static boolean isGdprRegion(Context context) {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        return java.util.Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
                "DE", "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL",
                "PT", "RO", "SK", "SI", "ES", "SE", "CH", "GB").contains(country);
    }

    /** The range formatted by DateUtils in the app's time zone. */
    public static String formatDateRange(Context context, long start, long end, int flags) {
        return AppUtils.getEventTimeText(context, start, end, flags);
    }

    /** The first day of the week as a java.util.Calendar day (Calendar.SUNDAY is 1); default: the locale's. */
    public static int getFirstDayOfWeek(Context context) {
        return getSharedPreferences(context).getInt("firstDayOfWeek",
                java.util.Calendar.getInstance().getFirstDayOfWeek());
    }

    /** The first day of the week counted from 0 for Sunday to 6 for Saturday. */
    public static int getWeekStartIndex(Context context) {
        return getFirstDayOfWeek(context) - 1;
    }

    /** True when date pickers are to be dark: the app's dark theme is on. */
    public static boolean getDatePickerTheme(Context context) {
        return getSharedPreferences(context).getBoolean("preferences_use_dark_theme", false);
    }

    public static boolean hasCalendarAccess(Context context) {
        return AppUtils.hasCalendarPermission(context);
    }

    /** The colours a header can take; the settings store an index into them ("headerA_theme"). */
    public static final int[] HEADER_COLORS = {
            0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A,
            0xFFFF9800, 0xFFFF5722, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF607D8B};

    /** The header colour at index; an index outside the table gives the first colour. */
    public static int getHeaderColor(int index) {
        return index >= 0 && index < HEADER_COLORS.length ? HEADER_COLORS[index] : HEADER_COLORS[0];
    }

    /** The app bar colour when the seamless header is off: the header colour chosen in the settings. */
    public static int getAppBarColor(Context context) {
        return getHeaderColor(getSharedPreferences(context).getInt("headerA_theme", 0));
    }

    /** The app theme chosen in the settings: 0 light, 1 dark, 2 as the system (the default where the system has one). */
    public static int getThemeIndex(Context context) {
        return getIntPreference(getSharedPreferences(context), "preference_app_theme",
                SdkVersion.supportsSystemTheme() ? 2 : 0);
    }

    /** The notification channel of event alerts, made on first use where the system has channels. */
    public static String getAlertsChannelId(Context context) {
        String id = context.getPackageName() + ".alerts";
        if (SdkVersion.hasNotificationChannels()) {
            android.app.NotificationManager nm = context.getSystemService(android.app.NotificationManager.class);
            if (nm.getNotificationChannel(id) == null) {
                nm.createNotificationChannel(new android.app.NotificationChannel(id,
                        context.getString(com.jalvivex.vera.calendarplus.library.R.string.preferences_alerts_title),
                        android.app.NotificationManager.IMPORTANCE_HIGH));
            }
        }
        return id;
    }

    /** The authority of the provider that keeps the recent searches. */
    public static String getSearchAuthority(Context context) {
        return context.getPackageName() + ".CalendarRecentSuggestionsProvider";
    }

    /** The app's home-screen widgets, each with its label, in the order the manifest lists them. */
    public static List<ComponentEntry> getWidgetComponents(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setPackage(context.getPackageName());
        PackageManager pm = context.getPackageManager();
        List<ComponentEntry> entries = new ArrayList<>();
        for (ResolveInfo info : pm.queryBroadcastReceivers(intent, PackageManager.MATCH_DISABLED_COMPONENTS)) {
            ComponentEntry entry = new ComponentEntry();
            entry.componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            entry.label = String.valueOf(info.loadLabel(pm));
            entries.add(entry);
        }
        return entries;
    }

    /** Whether each of the components is enabled, keyed by its position in the list. */
    public static Map<Integer, Boolean> getWidgetEnabledStates(Context context, List<ComponentEntry> components) {
        PackageManager pm = context.getPackageManager();
        Map<Integer, Boolean> states = new HashMap<>();
        for (int i = 0; i < components.size(); i++) {
            int state = pm.getComponentEnabledSetting(components.get(i).componentName);
            boolean enabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                // The default state is the one the manifest gives (android:enabled).
                try {
                    enabled = pm.getReceiverInfo(components.get(i).componentName, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            states.put(i, enabled);
        }
        return states;
    }

    /**
     * Whether the app shows times in the phone's own zone (no other home time zone chosen), the
     * zone in which the calendar provider counts its days.
     */
    public static boolean isHomeTimezone(Context context) {
        return AppUtils.getTimeZoneId(context).equals(java.util.TimeZone.getDefault().getID());
    }

    /** Stores the values as one set under key. */
    public static void setSharedPreference(Context context, String key, String[] values) {
        getSharedPreferences(context).edit().putStringSet(key, new java.util.TreeSet<>(java.util.Arrays.asList(values))).apply();
    }

    /** The responses the user can e-mail to an event's guests: the stored ones, or the default ones. */
    public static String[] getQuickResponses(Context context) {
        java.util.Set<String> set = getSharedPreferences(context).getStringSet("preferences_quick_responses", null);
        if (set == null) {
            return context.getResources().getStringArray(com.jalvivex.vera.calendarplus.library.R.array.quick_response_defaults);
        }
        return set.toArray(new String[0]);
    }

    /** The week of the year of the time, in the app's zone, with weeks starting on the chosen first day. */
    public static int getWeekNumberFromTime(long millis, Context context) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone(getTimeZone(context, null)));
        day.setTimeInMillis(millis);
        return AppUtils.getWeekOfYear(getSharedPreferences(context).getInt("firstDayOfWeek", Calendar.SUNDAY), day, 0);
    }

    public static boolean getShowWeekNumber(Context context) {
        return getSharedPreferences(context).getBoolean("preferences_show_week_num", false);
    }

    public static boolean hasCalendarPermission(Context context) {
        return AppUtils.hasCalendarPermission(context);
    }

    public static boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Parameters for an analytics event (none by default). */
    public static HashMap newEventParams() {
        return new HashMap<String, String>();
    }

    /** Records a user action in the app's analytics. */
    public static void logEvent(String name, HashMap params) {
        AdAnalytics.logEvent(name);
    }

    /** The typeface of the app's text (the app ships no font of its own: the system one). */
    public static android.graphics.Typeface getTypeface(Context context) {
        return android.graphics.Typeface.DEFAULT;
    }

    /** Records which screen is shown, for the analytics events. */
    public static void onActivityStarted(android.app.Activity activity) {
        analytics.AdAnalytics.setViewName(activity.getClass().getSimpleName());
    }

    public static void onActivityStopped(android.app.Activity activity) {
        analytics.AdAnalytics.setViewName(null);
    }

    /** Whether the app is drawn in its dark theme. */
    public static boolean isDarkTheme(Context context) {
        return context.getResources().getBoolean(com.jalvivex.calendar.common.R.bool.dark);
    }

    /** Puts the activity in the app theme chosen in the settings: light, dark or as the system. */
    public static void setupTheme(android.app.Activity activity) {
        int[] modes = {androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO,
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES,
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
        int index = getThemeIndex(activity);
        if (activity instanceof androidx.appcompat.app.AppCompatActivity && index >= 0 && index < modes.length) {
            ((androidx.appcompat.app.AppCompatActivity) activity).getDelegate().setLocalNightMode(modes[index]);
        }
    }

    /** A pop-up activity shows its dialog alone: the action bar, if the theme gives one, is hidden. */
    public static void setupActionBar(android.app.Activity activity, androidx.appcompat.app.AppCompatDelegate delegate) {
        androidx.appcompat.app.ActionBar actionBar = delegate.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /** Analytics: records nothing here, as the analytics stand-in does. */
    public static void trackSession(String name) {
    }

    /** Analytics: ends the activity's session; records nothing here. */
    public static void endSession(android.app.Activity activity) {
    }

    /** A boolean resource, such as the tablet layout flag. */
    public static boolean getConfigBool(Context context, int resId) {
        return context.getResources().getBoolean(resId);
    }

    /** Colours the activity's action bar and status bar with the given colour. */
    public static void applyCalendarColor(android.app.Activity activity, int color) {
        if (activity instanceof androidx.appcompat.app.AppCompatActivity
                && ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar() != null) {
            ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar()
                    .setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(color));
        }
        activity.getWindow().setStatusBarColor(color);
    }

    /** Analytics: ends a timed event; records nothing here. */
    public static void endTimedEvent(String name) {
    }

    /**
     * Sets up a search view from the activity's searchable meta-data: its hint, and the recent
     * searches of getSearchAuthority as suggestions.
     */
    public static void setUpSearchView(androidx.appcompat.widget.SearchView searchView, android.app.Activity activity) {
        android.app.SearchManager manager = (android.app.SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(manager.getSearchableInfo(activity.getComponentName()));
        searchView.setQueryRefinementEnabled(true);
    }

    /** Day stamps (yyyy-MM-dd) of the week widgets. */
    public static final java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /** Midnight of the first day (firstDayOfWeek, 1 = Sunday) of the week that holds time. */
    public static long weekStartMillis(int firstDayOfWeek, long time, String tz) {
        return app.calendar2.DateHelper.startOfWeekLocal(time, firstDayOfWeek, tz);
    }

    /** Moves the calendar back to midnight of its day. */
    public static void alignToDay(Calendar calendar) {
        app.calendar2.JulianDayUtils.normalizeDay(calendar);
    }

    public static void moveToNextDay(Calendar calendar) {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
}
