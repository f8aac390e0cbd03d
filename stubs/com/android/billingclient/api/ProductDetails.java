/*
 * Stand-in for Google Play Billing Library (com.android.billingclient.api), which is not served
 * from the reachable registries: only the members the app calls. See BillingClient.
 */
package com.android.billingclient.api;

public class ProductDetails {
    final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", productType=" + productType + "}";
    }
}
