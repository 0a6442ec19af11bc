/*
 * Runs in-app billing for one-time products as a process-wide singleton driven by the process
 * lifecycle. Process creation builds a client and connects; a successful setup queries owned
 * purchases, which are acknowledged where needed and published through LiveData, and when none are
 * owned, details for the static SKU list are fetched instead. Those details fill
 * skuDetailsLiveData and prepare billingFlowParams for launchBillingFlow. Store-side purchase
 * changes arrive in onPurchasesUpdated and take the same processing path, and an optional
 * PurchaseListener hears query and update outcomes.
 */
package com.jalvivex.calendar.common.billing;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ProcessLifecycleOwner;

import purchase.PurchaseLiveData;
import purchase.PurchaseListener;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import calendar.util.LogHelper;

/**
 * Singleton that owns the billing client. billingClient is assigned only in onCreate(owner). Every
 * method that touches it throws NullPointerException if it runs before onCreate(owner).
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener, DefaultLifecycleObserver, ProductDetailsResponseListener {

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    private static volatile BillingClientLifecycle instance;
    /**
     * Receives every list passed to processPurchases, including null and empty ones.
     */
    public PurchaseLiveData purchaseLiveData;
    public MutableLiveData purchaseEvents;
    /**
     * Holds a map from product id to ProductDetails, or an empty map when a successful query
     * returned a null list.
     */
    public MutableLiveData skuDetailsLiveData;
    private Application application;
    private BillingClient billingClient;
    /**
     * Set after a successful purchase query; while it is true, queryPurchases does nothing until
     * resetQueried clears it.
     */
    private boolean queried = false;
    /**
     * Null until a product-details response with code 0 and a non-null list arrives;
     * launchBillingFlow passes whatever is here.
     */
    private BillingFlowParams billingFlowParams = null;

    /**
     * Static and set once through setSkuList; querySkuDetails and the success branch of
     * onProductDetailsResponse both return early while it is null.
     */
    private static List skuList;

    /**
     * One optional receiver of query and update outcomes; null means no one is told.
     */
    private PurchaseListener listener = null;

    private BillingClientLifecycle(Application application) {
        this.purchaseLiveData = new PurchaseLiveData();
        this.purchaseEvents = new MutableLiveData();
        this.skuDetailsLiveData = new MutableLiveData();
        this.application = application;

        // Start listening to the app lifecycle.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Only the first call uses the application argument; later calls return the existing object
     * and ignore it.
     */
    public static BillingClientLifecycle getInstance(Application application) {

        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new BillingClientLifecycle(application);
                }
            }
        }
        return instance;
    }

    // Change detection is disabled, so every purchase list is processed.
    private boolean hasPurchasesChanged(List newPurchases) {
        return false;
    }

    private void log(String text) {
        LogHelper.logWithTag("BillingLifecycle", text);
    }

    /**
     * Acknowledges unacknowledged purchases and publishes the purchase list.
     */
    private void processPurchases(List purchasesList) {
        // A list with entries leads to acknowledgements, while null or empty starts a
        // product-details query so that billingFlowParams can be prepared.
        if (purchasesList != null && purchasesList.size() > 0) {
            IntStream.range(0, purchasesList.size()).forEach(i -> {
                Purchase purchase = (Purchase) purchasesList.get(i);
                // Each acknowledgement runs asynchronously and its result is only logged; the list
                // is published below without waiting for it.
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase.getPurchaseToken());
                }
            });

            log("processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            querySkuDetails();
            log("processPurchases: with no purchases");
        }

        if (hasPurchasesChanged(purchasesList)) {
            log("processPurchases: Purchase list has not changed");
            return;
        }

        // postValue hands off to the main thread, so if several posts land before it runs,
        // observers see only the last list; null is posted as is.
        purchaseLiveData.postValue(purchasesList);
        purchaseEvents.postValue(purchasesList);
    }

    public static void setSkuList(ArrayList list) {
        // Only the first call takes effect. The unmodifiable wrapper is a view, so later changes
        // to the caller's list still show through, and a null argument throws
        // NullPointerException.
        if (skuList == null) {
            skuList = Collections.unmodifiableList(list);
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List skuDetailsList) {
        if (billingResult == null) {
            log("onProductDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        // Fetched only when logging is on; otherwise the logs below print null for it.
        String debugMessage = null;
        if (LogHelper.isLoggable()) {
            debugMessage = billingResult.getDebugMessage();
        }

        // Only code 0 changes any state; every other code, listed or not, is just logged.
        switch (responseCode) {
            case -1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                log("onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case 0:
                log("onProductDetailsResponse: " + responseCode + " " + debugMessage);
                // Without a SKU list there is no expected count, so nothing is posted and
                // billingFlowParams keeps its old value.
                if (skuList == null) {
                    return;
                }
                int expectedSkuDetailsCount = skuList.size();
                // A null list posts an empty map but leaves billingFlowParams unchanged.
                if (skuDetailsList == null) {
                    skuDetailsLiveData.postValue(Collections.emptyMap());
                    log("onProductDetailsResponse: Expected " + expectedSkuDetailsCount
                            + ", Found null SkuDetails. "
                            + "Check to see if the SKUs you requested are "
                            + "correctly published "
                            + "in the Google Play Console.");
                } else {
                    Map newSkuDetailsListMap = new HashMap();
                    List params = new ArrayList();
                    for (Object skuDetails : skuDetailsList) {
                        log(String.valueOf(skuDetails));
                        // The map is keyed by product id, so duplicate keys overwrite each other. Three
                        // details sharing two keys give a count of 2, which differs from the
                        // expected 3 and logs a mismatch. params still gets all three entries.
                        newSkuDetailsListMap.put(((ProductDetails) skuDetails).getProductId(), skuDetails);
                        params.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails((ProductDetails)skuDetails)
                                .build());
                    }
                    skuDetailsLiveData.postValue(newSkuDetailsListMap);
                    int foundSkuDetailsCount = newSkuDetailsListMap.size();
                    if (foundSkuDetailsCount == expectedSkuDetailsCount) {
                        log("onProductDetailsResponse: Found " + foundSkuDetailsCount
                                + " SkuDetails");
                    } else {
                        log("onProductDetailsResponse: Expected " + expectedSkuDetailsCount
                                + ", Found " + foundSkuDetailsCount
                                + " SkuDetails. "
                                + "Check to see if the SKUs you requested are correctly published "
                                + "in the Google Play Console.");
                    }

                    // Replaced on each successful response and built from every returned product,
                    // duplicates included, so a launched flow carries all of them.
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(params)
                            .build();
                }
                break;
            case 1:
                log("onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                log("onProductDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Left empty, as are onResume, onPause and onStop; only onCreate and onDestroy act on the
     * process lifecycle.
     */
    @Override
    public void onStart(LifecycleOwner owner) {

    }

    /**
     * Throws NullPointerException if this runs before onCreate(owner) has assigned billingClient.
     */
    @Override
    public void onDestroy(LifecycleOwner owner) {
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // A new client is built on every call. A connection is started only when isReady() is false,
        // with this object as the setup listener.
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult == null) {
            log("onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        if (LogHelper.isLoggable()) {
            String debugMessage = billingResult.getDebugMessage();
            log(String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        }

        // Only code 0 processes anything; codes 1, 7 and 5 add a specific log, and any other code
        // ends after the general log above, which prints only when logging is on.
        switch (responseCode) {
            case 0:
                // A null list is processed like an empty one, which starts a product-details
                // query, and the listener gets false. A non-null list gets true even when it is
                // empty, so an empty list both queries product details and reports true.
                if (purchases == null) {
                    log("onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                    if (listener != null) {
                        listener.onPurchasesUpdated(false);
                    }
                } else {
                    processPurchases(purchases);
                    if (listener != null) {
                        listener.onPurchasesUpdated(true);
                    }
                }
                break;
            case 1:
                log("onPurchasesUpdated: User canceled the purchase");
                break;
            case 7:
                log("onPurchasesUpdated: The user already owns this item");
                break;
            case 5:
                log("onPurchasesUpdated: Developer error means that Google Play does not recognize "
                        + "the configuration. If you are just getting started, make sure you have "
                        + "configured the application correctly in the Google Play Console. The SKU "
                        + "product ID must match and the APK you are using must be signed with "
                        + "release keys.");
                break;
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {

    }

    @Override
    public void onPause(LifecycleOwner owner) {

    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only a setup with code 0 leads on to the purchase query; any other result ends the chain
        // here, with no retry.
        if (billingResult.getResponseCode() == 0) {
            queryPurchases();
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
        // Only code 0 is handled, and queried is set before the listener runs, so a queryPurchases
        // call made from the listener returns at once.
        if (billingResult.getResponseCode() == 0) {
            queried = true;
            // The listener hears false for an empty list and true for one or more purchases; the
            // same list then goes through processPurchases.
            if (purchases.size() == 0) {
                if (listener != null) {
                    listener.onPurchasesQueried(false);
                }
            } else {
                if (listener != null) {
                    listener.onPurchasesQueried(true);
                }
            }
            processPurchases(purchases);
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {

    }

    /**
     * Nothing reconnects here; startConnection is called only from onCreate(owner).
     */
    @Override
    public void onBillingServiceDisconnected() {

    }

    public void acknowledgePurchase(String purchaseToken) {
        log("acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        // This local listener shadows the PurchaseListener field, so the acknowledgement result
        // reaches only the log, and only when logging is on.
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (LogHelper.isLoggable()) {
                    String debugMessage = billingResult.getDebugMessage();
                    log("acknowledgePurchase: " + responseCode + " " + debugMessage);
                }
            }
        };

        billingClient.acknowledgePurchase(params, listener);
    }

    /**
     * Lets the next queryPurchases call query the store again after an earlier query has
     * succeeded.
     */
    public void resetQueried() {
        queried = false;
    }

    /**
     * Uses the params prepared by onProductDetailsResponse; before such a response they are null.
     */
    public int launchBillingFlow(Activity activity) {
        return launchBillingFlowWithParams(activity, billingFlowParams);
    }

    public int launchBillingFlowWithParams(Activity activity, BillingFlowParams params) {
        // A client that is not ready is only logged; the launch is still attempted and its
        // response code is returned.
        if (!billingClient.isReady()) {
            log("launchBillingFlow: BillingClient is not ready");
        }

        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();

        if (LogHelper.isLoggable()) {
            String debugMessage = billingResult.getDebugMessage();
            log("launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        }

        return responseCode;
    }

    public void querySkuDetails() {
        List params = new ArrayList();
        // With no SKU list nothing is queried, so onProductDetailsResponse is not called.
        if (skuList == null) {
            return;
        }

        for (int i = 0; i < skuList.size(); i++) {
            // Each id is requested as product type inapp, one Product entry per id in list order;
            // for example, two ids send two entries.
            params.add(QueryProductDetailsParams.Product.newBuilder().setProductType("inapp").setProductId((String) skuList.get(i)).build());
        }

        QueryProductDetailsParams flowParams = QueryProductDetailsParams.newBuilder()
                .setProductList(params)
                .build();
        // The result arrives in onProductDetailsResponse, because this object is passed as the
        // listener.
        billingClient.queryProductDetailsAsync(flowParams, this);
    }

    public void queryPurchases() {
        // Returns quietly when the client is not connected or a query has already succeeded, and
        // no callback follows in either case.
        if (!billingClient.isReady()) {
            return;
        }

        if (queried) return;

        log("queryPurchases");

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build();

        billingClient.queryPurchasesAsync(params, this);
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }
}
