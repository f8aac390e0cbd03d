/*
 * Wraps GoogleApiAvailability to check Play Services and to show its recovery dialog.
 * getAvailableCode feeds both isAvailable and the dialog. A static mDialog keeps at most one
 * dialog on screen: while it is showing, showServiceUpdateDialog returns early, and the dismiss
 * listener clears the field so the next call builds a fresh dialog.
 */
package com.elverio.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * GooglePlayServiceの利用可否を管理するクラス
 */
public class GooglePlayServiceUtil {
	
    /**
     * Shared by every caller; non-null only from the moment a dialog is created until it is
     * dismissed.
     */
    private static Dialog mDialog;

    /**
     * Play Servicesの利用可否コードを返す。
     * 
     * @return ConnectionResult.SUCCESS の場合、利用可。
     */
    public static int getAvailableCode(Context context) {

    	GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        int nCode = gApi.isGooglePlayServicesAvailable(context);

        LogWrapper.logDebug("nCode: " + nCode);

        return nCode;
    }

    /**
     * Play Servicesの利用可否を返す。
     * 
     * @return trueの場合、利用可。
     */
    public static boolean isAvailable(Context context) {
        boolean bAvailable = (getAvailableCode(context) == ConnectionResult.SUCCESS);

        LogWrapper.logDebug("bAvailable: " + bAvailable);
        return bAvailable;
    }

    /**
     * Play Servicesの更新ダイアログを表示する。
     * 
     * @param activity
     */
    public static void showServiceUpdateDialog(final Activity activity) {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                LogWrapper.logDebug("表示中： " + mDialog);
                return;
            }

            LogWrapper.logDebug("旧ダイアログ： " + mDialog);

            // Request code passed to getErrorDialog, which the activity receives in
            // onActivityResult when the user returns from recovery.
            final int REQUEST_RECOVER_PLAY_SERVICES = 71;
            // getErrorDialog returns null for codes it cannot resolve. The NullPointerException
            // from the next call then lands in the Throwable catch and is only logged.
            mDialog = GoogleApiAvailability.getInstance().
                    getErrorDialog(activity, getAvailableCode(activity.getApplicationContext()), REQUEST_RECOVER_PLAY_SERVICES );

            LogWrapper.logDebug("新ダイアログ： " + mDialog);

            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LogWrapper.logDebug("onDismiss： " + String.valueOf(mDialog));
                    mDialog = null;
                }
            });
            mDialog.show();
        } catch (Throwable e) {
            LogWrapper.logError("例外", e);
        }

    }
}
