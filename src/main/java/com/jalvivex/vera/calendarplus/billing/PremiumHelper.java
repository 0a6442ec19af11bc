package com.jalvivex.vera.calendarplus.billing;

import android.app.Activity;
import android.content.Intent;

import billing.PurchaseManager;

/**
 * A configure screen's view of the premium purchase, through the screen's PurchaseManager: the
 * state the store reports when the screen resumes, and the result of a purchase.
 */
public class PremiumHelper implements PurchaseManager.PurchaseListener {

    public interface Listener {
        void onPremiumStatusChanged(boolean purchased);

        void onPremiumResult(boolean purchased);
    }

    private final PurchaseManager purchaseManager;
    private final Listener listener;

    public PremiumHelper(Activity activity, Listener listener) {
        this.listener = listener;
        purchaseManager = new PurchaseManager(activity, this);
    }

    /** The store answers through its listener, not through activity results. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void resume() {
        purchaseManager.resume();
    }

    public void refreshState() {
        purchaseManager.resume();
    }

    public void release() {
        purchaseManager.destroy();
    }

    @Override
    public void onPurchaseRequested() {
        purchaseManager.purchase();
    }

    @Override
    public void onPurchaseStateLoaded(boolean purchased) {
        listener.onPremiumStatusChanged(purchased);
    }

    @Override
    public void onPurchaseResult(boolean purchased) {
        listener.onPremiumResult(purchased);
    }
}
