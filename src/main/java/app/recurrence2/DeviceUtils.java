package app.recurrence2;

import android.content.Context;

/** Facts of the device's screen. */
public abstract class DeviceUtils {

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
