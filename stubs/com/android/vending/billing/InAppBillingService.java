/*
 * Stand-in for Google Play's in-app billing service, version 3 (the service behind
 * "com.android.vending.billing.InAppBillingService.BIND"), which can't be had here. It answers as
 * Play answers an account that has paid nothing: billing is supported, nothing is owned, a buy
 * request gives the purchase sheet (PurchaseSheetActivity), which ends as cancelled, and a consume
 * answers OK. Runs and tests bind it where Play's service
 * would be bound.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class InAppBillingService extends Service {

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
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return b;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return 0;
            }
        };
    }
}
