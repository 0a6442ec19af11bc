package dimens;

import android.content.Context;

import com.jalvivex.calendar.common.R;

/**
 * Dimensions the month renderers read from resources.
 */
public abstract class ResourceDimens {

    /** Space below each event line of a month cell, in pixels. */
    public static int getExtraBottomPadding(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.event_extra_bottom_padding);
    }
}
