package drawing;

import android.content.res.Resources;

/**
 * Sizes shared by the month and week grids.
 */
public abstract class DrawingUtils {

    /** Width in pixels of the week-number column: 24 dp when week numbers show, else 0. */
    public static int getWeekNumberWidth(boolean showWeekNumber) {
        if (!showWeekNumber) {
            return 0;
        }
        return Math.round(24 * Resources.getSystem().getDisplayMetrics().density);
    }
}
