/*
 * Builds and shows alert dialogs for the push-URL, finish-confirmation and data-error cases, and
 * reports an OK press back to the Context through DialogListener. The constructor casts the
 * Context to DialogListener, so any other Context throws ClassCastException. The Context, its
 * Resources and the listener live in static fields, so every instance shares the most recently
 * passed Context. getInstance reuses that field, so it needs an earlier constructor call.
 */
package com.elverio.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.elverio.asobo.browser4.R;
import com.elverio.asobo.push.PushData;

public class DialogUtil {

	/**
	 * Kinds accepted by createDialog and echoed to callbackDialog. DIALOG_PUSH_APP has no branch
	 * there, so createDialog returns null for it.
	 */
	public static final int DIALOG_PUSH_APP  = 1;
	public static final int DIALOG_PUSH_URL  = 2;
	public static final int DIALOG_FINISH    = 3;
	public static final int DIALOG_DATA_ERROR = 4;

	private static Context mContext;
	private static Resources res;

	private AlertDialog.Builder builder;

	static DialogListener listener;

	public interface DialogListener {
		public void callbackDialog(int dialogKind, int buttonKind, String data);
	}


	public static DialogUtil getInstance() {
		return new DialogUtil(mContext);
	}

	public DialogUtil(Context context){
		mContext = context;
		res = context.getResources();
		listener = (DialogListener)context;
	}


	public Dialog createDialog(final int dialogKind, final PushData pushData) {

		// pushData is dereferenced here before the kind is checked, so it must be non-null for
		// every kind, including the finish and error dialogs.
		LogWrapper.logDebug("表示するURLのくえり ---> "+pushData.getQueId());
		if(dialogKind == DIALOG_PUSH_URL ) {
			builder = new AlertDialog.Builder(mContext);
			builder.setTitle(pushData.getTitle()); // タイトル
			builder.setMessage(pushData.getMessage()); // 内容
			// Not cancelable, so the back key and outside touches cannot close it; only a button
			// can.
			builder.setCancelable(false);

			//「表示する」ボタン
			builder.setPositiveButton(res.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Reports the kind, the R.string.ok resource ID as the button code, and the
					// getQueId value as data.
					listener.callbackDialog(dialogKind, R.string.ok, pushData.getQueId()); //こいつが表示するURL
				}
			});
			//「キャンセル」ボタン
			builder.setNegativeButton(res.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				// Cancel only dismisses; the listener is not told.
				public void onClick(DialogInterface dialog, int which) {
				}
			});

		}else if (dialogKind == DIALOG_FINISH ){

			builder = new AlertDialog.Builder(mContext);

			builder.setTitle(res.getString(R.string.confirm)); // タイトル
			builder.setMessage(res.getString(R.string.finish)); // 内容
			builder.setCancelable(false);

			//「表示する」ボタン
			builder.setPositiveButton(res.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.callbackDialog(dialogKind, R.string.ok , null);
				}
			});
			//「キャンセル」ボタン
			builder.setNegativeButton(res.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}else if (dialogKind == DIALOG_DATA_ERROR ){
			builder = new AlertDialog.Builder(mContext);

			builder.setTitle(res.getString(R.string.error)); // タイトル
			builder.setMessage(res.getString(R.string.data_error)); // 内容
			builder.setCancelable(false);

			//「表示する」ボタン
			builder.setPositiveButton(res.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// This dialog has no cancel button, so this OK is the only way to close it.
					listener.callbackDialog(dialogKind, R.string.ok, null);

				}
			});
		}else {
			return null;
		}

		// ダイアログの表示
		return builder.show();
	}


}
