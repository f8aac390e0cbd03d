/*
 * Stand-in for Google Play's purchase sheet that the legacy billing service's BUY_INTENT opens
 * (see InAppBillingService). Nothing can be paid here: the user cancels, so it finishes with
 * RESULT_CANCELED and RESPONSE_CODE 1 (USER_CANCELED), as Play reports it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseSheetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        finish();
    }
}
