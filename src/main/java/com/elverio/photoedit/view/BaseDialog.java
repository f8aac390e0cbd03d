/*
 * Builds and shows a separate AlertDialog from a title, a list of messages and up to three button
 * labels, and routes every tap to one ChoiceListener. showDialog keeps the dialog it created so
 * that dismissDialog can close it, and each call replaces that reference with the newest dialog.
 */
package com.elverio.photoedit.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class BaseDialog extends AlertDialog {
	public static interface ChoiceListener {
		public void onEvent(int selectedItem);
	}

	protected Context context = null;

	AlertDialog dialog = null;

	public BaseDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void dismissDialog() {
		if (dialog == null) {
			return;
		}
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Two or more messages become a tappable list, and the listener gets the item position (0, 1,
	 * ...); a single message becomes the body text instead. Button labels map by index to the
	 * positive, negative and neutral buttons, and any label past the third is ignored. For a
	 * button tap the listener gets the platform's BUTTON_POSITIVE, BUTTON_NEGATIVE or
	 * BUTTON_NEUTRAL constant (-1, -2, -3).
	 */
	protected void showDialog(String title, String[] messages, String[] buttons,
			final ChoiceListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null && !title.equals("")) {
			builder.setTitle(title);
		}
		if (messages != null && messages.length > 0) {
			if (messages.length > 1) {
				builder.setItems(messages, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						listener.onEvent(item);
					}
				});
			} else {
				builder.setMessage(messages[0]);
			}
		}
		if (buttons != null && buttons.length > 0) {
			for (int i = 0; i < buttons.length; i++) {
				switch (i) {
				case 0:
					builder.setPositiveButton(buttons[i],
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									listener.onEvent(which);
								}
							});
					break;
				case 1:
					builder.setNegativeButton(buttons[i],
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									listener.onEvent(which);
								}
							});
					break;
				case 2:
					builder.setNeutralButton(buttons[i],
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									listener.onEvent(which);
								}
							});
					break;
				}
			}
		}

		dialog = builder.create();
		dialog.show();
	}
}
