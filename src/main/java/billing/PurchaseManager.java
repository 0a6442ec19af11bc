package billing;

import android.app.Activity;

import com.jalvivex.calendar.common.billing.BillingClientLifecycle;

import app.theme.AppUtils;

/**
 * A screen's handle on the app's billing client (BillingClientLifecycle): it reloads the purchase
 * state when the screen resumes, starts the purchase flow and passes the store's answers on to the
 * screen.
 */
public class PurchaseManager implements purchase.PurchaseListener {

    public interface PurchaseListener {

        void onPurchaseRequested();

        void onPurchaseStateLoaded(boolean purchased);

        void onPurchaseResult(boolean pending);
    }

    private final Activity activity;
    private final BillingClientLifecycle billing;
    private PurchaseListener listener;

    public PurchaseManager(Activity activity, PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
        billing = BillingClientLifecycle.getInstance(activity.getApplication());
        billing.setListener(this);
    }

    /** Whether the store last reported a purchase. */
    public boolean isPurchased() {
        return AppUtils.isPurchased(activity);
    }

    public void purchase() {
        billing.launchBillingFlow(activity);
    }

    /** The screen in front gets the answers; the purchases are queried again for it. */
    public void resume() {
        billing.setListener(this);
        billing.resetQueried();
        billing.queryPurchases();
    }

    public void destroy() {
        billing.setListener(null);
        listener = null;
    }

    @Override
    public void onPurchasesUpdated(boolean hasPurchases) {
        if (listener != null) {
            listener.onPurchaseResult(hasPurchases);
        }
    }

    @Override
    public void onPurchasesQueried(boolean hasPurchases) {
        if (listener != null) {
            listener.onPurchaseStateLoaded(hasPurchases);
        }
    }
}
