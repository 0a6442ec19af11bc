/*
 * Converts a day-and-week widget's settings between the WeekViewSettings form that WidgetPrefs
 * loads and saves and the DayAndWeekWidgetSettings form used for editing. loadSettings reads the
 * stored form for a widget id and copies each field across, toViewSettings copies the same fields
 * back under their stored names, and saveSettings hands that converted form to
 * WidgetPrefs.saveConfig. Both copies list the same fields in the same order, so they can be
 * checked against each other line by line.
 */
package widget;

import android.content.Context;
import android.content.SharedPreferences;

import app.calendar.WeekViewSettings;
import app.widget2.WidgetPrefs;
import settings.DayAndWeekWidgetSettings;

/**
 * Loads and saves the day-and-week settings under a widget's (or preset's) id, in the keys the
 * widget reads (WidgetPrefs).
 */
public final class WidgetSettingsStore {
    private WidgetSettingsStore() {
    }

    /**
     * Copies each field of the stored WeekViewSettings onto a new DayAndWeekWidgetSettings;
     * toViewSettings is its mirror, so a field added to one must be added to the other or its
     * value is lost between load and save.
     */
    public static DayAndWeekWidgetSettings loadSettings(Context context, SharedPreferences prefs, int appWidgetId) {
        WeekViewSettings v = WidgetPrefs.loadConfig(context, prefs, appWidgetId);
        DayAndWeekWidgetSettings s = new DayAndWeekWidgetSettings();
        s.theme = v.theme;
        s.colorScheme = v.scheme;
        s.headerResource = v.headerResource;
        s.headerColor = v.headerColor;
        s.headerTextColor = v.headerTextColor;
        s.dayOfWeekTextColor = v.dayOfWeekTextColor;
        s.dayOfWeekBgColor = v.dayOfWeekBackgroundColor;
        s.primaryBgColor = v.primaryBackgroundColor;
        s.secondaryBgColor = v.secondaryBackgroundColor;
        // The stored sidebar colours are what this form calls the hour column colours.
        s.hourBgColor = v.sidebarBackgroundColor;
        s.hourTextColor = v.sidebarTextColor;
        // alpha and blur become transparency and blurRadius; values copy as they are, with no
        // scaling.
        s.transparency = v.alpha;
        s.blurRadius = v.blur;
        s.titleSize = v.titleSize;
        s.firstDayOfWeek = v.startDayOfWeek;
        s.hideDeclined = v.hideDeclinedEvents;
        s.calendarIds = v.calendarsToDisplay;
        s.adjustTextColor = v.adjustAlldayTextColor;
        s.todayColor = v.todayHighlightColor;
        s.useDoubleHeader = v.useDoubleLineHeader;
        s.allDayEventDisplay = v.alldayEventMaxLines;
        s.eventColorHighlight = v.eventColorHighlightOption;
        s.autoAdvance = v.autoAdvancingAtMidnight;
        s.lineColor = v.lineColor;
        s.startHour = v.startHour;
        s.endHour = v.endHour;
        s.startMinute = v.startMinute;
        s.endMinute = v.endMinute;
        s.days = v.dayNum;
        s.eventColor = v.eventTextColor;
        s.tapAction = v.eventDayTapAction;
        s.emptyCellTapAction = v.emptyDayTapAction;
        s.showWeekNumber = v.showWeekNumber;
        s.weekNumberStandard = v.weekNumberStandard;
        s.showVisibleHoursOnly = v.showVisibleHoursOnly;
        s.overlappingEventDisplay = v.overlappingEventsDisplay;
        s.threshold = v.overlappingThreshold;
        s.use24Hour = v.use24Hour;
        s.drawBgOverSkin = v.drawBackgroundsOverSkin;
        s.indentEvents = v.indentByOriginalStartTime;
        s.highlightToday = v.highlightTodayDayOfWeek;
        s.showDate = v.showDate;
        s.timedEventAsAllDay = v.drawTimedEventAsAllday;
        s.dimPastEvents = v.dimPastEvents;
        return s;
    }

    /** The settings as the widget's grid (WeekView2) reads them. */
    public static WeekViewSettings toViewSettings(DayAndWeekWidgetSettings s) {
        // Starts from a new WeekViewSettings, so only the fields copied here carry over; any other
        // field keeps its constructor default.
        WeekViewSettings v = new WeekViewSettings();
        v.theme = s.theme;
        v.scheme = s.colorScheme;
        v.headerResource = s.headerResource;
        v.headerColor = s.headerColor;
        v.headerTextColor = s.headerTextColor;
        v.dayOfWeekTextColor = s.dayOfWeekTextColor;
        v.dayOfWeekBackgroundColor = s.dayOfWeekBgColor;
        v.primaryBackgroundColor = s.primaryBgColor;
        v.secondaryBackgroundColor = s.secondaryBgColor;
        v.sidebarBackgroundColor = s.hourBgColor;
        v.sidebarTextColor = s.hourTextColor;
        v.alpha = s.transparency;
        v.blur = s.blurRadius;
        v.titleSize = s.titleSize;
        v.startDayOfWeek = s.firstDayOfWeek;
        v.hideDeclinedEvents = s.hideDeclined;
        v.calendarsToDisplay = s.calendarIds;
        v.adjustAlldayTextColor = s.adjustTextColor;
        v.todayHighlightColor = s.todayColor;
        v.useDoubleLineHeader = s.useDoubleHeader;
        v.alldayEventMaxLines = s.allDayEventDisplay;
        v.eventColorHighlightOption = s.eventColorHighlight;
        v.autoAdvancingAtMidnight = s.autoAdvance;
        v.lineColor = s.lineColor;
        v.startHour = s.startHour;
        v.endHour = s.endHour;
        v.startMinute = s.startMinute;
        v.endMinute = s.endMinute;
        v.dayNum = s.days;
        v.eventTextColor = s.eventColor;
        v.eventDayTapAction = s.tapAction;
        v.emptyDayTapAction = s.emptyCellTapAction;
        v.showWeekNumber = s.showWeekNumber;
        v.weekNumberStandard = s.weekNumberStandard;
        v.showVisibleHoursOnly = s.showVisibleHoursOnly;
        v.overlappingEventsDisplay = s.overlappingEventDisplay;
        v.overlappingThreshold = s.threshold;
        v.use24Hour = s.use24Hour;
        v.drawBackgroundsOverSkin = s.drawBgOverSkin;
        v.indentByOriginalStartTime = s.indentEvents;
        v.highlightTodayDayOfWeek = s.highlightToday;
        v.showDate = s.showDate;
        v.drawTimedEventAsAllday = s.timedEventAsAllDay;
        v.dimPastEvents = s.dimPastEvents;
        // Runs after every field is copied, so it sees the final values.
        WidgetPrefs.applyGridNames(v);
        return v;
    }

    public static void saveSettings(Context context, DayAndWeekWidgetSettings settings, SharedPreferences prefs,
                                    int appWidgetId, int sizeOption) {
        // Saves the converted form under the stored field names; sizeOption passes through to
        // WidgetPrefs untouched.
        WidgetPrefs.saveConfig(context, toViewSettings(settings), prefs, appWidgetId, sizeOption);
    }
}
