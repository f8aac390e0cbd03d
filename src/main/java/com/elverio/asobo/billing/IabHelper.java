/*
 * Talks to Play's in-app billing service through a bound AIDL interface. startSetup binds the
 * service and, once it connects, marks setup done only when the service reports in-app billing as
 * supported; the queries, consumes and purchase flow check that first. Queries and consumes each
 * run on a new thread and post their listener call back to the main looper, where the shared
 * mAsyncInProgress flag is cleared, so only one of them may run at a time. The purchase flow only
 * starts Play's intent. dispose unbinds, and the helper is unusable until startSetup runs again.
 */
package com.elverio.asobo.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.elverio.util.LogWrapper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing v3 helper: binds Play's billing service, queries owned purchases, starts the buy
 * intent and consumes purchases. The buy result is not handled here: the activity receives it in
 * onActivityResult under the request code it passes to launchPurchaseFlow.
 */
public class IabHelper {
    /**
     * The only item type used in the service calls here, so subscriptions are never queried or
     * bought.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The billing API version given to each service call, including the support check in
     * startSetup.
     */
    private static final int API_VERSION = 3;

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Main-looper handler: the background threads post their listener calls through it, so
     * listeners and the mAsyncInProgress reset run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects and cleared on disconnect or dispose; checkSetupDone treats
     * null as not set up even after a successful setup.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after isBillingSupported answered OK; startSetup refuses to run again while it is
     * set.
     */
    private boolean mSetupDone = false;
    /**
     * Guards the single background operation; startAsync sets it on the calling thread and the
     * posted callback clears it.
     */
    private boolean mAsyncInProgress = false;
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Activity ctx, String base64PublicKey) {
        // The application context outlives the activity passed in, so the service binding does not
        // hold on to the activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) LogWrapper.logDebug(mDebugTag + ": " + msg);
    }

    /** Binds Play's billing service and checks that it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Throws only after a setup that succeeded; a failed setup leaves the flag false and does
        // not block a second call.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as unavailable, so a null binder interface is reported to the listener as
                // billing unavailable.
                int response = IABPlayCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A failed call across the binder is reported with the helper's own
                    // remote-exception code instead of a billing code.
                    response = IABPlayCode.IABHELPER_REMOTE_EXCEPTION;
                }
                // Setup counts as done only for an OK response, but the listener is told in every
                // case, with the message looked up by describe.
                mSetupDone = response == IABPlayCode.BILLING_RESPONSE_RESULT_OK;
                logDebug("setup finished: " + response);
                listener.onIabSetupFinished(new IabResult(response, describe(response)));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Losing the service leaves mSetupDone true, but checkSetupDone still refuses
                // calls while mService is null.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package makes the intent explicit, so only the Play Store app can answer the
        // bind.
        intent.setPackage("com.android.vending");
        // When the bind cannot start, no connection callback will come, so the failure is reported
        // to the listener here.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            int response = IABPlayCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
            listener.onIabSetupFinished(new IabResult(response, describe(response)));
        }
    }

    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                LogWrapper.logError("unbind", e);
            }
        }
        mServiceConn = null;
        mService = null;
    }

    private void checkSetupDone(String operation) {
        // Throws rather than returning a result; launchPurchaseFlow catches this and reports it to
        // its listener, while the async calls let it reach their caller.
        if (!mSetupDone || mService == null) throw new IllegalStateException("IAB helper is not set up. Can't perform " + operation);
    }

    /** The owned in-app purchases whose signature verifies against the public key. */
    private Inventory queryInventory() throws IabException {
        checkSetupDone("queryInventory");
        Inventory inv = new Inventory();
        // Play returns owned purchases in pages; null asks for the first page, and each response's
        // continuation token asks for the next, until the token is null or empty.
        String continuation = null;
        try {
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuation);
                int response = owned.getInt(IABPlayCode.RESPONSE_CODE);
                if (response != IABPlayCode.BILLING_RESPONSE_RESULT_OK) throw new IabException(response, describe(response));
                ArrayList<String> data = owned.getStringArrayList(IABPlayCode.RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> sigs = owned.getStringArrayList(IABPlayCode.RESPONSE_INAPP_SIGNATURE_LIST);
                // The data and signature lists are parallel, one entry per purchase; a purchase
                // whose signature fails to verify is skipped without error, so the inventory may
                // hold fewer items than Play returned.
                for (int i = 0; i < data.size(); i++) {
                    if (Security.verifyPurchase(mSignatureBase64, data.get(i), sigs.get(i))) {
                        inv.mPurchases.add(new Purchase(ITEM_TYPE_INAPP, data.get(i)));
                    }
                }
                continuation = owned.getString(IABPlayCode.INAPP_CONTINUATION_TOKEN);
            } while (continuation != null && continuation.length() > 0);
        } catch (RemoteException e) {
            // A binder failure or JSON that Purchase cannot parse ends the whole query, and the
            // purchases collected so far are dropped.
            throw new IabException(IABPlayCode.IABHELPER_REMOTE_EXCEPTION, describe(IABPlayCode.IABHELPER_REMOTE_EXCEPTION));
        } catch (JSONException e) {
            throw new IabException(IABPlayCode.IABHELPER_BAD_RESPONSE, describe(IABPlayCode.IABHELPER_BAD_RESPONSE));
        }
        return inv;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        startAsync();
        new Thread(() -> {
            // Starts as OK; on an IabException it is replaced by that exception's result, and the
            // listener then gets the failure with a null inventory.
            IabResult result = new IabResult(IABPlayCode.BILLING_RESPONSE_RESULT_OK, describe(0));
            Inventory inv = null;
            try {
                inv = queryInventory();
            } catch (IabException e) {
                result = e.getResult();
            }
            final IabResult r = result;
            final Inventory i = inv;
            // The flag is cleared before the listener runs, so the listener may itself start the
            // next async operation.
            mHandler.post(() -> {
                mAsyncInProgress = false;
                listener.onQueryInventoryFinished(r, i);
            });
        }).start();
    }

    /** 1 when Play holds no owned purchase, so a new purchase may start; else 0. */
    public int purchaseHistory() throws IabException {
        // Runs the service calls of queryInventory on the calling thread and lets its IabException
        // through; with two verified purchases owned it returns 0, with none 1.
        return queryInventory().mPurchases.isEmpty() ? 1 : 0;
    }

    /**
     * Starts Play's buy intent for sku with requestCode; the sequence ID goes as the developer
     * payload. Only a failure to start it is reported to the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String sequence, String errorMsg) {
        logDebug("launchPurchaseFlow " + sku + " seq:" + sequence + " err:" + errorMsg);
        // Each path that does not start the intent leaves a result here for the listener.
        IabResult result;
        try {
            checkSetupDone("launchPurchaseFlow");
            // The sequence goes to Play as the developer payload, which Purchase later reads back
            // as its sequence ID when no sequence-ID key is present.
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, sequence);
            int response = buy.getInt(IABPlayCode.RESPONSE_CODE);
            if (response == IABPlayCode.BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buy.getParcelable(IABPlayCode.RESPONSE_BUY_INTENT);
                // The listener is not called on this path; it hears only about failures to start
                // the flow.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, describe(response));
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABPlayCode.IABHELPER_SEND_INTENT_FAILED, describe(IABPlayCode.IABHELPER_SEND_INTENT_FAILED));
        } catch (RemoteException | IllegalStateException e) {
            result = new IabResult(IABPlayCode.IABHELPER_REMOTE_EXCEPTION, describe(IABPlayCode.IABHELPER_REMOTE_EXCEPTION));
        }
        // The purchase is always null here, since every failure happens before any purchase
        // exists.
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /** Consumes with Play; a successful consume is reported with response code. */
    private IabResult consume(int code, Purchase purchase) {
        // A Purchase built from JSON without a token holds an empty string here, which the length
        // check catches before the service is called.
        String token = purchase.getToken();
        if (token == null || token.length() <= 0) {
            return new IabResult(IABPlayCode.IABHELPER_MISSING_TOKEN, describe(IABPlayCode.IABHELPER_MISSING_TOKEN));
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == IABPlayCode.BILLING_RESPONSE_RESULT_OK) {
                // On OK the result carries the caller's code, not the service's: with code 5 the
                // item is consumed, yet isSuccess() is false.
                return new IabResult(code, "Successful consume of sku " + purchase.getSku());
            }
            return new IabResult(response, describe(response));
        } catch (RemoteException e) {
            return new IabResult(IABPlayCode.IABHELPER_REMOTE_EXCEPTION, describe(IABPlayCode.IABHELPER_REMOTE_EXCEPTION));
        }
    }

    public void consumeAsync(final int code, final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The checks and the flag run on the calling thread before the thread starts, so a second
        // async call throws at once.
        checkSetupDone("consume");
        startAsync();
        new Thread(() -> {
            final IabResult r = consume(code, purchase);
            mHandler.post(() -> {
                mAsyncInProgress = false;
                listener.onConsumeFinished(purchase, r);
            });
        }).start();
    }

    public void consumeAsync(final int code, final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        startAsync();
        new Thread(() -> {
            final List<IabResult> results = new ArrayList<>();
            // Purchases are consumed one after another on this thread; a failure does not stop the
            // rest, and results match purchases by index.
            for (Purchase p : purchases) results.add(consume(code, p));
            mHandler.post(() -> {
                mAsyncInProgress = false;
                listener.onConsumeMultiFinished(purchases, results);
            });
        }).start();
    }

    private void startAsync() {
        // Throws rather than queueing; a caller must wait for the previous listener before
        // starting another operation.
        if (mAsyncInProgress) throw new IllegalStateException("Another async operation is in progress.");
        mAsyncInProgress = true;
    }

    /** The message for a billing response or IabHelper code, from IABPlayCode's tables. */
    static String describe(int code) {
        // Helper codes lie at or below IABHELPER_ERROR_BASE and use the helper table, the rest
        // Play's table; entries read "code:message", so code 3 yields the text after the first
        // colon of the entry starting "3:", and the colon keeps 1 from matching "11:".
        String[] table = code <= IABPlayCode.IABHELPER_ERROR_BASE ? IABPlayCode.iabhelper_msgs : IABPlayCode.iab_msgs;
        for (String entry : table) {
            if (entry.startsWith(code + ":")) return entry.substring(entry.indexOf(':') + 1);
        }
        // A code with no entry in its table still gets a message that holds the number.
        return "Unknown (" + code + ")";
    }
}
