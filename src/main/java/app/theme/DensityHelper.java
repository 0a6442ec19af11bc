/*
 * Converts density-independent sizes to physical pixels using the display density, rounding to
 * nearest by adding 0.5 before truncating.
 */
package app.theme;

import android.content.Context;

public abstract class DensityHelper {
    public static int dpToPx(Context context, int i) {
        return (int) ((((float) i) * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static int dpToPxPrecise(Context context, double d) {
        return (int) ((d * ((double) context.getResources().getDisplayMetrics().density)) + 0.5d);
    }
}
