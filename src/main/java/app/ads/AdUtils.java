package app.ads;

import android.app.Activity;

/** Ads load nothing here (no ad service): an interstitial is asked for and none comes. */
public final class AdUtils {
    private AdUtils() {
    }

    public static void loadInterstitial(Activity activity, AdManager manager) {
    }
}
