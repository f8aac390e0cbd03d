/*
 * A camera view that can frame the preview as a centered square. Four black border panels inside
 * basePanel, each with a thin frame image on its inner edge, cover the area outside a square whose
 * side is the controller's fitted width. layoutPreview sizes the borders and capPanel for that
 * square, transformBitmap crops captures to it, and handleTouchFocus keeps the focus frame inside
 * it. With the frame hidden, these fall back to the base class's full-preview layout and an
 * uncropped capture. onSizeClick switches between the two modes and refreshLayout reapplies the
 * current one.
 */
package com.elverio.asobo.acosys.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.util.CmUtility;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

public class RecordingFrameView extends CameraView {

	//撮影領域の4辺の枠圧縮背景用Viewを保持するレイアウト
	protected RelativeLayout topBorder;
	protected ImageView topBorderImage;
	protected RelativeLayout bottomBorder;
	protected ImageView bottomBorderImage;
	protected RelativeLayout leftBorder;
	protected ImageView leftBorderImage;
	protected RelativeLayout rightBorder;
	protected ImageView rightBorderImage;
	protected ImageView textImage;

	public RecordingFrameView(Context context, int mode) {
		this(context,null,mode);
	}

	public RecordingFrameView(
				Context context, AttributeSet attrs, int mode) {
		super(context, null, mode);

		// 10 dp in pixels, e.g. 30 at density 3.
		padding = (int) (10 * context.getResources().getDisplayMetrics().density);

		//縦の枠
		RelativeLayout.LayoutParams topBorderParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 100);
		topBorderParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topBorder = new RelativeLayout(context);
		topBorder.setBackgroundColor(Color.BLACK);
		basePanel.addView(topBorder, topBorderParam);
		topBorderImage = new ImageView(context);
		topBorderImage.setImageResource(R.drawable.acosys_frame_h);
		topBorderImage.setScaleType(ScaleType.FIT_XY);
		topBorderImage.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams imgParamsTop =
				new RelativeLayout.LayoutParams(316,8);
		// Each horizontal frame image hugs the panel edge that faces the square: the bottom of the
		// top panel and the top of the bottom panel.
		imgParamsTop.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		imgParamsTop.addRule(RelativeLayout.CENTER_HORIZONTAL);
		topBorder.addView(topBorderImage,imgParamsTop);

		RelativeLayout.LayoutParams bottomBorderParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 100);
		bottomBorderParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBorder = new RelativeLayout(context);
		bottomBorder.setBackgroundColor(Color.BLACK);
		basePanel.addView(bottomBorder,bottomBorderParam);
		bottomBorderImage = new ImageView(context);
		bottomBorderImage.setImageResource(R.drawable.acosys_frame_h);
		bottomBorderImage.setScaleType(ScaleType.FIT_XY);
		bottomBorderImage.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams imgParamsBottom =
				new RelativeLayout.LayoutParams(316,8);
		imgParamsBottom.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		imgParamsBottom.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bottomBorder.addView(bottomBorderImage, imgParamsBottom);

		//横の枠
		RelativeLayout.LayoutParams leftBorderParam = new RelativeLayout.LayoutParams(20, LayoutParams.MATCH_PARENT);
		leftBorderParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftBorder = new RelativeLayout(context);
		leftBorder.setBackgroundColor(Color.BLACK);
		basePanel.addView(leftBorder,leftBorderParam);
		leftBorderImage = new ImageView(context);
		leftBorderImage.setImageResource(R.drawable.acosys_frame_v);
		leftBorderImage.setScaleType(ScaleType.FIT_XY);
		leftBorderImage.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams imgParamsLeft =
				new RelativeLayout.LayoutParams(8,316);
		// The vertical images also sit on the inner edge: the right side of the left panel and the
		// left side of the right panel.
		imgParamsLeft.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgParamsLeft.addRule(RelativeLayout.CENTER_VERTICAL);
		leftBorder.addView(leftBorderImage, imgParamsLeft);

		RelativeLayout.LayoutParams rightBorderParam = new RelativeLayout.LayoutParams(20, LayoutParams.MATCH_PARENT);
		rightBorderParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightBorder = new RelativeLayout(context);
		rightBorder.setBackgroundColor(Color.BLACK);
		basePanel.addView(rightBorder,rightBorderParam);
		rightBorderImage = new ImageView(context);
		rightBorderImage.setImageResource(R.drawable.acosys_frame_v);
		rightBorderImage.setScaleType(ScaleType.FIT_XY);
		rightBorderImage.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams imgParamsRight =
				new RelativeLayout.LayoutParams(8,316);
		imgParamsRight.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imgParamsRight.addRule(RelativeLayout.CENTER_VERTICAL);
		rightBorder.addView(rightBorderImage, imgParamsRight);

		RelativeLayout.LayoutParams textParams =
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textParams.setMargins(0, 20, 0, 20);
		textImage = new ImageView(context);
		Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		// The text bitmap is decoded only in layout mode 2, as RGB_565, so other modes leave
		// textImage empty.
		if (layoutMode == 2) {
			Bitmap bitmap =BitmapFactory.decodeResource(getResources(), R.drawable.acosys_frame_text,opt);
			textImage.setImageBitmap(bitmap);
		}
		textImage.setScaleType(ScaleType.FIT_CENTER);
		// The text image lives inside topBorder, so hiding the frame hides it too.
		topBorder.addView(textImage, textParams);

		roteButton.setVisibility(View.VISIBLE);
		// Called only after every border view exists, because the override below uses them.
		updateState(0);
		// Only layout mode 1 keeps the size button that toggles the frame; modes 1 and 4 start
		// with the frame hidden.
		if (layoutMode != 1) {
			sizeButton.setVisibility(View.GONE);
		}
		if ((layoutMode == 4)
				|| (layoutMode == 1)) {
			setFrameVisibility(RelativeLayout.INVISIBLE);
		}
		shutterButton.setVisibility(View.GONE);
	}

	private void setFrameVisibility(int value) {
		// basePanel, the parent of the borders, changes along with them.
		basePanel.setVisibility(value);
		topBorder.setVisibility(value);
		bottomBorder.setVisibility(value);
		leftBorder.setVisibility(value);
		rightBorder.setVisibility(value);
	}

	private boolean isFrameVisible() {
		// topBorder stands for all four, since setFrameVisibility changes them together; INVISIBLE
		// and GONE both count as hidden.
		return (topBorder.getVisibility() == View.VISIBLE);
	}

	@Override
	protected Bitmap transformBitmap(
			Bitmap src,Matrix matrix,int targetWidth, int targetHeight) {
		//撮影対象領域
		if (!isFrameVisible()) {
			return Bitmap.createBitmap(src,0,0,targetWidth, targetHeight, matrix, true);
		}

		// With the frame shown, a centered square with side min(targetWidth, targetHeight) is cut
		// from src before the matrix is applied. Example: 1440x1080 gives a side of 1080 and a
		// delta of 180, so the crop starts at x 180, y 0.
		int minSize = Math.min(targetWidth, targetHeight);
		int maxSize = Math.max(targetWidth, targetHeight);
		int delta = (maxSize - minSize) >> 1;
		int x = 0, y = 0;
		if (targetWidth >= targetHeight) { x = delta; }
		else { y = delta; }
		Bitmap bitmap = Bitmap.createBitmap(src,x,y,minSize, minSize, null, true);
		Bitmap result = Bitmap.createBitmap(bitmap,0,0,minSize, minSize, matrix, true);
		// createBitmap can return its source unchanged, so the intermediate bitmap is recycled
		// only when it is neither src nor the returned bitmap.
		if ((bitmap != src) && (bitmap != result)) { bitmap.recycle(); }
		return result;
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		topBorderImage.setImageDrawable(null);
		bottomBorderImage.setImageDrawable(null);
		leftBorderImage.setImageDrawable(null);
		rightBorderImage.setImageDrawable(null);
		CmUtility.ReleaseImageView(textImage);
	}

	@Override
	protected void layoutPreview() {
		updateButtonMargins();
		// サイズ
		final int fittedSize = cameraController.getFittedSize(false);
		final int layoutWidth = viewWidth;
		final int layoutHeight = viewHeight;
		// The leftover space is split evenly on each side of the square. Example: a 1080x1920 view
		// with a fitted width of 1080 gives paddingX 0 and paddingY 420.
		final int paddingX = (layoutWidth - fittedSize) >> 1;
		final int paddingY = (layoutHeight - fittedSize) >> 1;

		// Frame thickness scales with the view width at 8 px per 640, multiplied before dividing;
		// 1080 wide gives 8640/640 = 13.
		final int borderSize = layoutWidth * 8/640;

		//縦の枠設定
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, paddingY);
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topBorder.setLayoutParams(topParams);
		// bringToFront raises each border over its siblings in basePanel.
		topBorder.bringToFront();
		RelativeLayout.LayoutParams imgParamsTop =
				new RelativeLayout.LayoutParams(borderSize + fittedSize + borderSize,borderSize);
		imgParamsTop.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		imgParamsTop.addRule(RelativeLayout.CENTER_HORIZONTAL);
		topBorderImage.setLayoutParams(imgParamsTop);
		topBorderImage.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, paddingY);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBorder.setLayoutParams(bottomParams);
		bottomBorder.bringToFront();
		RelativeLayout.LayoutParams imgParamsBottom =
				new RelativeLayout.LayoutParams(borderSize + fittedSize + borderSize,borderSize);
		imgParamsBottom.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		imgParamsBottom.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bottomBorderImage.setLayoutParams(imgParamsBottom);
		bottomBorderImage.setVisibility(View.VISIBLE);

		//横の枠設定
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(paddingX,RelativeLayout.LayoutParams.MATCH_PARENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftBorder.setLayoutParams(leftParams);
		leftBorder.bringToFront();
		RelativeLayout.LayoutParams imgParamsLeft =
				new RelativeLayout.LayoutParams(borderSize,borderSize + fittedSize + borderSize);
		imgParamsLeft.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgParamsLeft.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// A top margin of paddingY - borderSize starts the side images level with the top frame
		// image, which sits just above the square.
		imgParamsLeft.setMargins(0, paddingY - borderSize, 0, 0);
		leftBorderImage.setLayoutParams(imgParamsLeft);
		leftBorderImage.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams rightPrams = new RelativeLayout.LayoutParams(paddingX, RelativeLayout.LayoutParams.MATCH_PARENT);
		rightPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightBorder.setLayoutParams(rightPrams);
		rightBorder.bringToFront();
		RelativeLayout.LayoutParams imgParamsRight =
				new RelativeLayout.LayoutParams(borderSize,borderSize + fittedSize + borderSize);
		imgParamsRight.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imgParamsRight.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		imgParamsRight.setMargins(0, paddingY - borderSize, 0, 0);
		rightBorderImage.setLayoutParams(imgParamsRight);
		rightBorderImage.setVisibility(View.VISIBLE);

		// capPanel becomes the square itself, offset by the paddings.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(fittedSize, fittedSize);
		lp.setMargins(paddingX, paddingY, paddingX, paddingY);
		capPanel.setLayoutParams(lp);
		basePanel.setVisibility(RelativeLayout.VISIBLE);
	}

	@Override
	protected void updateState(int s) {
		// After the base update, the text image mirrors the shutter text's visibility, and the
		// shutter text and button are raised above the borders. The tutorial is raised last, so it
		// ends on top.
		super.updateState(s);
		if (textImage != null) { textImage.setVisibility(shutterText.getVisibility()); }
		shutterText.bringToFront();
		shutterButton.bringToFront();
		topBorder.invalidate();
		bottomBorder.invalidate();
		leftBorder.invalidate();
		rightBorder.invalidate();
		if (tutorialContainer != null) { tutorialContainer.bringToFront(); }
	}

	@Override
	public void onSizeClick(View v) {
		super.onSizeClick(v);
		ImageView btn = (ImageView)v;
		if (isFrameVisible()) {
			setFrameVisibility(RelativeLayout.GONE);
			btn.setImageResource(R.drawable.btn_cam_rec);
			//再レイアウト
			super.layoutPreview();
		}
		else {
			setFrameVisibility(RelativeLayout.VISIBLE);
			btn.setImageResource(R.drawable.btn_cam_all);
			//再レイアウト
			layoutPreview();
		}
	}

	@Override
	public void refreshLayout() {
		if (!isFrameVisible()) {
			setFrameVisibility(RelativeLayout.GONE);
			super.layoutPreview();
		}
		else {
			setFrameVisibility(RelativeLayout.VISIBLE);
			layoutPreview();
		}
	}

	@Override
	protected void onCaptureDone() {
		super.onCaptureDone();
		// focusView is added again by handleTouchFocus and capture. A view that already has a
		// parent cannot be added again, so each add needs a removal like this one.
		viewPanel.removeView(focusView);
	}

	@Override
	protected boolean handleTouchFocus(float x, float y) {
		//フォーカス枠設定
		final int basePanelWidth = viewPanel.getWidth();
		final int basePanelHeight = viewPanel.getHeight();
		final int surfaceWidth = cameraController.getSurfaceSize()[0];
		final int surfaceHeight = cameraController.getSurfaceSize()[1];
		LogWrapper.logDebug("previewBase"+basePanelWidth+"w"+basePanelHeight+"h"+
				x+"tapX"+y+"tapY"+surfaceWidth+"surW"+surfaceHeight+"surH");
		// l and t are the offsets of the surface centered in viewPanel; e.g. a 1080x1920 panel
		// with a 1080x1440 surface gives l 0 and t 240.
		int l = (basePanelWidth - surfaceWidth)/2,t = (basePanelHeight-surfaceHeight)/2;

		//フォーカス枠のサイズ
		final int FRAME_SIZE = (int) (80*density);
		//フォーカス枠左端座標
		int left = l + (int)(x - (FRAME_SIZE/2));
		//フォーカス枠上端座標
		int top = t + (int)(y - (FRAME_SIZE/2));

		LogWrapper.logDebug("ベースとSurfaceのサイズ差"+l+"l"+t+"t"+left+"left"+top+"top");
		int width = surfaceWidth;
		int height = surfaceHeight;
		if (isFrameVisible()) {
			LogWrapper.logDebug("正方形");
			// With the frame shown, the bounds become the square between the border panels: its
			// left edge at leftBorder's right, its top at topBorder's bottom, and its height equal
			// to its width. x is tested as given, while y is shifted by t.
			l = leftBorder.getRight();
			final int bottom = topBorder.getBottom();
			width = (rightBorder.getLeft()) - l;
			height = width;
			if ((x < l)
				||(x > (l+width))
				||((t+y) < bottom)
				||((t+y) > (bottom+height))) {
				//枠外
				LogWrapper.logDebug("枠外タップ");
				cameraController.setState(1);
				return true;
			}
			t = bottom;
		}
		else {
			LogWrapper.logDebug("フル画面");
		}

		LogWrapper.logDebug(l+"l"+t+"t"+width+"w"+height+"h");
		// Clamping keeps the whole frame within the bounds. Example: with l 0, a width of 1080 and
		// a 240 px frame (80 dp at density 3), a tap at x 1050 gives left 930, which is pulled
		// back to 840.
		if (left < l) { left = l; }
		if (left + FRAME_SIZE > (l+width)) { left = l + width - FRAME_SIZE; }
		if (top < t) { top = t; }
		if (top + FRAME_SIZE > (t+height)) { top = t + height - FRAME_SIZE; }

		RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(FRAME_SIZE, FRAME_SIZE);
		flp.setMargins(left, top, 0, 0);
		((RelativeLayout)focusView.findViewById(R.id.focus_frame)).setVisibility(View.VISIBLE);
		viewPanel.addView(focusView, flp);
		// focusAt receives the raw tap coordinates, not the clamped frame position.
		cameraController.focusAt(x, y);
		return false;
	}

	@Override
	protected void capture() {
		// Puts the focus frame back, hidden and centered, before the capture starts.
		int FRAME_SIZE = (int)(80*density);
		RelativeLayout.LayoutParams flp =
				new RelativeLayout.LayoutParams(FRAME_SIZE, FRAME_SIZE);
		flp.addRule(RelativeLayout.CENTER_IN_PARENT);
		((RelativeLayout)focusView.findViewById(R.id.focus_frame)).setVisibility(View.INVISIBLE);
		viewPanel.addView(focusView, flp);
		cameraController.capture();
	}
}
