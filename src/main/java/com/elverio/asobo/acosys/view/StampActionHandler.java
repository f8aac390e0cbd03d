/*
 * Handles the two stamp edit buttons. Confirm records the stamp's final and previous geometry as a
 * history entry and leaves stamp editing. Clear asks for confirmation and delegates to
 * StampClearOkListener. The constructor captures the stamp layout, the file position, and the
 * stamp's size and position before editing, which both paths share.
 */
package com.elverio.asobo.acosys.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.data.HistoryData;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

/**
 * スタンプ編集画面のアクションを処理するクラス
 */
class StampActionHandler implements StampDrugLayerView.StampTapListener{

	final RelativeLayout layout;
	final String dirName;
	final int fileIndex;
	final int scrollX;
	final float scale;
	final int preWidth;
	final int preHeight;
	final int preLeft;
	final int preTop;
	final PhotoEditView editView;

	StampActionHandler( PhotoEditView editView, RelativeLayout layout, String dirName, int fileIndex, int scrollX, float scale, int preWidth, int preHeight, int preLeft, int preTop ) {
		this.editView = editView;
		this.layout = layout;
		this.dirName = dirName;
		this.fileIndex = fileIndex;
		this.scrollX = scrollX;
		this.scale = scale;
		this.preWidth = preWidth;
		this.preHeight = preHeight;
		this.preLeft = preLeft;
		this.preTop = preTop;
	}

	/**
	 * スタンプ編集の各ボタンのイベントを処理
	 * @param button ボタン
	 */
	@Override
	public void onEvent( int button ) {
		// Button 1 is confirm and 2 is clear; any other value does nothing.
		switch (button) {
			case 1:

				LogWrapper.logDebug("スタンプ決定ボタン押下");

				HistoryData historyData = new HistoryData();
				historyData.setHistoryId(5);
				historyData.setStampCon(layout);
				historyData.setDirName(dirName);
				historyData.setFileIndex(fileIndex);
				historyData.setCurScrollX(scrollX);

				// Dividing by scale converts the layout's on-screen size and position back to
				// unscaled values; with scale 2.0, a 300 px wide layout is stored as 150.
				int sWidth = (int) (layout.getWidth() * (1.0 / scale));
				int sHeight = (int) (layout.getHeight() * (1.0 / scale));
				int sLeft = (int) (layout.getLeft() * (1.0 / scale));
				int sTop = (int) (layout.getTop() * (1.0 / scale));
				LogWrapper.logDebug("決定ボタン、sWidth" + sWidth + "sHeight" + sHeight + "sLeft" + sLeft + "sTop" + sTop);

				historyData.setStampWidth(sWidth);
				historyData.setStampHeight(sHeight);
				historyData.setStampLeft(sLeft);
				historyData.setStampTop(sTop);
				historyData.setStampPreWidth(preWidth);
				historyData.setStampPreHeight(preHeight);
				historyData.setStampPreLeft(preLeft);
				historyData.setStampPreTop(preTop);

				editView.addHistory(historyData);

				// The layout's view id is what is recorded as the stamp rotation.
				int rotateValue = layout.getId();

				LogWrapper.logDebug("回転" + rotateValue);
				historyData.setStampRotate(rotateValue);

				// A selectedLayerId of View.NO_ID is stored as 0.
				if (editView.selectedLayerId == View.NO_ID) {
					editView.selectedLayerId = 0;
				}
				// The previous rotation comes from the edit view's selectedLayerId.
				historyData.setStampPreRotate(editView.selectedLayerId);

				// All three flags are false here, unlike EditFinishOkListener, which passes true
				// as the third flag.
				editView.setPhotoEditMode(false, false, false, layout, dirName, fileIndex, scrollX);
				break;

			case 2:
				// As in the finish dialog, the OK label sits on the negative button, which runs
				// StampClearOkListener; cancel closes the dialog with no change.
				AlertDialog.Builder builder = new AlertDialog.Builder(editView.context);
				builder.setTitle(editView.getResources().getString(R.string.dlg_title_confirm));
				builder.setMessage(editView.getResources().getString(R.string.dlg_body_stampclear));
				builder.setCancelable(false);
				builder.setNegativeButton(editView.getResources().getString(R.string.dlg_btn_ok), new StampClearOkListener(this));
				builder.setPositiveButton(editView.getResources().getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.show();
				break;
		}
	}
}
