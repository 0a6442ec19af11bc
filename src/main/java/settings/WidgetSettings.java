/*
 * Holds the settings every configurable widget shares, as plain public fields. Subclasses such as
 * DayAndWeekWidgetSettings extend it, so their reflective comparison and their cloning cover these
 * fields too.
 */
package settings;

/** The settings every configurable widget has: look, header, week and calendars. */
public class WidgetSettings {
    public int theme;
    public int colorScheme;
    public int transparency;
    public int blurRadius;
    /**
     * Integer.MIN_VALUE means the header colours are unset. Every other int starts at 0 and
     * calendarIds starts at null.
     */
    public int headerColor = Integer.MIN_VALUE;
    public int headerTextColor = Integer.MIN_VALUE;
    public int titleSize;
    public int firstDayOfWeek;
    public boolean showWeekNumber;
    public int weekNumberStandard;
    public boolean useDoubleHeader;
    public boolean hideDeclined;
    public String calendarIds;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
}
