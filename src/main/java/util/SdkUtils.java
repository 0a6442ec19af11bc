package util;

import android.os.Build;

/** Android version checks. */
public final class SdkUtils {
    private SdkUtils() {
    }

    /** From Android 12 the launcher sizes widgets itself (responsive layouts). */
    public static boolean usesSystemWidgetSizing() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= 16;
    }
}
