/*
 * Stand-in for Google Play Billing Library (com.android.billingclient.api), which is not served
 * from the reachable registries: only the members the app calls. See BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
