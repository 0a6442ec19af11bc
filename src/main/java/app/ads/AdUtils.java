package app.ads;

import android.app.Activity;

/**
 * Ad loading. Ads are a stand-in here (see AdManager): no ad network is reached, so nothing is
 * loaded.
 */
public final class AdUtils {
    private AdUtils() {
    }

    public static void loadInterstitial(Activity activity, AdManager adManager) {
    }
}
