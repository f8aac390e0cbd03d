/*
 * Collects filter preview bitmaps as they finish loading asynchronously. Once the expected number
 * has arrived, it fills the shared slide menu with them as a single-row filter menu. Labels pair
 * with bitmaps by list position, and a tap on an item goes to FilterTapListener, which reads this
 * loader's file names.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

/**
 * フィルタメニュー読込し、スクロールするクラス
 */
class FilterMenuLoader implements PhotoEditView.BitmapCallback {

	final PhotoEditView editView;
	final ArrayList bitmaps;
	final int count;
	final String dirName;
	final int scrollX;
	final int fileIndex;
	final ArrayList fileNames;

	FilterMenuLoader( PhotoEditView editView, ArrayList bitmaps, int count, String dirName, int scrollX, int fileIndex, ArrayList fileNames ) {
		this.editView = editView;
		this.bitmaps = bitmaps;
		this.count = count;
		this.dirName = dirName;
		this.scrollX = scrollX;
		this.fileIndex = fileIndex;
		this.fileNames = fileNames;
	}

	/**
	 * 非同期読み込み終了時の処理
	 * @param bitmap 変換済Bitmap
	 */
	@Override
	public void onBitmapReady(Bitmap bitmap) {
		bitmaps.add(bitmap);
		// Only the callback that brings the list to exactly count builds the menu. If fewer
		// arrive, nothing is shown; extra callbacks pass count without rebuilding it.
		if(bitmaps.size() == count) {
			editView.hideSlideMenu();
			editView.decoLayer.setClickable(true);

			HorizontalSlideMenu slideMenu = editView.getSlideMenu();

			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setTag("filter");
			slideMenu.setColumnNum(0);
			slideMenu.setRowNum(1);

			ArrayList<String> labels = new ArrayList<String>();
			final String[] labelNames = new String[]{
				"\u3000無し\u3000", "\u3000美肌\u3000", "\u3000美白\u3000", "\u3000小顔\u3000", "\u3000美顔\u3000", "高級美顔",
				"美人補正", "\u3000ギャル\u3000", " 小悪魔 ", "キラキラ", "うるおい",
					"かわいい", " オーラ ", "\u3000二重\u3000", " 痩せ顔 ", "\u3000自然\u3000",
					"シミ取り", "シワ取り", "ビューティ", "セクシー" };

			for(int k = 0; k < labelNames.length; k ++) {
				labels.add(labelNames[k]);
			}

			slideMenu.setCellFrame(false);
			slideMenu.loadItems(bitmaps, labels);
			slideMenu.setRedFrame(false);
			// FilterTapListener later reads this directory back from the menu when an item is
			// tapped.
			slideMenu.setDirName(dirName);
			slideMenu.scrollToFile(scrollX, fileIndex);
			slideMenu.setTapListener(new FilterTapListener(this));
		}
	}
}
