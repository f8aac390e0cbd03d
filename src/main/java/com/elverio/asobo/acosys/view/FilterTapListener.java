/*
 * Applies the tapped filter. The tapped file index picks the file name from the loader's list and
 * also becomes the filter id. The directory comes from the slide menu. All three are stored on
 * PhotoEditView before addDecoration is called with them.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;

import com.elverio.util.LogWrapper;

/**
 * フィルタメニュータップ時の処理
 */
class FilterTapListener implements HorizontalSlideMenu.TapListener {

	final FilterMenuLoader loader;

	FilterTapListener(FilterMenuLoader loader) {
		this.loader = loader;
	}

	/**
	 * フィルタをタップ時の処理
	 * @param bitmap 表示画像のBitmap
	 * @param pos
	 * @param fileIndex ファイル番号
	 */
	@Override
	public void onTap(Bitmap bitmap, int pos, int fileIndex) {
		loader.editView.filterFileName = (String) loader.fileNames.get(fileIndex);
		loader.editView.filterId = fileIndex;

		HorizontalSlideMenu slideMenu = loader.editView.getSlideMenu();
		String dirName = slideMenu.getDirName();
		loader.editView.filterDirName = dirName;

		LogWrapper.logDebug("ファイル名" + loader.editView.filterFileName);
		loader.editView.addDecoration(loader.editView.filterDirName, loader.editView.filterFileName, loader.editView.filterId);
   }
}
