/*
 * Exercises BrowserActivity's billing paths as the page triggers them: URL schemes handed to the
 * WebViewClient (billingto, purchase-check, force-consume, consumepurchase) and the legacy calls
 * on the AsoboAppInterface bridge. Each test opens a fresh activity against the shared
 * BackendServer, counts each purchase script's requests before acting, then waits with until for
 * the new request and the toast that reports its answer. The BillingClient and InAppBillingService
 * test hooks hold purchases so the flows see a paid item, and owned() asks which purchases remain
 * unconsumed.
 */
package com.elverio.asobo.browser4;

import static backend.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseSheetActivity;
import com.elverio.util.SharedPrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** The billing jobs as the page starts them: its links, and the legacy flow through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class BrowserBillingTest {
    /**
     * Path prefix of every purchase script the server logs.
     */
    private static final String DIR = "/purchase/android/";

    private BackendServer server;
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        open();
    }

    /**
     * Builds and sets up a new BrowserActivity, runs its posted start work, then drains the
     * started-activity queue so later checks see only intents caused by the test's own actions.
     */
    private void open() {
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        browser = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(browser).getNextStartedActivity() != null) ; // the start's own requests
    }

    private void link(String url) {
        WebView webView = browser.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // shouldOverrideUrlLoading returning true means the app handled the link itself; the url
        // serves as the failure message.
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
    }

    private BrowserJsBridge bridge() {
        // The object the page reaches as AsoboAppInterface, registered on the WebView.
        return (BrowserJsBridge) shadowOf((WebView) browser.findViewById(R.id.webview)).getJavascriptInterface("AsoboAppInterface");
    }

    /**
     * Counts are taken before an action because the server's log keeps requests from earlier
     * tests.
     */
    private int count(String script) {
        return server.received(DIR + script).size();
    }

    /** The sequences issued to this user (other tests' pages may still be asking for theirs). */
    private long sequencesFor(String user) {
        return server.received(DIR + "iab_sequence.php").stream().filter(r -> user.equals(r.header("f_id"))).count();
    }

    private BackendServer.Request last(String script) {
        // Most recent request to the script; throws if none was logged.
        List<BackendServer.Request> all = server.received(DIR + script);
        return all.get(all.size() - 1);
    }

    /** Waits until the script has been asked n times, then for the toast. */
    private BackendServer.Request answered(String script, int n, String toast) {
        // Both conditions must hold, because the request count alone would pass before the reply
        // is handled and the toast shown.
        until(() -> count(script) >= n && toast.equals(ShadowToast.getTextOfLatestToast()));
        return last(script);
    }

    private List<Purchase> owned() {
        List<Purchase> out = new ArrayList<>();
        boolean[] done = {false};
        // Queries unconsumed in-app purchases with a fresh client and polls for the callback; done
        // is a one-element array so the lambda can set it.
        BillingClient.newBuilder(browser).setListener((r, p) -> { }).build().queryPurchasesAsync("inapp", (r, list) -> {
            out.addAll(list);
            done[0] = true;
        });
        until(() -> done[0]);
        return out;
    }

    @Test
    public void billingtoReportsTheCancelledSheetThenRecordsAndConsumesAPaidPurchase() {
        int keys = count("iab_pkey.php"), receipts = count("iab_receipt.php");
        link("billingto:item=coin_100&user_id=user-a");
        // With no held purchase the sheet ends cancelled, and the receipt reports play_result 1.
        BackendServer.Request cancelled = answered("iab_receipt.php", receipts + 1, "購入をキャンセルしました。");
        assertEquals("1", cancelled.field("play_result"));
        assertEquals("coin_100", cancelled.field("product_id"));
        assertEquals("user-a", cancelled.header("f_id"));
        // Exactly one key request for this flow.
        assertEquals(keys + 1, count("iab_pkey.php"));
        assertTrue(new SharedPrefUtil(browser).getDataByString("pkey").startsWith("MII")); // the verified key is kept

        // Holding a purchase makes the next sheet end paid, with this purchase's token.
        Purchase paid = BillingClient.holdPurchaseForTest(browser, "coin_100");
        link("billingto:item=coin_100&user_id=user-a");
        BackendServer.Request receipt = answered("iab_receipt.php", receipts + 2, "ポイントを追加しました。");
        // A paid purchase goes in as event 2 with play_result 0; afterwards owned() is empty, so
        // it was consumed.
        assertEquals("2", receipt.field("event"));
        assertEquals("0", receipt.field("play_result"));
        assertTrue(receipt.field("receipt").contains(paid.getPurchaseToken()));
        assertEquals(keys + 1, count("iab_pkey.php")); // the stored key is used the second time
        assertTrue(owned().isEmpty());
    }

    @Test
    public void onResumeResendsOwnedPurchasesAndConsumesThemOnceCreditedAlsoAfterARestart() {
        int receipts = count("iab_receipt.php");
        link("billingto:item=coin_200&user_id=user-b"); // issues this user's sequence; the sheet is cancelled
        answered("iab_receipt.php", receipts + 1, "購入をキャンセルしました。");

        Purchase first = BillingClient.holdPurchaseForTest(browser, "coin_200");
        // A pause and resume alone makes the activity resend the held purchase, as event 1.
        controller.pause().resume();
        BackendServer.Request resent = answered("iab_receipt.php", receipts + 2, "未反映の購入をポイントに追加しました。");
        assertEquals("1", resent.field("event"));
        assertTrue(resent.field("receipt").contains(first.getPurchaseToken()));
        // Polled, since the consume may finish after the toast.
        until(() -> owned().isEmpty());

        // the next sequence's purchase, restored after a restart: the product's own sequence is kept
        link("billingto:item=coin_200&user_id=user-b");
        answered("iab_receipt.php", receipts + 3, "購入をキャンセルしました。");
        Purchase second = BillingClient.holdPurchaseForTest(browser, "coin_200");
        // Full teardown and a fresh activity: the held purchase must be resent and consumed on
        // start, with no link.
        controller.pause().stop().destroy();
        open();
        // Exactly one more receipt, so the restart sent the held purchase once.
        until(() -> count("iab_receipt.php") == receipts + 4 && owned().isEmpty());
        assertTrue(last("iab_receipt.php").field("receipt").contains(second.getPurchaseToken()));
    }

    @Test
    public void forceConsumeConsumesWhatTheServerDidNotConfirmAndSendsNothing() {
        int receipts = count("iab_receipt.php");
        // Sets the user id directly, so no sequence was issued for it and the server does not
        // confirm its receipt.
        new SharedPrefUtil(browser).setDataByString("f_id", "user-c"); // no sequence was issued to this user
        BillingClient.holdPurchaseForTest(browser, "coin_300");
        link("purchase-check:");
        answered("iab_receipt.php", receipts + 1, "購入情報を確認できませんでした。");
        assertEquals(1, owned().size()); // only a 100/101/102 answer consumes
        // Recorded so the force consume can be shown to send no further receipt.
        int sent = count("iab_receipt.php");

        link("force-consume:");
        until(() -> owned().isEmpty());
        assertEquals(sent, count("iab_receipt.php"));
    }

    @Test
    public void consumepurchaseAsksThePurchaseHistoryOnceAKeyIsNoLongerPending() {
        SharedPrefUtil prefs = new SharedPrefUtil(browser);
        // With pkey zzz the link queries no purchase history; with the second value it queries
        // exactly once.
        prefs.setDataByString("pkey", "zzz");
        link("consumepurchase:");
        // Idles so that any query posted by the first link would be logged before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingClient.historyQueriesForTest(browser).isEmpty());

        prefs.setDataByString("pkey", "MIIBIjANBgkq");
        link("consumepurchase:");
        assertEquals(1, BillingClient.historyQueriesForTest(browser).size());
    }

    @Test
    public void legacyFlowThroughTheBridge() throws Exception {
        // Play's service can't be bound: the setup failure is logged and its message shown
        int errors = count("iab_errorlog.php"), keys = count("iab_pkey.php");
        // The bridge's pref setter stores the user id, which the error log then carries as f_id.
        bridge().setPrefFromWeb("f_id", "legacy-a");
        // With no billing service bound the setup fails; the error log gets event 6, and the toast
        // ends in (3).
        bridge().prepareBillingKey(false);
        BackendServer.Request error = answered("iab_errorlog.php", errors + 1, "Google Playの課金を利用できません。(3)");
        assertEquals("6", error.field("event"));
        assertEquals("legacy-a", error.header("f_id"));
        assertEquals(keys + 1, count("iab_pkey.php"));

        // with Play's stand-in bound: the key is the stored one, a pending purchase gets its sequence and the buy
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binds the legacy billing intent to InAppBillingService's binder so the reopened activity
        // can connect.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                InAppBillingService.binder(RuntimeEnvironment.getApplication()));
        open();
        // Counts are taken after the reopen, which makes its start requests part of the baseline.
        long ownSequences = sequencesFor("legacy-a");
        int sequences = count("iab_sequence.php"), receipts = count("iab_receipt.php"), unlocked = count("iab_unlocked.php");
        bridge().setPrefFromWeb("productid", "coin_500");
        ShadowActivity.IntentSenderRequest buy = startBuy(sequences + 1);
        assertEquals("coin_500", last("iab_sequence.php").field("product_id"));
        assertEquals("legacy-a", last("iab_sequence.php").header("f_id"));
        // Still one key request: the key stored by the first attempt is reused.
        assertEquals(keys + 1, count("iab_pkey.php"));
        // The sequence id saved for this buy, checked later in the cancelled receipt and in the
        // history entry.
        String firstSeq = new SharedPrefUtil(browser).getDataByString("sequence");

        // Play's sheet ends cancelled; its result comes back through onActivityResult
        buy.send();
        // Sending the buy starts the sheet activity; building it yields the result it would
        // return.
        Activity sheet = Robolectric.buildActivity(PurchaseSheetActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();
        // Delivered under request code 10001, the one startBuy checks.
        shadowOf(browser).callOnActivityResult(10001, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        BackendServer.Request cancelled = answered("iab_receipt.php", receipts + 1, "購入をキャンセルしました。");
        assertEquals("1", cancelled.field("play_result"));
        // The cancelled receipt carries the sequence saved for this buy.
        assertEquals(firstSeq, cancelled.field("seq_id"));

        // the next buy is for the product the page sets now; paid (the test answers as Play's sheet):
        // credited with 101, consumed, reported unlocked
        bridge().setPrefFromWeb("productid", "coin_600");
        startBuy(sequences + 2);
        assertEquals("coin_600", last("iab_sequence.php").field("product_id"));
        // Holds a coin_600 purchase and returns its purchase data JSON, passed back as the sheet's
        // result extras.
        String data = InAppBillingService.holdPurchaseForTest(browser, "coin_600");
        shadowOf(browser).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig"));
        answered("iab_receipt.php", receipts + 2, "ポイントを追加しました。");
        until(() -> count("iab_unlocked.php") == unlocked + 1);
        // The unlock report names the purchase token from that data, with lock_status 2.
        assertEquals(new JSONObject(data).getString("purchaseToken"), last("iab_unlocked.php").field("receipt_token"));
        assertEquals("2", last("iab_unlocked.php").field("lock_status"));

        // the page's history: the purchase of the first sequence is credited (102) and consumed
        startBuy(sequences + 3);
        String old = InAppBillingService.holdPurchaseForTest(browser, "coin_500");
        // A history entry pairs the old purchase data with the first buy's sequence id and an
        // empty signature.
        JSONObject entry = new JSONObject().put("receipt", old).put("signature", "").put("seq_id", firstSeq);
        bridge().sendPurchaseHistory(new JSONObject().put("history", new JSONArray().put(entry)).toString());
        BackendServer.Request history = answered("iab_receipt.php", receipts + 3, "未反映の購入をポイントに追加しました。");
        assertEquals("1", history.field("event"));
        until(() -> count("iab_unlocked.php") == unlocked + 2);
        assertEquals(new JSONObject(old).getString("purchaseToken"), last("iab_unlocked.php").field("receipt_token"));
        assertEquals("2", last("iab_unlocked.php").field("lock_status"));
        assertEquals(ownSequences + 3, sequencesFor("legacy-a")); // the consume after the points (code 9) bought nothing again
    }

    /** The page asks for the key; Play's setup, inventory and the sequence lead to the buy (request 10001). */
    private ShadowActivity.IntentSenderRequest startBuy(int sequences) {
        // Remembers the last intent sender request so that a new one can be told apart by
        // identity.
        ShadowActivity.IntentSenderRequest before = shadowOf(browser).getLastIntentSenderRequest();
        // the page asks once the earlier request is answered (its progress overlay is gone)
        until(() -> ((android.view.ViewGroup) browser.findViewById(R.id.top_container)).getChildCount() == 0);
        bridge().prepareBillingKey(false);
        // Waits for both the new sequence request and a new buy request; the count is a running
        // total, so callers pass their baseline plus one per buy.
        until(() -> count("iab_sequence.php") >= sequences && shadowOf(browser).getLastIntentSenderRequest() != before);
        ShadowActivity.IntentSenderRequest buy = shadowOf(browser).getLastIntentSenderRequest();
        assertEquals(10001, buy.requestCode);
        return buy;
    }
}
