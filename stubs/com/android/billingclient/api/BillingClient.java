/*
 * Stand-in for Google Play Billing Library's BillingClient (com.android.billingclient.api), which
 * is not served from the reachable registries: only the members the app calls, answered as Play
 * answers an account that has paid nothing. The connection succeeds; no purchase is owned and the
 * history is empty; product details come back for the product asked; a purchase flow ends as
 * USER_CANCELED. Only a test's own call to holdPurchaseForTest makes the account hold a purchase,
 * until it is consumed; consuming anything else answers ITEM_NOT_OWNED. The backend stand-in asks
 * holds() before it credits a receipt, as the purchase server asks Play. Answers arrive later on
 * the main thread, as Play's do. Like the backend stand-in, it keeps what it is asked:
 * historyQueriesForTest lists the history queries' types.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    /** The Play account of each app (keyed by its application context): purchases it holds. */
    private static final Map<Context, List<Purchase>> owned = new WeakHashMap<>();
    /** Purchases paid for through a test's call and not yet handed out by a purchase flow. */
    private static final Map<Context, List<Purchase>> paid = new WeakHashMap<>();
    /** The product types each app asked the purchase history for. */
    private static final Map<Context, List<String>> historyQueries = new WeakHashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * For tests only: the account pays for one productId. The next purchase flow for it ends OK
     * with that purchase, and the purchase is owned until it is consumed.
     */
    public static synchronized Purchase holdPurchaseForTest(Context context, String productId) {
        Context app = context.getApplicationContext();
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.standin-" + UUID.randomUUID())
                    .put("packageName", app.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", "token-" + UUID.randomUUID())
                    .put("quantity", 1);
            Purchase p = new Purchase(json.toString(), "");
            list(owned, app).add(p);
            list(paid, app).add(p);
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the account of any app holds the purchase with this token. */
    public static synchronized boolean holds(String purchaseToken) {
        for (List<Purchase> purchases : owned.values()) {
            for (Purchase p : purchases) if (p.getPurchaseToken().equals(purchaseToken)) return true;
        }
        return false;
    }

    /** For tests only: the product types this app asked the purchase history for, in order. */
    public static synchronized List<String> historyQueriesForTest(Context context) {
        return new ArrayList<>(list(historyQueries, context.getApplicationContext()));
    }

    private static <T> List<T> list(Map<Context, List<T>> map, Context app) {
        List<T> l = map.get(app);
        if (l == null) {
            l = new ArrayList<>();
            map.put(app, l);
        }
        return l;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == 0 ? "" : "stand-in: " + code);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(result(0)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        queryPurchasesAsync(params.productType, l);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener l) {
        main.post(() -> {
            List<Purchase> purchases;
            synchronized (BillingClient.class) {
                purchases = "inapp".equals(productType) ? new ArrayList<>(list(owned, context)) : new ArrayList<>();
            }
            l.onQueryPurchasesResponse(result(0), purchases);
        });
    }

    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener l) {
        synchronized (BillingClient.class) {
            list(historyQueries, context).add(productType);
        }
        main.post(() -> l.onPurchaseHistoryResponse(result(0), new ArrayList<>()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.productList) {
            details.add(new ProductDetails(p.productId, p.productType));
        }
        main.post(() -> l.onProductDetailsResponse(result(0), details));
    }

    /** The purchase sheet: OK with the purchase a test paid for, else the user cancels. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.productId;
        Purchase bought = null;
        synchronized (BillingClient.class) {
            for (Purchase p : list(paid, context)) {
                if (p.getSkus().contains(productId)) {
                    bought = p;
                    break;
                }
            }
            list(paid, context).remove(bought);
        }
        final Purchase purchase = bought;
        main.post(() -> {
            if (purchase != null) {
                listener.onPurchasesUpdated(result(0), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(result(1), null);
            }
        });
        return result(0);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean found = false;
        synchronized (BillingClient.class) {
            for (Purchase p : list(owned, context)) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    list(owned, context).remove(p);
                    list(paid, context).remove(p);
                    found = true;
                    break;
                }
            }
        }
        BillingResult r = result(found ? 0 : 8);
        main.post(() -> l.onConsumeResponse(r, params.purchaseToken));
    }
}
