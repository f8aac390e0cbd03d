/*
 * Hosts the push dialog inside an activity when receiveMessage has no UI handler to post to. The
 * PushData comes from the KEY_PUSH_DATA extra, and onNewIntent replaces any open dialog with one
 * for the new push. OK starts SplashActivity or BrowserActivity with the queue key, notification
 * flag and post id. Every way out of the dialog finishes this activity, and the static mDialog
 * lets PushActionManager.hidePopupDialog close it from outside.
 */
package com.elverio.asobo.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

public class PushAlertActivity extends Activity {

	private static AlertDialog mDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogWrapper.logDebug("START");
		final Intent intent = getIntent();
		showDialog(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		showDialog(intent);
	}

	private void showDialog(final Intent intent) {
		Bundle extras = intent.getExtras();
		// Expects a PushData under KEY_PUSH_DATA, as receiveMessage supplies it.
		final PushData pData = (PushData) extras.get(PushActionManager.KEY_PUSH_DATA);
		// Only one dialog is kept, so a second push closes the first before the new one is built.
		hidePopupDialog();

		mDialog = new AlertDialog.Builder(this).create();
		String title;
		title = pData.getTitle();
		mDialog.setTitle(title);
		final String message = pData.getMessage();
		mDialog.setMessage(message);

		final Context pContext = this;

		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogWrapper.logDebug("OK クリック");
						LogWrapper.logDebug("現在のActivity: " + AppGlobal.getCurrentActivity());
						Intent i = new Intent(Intent.ACTION_SEND);
						String strPackage = pContext.getPackageName();
						String strClass;
						// A null current activity is taken as the app not running, so the splash
						// screen starts it.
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
						// Example: "42" gives 42, while null or "" gives 0.
						if (strPostId != null && strPostId.length() > 0) {
							postId = Integer.valueOf(strPostId);
						}
						i.putExtra(PushActionManager.KEY_POST_ID, postId);

						pContext.startActivity(i);
						mDialog.dismiss();

						mDialog = null;

						// Closing only the dialog would leave this otherwise empty activity on
						// screen.
						finishActivity();
					}
				});
		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogWrapper.logDebug("CANCEL クリック");
						mDialog.dismiss();
						mDialog = null;
						finishActivity();
					}
				});
		// A back press or outside touch still finishes the activity, so it does not remain without
		// its dialog.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				LogWrapper.logDebug("CALLED: onCancel()");
				mDialog = null;
				finishActivity();
			}
		});

		mDialog.show();
	}

	@Override
	protected void onDestroy() {
		LogWrapper.logDebug("CALLED:");
		super.onDestroy();
		// The dialog belongs to this activity's window, so it is closed and the static reference
		// is cleared when the activity ends.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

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

	private void finishActivity() {
		// finishAndRemoveTask exists only from Lollipop and also drops this task from the recents
		// list.
		if (Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP) {
			LogWrapper.logDebug("finish() で終了");
			finish();
		}else{
			LogWrapper.logDebug("finishAndRemoveTask() で終了");
			finishAndRemoveTask();
		}
	}
}
