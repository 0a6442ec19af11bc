package presenter;

import android.app.Activity;
import android.content.Context;

import billing.PurchaseManager;

/**
 * Tells a widget configure screen whether premium is bought, as the store (PurchaseManager)
 * reports it: on reload and on each return to the screen.
 */
public class SettingsPresenter implements PurchaseManager.PurchaseListener {

    /** The screen told about the purchase state. */
    public interface View {
        void onPresenterUpdate();

        void onPurchaseResult(boolean purchased);

        void onPurchaseStateChanged(boolean available);
    }

    private View view;
    private final PurchaseManager purchaseManager;

    public SettingsPresenter(Context context, View view) {
        this.view = view;
        this.purchaseManager = new PurchaseManager((Activity) context, this);
    }

    public void reload() {
        if (view != null) {
            view.onPurchaseStateChanged(purchaseManager.isPurchased());
        }
    }

    public void resume() {
        purchaseManager.resume();
    }

    public void detach() {
        purchaseManager.destroy();
        view = null;
    }

    @Override
    public void onPurchaseRequested() {
    }

    @Override
    public void onPurchaseStateLoaded(boolean purchased) {
        if (view != null) {
            view.onPurchaseStateChanged(purchased);
        }
    }

    @Override
    public void onPurchaseResult(boolean pending) {
        if (view != null) {
            view.onPurchaseResult(pending);
        }
    }
}
