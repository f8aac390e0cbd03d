package com.elverio.asobo.billing;

import static backend.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseSheetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    @Test
    public void setupInventoryCancelledBuyAndConsumeCodeThroughPlaysService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), InAppBillingService.binder(app));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IabHelper helper = new IabHelper(activity, "MIIBIjANBgkq");

        IabResult[] setup = new IabResult[1];
        helper.startSetup(r -> setup[0] = r);
        until(() -> setup[0] != null);
        assertTrue(setup[0].isSuccess());

        Object[] inventory = new Object[2];
        helper.queryInventoryAsync((r, inv) -> { inventory[0] = r; inventory[1] = inv; });
        until(() -> inventory[0] != null);
        assertTrue(((IabResult) inventory[0]).isSuccess());
        assertNotNull(inventory[1]);
        assertEquals(1, helper.purchaseHistory()); // nothing owned: a new purchase may start

        helper.launchPurchaseFlow(activity, "coin_100", 10001, (r, p) -> fail("started: " + r), "seq-1", "");
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(10001, buy.requestCode);
        buy.send();
        Intent sheet = shadowOf(app).getNextStartedActivity();
        Activity sheetActivity = Robolectric.buildActivity(PurchaseSheetActivity.class, sheet).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sheetActivity).getResultCode());
        assertEquals(1, shadowOf(sheetActivity).getResultIntent().getIntExtra("RESPONSE_CODE", -1));

        // the server's purchase answer, consumed after its points were added: reports 9, not success
        Purchase credited = new Purchase("{\"product_id\":\"coin_100\",\"p_token\":\"tok-1\",\"seq_id\":\"seq-1\"}");
        IabResult[] consumed = new IabResult[1];
        helper.consumeAsync(9, credited, (p, r) -> consumed[0] = r);
        until(() -> consumed[0] != null);
        assertEquals(9, consumed[0].getResponse());
        assertFalse(consumed[0].isSuccess());
        helper.dispose();
    }
}
