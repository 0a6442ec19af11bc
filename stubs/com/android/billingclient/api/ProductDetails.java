// Stand-in for Play Billing, which no registry here serves: the store sells nothing, so the app stays unpaid.
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
