/*
 * Runs when OK is chosen in the finish dialog and turns photo edit mode off through
 * setPhotoEditMode, passing true as the third flag along with the owner's saved layout, directory,
 * file index and scroll position.
 */
package com.elverio.asobo.acosys.view;

import android.content.DialogInterface;

/**
 * 画像編集画面の完了ボタンのOKボタンのリスナ
 */
class EditFinishOkListener implements DialogInterface.OnClickListener {
	final EditFinishClickListener owner;

	EditFinishOkListener(EditFinishClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {

		owner.editView.setPhotoEditMode(false, false, true, owner.layout, owner.dirName, owner.fileIndex, owner.scrollX);
	}
}
