/*
 * Keeps the "referrer" extra from each received broadcast in private shared preferences, where a
 * later broadcast overwrites the earlier value.
 */
package com.elverio.asobo.browser4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elverio.util.LogWrapper;

public class RefReceiver extends BroadcastReceiver {

    private void saveReferrer(Context context, String strReferrer) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        // A null or empty referrer leaves any stored value untouched.
        if (strReferrer == null) {
            // 取得失敗
            return;
        }
        if (strReferrer.length() <= 0) {
            // 取得失敗
            return;
        }

        pref = context.getSharedPreferences("SharedNameRef", Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.putString("SharedKeyRef", strReferrer);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String strReferrer;

        strReferrer = intent.getStringExtra("referrer");

        // The same null and empty check is repeated in saveReferrer.
        if ((strReferrer != null) && (0 < strReferrer.length())) {
            LogWrapper.logError("==== Receive Referrer: " + strReferrer);
            saveReferrer(context, strReferrer);
        }
    }

}
