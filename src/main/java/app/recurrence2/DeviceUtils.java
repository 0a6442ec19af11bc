package app.recurrence2;

import android.content.Context;
import android.os.Build;

/** Facts of the device and its screen. */
public abstract class DeviceUtils {

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Layout direction (right-to-left) exists from API 17. */
    public static boolean supportsRtl() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** The system-wide dark theme that apps may follow exists from API 29. */
    public static boolean supportsFollowSystemNightMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** The maker and model of this phone, e.g. "Google Pixel 7". */
    public static String detectDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
