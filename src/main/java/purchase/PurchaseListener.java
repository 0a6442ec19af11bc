package purchase;

/**
 * Told whether the store reported purchases: after a purchase flow and after a query.
 */
public interface PurchaseListener {

    void onPurchasesUpdated(boolean hasPurchases);

    void onPurchasesQueried(boolean hasPurchases);
}
