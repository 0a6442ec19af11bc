/*
 * Converts a dp size to pixels for the given context by passing it to DensityHelper.
 */
package util;

import android.content.Context;

import app.theme.DensityHelper;

/** Density-independent sizes. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dpToPixels(Context context, int dp) {
        return DensityHelper.dpToPx(context, dp);
    }
}
