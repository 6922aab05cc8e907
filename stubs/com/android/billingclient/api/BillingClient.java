// Stand-in for Google Play Billing's BillingClient (not served by any registry). It plays a store
// that sells nothing and where nothing has been paid: it connects, finds no products and no
// purchases, and a billing flow ends with the user cancelling. Only a test's own call to
// setProduct or setPurchase puts a product or a purchase in it. Like the real client, it answers
// every call later on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    /** Product id to formatted price, set by tests only. */
    private static final Map<String, String> products = new HashMap<>();
    /** Purchases the user has paid for, set by tests only. */
    private static final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Test hook: the store sells productId at formattedPrice. */
    public static void setProduct(String productId, String formattedPrice) {
        products.put(productId, formattedPrice);
    }

    /**
     * Test hook: the user has paid for productId. The purchase is listed from now on, and a billing
     * flow for productId ends with it instead of a cancel.
     */
    public static void setPurchase(String productId, String purchaseToken) {
        purchases.add(new Purchase(productId, purchaseToken));
    }

    /** Test hook: the store sells nothing and holds no purchase again. */
    public static void clearStore() {
        products.clear();
        purchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always reports OK without reaching a store; Play Billing binds to the Play Store service and
     * can fail.
     */
    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (products.containsKey(product.productId)) {
                found.add(new ProductDetails(product.productId, products.get(product.productId)));
            }
        }
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /**
     * Ignores the activity and shows no purchase screen, unlike Play Billing; only setPurchase
     * decides the outcome.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.productId;
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productId)) {
                List<Purchase> bought = new ArrayList<>();
                bought.add(purchase);
                handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), bought));
                return result(BillingResponseCode.OK);
            }
        }
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                responseCode = BillingResponseCode.OK;
            }
        }
        BillingResult billingResult = result(responseCode);
        handler.post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }

    /**
     * Ignores the product type in params and lists every purchase added by setPurchase.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>(purchases);
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "stand-in store, response " + responseCode);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; Play Billing's builder records that pending purchases are supported.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even without a listener, unlike Play Billing, which throws when none is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }
}
