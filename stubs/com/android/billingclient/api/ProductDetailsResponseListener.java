/*
 * Stand-in for Google Play Billing Library (com.android.billingclient.api), which is not served
 * from the reachable registries: only the members the app calls. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
