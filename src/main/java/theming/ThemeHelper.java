/*
 * Copies the month and week view options from the app's preferences into the process-wide
 * CalendarSettings that the views draw with. It reads each preference once per call, so a view
 * only sees a later change to the preferences after this runs again.
 */
package theming;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.calendar.CalendarUtils;

import app.settings.CalendarSettings;

/**
 * Applies the month and custom-week view options of the settings to the shared CalendarSettings
 * that the views draw with. Colours default to Integer.MIN_VALUE, meaning the theme's colour.
 */
public class ThemeHelper {

    public static void applyTheme(Activity activity) {
        // The preference keys are read from the app's preference file through CalendarUtils, not
        // from the activity's own preferences.
        SharedPreferences prefs = CalendarUtils.getPreferences(activity);
        // This is a shared instance, so every view that reads CalendarSettings sees the new
        // values.
        CalendarSettings settings = CalendarSettings.getInstance();
        settings.primaryMonthColor = prefs.getInt("preferences_primary_month_color", Integer.MIN_VALUE);
        settings.secondaryMonthColor = prefs.getInt("preferences_secondary_month_color", Integer.MIN_VALUE);
        settings.dayLabelBGColor = prefs.getInt("preferences_day_of_week_bg_color", Integer.MIN_VALUE);
        // The key name and the field differ here: monthTextColor takes
        // "preferences_day_label_color". A missing key gives MIN_VALUE, the theme's colour.
        settings.monthTextColor = prefs.getInt("preferences_day_label_color", Integer.MIN_VALUE);
        settings.weekNumberTextColor = prefs.getInt("preferences_week_number_color", Integer.MIN_VALUE);
        settings.weekNumberBGColor = prefs.getInt("preferences_week_number_bg_color", Integer.MIN_VALUE);
        settings.weekdayColor = prefs.getInt("preferences_weekday_color", Integer.MIN_VALUE);
        settings.saturdayColor = prefs.getInt("preferences_saturday_color", Integer.MIN_VALUE);
        settings.sundayColor = prefs.getInt("preferences_sunday_color", Integer.MIN_VALUE);
        settings.todayHighlightColor = prefs.getInt("preferences_today_highlight_color", Integer.MIN_VALUE);
        // The value is read through getIntPreference, and 2 is used when the option is absent.
        settings.todayHighlightOption = CalendarUtils.getIntPreference(prefs, "preferences_today_highlight_option", 2);
        // The boolean defaults differ: the vertical line, rounded rectangles and arrow edges
        // default to on, and the other flags default to off.
        settings.showVerticalLine = prefs.getBoolean("preferences_draw_vertical_line", true);
        settings.drawRoundedRects = prefs.getBoolean("preferences_draw_rounded_rects", true);
        settings.highlightMultiweekEvents = prefs.getBoolean("preferences_highlight_multiweek_events", false);
        settings.drawTimedEventsWithRectangles = prefs.getBoolean("preferences_draw_non_allday_events_with_rects", false);
        settings.useArrowEdge = prefs.getBoolean("preferences_use_arrow_edge", true);
        settings.showEventStartHour = prefs.getBoolean("show_event_start_hour", false);
        settings.showWeekNumber = prefs.getBoolean("preferences_show_week_num", false);
    }
}
