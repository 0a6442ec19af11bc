package app.ads;

import android.app.Activity;
import android.content.Context;

import com.jalvivex.calendar.common.monetization.AppLifeCycleObserver;

/**
 * Decides when ads show. Ads are a stand-in here: none is ever loaded, so nothing shows.
 */
public class AdManager implements AppLifeCycleObserver.OnStartListener {

    private static AdManager instance;
    private AppLifeCycleObserver lifecycleObserver;

    private AdManager(Context context) {
    }

    public static synchronized AdManager getOrCreateInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context.getApplicationContext());
        }
        return instance;
    }

    public static AdManager peekInstance() {
        return instance;
    }

    public void setLifecycleObserver(AppLifeCycleObserver observer) {
        lifecycleObserver = observer;
    }

    /** The app came to the foreground: the app-open ad would show over the current activity. */
    @Override
    public void onStart2() {
        showInterstitial(lifecycleObserver.getCurrentActivity());
    }

    /** No ad is loaded, so nothing shows. */
    public void showInterstitial(Activity activity) {
    }
}
