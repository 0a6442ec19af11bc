/*
 * Reads and writes each home-screen widget's display settings in SharedPreferences, for three
 * layouts: a week/day grid (WeekViewSettings), an agenda list (EventRecord) and a month grid
 * (WidgetSettings). Every key is a pattern filled with the widget ID, so each placed widget keeps
 * its own entries in one preferences file. Each load method uses the given preferences, or the
 * app's own from AppUtils when given null. It fills a new settings object from stored values or
 * from fallbacks: fixed numbers, device resources, theme colours or app-wide settings. Each save
 * method writes the matching fields in one editor batch and then calls apply(). loadConfig calls
 * applyGridNames only after every stored value has been read.
 */
package app.widget2;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.jalvivex.calendar.common.R;

import app.theme.AppUtils;
import app.theme.ThemeColors;

import app.calendar.EventRecord;
import app.calendar.WeekViewSettings;
import app.calendar.WidgetSettings;

/**
 * Declared abstract and made only of static members, so it acts as a holder for the load and save
 * routines and cannot be instantiated directly.
 */
public abstract class WidgetPrefs {

    // Sentinel stored when no explicit value has been chosen
    private static final int NO_COLOR_SETTING = Integer.MIN_VALUE;

    /**
     * Each pattern takes the widget ID through its %d slot, so for widget 42 PREF_THEME becomes
     * "appwidget42_theme". Different widgets therefore never share an entry, and a load and a save
     * meet only when they format the same pattern with the same ID.
     */
    private static final String PREF_CONFIGURED = "appwidget%d_configured";
    private static final String PREF_THEME = "appwidget%d_theme";
    private static final String PREF_SCHEME = "appwidget%d_scheme";
    /**
     * Only the month loader and saver use the header radius.
     */
    private static final String PREF_HEADER_RESOURCE = "appwidget%d_header_resource";
    private static final String PREF_HEADER_COLOR = "appwidget%d_header_color";
    private static final String PREF_HEADER_TEXT_COLOR = "appwidget%d_header_text_color";
    private static final String PREF_HEADER_RADIUS = "appwidget%d_header_radius";
    private static final String PREF_DAY_OF_WEEK_TEXT_COLOR = "appwidget%d_day_of_week_text_color";
    private static final String PREF_DAY_OF_WEEK_BACKGROUND_COLOR = "appwidget%d_day_of_week_background_color";
    private static final String PREF_PRIMARY_BACKGROUND_COLOR = "appwidget%d_primary_background_color";
    private static final String PREF_SECONDARY_BACKGROUND_COLOR = "appwidget%d_secondary_background_color";
    private static final String PREF_SIDEBAR_BACKGROUND_COLOR = "appwidget%d_sidebar_background_color";
    private static final String PREF_SIDEBAR_TEXT_COLOR = "appwidget%d_sidebar_text_color";
    /**
     * The type key is read by both grid loaders with a fallback of 4. Of the grid saves, only
     * saveMonthConfig writes it.
     */
    private static final String PREF_TYPE = "appwidget%d_type";
    private static final String PREF_ALPHA = "appwidget%d_alpha";
    private static final String PREF_BLUR = "appwidget%d_blur";
    /**
     * The title-size key is read twice in loadConfig, into titleSize and titleSizeSetting, and
     * written twice in saveConfig, so both fields end up tied to this one entry.
     */
    private static final String PREF_TITLE_SIZE = "appwidget%d_title_size";
    private static final String PREF_DATE_SIZE = "appwidget%d_date_size";
    /**
     * The start day has no fixed fallback. Loaders read it with the NO_COLOR_SETTING sentinel and
     * then fall back to the app-wide first-day setting.
     */
    private static final String PREF_START_DAY_OF_WEEK = "appwidget%d_start_day_of_week";
    private static final String PREF_HIDE_DECLINED_EVENTS = "appwidget%d_hide_declined_events";
    /**
     * The calendar selection is stored as a single string and comes back as null when nothing was
     * saved for the widget.
     */
    private static final String PREF_CALENDARS_TO_DISPLAY = "appwidget%d_calendars_to_display";
    private static final String PREF_ADJUST_ALLDAY_TEXT = "appwidget%d_adjust_allday_text_color";
    private static final String PREF_TODAY_HIGHLIGHT_COLOR = "appwidget%d_today_highlight_color";
    private static final String PREF_TODAY_HIGHLIGHT_TYPE = "appwidget%d_today_highlight_type";
    private static final String PREF_USE_DOUBLE_LINE_HEADER = "appwidget%d_use_double_line_header";
    private static final String PREF_DAY_OF_WEEK_ALIGNMENT = "appwidget%d_day_of_week_alignment";
    private static final String PREF_EVENT_COLOR_HIGHLIGHT_OPTION = "appwidget%d_event_color_highlight_option";
    private static final String PREF_AUTO_ADVANCING_AT_MIDNIGHT = "appwidget%d_auto_advancing_at_midnight";
    private static final String PREF_LINE_COLOR = "appwidget%d_line_color";
    private static final String PREF_START_HOUR = "appwidget%d_start_hour";
    private static final String PREF_END_HOUR = "appwidget%d_end_hour";
    private static final String PREF_START_MINUTE = "appwidget%d_start_minute";
    private static final String PREF_END_MINUTE = "appwidget%d_end_minute";
    private static final String PREF_ALLDAY_EVENT_MAX_LINES = "appwidget%d_allday_event_max_lines";
    private static final String PREF_DAY_NUM = "appwidget%d_day_num";
    private static final String PREF_EVENT_TEXT_COLOR = "appwidget%d_event_text_color";
    private static final String PREF_EVENT_DAY_TAP_ACTION = "appwidget%d_event_day_tap_action";
    private static final String PREF_EMPTY_DAY_TAP_ACTION = "appwidget%d_empty_day_tap_action";
    private static final String PREF_SHOW_WEEK_NUMBER = "appwidget%d_show_week_number";
    private static final String PREF_WEEK_NUMBER_STANDARD = "appwidget%d_week_number_standard";
    private static final String PREF_SHOW_VISIBLE_HOURS_ONLY = "appwidget%d_show_visible_hours_only";
    private static final String PREF_OVERLAPPING_EVENTS_DISPLAY = "appwidget%d_overlapping_events_display";
    private static final String PREF_OVERLAPPING_THRESHOLD = "appwidget%d_overlapping_threshold";
    private static final String PREF_USE_24HOUR = "appwidget%d_use_24hour";
    private static final String PREF_DRAW_BACKGROUNDS_OVER_SKIN = "appwidget%d_draw_backgrounds_over_skin";
    private static final String PREF_INDENT_BY_ORIGINAL_START_TIME = "appwidget%d_indent_by_original_start_time";
    private static final String PREF_HIGHLIGHT_TODAY_DAY_OF_WEEK = "appwidget%d_highlight_today_day_of_week";
    private static final String PREF_TODAY_DAY_OF_WEEK_COLOR = "appwidget%d_today_day_of_week_color";
    private static final String PREF_SHOW_DATE = "appwidget%d_show_date";
    private static final String PREF_DRAW_TIMED_EVENT_AS_ALLDAY = "appwidget%d_draw_timed_event_as_allday";
    private static final String PREF_DIM_PAST_EVENTS = "appwidget%d_dim_past_events";
    /**
     * The explicit width and height keys are only written here, and only as -1, when a widget
     * cannot be resized. No loader in this class reads them.
     */
    private static final String PREF_EXPLICIT_WIDTH = "appwidget%d_explicit_width";
    private static final String PREF_EXPLICIT_HEIGHT = "appwidget%d_explicit_height";

    /**
     * The keys from here on are read and written only by the month loader and saver.
     */
    private static final String PREF_SHOW_SATURDAY = "appwidget%d_show_saturday";
    private static final String PREF_SHOW_SUNDAY = "appwidget%d_show_sunday";
    private static final String PREF_USE_LTR = "appwidget%d_use_ltr";
    private static final String PREF_USE_LTR_ARROWS = "appwidget%d_use_ltr_arrows";
    private static final String PREF_WEEK_NUMBER_TEXT_COLOR = "appwidget%d_week_number_color";
    private static final String PREF_WEEK_NUMBER_BACKGROUND_COLOR = "appwidget%d_week_number_background_color";
    private static final String PREF_PRIMARY_MONTH_BACKGROUND_COLOR = "appwidget%d_primary_month_background_color";
    private static final String PREF_SECONDARY_MONTH_BACKGROUND_COLOR = "appwidget%d_secondary_month_background_color";
    private static final String PREF_START_VIEW = "appwidget%d_start_view";
    private static final String PREF_ALLDAY_EVENT_COLOR = "appwidget%d_allday_event_color";
    private static final String PREF_NONALLDAY_EVENT_COLOR = "appwidget%d_nonallday_event_color";
    private static final String PREF_WEEKDAY_COLOR = "appwidget%d_weekday_color";
    private static final String PREF_SATURDAY_COLOR = "appwidget%d_saturday_color";
    private static final String PREF_SUNDAY_COLOR = "appwidget%d_sunday_color";
    private static final String PREF_HOLIDAY_COLOR = "appwidget%d_holiday_color";
    /**
     * This entry is written as an int, but the month loader also accepts a boolean stored under
     * it.
     */
    private static final String PREF_SHOW_EVENT_START_HOUR = "appwidget%d_show_event_start_hour";
    private static final String PREF_SHOW_LUNAR_DATE = "appwidget%d_show_lunar_date";
    private static final String PREF_SHOW_VERTICAL_LINE = "appwidget%d_show_vertical_line";
    private static final String PREF_EVENT_DURATION = "appwidget%d_event_duration";
    private static final String PREF_DRAW_WITH_ROUNDED_RECTS = "appwidget%d_draw_with_rounded_rects";
    private static final String PREF_DRAW_NONALLDAY_EVENTS_WITH_RECTS = "appwidget%d_draw_nonallday_events_with_rects";
    private static final String PREF_PASS_TIME_WITH_UTC = "appwidget%d_pass_time_with_utc";
    private static final String PREF_FADE_SIDE_MONTHS = "appwidget%d_fade_side_months";
    private static final String PREF_HIGHLIGHT_MULTIWEEK_EVENTS = "appwidget%d_highlight_multiweek_events";
    private static final String PREF_USE_ARROW_EDGE = "appwidget%d_use_arrow_edge";
    private static final String PREF_WORD_WRAP_OPTION = "appwidget%d_wordwrap_option";

    /**
     * Nine of these agenda patterns are string-for-string equal to PREF_ constants above:
     * header_resource, header_color, type, alpha, blur, calendars_to_display, date_size,
     * title_size and event_color_highlight_option. For a given widget ID the agenda code and the
     * grid code therefore address the same entries. Their fallbacks still differ by loader; type,
     * for example, falls back to 3 here and to 4 in the grid loaders.
     */
    private static final String PREF_AGENDA_HEADER_RESOURCE = "appwidget%d_header_resource";
    private static final String PREF_AGENDA_HEADER_COLOR = "appwidget%d_header_color";
    private static final String PREF_AGENDA_TYPE = "appwidget%d_type";
    private static final String PREF_AGENDA_TRANSPARENCY = "appwidget%d_alpha";
    private static final String PREF_AGENDA_BLUR = "appwidget%d_blur";
    /**
     * "day_of_week_color" is a different string from "day_of_week_text_color", so the agenda's
     * day-of-week colour does not share an entry with the grid's day-of-week text colour.
     */
    private static final String PREF_AGENDA_DAY_OF_WEEK_COLOR = "appwidget%d_day_of_week_color";
    private static final String PREF_AGENDA_DATE_COLOR = "appwidget%d_date_color";
    private static final String PREF_AGENDA_EVENT_TITLE_COLOR = "appwidget%d_event_title_color";
    private static final String PREF_AGENDA_EVENT_TIME_COLOR = "appwidget%d_event_time_color";
    private static final String PREF_AGENDA_EVENT_LOCATION_COLOR = "appwidget%d_event_location_color";
    private static final String PREF_AGENDA_CALENDARS_TO_DISPLAY = "appwidget%d_calendars_to_display";
    private static final String PREF_AGENDA_DATE_SIZE = "appwidget%d_date_size";
    private static final String PREF_AGENDA_TITLE_SIZE = "appwidget%d_title_size";
    private static final String PREF_AGENDA_TIME_SIZE = "appwidget%d_time_size";
    private static final String PREF_AGENDA_LOCATION_SIZE = "appwidget%d_location_size";
    private static final String PREF_AGENDA_TODAY_DAY_OF_WEEK_SIZE = "appwidget%d_today_day_of_week_size";
    private static final String PREF_AGENDA_TODAY_DATE_SIZE = "appwidget%d_today_date_size";
    private static final String PREF_AGENDA_LEFT_RIGHT_PADDING = "appwidget%d_left_right_padding";
    private static final String PREF_AGENDA_TOP_BOTTOM_PADDING = "appwidget%d_top_bottom_padding";
    /**
     * ancien_layout is the only boolean in the agenda block and falls back to false on load.
     */
    private static final String PREF_AGENDA_ANCIEN_LAYOUT = "appwidget%d_ancien_layout";
    private static final String PREF_AGENDA_EVENT_COLOR_HIGHLIGHT_OPTION = "appwidget%d_event_color_highlight_option";

    /**
     * Builds a new WeekViewSettings for one widget. Each field takes the widget's stored value if
     * the key exists, otherwise a fixed number, a device-dependent size, the sentinel colour or an
     * app-wide setting. Because prefs is only reassigned locally, passing null does not change
     * anything on the caller's side.
     */
    public static WeekViewSettings loadConfig(final Context context, SharedPreferences prefs,
                                              int appWidgetId) {
        WeekViewSettings settings = new WeekViewSettings();

        // Read before prefs is resolved. In this method it only chooses the title-size fallback.
        boolean isTablet = AppUtils.getBooleanResource(context, R.bool.tablet_config);

        // A null prefs falls back to the app preferences from AppUtils, so callers may pass null
        // and still get a filled result.
        if (prefs == null) {
            prefs = AppUtils.getPreferences(context);
        }

        // Theme and scheme fall back to 0. Unlike in loadMonthConfig, no colour below is derived
        // from them here.
        settings.theme = prefs.getInt(String.format(PREF_THEME, appWidgetId), 0);
        settings.scheme = prefs.getInt(String.format(PREF_SCHEME, appWidgetId), 0);
        // The header drawable is stored as a resource ID int. It falls back to the radius-7 white
        // header, the same drawable whiteHeaderForRadius returns for 7.
        settings.headerResource = prefs.getInt(String.format(PREF_HEADER_RESOURCE, appWidgetId),
                R.drawable.widget_header_white_radius7);
        // Colours with no stored value keep NO_COLOR_SETTING (Integer.MIN_VALUE) in the week
        // settings. Nothing here swaps the sentinel for a theme colour, so the sentinel is passed
        // on to whatever reads these fields.
        settings.headerColor = prefs.getInt(String.format(PREF_HEADER_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        settings.headerTextColor = prefs.getInt(String.format(PREF_HEADER_TEXT_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        settings.dayOfWeekTextColor = prefs.getInt(
                String.format(PREF_DAY_OF_WEEK_TEXT_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        settings.dayOfWeekBackgroundColor = prefs.getInt(
                String.format(PREF_DAY_OF_WEEK_BACKGROUND_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        settings.primaryBackgroundColor = prefs.getInt(
                String.format(PREF_PRIMARY_BACKGROUND_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        settings.secondaryBackgroundColor = prefs.getInt(
                String.format(PREF_SECONDARY_BACKGROUND_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        settings.sidebarBackgroundColor = prefs.getInt(
                String.format(PREF_SIDEBAR_BACKGROUND_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        settings.sidebarTextColor = prefs.getInt(
                String.format(PREF_SIDEBAR_TEXT_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        // The grid layout type falls back to 4, the same as in loadMonthConfig and different from
        // the agenda's 3.
        settings.type = prefs.getInt(String.format(PREF_TYPE, appWidgetId),
                4);
        // Alpha falls back to 0 and blur to 50; the agenda loader uses 10 for blur under the same
        // key.
        settings.alpha = prefs.getInt(String.format(PREF_ALPHA, appWidgetId), 0);
        settings.blur = prefs.getInt(String.format(PREF_BLUR, appWidgetId), 50);
        // The fallback depends on the device flag: 16 on a tablet configuration, 11 otherwise. A
        // stored value overrides both, for example 14 stays 14 on either device.
        String sizeKey = String.format(PREF_TITLE_SIZE,
                appWidgetId);
        if (isTablet) settings.titleSize = prefs.getInt(sizeKey, 16);
        else settings.titleSize = prefs.getInt(sizeKey, 11);

        // The colour sentinel doubles as "no per-widget start day". When the widget has no entry,
        // the app-wide "preferences_first_day_of_week" is used, and that falls back to 1. For
        // example, no widget entry and a global value of 2 gives 2. A stored Integer.MIN_VALUE
        // would also trigger the fallback.
        settings.startDayOfWeek = prefs.getInt(String.format(PREF_START_DAY_OF_WEEK,
                appWidgetId), NO_COLOR_SETTING);
        if (settings.startDayOfWeek == NO_COLOR_SETTING) settings.startDayOfWeek =
                prefs.getInt("preferences_first_day_of_week", 1);

        // Falls back to the app-wide choice from AppUtils.isHideDeclined, so an unsaved widget
        // follows the app. After saveConfig writes the resolved value, the widget keeps its own
        // copy.
        settings.hideDeclinedEvents = prefs.getBoolean(String.format(PREF_HIDE_DECLINED_EVENTS, appWidgetId),
                AppUtils.isHideDeclined(context));
        // Returns null when the widget has no calendar selection stored. Null is passed on as-is,
        // not replaced with a list.
        settings.calendarsToDisplay = prefs.getString(String.format(PREF_CALENDARS_TO_DISPLAY, appWidgetId), null);
        // Adjusting all-day text colour is on unless the widget stored false.
        settings.adjustAlldayTextColor = prefs.getBoolean(String.format(PREF_ADJUST_ALLDAY_TEXT, appWidgetId), true);

        // The today highlight colour stays at the sentinel when unset.
        settings.todayHighlightColor = prefs.getInt(
                String.format(PREF_TODAY_HIGHLIGHT_COLOR, appWidgetId),
                NO_COLOR_SETTING);

        // A two-line header is off by default.
        settings.useDoubleLineHeader = prefs.getBoolean(String.format(PREF_USE_DOUBLE_LINE_HEADER,
                appWidgetId), false);

        // Day-of-week alignment falls back to 0 and the event colour highlight option to 1. The
        // month loader uses the same keys and fallbacks.
        settings.dayOfWeekAlignment = prefs.getInt(String.format(PREF_DAY_OF_WEEK_ALIGNMENT, appWidgetId), 0);
        settings.eventColorHighlightOption = prefs.getInt(String.format(PREF_EVENT_COLOR_HIGHLIGHT_OPTION, appWidgetId), 1);

        // Auto-advancing at midnight is on unless stored otherwise.
        settings.autoAdvancingAtMidnight = prefs.getBoolean(String.format(PREF_AUTO_ADVANCING_AT_MIDNIGHT,
                appWidgetId), true);
        // The line colour keeps the sentinel when unset.
        settings.lineColor = prefs.getInt(String.format(PREF_LINE_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        // The visible span falls back to 7:00 through 20:00 (startHour 7, startMinute 0, endHour
        // 20, endMinute 0). Nothing here checks that start precedes end or that values lie within
        // a day; stored numbers pass through unchanged.
        settings.startHour = prefs.getInt(String.format(PREF_START_HOUR, appWidgetId), 7);
        settings.endHour = prefs.getInt(String.format(PREF_END_HOUR, appWidgetId), 20);
        settings.startMinute = prefs.getInt(String.format(PREF_START_MINUTE, appWidgetId), 0);
        settings.endMinute = prefs.getInt(String.format(PREF_END_MINUTE, appWidgetId), 0);
        // At most one line for all-day events and a seven-day span are the fallbacks. dayNum is
        // later copied to numDays by applyGridNames.
        settings.alldayEventMaxLines = prefs.getInt(String.format(PREF_ALLDAY_EVENT_MAX_LINES, appWidgetId), 1);
        settings.dayNum = prefs.getInt(String.format(PREF_DAY_NUM, appWidgetId), 7);

        // The event text colour stays at the sentinel when unset.
        settings.eventTextColor = prefs.getInt(
                String.format(PREF_EVENT_TEXT_COLOR, appWidgetId),
                NO_COLOR_SETTING);

        // Both tap actions fall back to 0.
        settings.eventDayTapAction = prefs.getInt(String.format(PREF_EVENT_DAY_TAP_ACTION,
                appWidgetId), 0);
        settings.emptyDayTapAction = prefs.getInt(String.format(PREF_EMPTY_DAY_TAP_ACTION,
                appWidgetId), 0);

        // Showing week numbers follows the app-wide AppUtils.isShowWeekNumber until the widget
        // stores its own value. The numbering standard falls back to 0.
        settings.showWeekNumber = prefs.getBoolean(String.format(PREF_SHOW_WEEK_NUMBER, appWidgetId),
                AppUtils.isShowWeekNumber(context));
        settings.weekNumberStandard = prefs.getInt(String.format(PREF_WEEK_NUMBER_STANDARD, appWidgetId), 0);

        // Showing visible hours only defaults to true in this loader, while loadMonthConfig uses
        // false for the same key pattern.
        settings.showVisibleHoursOnly = prefs.getBoolean(String.format(PREF_SHOW_VISIBLE_HOURS_ONLY,
                appWidgetId), true);
        // The overlapping-events display mode falls back to 0.
        settings.overlappingEventsDisplay = prefs.getInt(String.format(PREF_OVERLAPPING_EVENTS_DISPLAY, appWidgetId), 0);

        // The overlap threshold falls back to 30.
        settings.overlappingThreshold = prefs.getInt(String.format(PREF_OVERLAPPING_THRESHOLD, appWidgetId), 30);

        // Until saveConfig stores an explicit value, the fallback is the device's 24-hour clock
        // setting from DateFormat.is24HourFormat, so changing that system setting changes an
        // unsaved widget.
        settings.use24Hour = prefs.getBoolean(String.format(PREF_USE_24HOUR, appWidgetId),
                DateFormat.is24HourFormat(context));
        // Drawing backgrounds over the skin is on by default.
        settings.drawBackgroundsOverSkin = prefs.getBoolean(String.format(PREF_DRAW_BACKGROUNDS_OVER_SKIN,
                appWidgetId), true);

        // Indenting by original start time is off by default.
        settings.indentByOriginalStartTime = prefs.getBoolean(String.format(PREF_INDENT_BY_ORIGINAL_START_TIME, appWidgetId), false);
        // Same key as titleSize above, but with a fixed fallback of 11 whatever the device. With
        // no stored value on a tablet configuration, titleSize is 16 while titleSizeSetting is 11.
        // Once a value is stored, both fields read it.
        settings.titleSizeSetting = prefs.getInt(String.format(PREF_TITLE_SIZE, appWidgetId), 11);

        // Highlighting today's day of week is on by default; its colour keeps the sentinel when
        // unset.
        settings.highlightTodayDayOfWeek = prefs.getBoolean(String.format(PREF_HIGHLIGHT_TODAY_DAY_OF_WEEK, appWidgetId), true);
        settings.todayDayOfWeekColor = prefs.getInt(String.format(PREF_TODAY_DAY_OF_WEEK_COLOR, appWidgetId), NO_COLOR_SETTING);

        // The date is shown by default.
        settings.showDate = prefs.getBoolean(String.format(PREF_SHOW_DATE, appWidgetId), true);
        // drawTimedEventAsAllday is an int, not a boolean, and falls back to 0.
        settings.drawTimedEventAsAllday = prefs.getInt(String.format(PREF_DRAW_TIMED_EVENT_AS_ALLDAY, appWidgetId), 0);
        // Dimming past events is off by default.
        settings.dimPastEvents = prefs.getBoolean(String.format(PREF_DIM_PAST_EVENTS, appWidgetId), false);

        // Must run after every read above because it copies the loaded values. Called earlier, it
        // would copy whatever the new WeekViewSettings held before loading.
        applyGridNames(settings);

        return settings;
    }

    /**
     * Copies the stored values into the fields under which the grid (WeekView2) and WidgetDayTask
     * read them: the day count, colour scheme, two-line header, week start, hours, colours, hour
     * format and the timed events drawn as all-day.
     */
    public static void applyGridNames(WeekViewSettings settings) {
        // Each assignment copies the value as it stands at call time. Later changes to the source
        // fields are not carried over unless this method runs again, and being public it can be
        // rerun after such changes.
        settings.numDays = settings.dayNum;
        settings.colorScheme = settings.scheme;
        settings.showWeekNumbers = settings.useDoubleLineHeader;
        settings.weekStartDay = settings.startDayOfWeek;
        settings.showClock = settings.showVisibleHoursOnly;
        settings.eventTextSize = settings.startHour;
        settings.hourHeight = settings.endHour;
        settings.primaryBgColor = settings.primaryBackgroundColor;
        settings.secondaryBgColor = settings.secondaryBackgroundColor;
        settings.sideColumnBgColor = settings.sidebarBackgroundColor;
        settings.weekNumberColor = settings.sidebarTextColor;
        settings.dayOfWeekBgColor = settings.dayOfWeekBackgroundColor;
        settings.displayMode = settings.lineColor;
        settings.dayBgColor = settings.todayHighlightColor;
        settings.showHeaderDates = settings.use24Hour;
        settings.eventLimit = settings.drawTimedEventAsAllday;
    }

    /**
     * Maps a header radius of 0 to 7 to the white header drawable with that radius. Any other
     * value, negative or above 7, falls to the default branch and gives the radius-0 drawable; for
     * example, 9 returns the same drawable as 0.
     */
    public static int whiteHeaderForRadius(int radius) {
        switch (radius) {
            case 0:
                return R.drawable.widget_header_white_radius0;
            case 1:
                return R.drawable.widget_header_white_radius1;
            case 2:
                return R.drawable.widget_header_white_radius2;
            case 3:
                return R.drawable.widget_header_white_radius3;
            case 4:
                return R.drawable.widget_header_white_radius4;
            case 5:
                return R.drawable.widget_header_white_radius5;
            case 6:
                return R.drawable.widget_header_white_radius6;
            case 7:
                return R.drawable.widget_header_white_radius7;
            default:
                return R.drawable.widget_header_white_radius0;
        }
    }

    /**
     * Builds a new EventRecord for an agenda widget. It has no tablet check, so every size
     * fallback is a fixed number. Several keys are shared with the grid loaders, so a value saved
     * for the same ID by a grid save is read here.
     */
    public static EventRecord loadAgendaConfig(Context context,
                                               SharedPreferences prefs, int appWidgetId) {
        // The agenda settings live in an EventRecord, not in a dedicated settings class.
        EventRecord settings = new EventRecord();
        // A null prefs is resolved to the app preferences, as in the other loaders.
        if (prefs == null) {
            prefs = AppUtils.getPreferences(context);
        }

        // The theme is read through PREF_THEME, the key the grid loaders and saves also use, not
        // through an agenda-specific constant.
        settings.theme = prefs.getInt(String.format(PREF_THEME, appWidgetId), 0);

        // The key string matches the grid's header-resource key, but the fallback here is
        // widget_header_default rather than the radius-7 white header.
        settings.headerResource = prefs.getInt(
                String.format(PREF_AGENDA_HEADER_RESOURCE, appWidgetId),
                R.drawable.widget_header_default);

        settings.headerColor = prefs.getInt(String.format(PREF_AGENDA_HEADER_COLOR, appWidgetId),
                NO_COLOR_SETTING);

        // The agenda layout type falls back to 3, while the grid loaders use 4 under the identical
        // key string.
        settings.type = prefs.getInt(String.format(PREF_AGENDA_TYPE, appWidgetId),
                3);

        // transparency
        settings.alpha = prefs.getInt(
                String.format(PREF_AGENDA_TRANSPARENCY, appWidgetId), 0);
        // Blur falls back to 10 here, against 50 in the grid loaders for the same key.
        settings.blur = prefs.getInt(String.format(PREF_AGENDA_BLUR, appWidgetId),
                10);

        // color settings
        // font color

        settings.dayOfWeekColor = prefs.getInt(
                String.format(PREF_AGENDA_DAY_OF_WEEK_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        // The agenda text colours stay at the sentinel when unset; nothing here resolves them to
        // theme colours.
        settings.dateColor = prefs.getInt(String.format(PREF_AGENDA_DATE_COLOR,
                appWidgetId), NO_COLOR_SETTING);
        settings.eventTitleColor = prefs.getInt(
                String.format(PREF_AGENDA_EVENT_TITLE_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        settings.eventTimeColor = prefs.getInt(
                String.format(PREF_AGENDA_EVENT_TIME_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        settings.eventLocationColor = prefs.getInt(
                String.format(PREF_AGENDA_EVENT_LOCATION_COLOR, appWidgetId),
                NO_COLOR_SETTING);

        // Returns null when no calendar selection has been stored, just as the grid loaders do for
        // the same key.
        settings.calendarsToDisplay = prefs.getString(String.format(PREF_AGENDA_CALENDARS_TO_DISPLAY,
                appWidgetId), null);

        // font size
        settings.dateSize = prefs.getInt(String.format(PREF_AGENDA_DATE_SIZE, appWidgetId), 14);
        // The title, time and location sizes each fall back to 14, like the date size; title_size
        // is shared with the grid loaders, which fall back to 11 or 16 instead.
        settings.titleSize = prefs.getInt(String.format(PREF_AGENDA_TITLE_SIZE, appWidgetId), 14);
        settings.timeSize = prefs.getInt(String.format(PREF_AGENDA_TIME_SIZE, appWidgetId), 14);
        settings.locationSize = prefs.getInt(String.format(PREF_AGENDA_LOCATION_SIZE, appWidgetId), 14);

        // Today's day-of-week and date sizes fall back to 16, larger than the 14 used for other
        // rows.
        settings.todayDayOfWeekSize = prefs.getInt(String.format(PREF_AGENDA_TODAY_DAY_OF_WEEK_SIZE, appWidgetId), 16);
        settings.todayDateSize = prefs.getInt(String.format(PREF_AGENDA_TODAY_DATE_SIZE, appWidgetId), 16);

        // Both paddings fall back to 8.
        settings.leftRightPadding = prefs.getInt(String.format(PREF_AGENDA_LEFT_RIGHT_PADDING, appWidgetId), 8);
        settings.topBottomPadding = prefs.getInt(String.format(PREF_AGENDA_TOP_BOTTOM_PADDING, appWidgetId), 8);

        // ancienLayout stays false unless the widget stored true.
        settings.ancienLayout = prefs.getBoolean(String.format(PREF_AGENDA_ANCIEN_LAYOUT, appWidgetId), false);

        // Falls back to 1, like the grid loaders reading the same key string.
        settings.eventColorHighlightOption = prefs.getInt(String.format(PREF_AGENDA_EVENT_COLOR_HIGHLIGHT_OPTION, appWidgetId), 1);

        return settings;
    }

    /**
     * Builds a new WidgetSettings for a month widget. Unlike loadConfig, it replaces most missing
     * colours with concrete ones: header and grid colours from ThemeColors based on the loaded
     * theme and scheme, and day-name colours from AppUtils. Only the all-day, non-all-day,
     * today-highlight, line and today day-of-week colours can come back as the sentinel.
     */
    public static WidgetSettings loadMonthConfig(Context context, SharedPreferences prefs,
                                                 int appWidgetId) {
        WidgetSettings value = new WidgetSettings();

        // The tablet flag picks the fallbacks for both the date size and the title size below.
        boolean isTablet = AppUtils.getBooleanResource(context, R.bool.tablet_config);

        if (prefs == null) {
            prefs = AppUtils.getPreferences(context);
        }

        // Saturday and Sunday are shown by default.
        value.showSaturday = prefs.getBoolean(
                String.format(PREF_SHOW_SATURDAY, appWidgetId), true);
        value.showSunday = prefs.getBoolean(
                String.format(PREF_SHOW_SUNDAY, appWidgetId), true);
        // Both LTR options fall back to false.
        value.useLtr = prefs.getBoolean(String.format(PREF_USE_LTR,
                appWidgetId), false);
        value.useLtrArrows = prefs.getBoolean(String.format(PREF_USE_LTR_ARROWS,
                appWidgetId), false);
        // Theme and scheme must be read before the colour lines below, because those fallbacks are
        // computed from value.theme and value.scheme. Reordering would compute them from whatever
        // the new WidgetSettings holds.
        value.theme = prefs.getInt(String.format(PREF_THEME, appWidgetId), 0);
        value.scheme = prefs.getInt(String.format(PREF_SCHEME, appWidgetId), 0);
        value.headerResource = prefs.getInt(String.format(PREF_HEADER_RESOURCE, appWidgetId),
                R.drawable.widget_header_white_radius7);
        // The fallback colour is computed on every load, even when a stored value exists, because
        // Java evaluates the default argument before getInt runs.
        value.headerColor = prefs.getInt(String.format(PREF_HEADER_COLOR, appWidgetId),
                ThemeColors.getAccentColor(value.scheme));
        value.headerTextColor = prefs.getInt(String.format(PREF_HEADER_TEXT_COLOR, appWidgetId),
                ThemeColors.getIconColor(value.theme, value.scheme));
        // The header radius falls back to 0, a value whiteHeaderForRadius maps to its radius-0
        // drawable.
        value.headerRadius = prefs.getInt(String.format(PREF_HEADER_RADIUS, appWidgetId), 0);
        value.dayOfWeekTextColor = prefs.getInt(String.format(PREF_DAY_OF_WEEK_TEXT_COLOR, appWidgetId),
                ThemeColors.getTextShade(value.scheme));
        value.dayOfWeekBackgroundColor = prefs.getInt(String.format(PREF_DAY_OF_WEEK_BACKGROUND_COLOR, appWidgetId),
                ThemeColors.getShadeColor(value.scheme));
        // The week-number colours fall back to the scheme's light and dark shades.
        value.weekNumberColor = prefs.getInt(
                String.format(PREF_WEEK_NUMBER_TEXT_COLOR, appWidgetId),
                ThemeColors.getLightShade(value.scheme));
        value.weekNumberBackgroundColor = prefs.getInt(String.format(PREF_WEEK_NUMBER_BACKGROUND_COLOR, appWidgetId),
                ThemeColors.getDarkShade(value.scheme));
        // The month background colours fall back to the scheme's tint and indicator colours.
        value.primaryMonthBackgroundColor = prefs.getInt(String.format(PREF_PRIMARY_MONTH_BACKGROUND_COLOR, appWidgetId),
                ThemeColors.getTintColor(value.scheme));
        value.secondaryMonthBackgroundColor = prefs.getInt(String.format(PREF_SECONDARY_MONTH_BACKGROUND_COLOR, appWidgetId),
                ThemeColors.getIndicatorColor(value.scheme));
        // Type, alpha and blur use the same fallbacks as loadConfig: 4, 0 and 50.
        value.type = prefs.getInt(String.format(PREF_TYPE, appWidgetId),
                4);
        value.alpha = prefs.getInt(String.format(PREF_ALPHA, appWidgetId), 0);
        value.blur = prefs.getInt(String.format(PREF_BLUR, appWidgetId), 50);
        // The date size falls back to 18 on a tablet configuration and 13 otherwise. The same
        // local then holds the title-size key, whose fallbacks are 16 and 11.
        String sizeKey = String.format(PREF_DATE_SIZE, appWidgetId);
        if (isTablet) value.dateSize = prefs.getInt(sizeKey, 18);
        else value.dateSize = prefs.getInt(sizeKey, 13);
        sizeKey = String.format(PREF_TITLE_SIZE, appWidgetId);
        if (isTablet) value.titleSize = prefs.getInt(sizeKey, 16);
        else value.titleSize = prefs.getInt(sizeKey, 11);

        // Both tap actions fall back to 0.
        value.eventDayTapAction = prefs.getInt(String.format(PREF_EVENT_DAY_TAP_ACTION, appWidgetId),
                0);
        value.emptyDayTapAction = prefs.getInt(String.format(PREF_EMPTY_DAY_TAP_ACTION, appWidgetId),
                0);
        // The start view falls back to 0.
        value.startView = prefs.getInt(String.format(PREF_START_VIEW, appWidgetId), 0);
        // The all-day and non-all-day event colours stay at the sentinel when unset; no fallback
        // is applied to them.
        value.alldayEventColor = prefs.getInt(String.format(PREF_ALLDAY_EVENT_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        value.nonalldayEventColor = prefs.getInt(String.format(PREF_NONALLDAY_EVENT_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        // The weekday colour falls back to the contrast colour for the loaded theme. The check
        // replaces only the exact sentinel, so any other stored int, including 0, is kept.
        value.weekdayColor = prefs.getInt(String.format(PREF_WEEKDAY_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        if (value.weekdayColor == NO_COLOR_SETTING) {
            value.weekdayColor = AppUtils.getContrastColor(value.theme);
        }
        // Saturday falls back to the default accent colour. Sunday and holidays both fall back to
        // AppUtils.getErrorColor, so two unset widgets show them in the same colour.
        value.saturdayColor = prefs.getInt(String.format(PREF_SATURDAY_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        if (value.saturdayColor == NO_COLOR_SETTING) value.saturdayColor = AppUtils.getDefaultAccentColor();
        value.sundayColor = prefs.getInt(String.format(PREF_SUNDAY_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        if (value.sundayColor == NO_COLOR_SETTING) value.sundayColor = AppUtils.getErrorColor();
        value.holidayColor = prefs.getInt(String.format(PREF_HOLIDAY_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        if (value.holidayColor == NO_COLOR_SETTING) value.holidayColor = AppUtils.getErrorColor();
        // One key serves both the int read and the boolean fallback, so both reads address the
        // same entry.
        String key = String.format(PREF_SHOW_EVENT_START_HOUR, appWidgetId);
        // older versions may have stored this setting as a boolean
        try {
            // A missing entry returns 0 and an int entry returns its value; in both cases the
            // catch is skipped.
            value.showEventStartHour = prefs.getInt(key, 0);
        } catch (Exception e) {
            // Reached when the entry is not an int. Android's SharedPreferences throws
            // ClassCastException on such a getInt, and a boolean true then maps to 1 and false to
            // 0. The next saveMonthConfig rewrites the entry with putInt. An entry of any other
            // type would make getBoolean throw as well, and that exception leaves the method.
            value.showEventStartHour = prefs.getBoolean(key, false) ? 1 : 0;
        }

        // Same two-step start-day lookup as loadConfig: the widget's own value, else the app-wide
        // first day, else 1.
        value.startDayOfWeek = prefs.getInt(String.format(PREF_START_DAY_OF_WEEK,
                appWidgetId), NO_COLOR_SETTING);
        if (value.startDayOfWeek == NO_COLOR_SETTING) value.startDayOfWeek =
                prefs.getInt("preferences_first_day_of_week", 1);
        // Week-number display and hiding declined events follow the app-wide AppUtils settings
        // until saveMonthConfig stores the widget's own value.
        value.showWeekNumber = prefs.getBoolean(String.format(PREF_SHOW_WEEK_NUMBER, appWidgetId),
                AppUtils.isShowWeekNumber(context));
        // Lunar dates and the vertical line are off by default.
        value.showLunarDate = prefs.getBoolean(String.format(PREF_SHOW_LUNAR_DATE, appWidgetId), false);
        value.showVerticalLine = prefs.getBoolean(String.format(PREF_SHOW_VERTICAL_LINE,
                appWidgetId), false);
        value.hideDeclinedEvents = prefs.getBoolean(String.format(PREF_HIDE_DECLINED_EVENTS, appWidgetId),
                AppUtils.isHideDeclined(context));
        value.calendarsToDisplay = prefs.getString(String.format(PREF_CALENDARS_TO_DISPLAY, appWidgetId), null);
        // The event duration falls back to 60.
        value.eventDuration = prefs.getInt(String.format(PREF_EVENT_DURATION, appWidgetId), 60);

        // By default, all-day text colour is adjusted and events are drawn with rounded rects,
        // while non-all-day events are not drawn as rects.
        value.adjustAlldayTextColor = prefs.getBoolean(String.format(PREF_ADJUST_ALLDAY_TEXT, appWidgetId), true);
        value.drawWithRoundedRects = prefs.getBoolean(String.format(PREF_DRAW_WITH_ROUNDED_RECTS, appWidgetId), true);
        value.drawNonalldayEventsWithRects = prefs.getBoolean(String.format(PREF_DRAW_NONALLDAY_EVENTS_WITH_RECTS,
                appWidgetId), false);

        // Passing time in UTC is off by default.
        value.passTimeWithUtc = prefs.getBoolean(String.format(PREF_PASS_TIME_WITH_UTC, appWidgetId), false);

        // The today highlight type falls back to 2, while its colour stays at the sentinel when
        // unset.
        value.todayHighlightType = prefs.getInt(String.format(PREF_TODAY_HIGHLIGHT_TYPE, appWidgetId), 2);
        value.todayHighlightColor = prefs.getInt(String.format(PREF_TODAY_HIGHLIGHT_COLOR, appWidgetId),
                NO_COLOR_SETTING);

        // Side months are faded by default and the two-line header is off.
        value.fadeSideMonths = prefs.getBoolean(String.format(PREF_FADE_SIDE_MONTHS, appWidgetId), true);
        value.useDoubleLineHeader = prefs.getBoolean(String.format(PREF_USE_DOUBLE_LINE_HEADER, appWidgetId), false);

        // Multi-week highlighting is off and the arrow edge is on by default.
        value.highlightMultiweekEvents = prefs.getBoolean(String.format(PREF_HIGHLIGHT_MULTIWEEK_EVENTS, appWidgetId), false);
        value.useArrowEdge = prefs.getBoolean(String.format(PREF_USE_ARROW_EDGE, appWidgetId), true);

        // The word-wrap option falls back to 5.
        value.wordwrapOption = prefs.getInt(String.format(PREF_WORD_WRAP_OPTION, appWidgetId), 5);

        // Alignment, week-number standard and highlight option use the same fallbacks as
        // loadConfig: 0, 0 and 1.
        value.dayOfWeekAlignment = prefs.getInt(String.format(PREF_DAY_OF_WEEK_ALIGNMENT,
                appWidgetId), 0);
        value.weekNumberStandard = prefs.getInt(String.format(PREF_WEEK_NUMBER_STANDARD, appWidgetId),
                0);
        value.eventColorHighlightOption = prefs.getInt(String.format(PREF_EVENT_COLOR_HIGHLIGHT_OPTION, appWidgetId), 1);

        // Auto-advance defaults to true and the line colour to the sentinel, as in loadConfig.
        value.autoAdvancingAtMidnight = prefs.getBoolean(String.format(PREF_AUTO_ADVANCING_AT_MIDNIGHT,
                appWidgetId), true);
        value.lineColor = prefs.getInt(String.format(PREF_LINE_COLOR, appWidgetId),
                NO_COLOR_SETTING);
        // Falls back to false, unlike loadConfig, which uses true for the same key pattern.
        value.showVisibleHoursOnly = prefs.getBoolean(String.format(PREF_SHOW_VISIBLE_HOURS_ONLY,
                appWidgetId), false);
        // The visible hours fall back to 7:00 through 20:00, as in loadConfig, with no range
        // checks.
        value.startHour = prefs.getInt(String.format(PREF_START_HOUR, appWidgetId), 7);
        value.endHour = prefs.getInt(String.format(PREF_END_HOUR, appWidgetId), 20);
        value.startMinute = prefs.getInt(String.format(PREF_START_MINUTE, appWidgetId), 0);
        value.endMinute = prefs.getInt(String.format(PREF_END_MINUTE, appWidgetId), 0);

        // The today day-of-week settings and past-event dimming use the same fallbacks as
        // loadConfig.
        value.highlightTodayDayOfWeek = prefs.getBoolean(String.format(PREF_HIGHLIGHT_TODAY_DAY_OF_WEEK, appWidgetId), true);
        value.todayDayOfWeekColor = prefs.getInt(String.format(PREF_TODAY_DAY_OF_WEEK_COLOR, appWidgetId), NO_COLOR_SETTING);
        value.dimPastEvents = prefs.getBoolean(String.format(PREF_DIM_PAST_EVENTS, appWidgetId), false);

        return value;
    }

    /**
     * Writes a WeekViewSettings back under one widget's keys and marks the widget configured. If
     * settings came from loadConfig, fields that were resolved from app-wide values are stored per
     * widget here: startDayOfWeek, hideDeclinedEvents, showWeekNumber and use24Hour. Later changes
     * to those app-wide settings then stop affecting this widget. widgetResizable is compared with
     * AppWidgetProviderInfo.RESIZE_NONE to decide the explicit-size write.
     */
    public static void saveConfig(Context context, WeekViewSettings settings, SharedPreferences prefs,
                                  int appWidgetId, int widgetResizable) {

        // All key strings are formatted before any write, which keeps the put calls below short.
        // Several locals hold equal strings: keyTitleSize and keyPrefTitleSize come from the same
        // pattern.
        String keyConfigured = String.format(PREF_CONFIGURED, appWidgetId);
        String keyTheme = String.format(PREF_THEME, appWidgetId);
        String keyScheme = String.format(PREF_SCHEME, appWidgetId);
        String keyHeaderColor = String.format(PREF_HEADER_COLOR, appWidgetId);
        String keyHeaderTextColor = String.format(PREF_HEADER_TEXT_COLOR, appWidgetId);
        String keyDayOfWeekTextColor = String.format(PREF_DAY_OF_WEEK_TEXT_COLOR, appWidgetId);
        String keyDayOfWeekBackgroundColor = String.format(
                PREF_DAY_OF_WEEK_BACKGROUND_COLOR, appWidgetId);
        String keyPrimaryBackgroundColor = String.format(
                PREF_PRIMARY_BACKGROUND_COLOR, appWidgetId);
        String keySecondaryBackgroundColor = String.format(
                PREF_SECONDARY_BACKGROUND_COLOR, appWidgetId);
        String keySidebarBackgroundColor = String.format(
                PREF_SIDEBAR_BACKGROUND_COLOR, appWidgetId);
        String keySidebarTextColor = String.format(PREF_SIDEBAR_TEXT_COLOR,
                appWidgetId);
        String keyUseDoubleLineHeader = String.format(PREF_USE_DOUBLE_LINE_HEADER, appWidgetId);
        String keyPrefHeaderResource = String.format(PREF_HEADER_RESOURCE, appWidgetId);
        String keyPrefAlpha = String.format(PREF_ALPHA, appWidgetId);
        String keyPrefBlur = String.format(PREF_BLUR, appWidgetId);
        String keyPrefTitleSize = String.format(PREF_TITLE_SIZE, appWidgetId);
        String keyPrefStartDayOfWeek = String.format(PREF_START_DAY_OF_WEEK,
                appWidgetId);
        String keyPrefHideDeclined = String.format(PREF_HIDE_DECLINED_EVENTS, appWidgetId);
        String keyPrefCalendarsToDisplay = String.format(PREF_CALENDARS_TO_DISPLAY, appWidgetId);
        String keyPrefAdjustAlldayTextColor = String.format(PREF_ADJUST_ALLDAY_TEXT, appWidgetId);
        String keyPrefTodayHighlightColor = String.format(
                PREF_TODAY_HIGHLIGHT_COLOR, appWidgetId);
        String keyPrefExplicitWidth = String.format(PREF_EXPLICIT_WIDTH, appWidgetId);
        String keyPrefExplicitHeight = String.format(PREF_EXPLICIT_HEIGHT, appWidgetId);
        String keyDayOfWeekAlignment = String.format(PREF_DAY_OF_WEEK_ALIGNMENT,
                appWidgetId);
        String keyEventColorHighlightOption = String.format(PREF_EVENT_COLOR_HIGHLIGHT_OPTION,
                appWidgetId);
        String keyAutoAdvancingAtMidnight = String.format(
                PREF_AUTO_ADVANCING_AT_MIDNIGHT, appWidgetId);
        String keyLineColor = String.format(PREF_LINE_COLOR,
                appWidgetId);
        String keyStartHour = String.format(PREF_START_HOUR,
                appWidgetId);
        String keyEndHour = String.format(PREF_END_HOUR,
                appWidgetId);

        String keyStartMinute = String.format(PREF_START_MINUTE,
                appWidgetId);
        String keyEndMinute = String.format(PREF_END_MINUTE,
                appWidgetId);
        String keyAlldayEventMaxLines = String.format(PREF_ALLDAY_EVENT_MAX_LINES,
                appWidgetId);
        String keyDayNum = String.format(PREF_DAY_NUM, appWidgetId);

        String keyEventTextColor = String.format(PREF_EVENT_TEXT_COLOR, appWidgetId);

        String keyEventDayTapAction = String.format(PREF_EVENT_DAY_TAP_ACTION,
                appWidgetId);
        String keyEmptyDayTapAction = String.format(PREF_EMPTY_DAY_TAP_ACTION,
                appWidgetId);

        String keyShowWeekNumber = String.format(PREF_SHOW_WEEK_NUMBER,
                appWidgetId);
        String keyWeekNumberStandard = String.format(PREF_WEEK_NUMBER_STANDARD, appWidgetId);

        String keyShowVisibleHoursOnly = String.format(PREF_SHOW_VISIBLE_HOURS_ONLY,
                appWidgetId);

        String keyOverlappingEventsDisplay = String.format(
                PREF_OVERLAPPING_EVENTS_DISPLAY, appWidgetId);

        String keyOverlappingThreshold = String.format(PREF_OVERLAPPING_THRESHOLD,
                appWidgetId);

        String keyUse24hour = String.format(PREF_USE_24HOUR, appWidgetId);

        String keyDrawBackgroundsOverSkin = String.format(PREF_DRAW_BACKGROUNDS_OVER_SKIN,
                appWidgetId);

        String keyIndentByOriginalStartTime = String.format(PREF_INDENT_BY_ORIGINAL_START_TIME,
                appWidgetId);

        String keyTitleSize = String.format(PREF_TITLE_SIZE,
                appWidgetId);

        String keyHighlightTodayDayOfWeek = String.format(PREF_HIGHLIGHT_TODAY_DAY_OF_WEEK,
                appWidgetId);
        String keyTodayDayOfWeekColor = String.format(PREF_TODAY_DAY_OF_WEEK_COLOR,
                appWidgetId);

        String keyShowDate = String.format(PREF_SHOW_DATE, appWidgetId);

        String keyDrawTimedEventAsAllday = String.format(PREF_DRAW_TIMED_EVENT_AS_ALLDAY, appWidgetId);

        String keyDimPastEvents = String.format(PREF_DIM_PAST_EVENTS, appWidgetId);

        // The null fallback is applied only here, after the keys are built, since formatting the
        // keys does not touch prefs.
        if (prefs == null) {
            prefs = AppUtils.getPreferences(context);
        }
        // Every put below goes into this one editor and takes effect together at apply(). Nothing
        // is visible in the preferences before that call.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(keyPrefHeaderResource, settings.headerResource);
        editor.putInt(keyHeaderColor, settings.headerColor);
        editor.putInt(keyHeaderTextColor, settings.headerTextColor);
        editor.putInt(keyDayOfWeekTextColor, settings.dayOfWeekTextColor);
        editor.putInt(keyDayOfWeekBackgroundColor, settings.dayOfWeekBackgroundColor);
        editor.putInt(keyPrimaryBackgroundColor, settings.primaryBackgroundColor);
        editor.putInt(keySecondaryBackgroundColor, settings.secondaryBackgroundColor);
        editor.putInt(keySidebarBackgroundColor, settings.sidebarBackgroundColor);
        editor.putInt(keySidebarTextColor, settings.sidebarTextColor);
        // Only a widget that cannot be resized gets its explicit width and height forced to -1.
        // For resizable widgets any stored explicit sizes are left untouched.
        if (widgetResizable == AppWidgetProviderInfo.RESIZE_NONE) {
            editor.putInt(keyPrefExplicitWidth, -1);
            editor.putInt(keyPrefExplicitHeight, -1);
        }
        editor.putInt(keyPrefAlpha, settings.alpha);
        editor.putInt(keyPrefBlur, settings.blur);
        editor.putInt(keyPrefStartDayOfWeek, settings.startDayOfWeek);
        editor.putBoolean(keyPrefHideDeclined, settings.hideDeclinedEvents);
        // A null calendarsToDisplay makes putString remove the key, so the next load again returns
        // its null fallback.
        editor.putString(keyPrefCalendarsToDisplay, settings.calendarsToDisplay);
        editor.putBoolean(keyPrefAdjustAlldayTextColor, settings.adjustAlldayTextColor);
        editor.putInt(keyPrefTodayHighlightColor, settings.todayHighlightColor);
        // Writes titleSize under the title-size key; a later put in this same batch uses the same
        // key.
        editor.putInt(keyPrefTitleSize, settings.titleSize);
        editor.putInt(keyTheme, settings.theme);
        // Sets the configured flag to true. Nothing in this class reads that flag back.
        editor.putBoolean(keyConfigured, true);
        editor.putBoolean(keyUseDoubleLineHeader, settings.useDoubleLineHeader);
        editor.putInt(keyScheme, settings.scheme);
        editor.putInt(keyDayOfWeekAlignment, settings.dayOfWeekAlignment);
        editor.putInt(keyEventColorHighlightOption, settings.eventColorHighlightOption);
        editor.putBoolean(keyAutoAdvancingAtMidnight, settings.autoAdvancingAtMidnight);
        editor.putInt(keyLineColor, settings.lineColor);
        editor.putInt(keyStartHour, settings.startHour);
        editor.putInt(keyEndHour, settings.endHour);
        editor.putInt(keyStartMinute, settings.startMinute);
        editor.putInt(keyEndMinute, settings.endMinute);
        editor.putInt(keyAlldayEventMaxLines, settings.alldayEventMaxLines);
        // dayNum is the stored field; numDays is derived from it only by applyGridNames on load.
        editor.putInt(keyDayNum, settings.dayNum);

        editor.putInt(keyEventTextColor, settings.eventTextColor);

        editor.putInt(keyEventDayTapAction, settings.eventDayTapAction);
        editor.putInt(keyEmptyDayTapAction, settings.emptyDayTapAction);

        editor.putBoolean(keyShowWeekNumber, settings.showWeekNumber);
        editor.putInt(keyWeekNumberStandard, settings.weekNumberStandard);

        editor.putBoolean(keyShowVisibleHoursOnly, settings.showVisibleHoursOnly);

        editor.putInt(keyOverlappingEventsDisplay, settings.overlappingEventsDisplay);

        editor.putInt(keyOverlappingThreshold, settings.overlappingThreshold);

        // Writes the resolved 24-hour choice, which pins the widget to it regardless of later
        // changes to the device clock setting.
        editor.putBoolean(keyUse24hour, settings.use24Hour);

        editor.putBoolean(keyDrawBackgroundsOverSkin, settings.drawBackgroundsOverSkin);

        editor.putBoolean(keyIndentByOriginalStartTime, settings.indentByOriginalStartTime);

        // keyTitleSize equals keyPrefTitleSize, and within one editor a later put to the same key
        // replaces the earlier one. The stored title size is therefore titleSizeSetting, not the
        // titleSize written above.
        editor.putInt(keyTitleSize, settings.titleSizeSetting);

        editor.putBoolean(keyHighlightTodayDayOfWeek, settings.highlightTodayDayOfWeek);
        editor.putInt(keyTodayDayOfWeekColor, settings.todayDayOfWeekColor);

        editor.putBoolean(keyShowDate, settings.showDate);

        // drawTimedEventAsAllday is stored as an int, matching the getInt in loadConfig.
        editor.putInt(keyDrawTimedEventAsAllday, settings.drawTimedEventAsAllday);

        editor.putBoolean(keyDimPastEvents, settings.dimPastEvents);

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load straight after this call already sees the new values.
        editor.apply();
    }

    /**
     * Writes an EventRecord under one agenda widget's keys. Unlike the grid saves, it sets no
     * configured flag and does not touch the explicit sizes. Nine of its keys equal grid keys, so
     * for the same ID these writes replace values a grid save stored.
     */
    public static void saveAgendaConfig(Context context, EventRecord settings,
                                        SharedPreferences prefs, int appWidgetId) {
        // Resolves a null prefs before opening the editor; here the editor is created before the
        // keys are formatted.
        if (prefs == null) {
            prefs = AppUtils.getPreferences(context);
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Uses PREF_THEME, the same key the grid saves write and all three loaders read.
        String keyAgendaTheme = String.format(PREF_THEME, appWidgetId);
        String keyAgendaHeaderResource = String.format(PREF_AGENDA_HEADER_RESOURCE, appWidgetId);
        String keyAgendaHeaderColor = String.format(PREF_AGENDA_HEADER_COLOR, appWidgetId);

        String keyAgendaType = String.format(PREF_AGENDA_TYPE, appWidgetId);
        String keyAgendaAlpha = String.format(PREF_AGENDA_TRANSPARENCY, appWidgetId);
        String keyAgendaBlur = String.format(PREF_AGENDA_BLUR, appWidgetId);
        String keyAgendaDayOfWeekColor = String.format(PREF_AGENDA_DAY_OF_WEEK_COLOR, appWidgetId);
        String keyAgendaDateColor = String.format(PREF_AGENDA_DATE_COLOR, appWidgetId);
        String keyAgendaTitleColor = String.format(PREF_AGENDA_EVENT_TITLE_COLOR, appWidgetId);
        String keyAgendaTimeColor = String.format(PREF_AGENDA_EVENT_TIME_COLOR, appWidgetId);
        String keyAgendaLocationColor = String.format(PREF_AGENDA_EVENT_LOCATION_COLOR, appWidgetId);
        String keyAgendaCalendarsToDisplay = String.format(PREF_AGENDA_CALENDARS_TO_DISPLAY, appWidgetId);

        String keyAgendaDateSize = String.format(PREF_AGENDA_DATE_SIZE, appWidgetId);
        String keyAgendaTitleSize = String.format(PREF_AGENDA_TITLE_SIZE, appWidgetId);
        String keyAgendaTimeSize = String.format(PREF_AGENDA_TIME_SIZE, appWidgetId);
        String keyAgendaLocationSize = String.format(PREF_AGENDA_LOCATION_SIZE, appWidgetId);
        String keyAgendaTodayDayOfWeekSize = String.format(PREF_AGENDA_TODAY_DAY_OF_WEEK_SIZE, appWidgetId);
        String keyAgendaTodayDateSize = String.format(PREF_AGENDA_TODAY_DATE_SIZE, appWidgetId);

        String keyAgendaAncienLayout = String.format(PREF_AGENDA_ANCIEN_LAYOUT, appWidgetId);

        String keyAgendaLeftRightPadding = String.format(PREF_AGENDA_LEFT_RIGHT_PADDING, appWidgetId);
        String keyAgendaTopBottomPadding = String.format(PREF_AGENDA_TOP_BOTTOM_PADDING, appWidgetId);

        String keyEventColorHighlightOption = String.format(PREF_AGENDA_EVENT_COLOR_HIGHLIGHT_OPTION,
                appWidgetId);

        editor.putInt(keyAgendaTheme, settings.theme);

        editor.putInt(keyAgendaHeaderResource, settings.headerResource);
        // The header colour, type, alpha and blur keys have the same strings as the grid keys.
        editor.putInt(keyAgendaHeaderColor, settings.headerColor);
        editor.putInt(keyAgendaType, settings.type);
        editor.putInt(keyAgendaAlpha, settings.alpha);
        editor.putInt(keyAgendaBlur, settings.blur);
        editor.putInt(keyAgendaDayOfWeekColor, settings.dayOfWeekColor);
        editor.putInt(keyAgendaDateColor, settings.dateColor);
        editor.putInt(keyAgendaTitleColor, settings.eventTitleColor);
        editor.putInt(keyAgendaTimeColor, settings.eventTimeColor);
        editor.putInt(keyAgendaLocationColor, settings.eventLocationColor);
        // A null selection removes the entry, as in the grid saves.
        editor.putString(keyAgendaCalendarsToDisplay, settings.calendarsToDisplay);

        editor.putInt(keyAgendaDateSize, settings.dateSize);
        // Uses the shared title-size string, which the grid loaders also read with their own
        // fallbacks.
        editor.putInt(keyAgendaTitleSize, settings.titleSize);
        editor.putInt(keyAgendaTimeSize, settings.timeSize);
        editor.putInt(keyAgendaLocationSize, settings.locationSize);
        editor.putInt(keyAgendaTodayDayOfWeekSize, settings.todayDayOfWeekSize);
        editor.putInt(keyAgendaTodayDateSize, settings.todayDateSize);

        editor.putInt(keyAgendaLeftRightPadding, settings.leftRightPadding);
        editor.putInt(keyAgendaTopBottomPadding, settings.topBottomPadding);

        // The only boolean the agenda save writes.
        editor.putBoolean(keyAgendaAncienLayout, settings.ancienLayout);

        editor.putInt(keyEventColorHighlightOption, settings.eventColorHighlightOption);

        // The batch takes effect together here, with the disk write done in the background.
        editor.apply();
    }

    /**
     * Writes a WidgetSettings back under one month widget's keys and marks it configured.
     * isLaunchToday decides whether the layout type is written, and widgetResizable decides
     * whether explicit sizes are reset. Colours that loadMonthConfig resolved from theme or
     * AppUtils fallbacks are stored as concrete values, so those fallbacks no longer apply to this
     * widget after a save.
     */
    public static void saveMonthConfig(Context context, WidgetSettings settings,
                                       SharedPreferences prefs, int appWidgetId, boolean isLaunchToday,
                                       int widgetResizable) {
        // As in saveConfig, all keys are formatted first and prefs is resolved afterwards.
        String keyConfigured = String.format(PREF_CONFIGURED, appWidgetId);
        String keyPrefShowSaturday = String.format(PREF_SHOW_SATURDAY, appWidgetId);
        String keyPrefShowSunday = String.format(PREF_SHOW_SUNDAY, appWidgetId);
        String keyUseLtr = String.format(PREF_USE_LTR, appWidgetId);
        String keyUseLtrArrows = String.format(PREF_USE_LTR_ARROWS, appWidgetId);
        String keyTheme = String.format(PREF_THEME, appWidgetId);
        String keyScheme = String.format(PREF_SCHEME, appWidgetId);
        String keyHeaderColor = String.format(PREF_HEADER_COLOR, appWidgetId);
        String keyHeaderTextColor = String.format(PREF_HEADER_TEXT_COLOR, appWidgetId);
        String keyHeaderRadius = String.format(PREF_HEADER_RADIUS, appWidgetId);
        String keyDayOfWeekTextColor = String.format(PREF_DAY_OF_WEEK_TEXT_COLOR, appWidgetId);
        String keyDayOfWeekBackgroundColor = String.format(PREF_DAY_OF_WEEK_BACKGROUND_COLOR, appWidgetId);
        String keyWeekNumberTextColor = String.format(PREF_WEEK_NUMBER_TEXT_COLOR, appWidgetId);
        String keyWeekNumberBackgroundColor = String.format(PREF_WEEK_NUMBER_BACKGROUND_COLOR, appWidgetId);
        String keyPrimaryMonthBackgroundColor = String.format(
                PREF_PRIMARY_MONTH_BACKGROUND_COLOR, appWidgetId);
        String keySecondaryMonthBackgroundColor = String.format(
                PREF_SECONDARY_MONTH_BACKGROUND_COLOR, appWidgetId);
        String keyUseDoubleLineHeader = String.format(
                PREF_USE_DOUBLE_LINE_HEADER, appWidgetId);
        String keyPrefFadeSideMonths = String.format(PREF_FADE_SIDE_MONTHS,
                appWidgetId);
        String keyPrefHeaderResource = String.format(PREF_HEADER_RESOURCE, appWidgetId);
        String keyPrefType = String.format(PREF_TYPE, appWidgetId);
        String keyPrefAlpha = String.format(PREF_ALPHA, appWidgetId);
        String keyPrefBlur = String.format(PREF_BLUR, appWidgetId);
        String keyPrefDateSize = String.format(PREF_DATE_SIZE, appWidgetId);
        String keyPrefTitleSize = String.format(PREF_TITLE_SIZE, appWidgetId);
        String keyPrefAlldayEventColor = String.format(PREF_ALLDAY_EVENT_COLOR, appWidgetId);
        String keyPrefNonalldayEventColor = String.format(PREF_NONALLDAY_EVENT_COLOR, appWidgetId);
        String keyPrefWeekdayColor = String.format(PREF_WEEKDAY_COLOR, appWidgetId);
        String keyPrefSaturdayColor = String.format(PREF_SATURDAY_COLOR, appWidgetId);
        String keyPrefSundayColor = String.format(PREF_SUNDAY_COLOR, appWidgetId);
        String keyPrefHolidayColor = String.format(PREF_HOLIDAY_COLOR, appWidgetId);
        String keyPrefEventDayTapAction = String.format(PREF_EVENT_DAY_TAP_ACTION, appWidgetId);
        String keyPrefEmptyDayTapAction = String.format(PREF_EMPTY_DAY_TAP_ACTION, appWidgetId);
        // Paired with the int write below, which replaces any boolean entry the loader had to
        // convert.
        String keyPrefShowEventStartHour = String.format(PREF_SHOW_EVENT_START_HOUR,
                appWidgetId);
        String keyPrefStartDayOfWeek = String.format(PREF_START_DAY_OF_WEEK,
                appWidgetId);
        String keyPrefShowWeekNumber = String.format(PREF_SHOW_WEEK_NUMBER,
                appWidgetId);
        String keyPrefShowLunarDate = String.format(PREF_SHOW_LUNAR_DATE,
                appWidgetId);
        String keyPrefShowVerticalLine = String.format(PREF_SHOW_VERTICAL_LINE,
                appWidgetId);
        String keyPrefHideDeclined = String.format(PREF_HIDE_DECLINED_EVENTS, appWidgetId);
        String keyPrefCalendarsToDisplay = String.format(PREF_CALENDARS_TO_DISPLAY, appWidgetId);
        String keyPrefEventDuration = String.format(PREF_EVENT_DURATION, appWidgetId);
        String keyPrefStartView = String.format(PREF_START_VIEW, appWidgetId);
        String keyPrefAdjustAlldayTextColor = String.format(PREF_ADJUST_ALLDAY_TEXT, appWidgetId);
        String keyDrawWithRoundedRects = String.format(
                PREF_DRAW_WITH_ROUNDED_RECTS, appWidgetId);
        String keyDrawNonalldayEventsWithRects = String.format(
                PREF_DRAW_NONALLDAY_EVENTS_WITH_RECTS, appWidgetId);
        String keyPassTimeWithUtc = String.format(PREF_PASS_TIME_WITH_UTC,
                appWidgetId);
        String keyPrefTodayHighlightType = String.format(PREF_TODAY_HIGHLIGHT_TYPE, appWidgetId);
        String keyPrefTodayHighlightColor = String.format(PREF_TODAY_HIGHLIGHT_COLOR, appWidgetId);
        String keyPrefExplicitWidth = String.format(PREF_EXPLICIT_WIDTH, appWidgetId);
        String keyPrefExplicitHeight = String.format(PREF_EXPLICIT_HEIGHT, appWidgetId);
        String keyPrefHighlightMultiWeekEvents = String.format(
                PREF_HIGHLIGHT_MULTIWEEK_EVENTS, appWidgetId);
        String keyPrefUseArrowEdge = String.format(
                PREF_USE_ARROW_EDGE, appWidgetId);
        String keyPrefWordWrapOption = String.format(
                PREF_WORD_WRAP_OPTION, appWidgetId);
        String keyDayOfWeekAlignment = String.format(PREF_DAY_OF_WEEK_ALIGNMENT, appWidgetId);
        String keyWeekNumberStandard = String.format(PREF_WEEK_NUMBER_STANDARD, appWidgetId);
        String keyEventColorHighlightOption = String.format(PREF_EVENT_COLOR_HIGHLIGHT_OPTION,
                appWidgetId);
        String keyAutoAdvancingAtMidnight = String.format(
                PREF_AUTO_ADVANCING_AT_MIDNIGHT, appWidgetId);
        String keyLineColor = String.format(PREF_LINE_COLOR, appWidgetId);
        String keyShowVisibleHoursOnly = String.format(PREF_SHOW_VISIBLE_HOURS_ONLY,
                appWidgetId);
        String keyStartHour = String.format(PREF_START_HOUR, appWidgetId);
        String keyEndHour = String.format(PREF_END_HOUR, appWidgetId);
        String keyStartMinute = String.format(PREF_START_MINUTE, appWidgetId);
        String keyEndMinute = String.format(PREF_END_MINUTE, appWidgetId);

        String keyHighlightTodayDayOfWeek = String.format(PREF_HIGHLIGHT_TODAY_DAY_OF_WEEK, appWidgetId);
        String keyTodayDayOfWeekColor = String.format(PREF_TODAY_DAY_OF_WEEK_COLOR, appWidgetId);
        String keyDimPastEvents = String.format(PREF_DIM_PAST_EVENTS, appWidgetId);

        // A null prefs falls back to the app preferences before the editor is opened.
        if (prefs == null) {
            prefs = AppUtils.getPreferences(context);
        }
        // All writes below share this editor and take effect together at apply().
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(keyPrefShowSaturday, settings.showSaturday);
        editor.putBoolean(keyPrefShowSunday, settings.showSunday);
        editor.putBoolean(keyUseLtr, settings.useLtr);
        editor.putBoolean(keyUseLtrArrows, settings.useLtrArrows);
        editor.putInt(keyPrefHeaderResource, settings.headerResource);
        // Stores the header colours even when they came from the ThemeColors fallbacks, so a later
        // scheme change does not recolour a saved widget's header.
        editor.putInt(keyHeaderColor, settings.headerColor);
        editor.putInt(keyHeaderTextColor, settings.headerTextColor);
        editor.putInt(keyHeaderRadius, settings.headerRadius);
        editor.putInt(keyDayOfWeekTextColor, settings.dayOfWeekTextColor);
        editor.putInt(keyDayOfWeekBackgroundColor, settings.dayOfWeekBackgroundColor);
        editor.putInt(keyWeekNumberTextColor, settings.weekNumberColor);
        editor.putInt(keyWeekNumberBackgroundColor, settings.weekNumberBackgroundColor);
        editor.putInt(keyPrimaryMonthBackgroundColor, settings.primaryMonthBackgroundColor);
        editor.putInt(keySecondaryMonthBackgroundColor, settings.secondaryMonthBackgroundColor);
        editor.putInt(keyPrefStartView, settings.startView);
        // When isLaunchToday is true the type is not written, so the stored type, or 4 on load if
        // none exists, stays in effect. All other fields are still written.
        if (!isLaunchToday) editor.putInt(keyPrefType, settings.type);
        // Same rule as saveConfig: only a non-resizable widget gets -1 for both explicit sizes,
        // and resizable widgets keep any stored ones.
        if (widgetResizable == AppWidgetProviderInfo.RESIZE_NONE) {
            editor.putInt(keyPrefExplicitWidth, -1);
            editor.putInt(keyPrefExplicitHeight, -1);
        }
        editor.putInt(keyPrefAlpha, settings.alpha);
        editor.putInt(keyPrefBlur, settings.blur);
        editor.putInt(keyPrefAlldayEventColor, settings.alldayEventColor);
        editor.putInt(keyPrefNonalldayEventColor, settings.nonalldayEventColor);
        editor.putInt(keyPrefEventDayTapAction, settings.eventDayTapAction);
        // Always an int write, so after this save the loader's getInt succeeds and its boolean
        // fallback is not needed for this widget.
        editor.putInt(keyPrefShowEventStartHour, settings.showEventStartHour);
        editor.putInt(keyPrefStartDayOfWeek, settings.startDayOfWeek);
        editor.putBoolean(keyPrefShowWeekNumber, settings.showWeekNumber);
        editor.putBoolean(keyPrefShowLunarDate, settings.showLunarDate);
        editor.putBoolean(keyPrefShowVerticalLine, settings.showVerticalLine);
        editor.putBoolean(keyPrefHideDeclined, settings.hideDeclinedEvents);
        // A null selection removes the entry.
        editor.putString(keyPrefCalendarsToDisplay, settings.calendarsToDisplay);

        // The day-name colours are written as they stand. After a load they hold resolved colours
        // rather than the sentinel, so the AppUtils fallbacks stop applying.
        editor.putInt(keyPrefWeekdayColor, settings.weekdayColor);
        editor.putInt(keyPrefSaturdayColor, settings.saturdayColor);
        editor.putInt(keyPrefSundayColor, settings.sundayColor);
        editor.putInt(keyPrefHolidayColor, settings.holidayColor);
        editor.putInt(keyPrefEventDuration, settings.eventDuration);
        editor.putBoolean(keyPrefAdjustAlldayTextColor, settings.adjustAlldayTextColor);
        editor.putBoolean(keyDrawWithRoundedRects, settings.drawWithRoundedRects);
        editor.putBoolean(keyDrawNonalldayEventsWithRects, settings.drawNonalldayEventsWithRects);
        editor.putBoolean(keyPassTimeWithUtc, settings.passTimeWithUtc);
        editor.putInt(keyPrefTodayHighlightType, settings.todayHighlightType);
        // The today highlight colour may still be the sentinel; it is stored as that int.
        editor.putInt(keyPrefTodayHighlightColor, settings.todayHighlightColor);
        editor.putInt(keyPrefDateSize, settings.dateSize);
        editor.putInt(keyPrefTitleSize, settings.titleSize);
        editor.putInt(keyTheme, settings.theme);
        // Marks the widget configured, as saveConfig does.
        editor.putBoolean(keyConfigured, true);
        editor.putBoolean(keyUseDoubleLineHeader, settings.useDoubleLineHeader);
        editor.putBoolean(keyPrefFadeSideMonths, settings.fadeSideMonths);
        editor.putBoolean(keyPrefHighlightMultiWeekEvents, settings.highlightMultiweekEvents);
        editor.putBoolean(keyPrefUseArrowEdge, settings.useArrowEdge);
        editor.putInt(keyPrefWordWrapOption, settings.wordwrapOption);
        editor.putInt(keyScheme, settings.scheme);
        editor.putInt(keyPrefEmptyDayTapAction, settings.emptyDayTapAction);
        editor.putInt(keyDayOfWeekAlignment, settings.dayOfWeekAlignment);
        editor.putInt(keyWeekNumberStandard, settings.weekNumberStandard);
        editor.putInt(keyEventColorHighlightOption, settings.eventColorHighlightOption);
        editor.putBoolean(keyAutoAdvancingAtMidnight, settings.autoAdvancingAtMidnight);
        editor.putInt(keyLineColor, settings.lineColor);
        // Stores the visible-hours choice, so the month widget no longer depends on its false
        // fallback.
        editor.putBoolean(keyShowVisibleHoursOnly, settings.showVisibleHoursOnly);
        editor.putInt(keyStartHour, settings.startHour);
        editor.putInt(keyEndHour, settings.endHour);
        editor.putInt(keyStartMinute, settings.startMinute);
        editor.putInt(keyEndMinute, settings.endMinute);

        editor.putBoolean(keyHighlightTodayDayOfWeek, settings.highlightTodayDayOfWeek);
        editor.putInt(keyTodayDayOfWeekColor, settings.todayDayOfWeekColor);
        // Past-event dimming is the last value written in this batch.
        editor.putBoolean(keyDimPastEvents, settings.dimPastEvents);

        // The whole batch is applied here, visible in memory at once and written to disk in the
        // background.
        editor.apply();
    }
}
