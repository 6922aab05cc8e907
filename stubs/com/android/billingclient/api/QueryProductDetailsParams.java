// Stand-in for Google Play Billing's QueryProductDetailsParams (not served by any registry).
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> productList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            params.productList = productList;
            return this;
        }

        /**
         * This build checks nothing, where Play Billing rejects an empty product list.
         */
        public QueryProductDetailsParams build() {
            return params;
        }
    }

    public static class Product {
        String productId;
        String productType;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final Product product = new Product();

            public Builder setProductId(String productId) {
                product.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                product.productType = productType;
                return this;
            }

            /**
             * A missing id or type passes here, while Play Billing's build throws.
             */
            public Product build() {
                return product;
            }
        }
    }
}
