// Stand-in for Google Play Billing's QueryPurchasesParams (not served by any registry).
package com.android.billingclient.api;

public class QueryPurchasesParams {
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        /**
         * A null type passes here, while Play Billing's build throws.
         */
        public QueryPurchasesParams build() {
            return params;
        }
    }
}
