package com.jalvivex.vera.utils;

import android.app.Activity;

/**
 * Layout helpers of the configure screens.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Lays the screen out again once a preview has its size; headerDp is the preview header's height. */
    public static void refreshLayout(Activity activity, int headerDp) {
        activity.getWindow().getDecorView().requestLayout();
    }
}
