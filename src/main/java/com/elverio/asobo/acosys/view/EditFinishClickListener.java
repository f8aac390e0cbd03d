/*
 * Asks the user to confirm finishing the image edit. On OK, EditFinishOkListener passes the stored
 * layout, directory, file index and scroll position to PhotoEditView to end edit mode. These
 * values are captured at construction, so the dialog acts on the state that existed when the
 * listener was made.
 */
package com.elverio.asobo.acosys.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;

import com.elverio.asobo.browser4.R;

/**
 * 画像編集画面の完了ボタンのリスナ
 */
class EditFinishClickListener implements View.OnClickListener {
	final RelativeLayout layout;
	final String dirName;
	final int fileIndex;
	final int scrollX;
	final PhotoEditView editView;

	EditFinishClickListener(PhotoEditView editView, RelativeLayout layout, String dirName, int fileIndex, int scrollX) {
		this.editView = editView;
		this.layout = layout;
		this.dirName = dirName;
		this.fileIndex = fileIndex;
		this.scrollX = scrollX;
	}

	/**
	 * OKボタンのクリック
	 * @param v
	 */
	@Override
	public void onClick( View v ) {

		// The OK label is placed on the negative button and the cancel label on the positive one,
		// so the finishing action hangs off the negative slot, and cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(editView.context);
		builder.setTitle(editView.getResources().getString(R.string.dlg_title_confirm));
		builder.setMessage(editView.getResources().getString(R.string.dlg_body_finish_stamp_edit));
		builder.setCancelable(false);
		builder.setNegativeButton(editView.getResources().getString(R.string.dlg_btn_ok), new EditFinishOkListener(this));
		builder.setPositiveButton(editView.getResources().getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
	}
}
