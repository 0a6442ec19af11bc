/*
 * Extends the shared calendar settings with week-view options and a larger group of per-widget
 * fields. The constructor sets the defaults of the week-view options. clone rebuilds an instance
 * through copyTo and then copies the subclass options, and equalsSettings runs the base comparison
 * before comparing them. Both methods cover the inherited fields, the options declared at the top
 * and useDoubleLineHeader; the other per-widget and theme fields are neither copied nor compared.
 */
package app.calendar;

public class WeekViewSettings extends CalendarSettings {
    public boolean showAllDayRow;
    public int weekViewMode;
    public int numDays;
    public int minDate;
    public int firstHour;
    public int firstDayOffset;
    public int scrollMode;
    public int maxDaysShown;
    public boolean showHeaderDates;
    public boolean showHourLines;
    public int monthStartDay;
    public boolean showEventTitles;
    public int eventLimit;
    public boolean showMultiDayEvents;
    public boolean showNowLine;


    /**
     * Sets every option declared at the top. minDate starts at Integer.MIN_VALUE, the smallest
     * int, and scrollMode 0 makes a new instance report isNoScroll as true.
     */
    public WeekViewSettings() {
        this.weekViewMode = 1;
        this.numDays = 7;
        this.minDate = Integer.MIN_VALUE;
        this.firstHour = 0;
        this.firstDayOffset = 0;
        this.showAllDayRow = false;
        this.showNowLine = true;

        this.scrollMode = 0;
        this.maxDaysShown = 30;
        this.showHeaderDates = false;
        this.showHourLines = true;
        this.monthStartDay = 11;

        this.showEventTitles = false;
        this.eventLimit = 0;
        this.showMultiDayEvents = false;
    }


    @Override
    public WeekViewSettings clone() {
        // The fresh instance first gets the constructor defaults, which copyTo and the lines below
        // then overwrite with this object's values.
        WeekViewSettings result = new WeekViewSettings();
        copyTo(result);
        result.showNowLine = this.showNowLine;
        result.showAllDayRow = this.showAllDayRow;
        result.weekViewMode = this.weekViewMode;
        result.numDays = this.numDays;
        result.minDate = this.minDate;
        result.firstHour = this.firstHour;
        result.firstDayOffset = this.firstDayOffset;
        result.scrollMode = this.scrollMode;

        result.maxDaysShown = this.maxDaysShown;
        result.showHeaderDates = this.showHeaderDates;
        result.showHourLines = this.showHourLines;
        result.monthStartDay = this.monthStartDay;

        result.showEventTitles = this.showEventTitles;
        result.eventLimit = this.eventLimit;
        result.showMultiDayEvents = this.showMultiDayEvents;
        // useDoubleLineHeader is the only field of the lower per-widget group that is carried into
        // the copy.
        result.useDoubleLineHeader = this.useDoubleLineHeader;

        return result;
    }


    @Override
    public boolean equalsSettings(CalendarSettings other) {
        // Inherited fields are compared first, so a difference there returns false before the cast
        // below runs.
        if (!super.equalsSettings(other)) return false;

        WeekViewSettings a = this;
        // The cast requires other to be a WeekViewSettings; any other CalendarSettings subclass
        // that passes the base comparison throws ClassCastException here.
        WeekViewSettings b = (WeekViewSettings) other;

        if (a.weekViewMode != b.weekViewMode) return false;
        if (a.numDays != b.numDays) return false;
        if (a.showAllDayRow != b.showAllDayRow) return false;
        if (a.minDate != b.minDate) return false;
        if (a.firstHour != b.firstHour) return false;
        if (a.firstDayOffset != b.firstDayOffset) return false;
        if (a.scrollMode != b.scrollMode) return false;
        if (a.maxDaysShown != b.maxDaysShown) return false;
        if (a.showHeaderDates != b.showHeaderDates) return false;
        if (a.showHourLines != b.showHourLines) return false;
        if (a.showEventTitles != b.showEventTitles) return false;
        if (a.monthStartDay != b.monthStartDay) return false;
        if (a.showNowLine != b.showNowLine) return false;
        if (a.eventLimit != b.eventLimit) return false;
        if (a.showMultiDayEvents != b.showMultiDayEvents) return false;
        // Fields such as startHour, endHour and the theme colours play no part here, so two
        // settings that differ only in those fields compare equal.
        if (a.useDoubleLineHeader != b.useDoubleLineHeader) return false;

        return true;
    }

    /**
     * True only for scrollMode 0, the constructor default; every other value returns false.
     */
    public boolean isNoScroll() {
        return scrollMode == 0;
    }

    // Stored per widget by WidgetPrefs.loadConfig / saveConfig.
    public boolean adjustAlldayTextColor;
    public int alldayEventMaxLines;
    public boolean autoAdvancingAtMidnight;
    public int dayNum;
    public int dayOfWeekAlignment;
    public int dayOfWeekBackgroundColor;
    public boolean dimPastEvents;
    public boolean drawBackgroundsOverSkin;
    public int drawTimedEventAsAllday;
    public int emptyDayTapAction;
    public int endHour;
    public int endMinute;
    public int eventColorHighlightOption;
    public int eventDayTapAction;
    public int eventTextColor;
    public boolean highlightTodayDayOfWeek;
    public boolean indentByOriginalStartTime;
    public int lineColor;
    public int overlappingEventsDisplay;
    public int overlappingThreshold;
    public int primaryBackgroundColor;
    public int scheme;
    public int secondaryBackgroundColor;
    public boolean showDate;
    public boolean showVisibleHoursOnly;
    public boolean showWeekNumber;
    public int sidebarBackgroundColor;
    public int sidebarTextColor;
    public int startDayOfWeek;
    public int startHour;
    public int startMinute;
    public int titleSizeSetting;
    public int todayDayOfWeekColor;
    public int todayHighlightColor;
    public boolean use24Hour;
    public boolean useDoubleLineHeader;
    public int weekNumberStandard;
    // Theme colours that a print's applyThemeSettings sets.
    public int tintColor, indicatorColor, iconTint, bgTint, onSurfaceColor, surfaceColor, surfaceVariant;
}
