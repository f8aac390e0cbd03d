/*
 * Shows a push message as a standalone overlay dialog outside any activity, when
 * PushActionManager.receiveMessage posts it to a UI handler. The static mDialog holds one dialog
 * at a time: each call first closes the one showing, and the OK, cancel-button and back-cancel
 * paths clear the field again. OK starts SplashActivity or BrowserActivity, passing the queue key,
 * a notification flag and the post id under PushActionManager's keys.
 */
package com.elverio.asobo.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

public class GCMDropAlert {

	/**
	 * Shared by every call and by the click listeners; null when no dialog is held.
	 */
	private static AlertDialog mDialog = null;

	/**
	 * GCM経由のプッシュを受信した際のポップアップ表示
	 */
	public static void ReceiveNotification(final Context context, final PushData pData) {
		hidePopupDialog();
		mDialog = new AlertDialog.Builder(context).create();
		// From O, apps can no longer use TYPE_SYSTEM_ALERT and must use TYPE_APPLICATION_OVERLAY;
		// both need the draw-over-apps permission, which receiveMessage checks before posting
		// here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		} else {
			mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		}

		String title;
		title = pData.getTitle();
		mDialog.setTitle(title);

		String message = pData.getMessage();
		mDialog.setMessage(message);

		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dlg_btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogWrapper.logDebug("OKボタン処理");
						LogWrapper.logDebug("現在のActivity: " + AppGlobal.getCurrentActivity());
						Intent i = new Intent(Intent.ACTION_SEND);
						String strPackage = context.getPackageName();
						String strClass;
						// A null current activity is taken as the app not running, so the splash
						// screen starts it; otherwise the browser opens directly.
						if(AppGlobal.getCurrentActivity() == null){
							strClass = "com.elverio.asobo.browser4.SplashActivity";   // アプリ起動処理
						}else{
							strClass = "com.elverio.asobo.browser4.BrowserActivity";  // 既にアプリが起動している場合
						}
						i.setClassName(strPackage, strClass);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// 起動クラスに渡す情報
						String urllink = pData.getQueId();
						i.putExtra(PushActionManager.KEY_QUE_KEY, urllink);
						i.putExtra(PushActionManager.KEY_PUSH_NOTIFICATION, true);

						// postIdが無い場合は0とする
						int postId = 0;
						String strPostId = pData.getPostId();
						// Example: "42" gives 42, while null or "" gives 0; a non-numeric string
						// makes Integer.valueOf throw NumberFormatException.
						if (strPostId != null && strPostId.length() > 0) {
							postId = Integer.valueOf(strPostId);
						}
						LogWrapper.logDebug("postId: " + postId);
						i.putExtra(PushActionManager.KEY_POST_ID, postId);

						context.startActivity(i);

						mDialog.dismiss();

						mDialog = null;
					}
				});

		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogWrapper.logDebug("CANCELボタン処理");
						mDialog.dismiss();
						mDialog = null;
					}
				});

		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				LogWrapper.logDebug("onCancel()");
				// Back press or an outside touch cancels the dialog, which is already closing, so
				// only the reference is cleared.
				mDialog = null;
			}
		});

		mDialog.show();
	}

	/**
	 * Dialog非表示処理
	 */
	public static void hidePopupDialog() {
		LogWrapper.logDebug("START");
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				LogWrapper.logDebug("ダイアログ消す");
				mDialog.dismiss();
				mDialog = null;
			}
		}
	}
}
