// Stand-in for Play Billing, which no registry here serves: the store sells nothing, so the app stays unpaid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
