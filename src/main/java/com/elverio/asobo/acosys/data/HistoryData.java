/*
 * Holds one history entry: a directory, file name and file index, a filter id, a stamp's size,
 * position and rotation, and a scroll offset. Each field has a plain getter and setter with no
 * checks, so an unset int reads 0 and an unset reference reads null. The pre_ fields keep a second
 * filter id and second stamp geometry beside the current ones, and pre_history_data can point at
 * another entry, linking entries together.
 */
package com.elverio.asobo.acosys.data;

import android.widget.RelativeLayout;

public class HistoryData {
	private int history_id;
	private String dirName;
	private int fileIndex;
	private String fileName;
	/**
	 * Stores the RelativeLayout reference itself; the stamp_ ints below are separate fields and do
	 * not follow later changes to this layout.
	 */
	private RelativeLayout stamp_con;
	private int filter_id;
	/**
	 * Null until setPreHistoryData is called; getPreHistoryData hands back that same object, not a
	 * copy.
	 */
	private HistoryData pre_history_data;
	private int pre_filter_id;
	/**
	 * Second set of stamp geometry, set and read on its own; nothing in this class copies the
	 * stamp_ values into it or back.
	 */
	private int stamp_pre_width;
	private int stamp_pre_height;
	private int stamp_pre_left;
	private int stamp_pre_top;
	private int stamp_pre_rotate;
	private int stamp_width;
	private int stamp_height;
	private int stamp_left;
	private int stamp_top;
	private int stamp_rotate;
	/**
	 * Horizontal scroll offset stored exactly as given; it is not derived from any other field.
	 */
	private int cur_scroll_x;

	public int getCurScrollX() {
		return this.cur_scroll_x;
	}

	public String getDirName() {
		return this.dirName;
	}

	public int getFileIndex() {
		return this.fileIndex;
	}

	public String getFileName() {
		return this.fileName;
	}

	public int getFilterId() {
		return this.filter_id;
	}

	public int getHistoryId() {
		return this.history_id;
	}

	public int getPreFilterId() {
		return this.pre_filter_id;
	}

	public HistoryData getPreHistoryData() {
		return this.pre_history_data;
	}

	public RelativeLayout getStampCon() {
		return this.stamp_con;
	}

	public int getStampHeight() {
		return this.stamp_height;
	}

	public int getStampLeft() {
		return this.stamp_left;
	}

	public int getStampPreHeight() {
		return this.stamp_pre_height;
	}

	public int getStampPreLeft() {
		return this.stamp_pre_left;
	}

	public int getStampPreRotate() {
		return this.stamp_pre_rotate;
	}

	public int getStampPreTop() {
		return this.stamp_pre_top;
	}

	public int getStampPreWidth() {
		return this.stamp_pre_width;
	}

	public int getStampRotate() {
		return this.stamp_rotate;
	}

	public int getStampTop() {
		return this.stamp_top;
	}

	public int getStampWidth() {
		return this.stamp_width;
	}

	public void setCurScrollX(int argX) {
		this.cur_scroll_x = argX;
	}

	public void setDirName(String argDirName) {
		this.dirName = argDirName;
	}

	public void setFileIndex(int argIndex) {
		this.fileIndex = argIndex;
	}

	public void setFileName(String argFileName) {
		this.fileName = argFileName;
	}

	public void setFilterId(int fId) {
		this.filter_id = fId;
	}

	public void setHistoryId(int fId) {
		this.history_id = fId;
	}

	public void setPreFilterId(int fId) {
		this.pre_filter_id = fId;
	}

	public void setPreHistoryData(HistoryData preData) {
		this.pre_history_data = preData;
	}

	public void setStampCon(RelativeLayout sCon) {
		this.stamp_con = sCon;
	}

	public void setStampHeight(int stampHeight) {
		this.stamp_height = stampHeight;
	}

	public void setStampLeft(int stampLeft) {
		this.stamp_left = stampLeft;
	}

	public void setStampPreHeight(int stampHeight) {
		this.stamp_pre_height = stampHeight;
	}

	public void setStampPreLeft(int stampLeft) {
		this.stamp_pre_left = stampLeft;
	}

	public void setStampPreRotate(int stampLeft) {
		this.stamp_pre_rotate = stampLeft;
	}

	public void setStampPreTop(int stampTop) {
		this.stamp_pre_top = stampTop;
	}

	public void setStampPreWidth(int stampWidth) {
		this.stamp_pre_width = stampWidth;
	}

	public void setStampRotate(int stampLeft) {
		this.stamp_rotate = stampLeft;
	}

	public void setStampTop(int stampTop) {
		this.stamp_top = stampTop;
	}

	public void setStampWidth(int stampWidth) {
		this.stamp_width = stampWidth;
	}
}
