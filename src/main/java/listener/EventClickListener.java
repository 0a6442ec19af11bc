package listener;

import android.content.Context;

import app.calendar.WidgetSettings;
import app.calendar.weekview.DayOfWeekHeader;

/**
 * Column geometry of a month grid: dayCount equal columns to the right of the week-number strip
 * (to its left in right-to-left layouts). The renderers place cells, dates and chips with it.
 */
public class EventClickListener implements DayOfWeekHeader.ColumnProvider {

    private final int width;
    private final int dayCount;
    private final boolean rtl;
    private final int gridLeft;
    private int alpha = 255;

    public EventClickListener(Context context, int width, int dayCount, WidgetSettings settings, boolean rtl) {
        this.width = width;
        this.dayCount = dayCount;
        this.rtl = rtl;
        // The week-number strip is as wide as MonthView.getRightMargin: 24 sp.
        this.gridLeft = settings.showWeekNumber
                ? (int) (24.0f * context.getResources().getDisplayMetrics().scaledDensity) : 0;
    }

    /** Width of the week-number strip; 0 when week numbers are off. */
    public int getGridLeft() {
        return gridLeft;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getColumnWidth() {
        return (width - gridLeft) / dayCount;
    }

    /** Left edge of column index (0 = first day of the week); index dayCount is the grid's end. */
    @Override
    public int getColumnX(int index) {
        if (rtl) {
            return (dayCount - 1 - index) * getColumnWidth();
        }
        return gridLeft + index * getColumnWidth();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
