/*
 * Holds one day-and-week widget's settings as public fields on top of the WidgetSettings ones, and
 * compares and copies them as a whole. isSameAs walks every instance field of this class and its
 * superclasses by reflection, so any field added later in the hierarchy takes part in the
 * comparison without further code. clone gives an independent copy, because every field here is a
 * primitive or a String.
 */
package settings;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * The settings of one day-and-week widget as its configure screen edits them. Colours hold
 * Integer.MIN_VALUE for "the theme's own".
 */
public class DayAndWeekWidgetSettings extends WidgetSettings implements Cloneable {
    public int days;
    public boolean use24Hour;
    public boolean showDate;
    public boolean showVisibleHoursOnly;
    public int overlappingEventDisplay;
    public int threshold;
    public boolean indentEvents;
    public int allDayEventDisplay;
    public int timedEventAsAllDay;
    public int eventColorHighlight;
    public boolean dimPastEvents;
    public boolean highlightToday;
    public boolean autoAdvance;
    public boolean drawBgOverSkin;
    public boolean adjustTextColor;
    public int tapAction;
    public int emptyCellTapAction;
    public int headerResource;
    /**
     * Integer.MIN_VALUE marks each colour as unset. A real colour in this value would be read the
     * same way.
     */
    public int dayOfWeekTextColor = Integer.MIN_VALUE;
    public int dayOfWeekBgColor = Integer.MIN_VALUE;
    public int hourTextColor = Integer.MIN_VALUE;
    public int hourBgColor = Integer.MIN_VALUE;
    public int primaryBgColor = Integer.MIN_VALUE;
    public int secondaryBgColor = Integer.MIN_VALUE;
    public int eventColor = Integer.MIN_VALUE;
    public int lineColor = Integer.MIN_VALUE;
    public int todayColor = Integer.MIN_VALUE;

    /** Stacked and cascaded overlaps take a threshold; side by side does not. */
    public boolean usesThreshold() {
        // Only the sign of the mode matters: 0 gives false, and 1, 2 or any other positive mode
        // gives true.
        return overlappingEventDisplay > 0;
    }

    /** True when every setting equals the other's. */
    public boolean isSameAs(DayAndWeekWidgetSettings other) {
        try {
            // The loop climbs from the runtime class through WidgetSettings and stops before
            // Object, so the inherited fields are compared as well.
            for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // Static fields are skipped. Ints and booleans are boxed and then compared by
                    // value, and calendarIds is compared with String.equals, so two nulls count as
                    // equal. A null other makes field.get throw NullPointerException.
                    if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())
                            && !Objects.equals(field.get(this), field.get(other))) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            // The checked reflection exception is rethrown unchecked, so callers need no try
            // block.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public DayAndWeekWidgetSettings clone() {
        try {
            // Object.clone copies each field. Cloneable is implemented, so the catch below is only
            // there because the language requires it.
            return (DayAndWeekWidgetSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
