package app.calendar;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * The look and behaviour of one month-grid widget, as WidgetPrefs.loadMonthConfig reads it from
 * the "appwidget<id>_..." preferences and saveMonthConfig writes it back. Colours hold
 * Integer.MIN_VALUE while unset. The renderers (MonthView, WeekEventRenderer) draw from it.
 */
public class WidgetSettings implements Cloneable {
    public boolean showSaturday = true;
    public boolean showSunday = true;
    public boolean useLtr;
    public boolean useLtrArrows;
    public int theme;
    public int scheme;
    public int headerResource;
    public int headerColor;
    public int headerTextColor;
    public int headerRadius;
    public int dayOfWeekTextColor;
    public int dayOfWeekBackgroundColor;
    public int weekNumberColor;
    public int weekNumberBackgroundColor;
    public int primaryMonthBackgroundColor;
    public int secondaryMonthBackgroundColor;
    /** Type 4 is the six-week month; 0 to 3 show 1 to 4 weeks. */
    public int type = 4;
    /** Transparency, 0 (opaque) to 255. */
    public int alpha;
    public int blur = 50;
    public int dateSize = 13;
    public int titleSize = 11;
    public int eventDayTapAction;
    public int emptyDayTapAction;
    public int startView;
    public int alldayEventColor = Integer.MIN_VALUE;
    public int nonalldayEventColor = Integer.MIN_VALUE;
    public int weekdayColor;
    public int saturdayColor = Integer.MIN_VALUE;
    public int sundayColor = Integer.MIN_VALUE;
    public int holidayColor = Integer.MIN_VALUE;
    public int showEventStartHour;
    /** Calendar.SUNDAY (1) ... Calendar.SATURDAY (7). */
    public int startDayOfWeek = 1;
    public boolean showWeekNumber;
    public boolean showLunarDate;
    public boolean showVerticalLine;
    public boolean hideDeclinedEvents;
    public String calendarsToDisplay;
    public int eventDuration = 60;
    public boolean adjustAlldayTextColor = true;
    public boolean drawWithRoundedRects = true;
    public boolean drawNonalldayEventsWithRects;
    public boolean passTimeWithUtc;
    public int todayHighlightType = 2;
    public int todayHighlightColor = Integer.MIN_VALUE;
    public boolean fadeSideMonths = true;
    public boolean useDoubleLineHeader;
    public boolean highlightMultiweekEvents;
    public boolean useArrowEdge = true;
    public int wordwrapOption = 5;
    public int dayOfWeekAlignment;
    public int weekNumberStandard;
    public int eventColorHighlightOption = 1;
    public boolean autoAdvancingAtMidnight = true;
    public int lineColor = Integer.MIN_VALUE;
    public boolean showVisibleHoursOnly;
    public int startHour = 7;
    public int endHour = 20;
    public int startMinute;
    public int endMinute;
    public boolean highlightTodayDayOfWeek = true;
    public int todayDayOfWeekColor = Integer.MIN_VALUE;
    public boolean dimPastEvents;

    /** 0: the week-day header and cell backgrounds are drawn. */
    public int headerMode;
    /** A colour for events without their own, or Integer.MIN_VALUE. */
    public int colorUnset = Integer.MIN_VALUE;
    public boolean firstColumnFullWidth;
    /** Theme colours that a print's applyTheme sets. */
    public int shadeColor, tintColor, indicatorColor, darkShadeColor, backgroundColor, iconColor,
            borderColor, outlineColor;

    /** A copy that the print path may change without touching the widget's own settings. */
    @Override
    public WidgetSettings clone() {
        try {
            return (WidgetSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The last visible hour when only the visible hours count. */
    public int getVisibleEndHour() {
        return endHour;
    }

    public boolean showsSevenDays() {
        return showSaturday && showSunday;
    }

    public boolean showsFiveDays() {
        return !showSaturday && !showSunday;
    }

    /** Only Saturday is hidden. */
    public boolean isSaturdayHidden() {
        return !showSaturday && showSunday;
    }

    /** Only Sunday is hidden. */
    public boolean isSundayHidden() {
        return showSaturday && !showSunday;
    }

    /** Both weekend days are hidden. */
    public boolean isWeekendHidden() {
        return !showSaturday && !showSunday;
    }

    /** Every public field holds the same value in both. */
    public boolean isSameAs(WidgetSettings other) {
        try {
            for (Field field : WidgetSettings.class.getFields()) {
                if (!Objects.equals(field.get(this), field.get(other))) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    /** Writes every field to the debug log. */
    public void dump() {
        for (Field field : WidgetSettings.class.getFields()) {
            try {
                Log.d("CalendarWidget", field.getName() + " = " + field.get(this));
            } catch (IllegalAccessException ignored) {
            }
        }
    }
}
