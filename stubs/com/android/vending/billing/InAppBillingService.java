/*
 * Stand-in for Google Play's in-app billing service, version 3 (the service behind
 * "com.android.vending.billing.InAppBillingService.BIND"), which can't be had here. It answers as
 * Play answers an account that has paid nothing: billing is supported, nothing is owned, a buy
 * request gives the purchase sheet (PurchaseSheetActivity), which ends as cancelled. Only a test's
 * own call to holdPurchaseForTest makes the account hold a purchase (listed as owned) until it is
 * consumed; consuming anything else answers ITEM_NOT_OWNED. The backend stand-in asks holds()
 * before it credits a receipt. Runs and tests bind it where Play's service would be bound.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {

    /** The purchases the account holds: purchase token to {productId, purchase data}. */
    private static final Map<String, String[]> held = new LinkedHashMap<>();

    /**
     * For tests only: the account pays for one productId. Returns the purchase data
     * (INAPP_PURCHASE_DATA) that Play's sheet hands back; the purchase is owned until consumed.
     */
    public static synchronized String holdPurchaseForTest(android.content.Context context, String productId) {
        try {
            String token = "legacy-token-" + UUID.randomUUID();
            String data = new JSONObject().put("packageName", context.getPackageName()).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", token).toString();
            held.put(token, new String[]{productId, data});
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the account holds the purchase with this token. */
    public static synchronized boolean holds(String purchaseToken) {
        return held.containsKey(purchaseToken);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder(this);
    }

    /** The binder Play's service hands out, for a context of the calling app. */
    public static IBinder binder(final android.content.Context context) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Intent sheet = new Intent(context, PurchaseSheetActivity.class).putExtra("sku", sku);
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, sheet,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                return b;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
                synchronized (InAppBillingService.class) {
                    for (String[] p : held.values()) {
                        items.add(p[0]);
                        data.add(p[1]);
                        signatures.add("");
                    }
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return b;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (InAppBillingService.class) {
                    return held.remove(purchaseToken) != null ? 0 : 8;
                }
            }
        };
    }
}
