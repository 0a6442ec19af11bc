/*
 * Holds one calendar widget's display options as public mutable fields, and supplies the copy,
 * compare and debug-print helpers that subclasses build on. A subclass's clone creates a fresh
 * instance and calls copyTo to fill the shared fields before copying its own. Its equalsSettings
 * calls this equalsSettings first. copyTo and equalsSettings each handle every public field
 * declared here, so a new field must be added to both to be carried over and compared.
 */
package app.calendar;

import android.text.TextUtils;

public abstract class CalendarSettings {

    /**
     * Fields without an initializer start at the Java defaults of 0, false or null; only fields
     * with an initializer, such as dayCount 1 and hourHeight 22, start elsewhere.
     */
    public int theme;
    public int headerResource;
    public int headerColor;
    public int headerTextColor;
    public int dayOfWeekTextColor;
    public int dayOfWeekBgColor;
    public int weekNumberColor;
    public int sideColumnBgColor;

    public boolean showSideColumn;
    public int weekStartDay;
    public boolean showWeekNumbers;
    public int alpha;

    public int startView;
    public int titleSize;
    public int type;

    public boolean showTodayButton = true;
    public int maxEvents;
    public int dayCount = 1;

    public int displayMode;
    public boolean showClock;
    public String calendarsToDisplay;
    public int eventTextSize = 8;
    public int hourHeight = 22;
    public int timeStyle;
    public boolean hideDeclinedEvents;
    public boolean showWeekendHighlight = true;
    public int showDividers;


    /**
     * The default background colors are full ARGB ints whose top byte is alpha, which formatColor
     * drops when printing.
     */
    public int primaryBgColor = 0xffffffff;
    public int secondaryBgColor = 0xffe8e8e8;
    public int lineWidth;
    public int blur;
    public boolean showEventDots = true;
    public boolean showDayNames = true;
    public int colorScheme;
    public int dayBgColor;

    public int footerHeight = 0;
    /**
     * toString reuses this builder and clears it on each call; the String it returns is a separate
     * copy made by StringBuilder.toString.
     */
    private final StringBuilder stringBuilder = new StringBuilder();

    /**
     * Prints only the RGB part as six uppercase hex digits, because the mask drops the alpha byte:
     * 0x80FF0000 gives "#FF0000" and 0xFF00000A gives "#00000A".
     */
    public static String formatColor(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Overwrites the target's fields one by one with this object's values, sharing strings by
     * reference. It leaves the private builder alone, so each instance keeps its own. It is
     * protected so that subclasses can call it from their clone before they copy their own fields.
     */
    protected void copyTo(CalendarSettings settings) {
        settings.theme = theme;
        settings.colorScheme = colorScheme;
        settings.headerResource = headerResource;
        settings.headerColor = headerColor;
        settings.headerTextColor = headerTextColor;
        settings.dayOfWeekTextColor = dayOfWeekTextColor;
        settings.dayOfWeekBgColor = dayOfWeekBgColor;
        settings.weekNumberColor = weekNumberColor;
        settings.sideColumnBgColor = sideColumnBgColor;
        settings.primaryBgColor = primaryBgColor;
        settings.secondaryBgColor = secondaryBgColor;
        settings.calendarsToDisplay = calendarsToDisplay;
        settings.weekStartDay = weekStartDay;
        settings.showSideColumn = showSideColumn;
        settings.showWeekNumbers = showWeekNumbers;
        settings.hideDeclinedEvents = hideDeclinedEvents;
        settings.alpha = alpha;
        settings.titleSize = titleSize;
        settings.type = type;
        settings.blur = blur;
        settings.startView = startView;
        settings.showTodayButton = showTodayButton;
        settings.showAllDayEvents = showAllDayEvents;
        settings.maxEvents = maxEvents;
        settings.lineWidth = lineWidth;
        settings.dayCount = dayCount;
        settings.showEventDots = showEventDots;
        settings.showDayNames = showDayNames;
        settings.displayMode = displayMode;
        settings.dayBgColor = dayBgColor;
        settings.showClock = showClock;
        settings.eventTextSize = eventTextSize;
        settings.hourHeight = hourHeight;
        settings.footerHeight = footerHeight;
        settings.timeStyle = timeStyle;
        settings.showWeekendHighlight = showWeekendHighlight;
        settings.showDividers = showDividers;
    }

    /**
     * Returns false at the first field that differs and true only if all fields match. other must
     * not be null, since its fields are read directly.
     */
    public boolean equalsSettings(CalendarSettings other) {
        if (other.theme != theme) return false;
        if (other.colorScheme != colorScheme) return false;
        if (other.headerResource != headerResource) return false;
        if (other.headerColor != headerColor) return false;
        if (other.headerTextColor != headerTextColor) return false;
        if (other.dayOfWeekTextColor != dayOfWeekTextColor) return false;
        if (other.dayOfWeekBgColor != dayOfWeekBgColor) return false;
        if (other.weekNumberColor != weekNumberColor) return false;
        if (other.sideColumnBgColor != sideColumnBgColor) return false;
        if (other.primaryBgColor != primaryBgColor) return false;
        if (other.secondaryBgColor != secondaryBgColor) return false;
        // TextUtils.equals treats two nulls as equal and otherwise compares contents, so a null
        // calendar list and an empty one count as different.
        if (!TextUtils.equals(other.calendarsToDisplay, calendarsToDisplay)) return false;
        if (other.weekStartDay != weekStartDay) return false;
        if (other.showSideColumn != showSideColumn) return false;
        if (other.showWeekNumbers != showWeekNumbers) return false;
        if (other.hideDeclinedEvents != hideDeclinedEvents) return false;
        if (other.alpha != alpha) return false;
        if (other.titleSize != titleSize) return false;
        if (other.type != type) return false;
        if (other.blur != blur) return false;
        if (other.startView != startView) return false;
        if (other.showTodayButton != showTodayButton) return false;
        if (other.showAllDayEvents != showAllDayEvents) return false;
        if (other.maxEvents != maxEvents) return false;
        if (other.lineWidth != lineWidth) return false;
        if (other.dayCount != dayCount) return false;
        if (other.showEventDots != showEventDots) return false;
        if (other.showDayNames != showDayNames) return false;
        if (other.dayBgColor != dayBgColor) return false;
        if (other.displayMode != displayMode) return false;
        if (other.showClock != showClock) return false;
        if (other.eventTextSize != eventTextSize) return false;
        if (other.hourHeight != hourHeight) return false;
        if (other.footerHeight != footerHeight) return false;
        if (other.timeStyle != timeStyle) return false;
        if (other.showWeekendHighlight != showWeekendHighlight) return false;
        if (other.showDividers != showDividers) return false;

        return true;
    }

    /**
     * Substitutes 24 only when hourHeight and timeStyle are both zero. With hourHeight 0 and
     * timeStyle 1 it returns 0, and any nonzero hourHeight, such as the default 22, is returned
     * unchanged.
     */
    public int getEffectiveHourHeight() {
        if (hourHeight == 0 && timeStyle == 0) {
            return 24;
        }
        return hourHeight;
    }
    /**
     * Although declared after the methods, this field is copied and compared like the others; it
     * defaults to true.
     */
    public boolean showAllDayEvents = true;

    @Override
    public String toString() {
        // Clears the shared builder so that text from an earlier call does not carry over.
        stringBuilder.setLength(0);
        stringBuilder.append("\n theme:" + String.valueOf(theme));
        stringBuilder.append("\n scheme:" + String.valueOf(colorScheme));
        stringBuilder.append("\n headerResource:" + String.valueOf(headerResource));
        stringBuilder.append("\n headerColor:" + CalendarSettings.formatColor(headerColor));
        stringBuilder.append("\n headerTextColor:" + CalendarSettings.formatColor(headerTextColor));
        stringBuilder.append("\n dayOfWeekTextColor:" + CalendarSettings.formatColor(dayOfWeekTextColor));
        stringBuilder.append("\n dayOfWeekBgColor:" + CalendarSettings.formatColor(dayOfWeekBgColor));
        stringBuilder.append("\n weekNumberColor:" + CalendarSettings.formatColor(weekNumberColor));
        stringBuilder.append("\n sideColumnBgColor:" + CalendarSettings.formatColor(sideColumnBgColor));
        stringBuilder.append("\n primaryBgColor:" + CalendarSettings.formatColor(primaryBgColor));
        stringBuilder.append("\n secondaryBgColor:" + CalendarSettings.formatColor(secondaryBgColor));
        // A null calendarsToDisplay prints as the text "null" through string concatenation.
        stringBuilder.append("\n calendarsToDisplay:" + calendarsToDisplay);
        stringBuilder.append("\n weekStartDay:" + String.valueOf(weekStartDay));

        // After the numeric line, a second weekStartDay line names the day, but only for 1, 2 and
        // 7. A value of 2 prints "weekStartDay:2" and then "weekStartDay:Monday", while 3 prints
        // only the number.
        if (weekStartDay == 1) {
            stringBuilder.append("\n weekStartDay:Sunday");
        } else if (weekStartDay == 2) {
            stringBuilder.append("\n weekStartDay:Monday");
        } else if (weekStartDay == 7) {
            stringBuilder.append("\n weekStartDay:Saturday");
        }

        // The output covers only the fields named in these lines; others, such as hourHeight,
        // dayCount and showWeekNumbers, do not appear.
        stringBuilder.append("\n showSideColumn:" + String.valueOf(showSideColumn));
        stringBuilder.append("\n hideDeclinedEvents:" + String.valueOf(hideDeclinedEvents));
        stringBuilder.append("\n alpha:" + String.valueOf(alpha));
        stringBuilder.append("\n titleSize:" + String.valueOf(titleSize));
        stringBuilder.append("\n type:" + String.valueOf(type));
        stringBuilder.append("\n blur:" + String.valueOf(blur));
        stringBuilder.append("\n startView:" + String.valueOf(startView));

        return stringBuilder.toString();
    }
}
