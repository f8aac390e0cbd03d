/*
 * Carries out a confirmed stamp clear. It leaves stamp edit mode, records a history entry holding
 * the stamp's size and position from before editing, enables undo and disables redo, and refreshes
 * the edit buttons. It then hides both the stamp layout and the layout stored in its tag.
 */
package com.elverio.asobo.acosys.view;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.data.HistoryData;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

/**
 * スタンプ編集画面のクリアーのOKボタンのリスナ
 */
class StampClearOkListener implements DialogInterface.OnClickListener {
	final StampActionHandler owner;

	StampClearOkListener(StampActionHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		owner.editView.setPhotoEditMode(false, false, false, owner.layout, owner.dirName, owner.fileIndex, owner.scrollX);

		HistoryData historyData = new HistoryData();
		historyData.setHistoryId(4);
		historyData.setStampCon(owner.layout);
		historyData.setDirName(owner.dirName);
		historyData.setFileIndex(owner.fileIndex);
		historyData.setDirName(owner.dirName);
		historyData.setFileIndex(owner.fileIndex);
		historyData.setCurScrollX(owner.scrollX);
		historyData.setStampWidth(owner.preWidth);
		historyData.setStampHeight(owner.preHeight);
		historyData.setStampTop(owner.preTop);
		historyData.setStampLeft(owner.preLeft);

		owner.editView.addHistory(historyData);

		// These are static flags on PhotoEditView, so they apply to every instance; the button
		// images are refreshed right after to reflect them.
		PhotoEditView.undoEnabled = true;
		PhotoEditView.redoEnabled = false;

		LogWrapper.logDebug("redoボタンEnable");

		LinearLayout editLayout = (LinearLayout) owner.editView.findViewById(R.id.edits);
		owner.editView.updateButtonImages(editLayout, owner.editView.editMode);

		owner.layout.setVisibility(View.INVISIBLE);

		// The stamp layout's tag must hold its parent RelativeLayout; any other object there makes
		// this cast fail.
		RelativeLayout parentLayout = (RelativeLayout) owner.layout.getTag();
		parentLayout.setVisibility(View.GONE);

	}
}
