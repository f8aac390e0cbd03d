/*
 * Ready-made Japanese dialogs for the photo editor, each built through BaseDialog.showDialog.
 */
package com.elverio.photoedit.view;

import android.content.Context;

public class PhotoEditDialogs extends BaseDialog {

	public PhotoEditDialogs(Context context) {
		super(context);
	}

	public void showSourceChoice(final ChoiceListener listener) {
		// The three messages form a list, so the listener gets 0 for camera, 1 for gallery and 2
		// for cancel; the empty button array adds no buttons.
		showDialog("選択して下さい", new String[] { "カメラで撮影する", "ギャラリーから選択する",
				"キャンセル" }, new String[] {}, listener);
	}

	public void showResetConfirm(final ChoiceListener listener) {
		// The single message becomes the body; OK is the positive button (-1) and the cancel label
		// is the negative one (-2).
		showDialog("確認",
				new String[] { "画像を最初の状態にリセットしますか？" },
				new String[] { "OK", "キャンセル" }, listener);
	}

	public void showCancelLoadConfirm(final ChoiceListener listener) {
		showDialog("確認",
				new String[] { "画像アップロードを中断します。\nよろしいですか？" },
				new String[] { "OK", "キャンセル" }, listener);
	}

	public void showUploadConfirm(final ChoiceListener listener) {
		showDialog("確認", new String[] { "画像をアップロードします。\nよろしいですか？" },
				new String[] { "OK", "キャンセル" }, listener);
	}
}
