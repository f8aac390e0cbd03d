package com.elverio.asobo.billing;

import static backend.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final String RECEIPT = "/purchase/android/iab_receipt.php";
    private static final String PKEY = "/purchase/android/iab_pkey.php";

    private BackendServer server;
    private Activity activity;
    private SharedPrefUtil prefs;
    private BillingManager billing;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        ((AppGlobal) activity.getApplication()).attachActivity(activity, container); // as BrowserActivity does
        prefs = new SharedPrefUtil(activity);
        billing = new BillingManager(activity);
    }

    private void waitToast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private BackendServer.Request lastReceipt() {
        List<BackendServer.Request> all = server.received(RECEIPT);
        return all.get(all.size() - 1);
    }

    private List<com.android.billingclient.api.Purchase> owned() {
        List<com.android.billingclient.api.Purchase> out = new ArrayList<>();
        boolean[] done = {false};
        billing.mBillingClient.queryPurchasesAsync("inapp", (r, list) -> {
            out.addAll(list);
            done[0] = true;
        });
        until(() -> done[0]);
        return out;
    }

    @Test
    public void purchaseUnpaidIsReportedCancelledAndPaidIsCreditedAndConsumed() {
        prefs.setDataByString("f_id", "user-a");
        int keys = server.received(PKEY).size();

        billing.purchaseFlow("coin_100");
        waitToast("購入をキャンセルしました。");
        BackendServer.Request cancelled = lastReceipt();
        assertEquals("1", cancelled.field("play_result"));
        assertEquals("coin_100", cancelled.field("product_id"));
        assertEquals("user-a", cancelled.header("f_id"));
        assertEquals(keys + 1, server.received(PKEY).size());
        assertTrue(prefs.getDataByString("pkey").startsWith("MII")); // the verified key is kept

        com.android.billingclient.api.Purchase paid = BillingClient.holdPurchaseForTest(activity, "coin_100");
        billing.purchaseFlow("coin_100");
        waitToast("ポイントを追加しました。");
        BackendServer.Request receipt = lastReceipt();
        assertEquals("2", receipt.field("event"));
        assertEquals("0", receipt.field("play_result"));
        assertTrue(receipt.field("receipt").contains(paid.getPurchaseToken()));
        assertEquals(keys + 1, server.received(PKEY).size()); // the stored key is used the second time
        assertTrue(owned().isEmpty());
    }

    @Test
    public void ownedPurchaseIsResentAsHistoryAndConsumedOnceCredited() {
        prefs.setDataByString("f_id", "user-b");
        billing.purchaseFlow("coin_200"); // issues this user's sequence; the sheet is cancelled
        waitToast("購入をキャンセルしました。");
        com.android.billingclient.api.Purchase p = BillingClient.holdPurchaseForTest(activity, "coin_200");

        billing.queryPurchasesAsync();
        waitToast("未反映の購入をポイントに追加しました。");
        BackendServer.Request resent = lastReceipt();
        assertEquals("1", resent.field("event"));
        assertTrue(resent.field("receipt").contains(p.getPurchaseToken()));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void purchaseTheServerDoesNotConfirmStaysOwnedUntilForceConsumed() {
        prefs.setDataByString("f_id", "user-c"); // no sequence was issued to this user
        BillingClient.holdPurchaseForTest(activity, "coin_300");

        billing.queryPurchasesAsync();
        waitToast("購入情報を確認できませんでした。");
        assertEquals(1, owned().size());
        int sent = server.received(RECEIPT).size();

        billing.forceConsume();
        assertTrue(owned().isEmpty());
        assertEquals(sent, server.received(RECEIPT).size());
    }
}
