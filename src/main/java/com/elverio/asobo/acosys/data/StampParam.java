/*
 * Plain holder for one stamp's width, height, left, top and rotation, with a getter and setter for
 * each and no validation.
 */
package com.elverio.asobo.acosys.data;

/**
 * スタンプの座標、サイズ、角度
 */
public class StampParam {

	private int stamp_width;
	private int stamp_height;
	private int stamp_left;
	private int stamp_top; 
	/**
	 * Rotation is kept as a whole int like the other fields, and every field reads 0 until it is
	 * set.
	 */
	private int stamp_rotate;

	public int getStampHeight() {
		return this.stamp_height;
	}

	public int getStampLeft() {
		return this.stamp_left;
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

	public void setStampHeight(int stampHeight) {
		this.stamp_height = stampHeight;
	}

	public void setStampLeft(int stampLeft) {
		this.stamp_left = stampLeft;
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
