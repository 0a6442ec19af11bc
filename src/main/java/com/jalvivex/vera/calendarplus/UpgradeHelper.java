package com.jalvivex.vera.calendarplus;

import android.app.Activity;

import com.jalvivex.calendar.common.billing.BillingClientLifecycle;

/**
 * The upgrade button of the configure screens: the store's purchase flow, and the purchases
 * queried again when the screen comes back.
 */
public final class UpgradeHelper {

    private UpgradeHelper() {
    }

    public static void openUpgradeScreen(Activity activity) {
        BillingClientLifecycle.getInstance(activity.getApplication()).launchBillingFlow(activity);
    }

    public static void initBilling(Activity activity) {
        BillingClientLifecycle.getInstance(activity.getApplication());
    }

    public static void refreshPurchases(Activity activity) {
        BillingClientLifecycle billing = BillingClientLifecycle.getInstance(activity.getApplication());
        billing.resetQueried();
        billing.queryPurchases();
    }
}
