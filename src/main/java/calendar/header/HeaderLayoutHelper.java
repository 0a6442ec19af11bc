package calendar.header;

import android.content.Context;

import app.calendar.WeekViewSettings;
import app.calendar.weekview.DayOfWeekHeader;

/**
 * The day columns of a day/week grid for its weekday header: numDays equal columns right of the
 * time column (left of it in right-to-left layouts).
 */
public class HeaderLayoutHelper implements DayOfWeekHeader.ColumnProvider {
    private final int width;
    private final int numDays;
    private final boolean rtl;
    private int timeColumnWidth;
    /** Alpha of the header background, as the header asks for it. */
    private int alpha = 255;

    public HeaderLayoutHelper(Context context, int width, int numDays, WeekViewSettings config, boolean rtl) {
        this.width = width;
        this.numDays = numDays;
        this.rtl = rtl;
    }

    public void setTimeColumnWidth(int timeColumnWidth) {
        this.timeColumnWidth = timeColumnWidth;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getColumnWidth() {
        return (width - timeColumnWidth) / numDays;
    }

    /** Left edge of column i; column numDays is the right edge of the grid. */
    @Override
    public int getColumnX(int columnIndex) {
        if (rtl) {
            if (columnIndex == numDays) {
                return width - timeColumnWidth;
            }
            return width - timeColumnWidth - (columnIndex + 1) * getColumnWidth();
        }
        return timeColumnWidth + columnIndex * getColumnWidth();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
