/*
 * Logs package install, update and removal broadcasts and does nothing else. ACTION_PACKAGE_ADDED
 * with EXTRA_REPLACING set is treated as an update and skipped. PACKAGE_REMOVED logs a pre-update
 * removal when data-removed and replacing are both true, and a completed update when only
 * replacing is true. PACKAGE_FULLY_REMOVED logs an uninstall.
 */
package com.elverio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {


		// Debug
		LogWrapper.logDebug("==========>> MyrReciever");
		LogWrapper.logDebug("==========>> action:"+ intent.getAction());

		{
			LogWrapper.logDebug("======= BroadcastReceiver =======");

			String action = intent.getAction();
			if (action != null)
				LogWrapper.logDebug("====== Receive Intent: " + action);

			String dataString = intent.getDataString();
			if (dataString != null)
				LogWrapper.logDebug("===== Receive Package_path: " + dataString);

			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				if ( intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
					// アップデート時は何もしない
				} else {
					// インストール時
					LogWrapper.logDebug("=========> インストール");
				}
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				// Both checks can run for one intent, but their data-removed conditions are
				// opposite, so at most one of them logs.
				if ( intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED) && intent.getExtras().getBoolean(Intent.EXTRA_REPLACING) ) {
					// アップデートのためアンインストール時
					LogWrapper.logDebug("=========> アップデートの為のアンインストール");
				}
				if ( !intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED) && intent.getExtras().getBoolean(Intent.EXTRA_REPLACING) ) {
					// アップデート実行後
					LogWrapper.logDebug("=========> 更新");
				}
			} else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())) {
				LogWrapper.logDebug("=========> アンインストール");
			}
		}
	}

}
