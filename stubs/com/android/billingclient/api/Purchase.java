// Stand-in for Google Play Billing's Purchase (not served by any registry): one product bought with
// a token; it is acknowledged once BillingClient.acknowledgePurchase has run.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Always one product here, while a Play Billing purchase can hold several.
     */
    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
