/*
 * Shows a bitmap fitted to the screen area and lets the user either pan and pinch-zoom the photo
 * (mode 1) or drag and pinch a rectangular (mode 2) or circular (mode 3) crop frame over it. The
 * constructor measures the screen, then `setPicture` sizes the image, `setGestureObject` picks the
 * active view and sets up the frame and its two handle buttons, and `setUpGestures` builds the
 * detectors. `onTouchEvent` feeds every event to both detectors and then drags the active view.
 * The gesture callbacks and the drag code share `baseWidth`/`baseHeight`, the `last*` values,
 * `mode`, `scaleType` and `cropAspect`. `applyCrop`, `flipHorizontal` and `rotate90` replace the
 * bitmap and call `setPicture` again to refit it.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.imagecache.BitmapUtils;
import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

public class PhotoCropView extends RelativeLayout {
	public interface OnTapListener {
		/**
		 * In the shown calls, `bitmap` is always null; `success` is 1 when a mode 1 pinch ends and
		 * 0 after the OK button has applied the crop.
		 */
		void onTap(int mode, int success, Bitmap bitmap);
	}

	private OnTapListener tapListener;

	public void setOnTapListener(OnTapListener l) {
		tapListener = l;
	}

	private Bitmap bitmap = null;

	/**
	 * Fits the bitmap to the screen area while keeping its shape: a bitmap that is relatively
	 * taller than the screen fills the height, any other fills the width. Example: a 1080x1800
	 * area (aspect 1.667) and a 3000x4000 bitmap (aspect 1.333) give a 1080x1440 view and
	 * bitmapScale 2.78. The integer division truncates the computed side.
	 */
	public void setPicture(Bitmap bitmap) {
		this.bitmap = bitmap;

		if (imageView == null) {
			imageView = new ImageView(context);
			addView(imageView);
		}
		bitmapWidth = this.bitmap.getWidth();
		bitmapHeight = this.bitmap.getHeight();
		bitmapAspect = (float) bitmapHeight / (float) bitmapWidth;
		LogWrapper.logDebug("ビットマップサイズ" + String.valueOf(bitmapWidth) + "w" + String.valueOf(bitmapHeight) + "h");
		if (bitmapAspect >= screenAspect) {
			viewHeight = screenHeight;
			viewWidth = viewHeight * bitmapWidth / bitmapHeight;
		} else {
			viewWidth = screenWidth;
			viewHeight = viewWidth * bitmapHeight / bitmapWidth;
		}
		// Converts view pixels to bitmap pixels; `applyCrop` multiplies the frame's bounds by it.
		bitmapScale = Math.min((float) bitmapWidth / (float) viewWidth, (float) bitmapHeight / (float) viewHeight);
		LogWrapper.logDebug("写真サイズ" + String.valueOf(viewWidth) + "w" + String.valueOf(viewHeight) + "hBitmap実寸と表示写真のサイズ比率" + String.valueOf(bitmapScale));
		LayoutParams photoParams = createLayoutParams(viewWidth, viewHeight);

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setAdjustViewBounds(true);

		imageView.setImageBitmap(bitmap);

		imageView.setLayoutParams(photoParams);

		// Added after the image view so the frame draws above it; it has no background until
		// `setGestureObject` gives it one.
		if (cropLayout == null) {
			cropLayout = new RelativeLayout(context);
			addView(cropLayout);
		}

	}

	/**
	 * After a mode 2 or 3 `applyCrop` this is the cropped bitmap.
	 */
	public Bitmap getTrimBitmap() {
		return bitmap;
	}

	public Context context = null;

	private ScaleGestureDetector detector = null; // トラックボールのピンチ　アウト　イン
	private GestureDetector detectorDouble = null; // ダブルタップ検出
	private View activeView = null; // 壁紙 または　マスキング
	private int centerX = 0; // 中心座標
	private int centerY = 0; // 中心座標
	private int baseWidth = 0; // マスイングのベースサイズ
	private int baseHeight = 0; // マスイングのベースサイズ
	private int touchStartX = 0; // 直前のタッチ座標
	private int touchStartY = 0; // 直前のタッチ座標
	private boolean isScaling = false; // スケーリング中のフラグ
	/**
	 * False for 100 ms after each touch down and after each scale end, so ACTION_MOVE events in
	 * that window don't drag the view.
	 */
	private boolean touchReady = false;

	private BitmapUtils bitmapUtil = null;
	private ImageView imageView = null; // 壁紙
	private float density; // 画面密度
	private int mode = -1; // どちらの操作を行うか
	private ImageView okButton = null; // 確定 ボタン
	private ImageView typeButton = null; // 縦横比切替 ボタン
	private RelativeLayout cropLayout = null; // 切り取り範囲
	/**
	 * 1 scales both sides, 2 keeps the height fixed, 3 keeps the width fixed (see `onScale`); only
	 * 1 is held to `cropAspect` when the frame is clamped.
	 */
	private int scaleType = 1; // 縦横比
	private int okButtonX = 0;
	private int okButtonY = 0;
	private int typeButtonX = 0;
	private int typeButtonY = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private float screenAspect = 0;
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;
	private float bitmapAspect = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private float bitmapScale = 0;

	/**
	 * `initMetrics` must run first, because `setPicture` reads the screen sizes and aspect it
	 * sets.
	 */
	public PhotoCropView(Context context, Bitmap bitmap) {
		super(context);
		initMetrics(context);
		setUI(bitmap);
	}

	private void initMetrics(Context context) {
		this.context = context;
		bitmapUtil = new BitmapUtils(context);

		// 壁紙サイズ
		DeviceSizeUtil device = new DeviceSizeUtil(this.getContext());
		density = device.getDensity();
		screenWidth = device.getScreenWidth();
		// Reserves 44 dp below the status bar, e.g. 132 px at density 3.
		screenHeight = device.getScreenHeightWithoutStatus() - (int) (44 * density);
		screenAspect = (float) screenHeight / (float) screenWidth;
		LogWrapper.logDebug("写真コンテナサイズ" + String.valueOf(screenWidth) + "w" + String.valueOf(screenHeight) + "h" + String.valueOf(screenAspect) + "aspect");
	}

	private void setUI(Bitmap bitmap) {
		setPicture(bitmap);
		setGestureObject(1);
		setUpGestures();
	}

	private void enableTouchAfterDelay() {
		touchReady = false;
		// The Handler posts to the calling thread's looper, so the flag flips on the UI thread
		// once the delay has passed.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				touchReady = true;
			}
		}, 100);
	}

	public RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			width,
			height
		);
		return lp;
	}

	private float scaledWidth;
	private float scaledHeight;
	private float lastWidth;
	private float lastHeight;
	private int lastLeft;
	private int lastTop;

	/**
	 * Moves the view with `layout()` only, so a later layout pass can undo this; `onScaleEnd`
	 * writes matching LayoutParams to keep the result.
	 */
	private void layoutActiveView(int left, int top, float width, float height) {
		activeView.layout(left, top, (int) width + left, (int) height + top);
		placeHandles(left, top);
	}

	/**
	 * Centers the type button on the frame's top-left corner and the OK button on its top-right
	 * corner. The x and y are clamped to 0, and the OK button is also kept within viewWidth.
	 * Example: left 10 with a 120 px button gives 10 < 60, so typeButtonX is 0. Both buttons get
	 * the OK button's size.
	 */
	private void placeHandles(int left, int top) {
		typeButtonX = (left < typeButton.getWidth() / 2) ? 0 : left - (typeButton.getWidth() / 2);
		typeButtonY = okButtonY = (top < typeButton.getHeight() / 2) ? 0 : top - (typeButton.getHeight() / 2);
		okButtonX = (left + activeView.getWidth() + okButton.getWidth() / 2 > viewWidth) ? viewWidth - okButton.getWidth() : left + activeView.getWidth() - okButton.getWidth() / 2;

		okButton.layout(okButtonX, okButtonY, okButtonX + okButton.getWidth(), okButtonY + okButton.getHeight());
		typeButton.layout(typeButtonX, typeButtonY, typeButtonX + okButton.getWidth(), typeButtonY + okButton.getHeight());
	}

	// 画面上でのズーム アウト インを見るためのリスナー
	private void setUpGestures() {
		/**
		 *　＃ダブルタップで壁紙の大きさに
		 */
		detectorDouble =
			new GestureDetector(
				context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent ev) {
						// Resets the active view to the full photo size and sets base, last and
						// offset values to match, so the next pinch starts from that state; in
						// modes 2 and 3 this stretches the frame over the whole photo.
						LayoutParams params = new RelativeLayout.LayoutParams(
							viewWidth,
							viewHeight
						);
						activeView.setLayoutParams(params);
						lastWidth = viewWidth;
						lastHeight = viewHeight;
						baseWidth = viewWidth;
						baseHeight = viewHeight;
						lastLeft = 0;
						lastTop = 0;
						clamped = false;
						return super.onDoubleTap(ev);
					}
				}
			);

		/**
		 *　＃スケーリング処理
		 */
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				/**
				 *  ＃編集なしの場合
				 */
				if (mode == -1) {
					// Returns the default `onScale` result, which is false, so the detector does
					// not begin a scale gesture.
					return super.onScale(detector);
				}

				switch (mode) {
					case 1:
						// Stores where the focus falls inside the zoomed image as a fraction.
						// Example: left -200, focusX 300 and width 2000 give ax 500 and anchorX
						// 0.25. In mode 1 left is never positive, so `abs` gives the hidden
						// offset.
						float xc = detector.getFocusX();
						float yc = detector.getFocusY();
						float ax = Math.abs(activeView.getLeft()) + xc;
						float ay = Math.abs(activeView.getTop()) + yc;
						anchorX = ax / activeView.getWidth();
						anchorY = ay / activeView.getHeight();
						break;
					case 2:
					case 3:
						clamped = false;
						// 切り取り範囲の中心座標を保持する
					{
						// The frame then grows or shrinks around this saved center.
						centerX = (int) (activeView.getLeft() + activeView.getWidth() / 2);
						centerY = (int) (activeView.getTop() + activeView.getHeight() / 2);
					}
				}

				return super.onScaleBegin(detector);
			}

			float anchorX;
			float anchorY;

			// Scale the photo if the detector reports a change
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				/**
				 *  ＃編集なしの場合
				 */
				if (mode == -1) {
					return super.onScale(detector);
				}

				float scaleFactor = detector.getScaleFactor();

				int l = 0;
				int t = 0;
				isScaling = true;

				// スケーリング
				scaledWidth = baseWidth * scaleFactor;
				// The new size is derived from `baseWidth`/`baseHeight`, which change only at
				// scale end or on a double tap.
				scaledHeight = baseHeight * scaleFactor;
				switch (mode) {
					case 1:
						l = activeView.getLeft();
						t = activeView.getTop();

						if (lastHeight != 0) {
							// Keeps the anchored point still by shifting the origin by the size
							// change times the anchor fraction. Example: 2000→2200 wide with
							// anchorX 0.25 moves l by -50.
							l += (int) ((lastWidth - scaledWidth) * anchorX);
							t += (int) ((lastHeight - scaledHeight) * anchorY);
						}

						//* 左端のスクロール制限
						if (activeView.getLeft() > 0) l = 0;
						//* 上端のスクロール制限
						if (activeView.getTop() > 0) t = 0;

						//* 右端のスクロール制限
						if (activeView.getRight() < viewWidth) l = -activeView.getWidth() + viewWidth;

						//* 下端のスクロール制限
						if (activeView.getBottom() < viewHeight) t = -activeView.getHeight() + viewHeight;

						// 表示サイズより小さくなったら表示サイズに戻す
						if (viewWidth > scaledWidth || viewHeight > scaledHeight) {
							scaledWidth = viewWidth;
							scaledHeight = viewHeight;
							l = 0;
							t = 0;
						}

						//* 最大サイズのスケーリングの制限
						if (scaledWidth > viewWidth * 5f || scaledHeight
							> viewHeight * 5f) {
							scaledWidth = lastWidth;
							scaledHeight = lastHeight;
							l = lastLeft;
							t = lastTop;
						}

						activeView.layout(
							l,
							t,
							(int) scaledWidth + l,
							(int) scaledHeight + t
						);
						break;
					case 2:
					case 3:
						// Only the rectangle frame honours `scaleType`; the circle always scales
						// both sides.
						if (mode == 2) {
							switch (scaleType) {
								case 1:
									break;
								case 3:
									scaledWidth = baseWidth;
									break;
								case 2:
									scaledHeight = baseHeight;
									break;
							}
						}

						int left = (int) (centerX - scaledWidth / 2);
						int top = (int) (centerY - scaledHeight / 2);

						// 縦横リミット
						if (scaledWidth > viewWidth) {
							scaledWidth = viewWidth;
							if (scaleType == 1) {
								scaledHeight = scaledWidth * cropAspect;
							}
							if (mode == 3) {
								scaledHeight = scaledWidth;
							}
							top = (int) (centerY - scaledHeight / 2);
							left = 0;
							LogWrapper.logDebug("横マックスtop" + String.valueOf(top) + "left" + String.valueOf(left) + "w" + String.valueOf(scaledWidth) + "h" + String.valueOf(scaledHeight));

							clamped = true;
						}
						if (scaledHeight > viewHeight) {
							scaledHeight = viewHeight;
							if (scaleType == 1) {
								scaledWidth = scaledHeight / cropAspect;
							}
							if (mode == 3) {
								scaledWidth = scaledHeight;
							}
							left = (int) (centerX - scaledWidth / 2);
							top = 0;
							LogWrapper.logDebug("縦マックスtop" + String.valueOf(top) + "left" + String.valueOf(left) + "w" + String.valueOf(scaledWidth) + "h" + String.valueOf(scaledHeight));
							clamped = true;
						}
						// Taken after the size clamps but before the edge shifts; frames whose
						// shorter side is under 80 dp (160 px at density 2) fall back to the
						// previous size.
						float minLength = Math.min(scaledWidth, scaledHeight);

						// 左右リミット
						if (left < 0) {
							// Moving the stored center as well keeps later events in this gesture
							// inside the photo, since they re-center on it.
							centerX = (int) (scaledWidth / 2);
							left = 0;
						}
						if (left + scaledWidth > viewWidth) {
							left = (int) (viewWidth - scaledWidth);
							centerX = (int) (left + scaledWidth / 2);
						}
						// 上下リミット
						if (top < 0) {
							centerY = (int) (scaledHeight / 2);
							top = 0;
						}
						if (top + scaledHeight > viewHeight) {
							top = (int) (viewHeight - scaledHeight);
							centerY = (int) (top + scaledHeight / 2);
						}

						//* 最小サイズのスケーリングの制限
						if (minLength < 80 * density) {
							scaledWidth = lastWidth;
							scaledHeight = lastHeight;
							// Re-centers the restored size on the center adjusted by the edge
							// checks above.
							left = (int) (centerX - scaledWidth / 2);
							top = (int) (centerY - scaledHeight / 2);
						}

						layoutActiveView(left, top, scaledWidth, scaledHeight);
						l = left;
						t = top;
						break;
				}

				// A clamped frame was already placed by `layoutActiveView`; any other case is laid
				// out again at l, t.
				if (!clamped) {
					activeView.layout(
							l,
							t,
							(int) scaledWidth + l,
							(int) scaledHeight + t
					);
				}

				// These feed the next event's anchor shift and the reverts for the 5x and 80 dp
				// limits.
				lastWidth = scaledWidth;
				lastHeight = scaledHeight;
				lastLeft = l;
				lastTop = t;
				clamped = false;

				return super.onScale(detector);
			}


			// 指を離した際にサイズを確定させるメソッド
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				super.onScaleEnd(detector);
				/*
				 * 編集なし
				 */
				if (mode == -1) {
					return;
				}

				isScaling = false;
				// The finished size becomes the base for the next pinch.
				baseWidth = activeView.getWidth();
				baseHeight = activeView.getHeight();
				enableTouchAfterDelay();

				switch (mode) {
					case 2:
					case 3:
						// Copies the positions reached through `layout()` into LayoutParams
						// margins, so the frame and handles stay put in the next layout pass.
						LayoutParams params = createLayoutParams(
								baseWidth, baseHeight);
						params.setMargins(
								activeView.getLeft(), activeView.getTop(), 0, 0);
						activeView.setLayoutParams(params);

						LayoutParams lp = createLayoutParams(
								okButton.getWidth(),
								okButton.getHeight()
						);
						lp.setMargins(okButton.getLeft(), okButton.getTop(), 0, 0);
						okButton.setLayoutParams(lp);
						LayoutParams lpB = createLayoutParams(
								typeButton.getWidth(),
								typeButton.getHeight()
						);
						lpB.setMargins(typeButton.getLeft(), typeButton.getTop(), 0, 0);
						typeButton.setLayoutParams(lpB);
						break;
					case 1:
						// In mode 1 the listener hears of every finished zoom, with success 1.
						tapListener.onTap(
								mode,
								1,
								null
						);
				}
			}
		});
	}

	// 切り取る態様を変更するボタン 縦横 自由
	private void setScaleTypeButton(boolean iconOnly) {
		// Picks the icon for the current `scaleType`; unless `iconOnly` is set, it also rebuilds
		// the layout.
		int rId = 0;
		switch (scaleType) {
			case 1:
				rId = R.drawable.btn_cross;
				break;
			case 2:
				rId = R.drawable.btn_hzt;
				break;
			case 3:
				rId = R.drawable.btn_vtl;
				break;
		}

		typeButton.setImageResource(rId);
		if (!iconOnly) {
			applyLayout();
		}
	}

	// レイアウトを変更する
	private void applyLayout() {
		int left = activeView.getLeft();
		int top = activeView.getTop();
		int handleSize = okButton.getWidth();
		int handleX = okButton.getLeft();
		int handleY = okButton.getTop();

		// Switching back to the locked type takes the frame's current proportions as the new
		// ratio.
		if (scaleType == 1) {
			cropAspect = (float) baseHeight / (float) baseWidth;
		}
		LayoutParams aparams = createLayoutParams(
				baseWidth, baseHeight);
		aparams.setMargins(left, top, 0, 0);
		activeView.setLayoutParams(aparams);

		LayoutParams lp = createLayoutParams(handleSize, handleSize);
		lp.setMargins(handleX, handleY, 0, 0);
		okButton.setLayoutParams(lp);

		LayoutParams lpB = createLayoutParams(handleSize, handleSize);
		// Places the type button half a handle to the left of the frame's left edge, level with
		// the OK button.
		lpB.setMargins(left - handleSize / 2, handleY, 0, 0);
		typeButton.setLayoutParams(lpB);
	}

	/**
	 * 　＃設定ボタンを押した際 プレビュー表示用にcrop かけた状態を作る
	 */
	public void applyCrop(int mode) {
		Bitmap scaled = null;

		switch (mode) {
			case 2:
			case 3:
				int cropLeft = (int) (activeView.getLeft() * bitmapScale);
				int cropTop = (int) (activeView.getTop() * bitmapScale);
				int cropWidth = (int) (activeView.getWidth() * bitmapScale);
				int cropHeight = (int) (activeView.getHeight() * bitmapScale);
				scaled = Bitmap.createBitmap(
						bitmap,
						cropLeft,
						cropTop,
						cropWidth,
						cropHeight,
						null,
						true
				);
				if (this.mode == 3) {
					BitmapUtils butilm = new BitmapUtils();
					scaled = butilm.toRoundedBitmap(scaled, 1);
				}
				// The source is recycled once the cut is made, and `setPicture` then refits the
				// result.
				bitmap.recycle();
				bitmap = null;
				bitmap = scaled;

				break;
			case 1:
				setDrawingCacheEnabled(false);
				// Turning the cache off and on again drops any stale drawing cache.
				setDrawingCacheEnabled(true);
				scaled = getDrawingCache();
				// Copies the cache before recycling it, because the cache bitmap belongs to the
				// view.
				Bitmap copy = Bitmap.createBitmap(scaled);
				scaled.recycle();
				scaled = copy;
				break;
		}
		setPicture(scaled);
	}

	/**
	 * 　＃反転処理
	 */
	public void flipHorizontal() {
		Bitmap mirror = bitmapUtil.flipHorizontal(bitmap);
		// The image view lets go of the bitmap before it is recycled; `setPicture` then refits the
		// mirror.
		imageView.setImageBitmap(null);
		bitmap.recycle();
		bitmap = null;
		setPicture(mirror);
	}

	/**
	 * 　＃写真を90度回転
	 */
	public void rotate90() {
		Bitmap rotate = bitmapUtil.rotate(bitmap, 90);
		// Rotation swaps width and height, which is why the bitmap must be refitted through
		// `setPicture`.
		imageView.setImageBitmap(null);
		bitmap.recycle();
		bitmap = null;
		setPicture(rotate);
	}

	/**
	 * Each view is checked for null because the buttons are created only in modes 2 and 3.
	 */
	public void setHandlesVisibility(int visibility) {
		if (activeView != null) {
			activeView.setVisibility(visibility);
		}

		if (okButton != null) {
			okButton.setVisibility(visibility);
		}

		if (typeButton != null) {
			typeButton.setVisibility(visibility);
		}
	}

	public void destroy() {
		// The handles were added to the parent rather than to this view, so they are removed
		// there; the parent must be a RelativeLayout.
		RelativeLayout parent = (RelativeLayout) getParent();
		imageView.setImageBitmap(null);
		imageView = null;
		removeView(null);
		removeView(activeView);
		parent.removeView(okButton);
		parent.removeView(typeButton);
		parent.removeView(this);
	}

	public int getStatus() {
		return mode;
	}

	/**
	 * Shared between `onScaleBegin` and `onScale` and reset after each scale event.
	 */
	boolean clamped = false;
	/**
	 * The locked height-to-width ratio for `scaleType` 1.
	 */
	private float cropAspect = 0;


	// 画面横でのタッチ・スワイプ動作を受け付けるリスナー
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event; while a pinch is running, dragging is skipped.
		detector.onTouchEvent(event);
		detectorDouble.onTouchEvent(event);

		if (isScaling) {
			return true;
		}

		// Raw screen coordinates are used so that moving the view doesn't shift the reference
		// point; the start point is updated after every event, so each move applies only its own
		// delta.
		int X = (int) event.getRawX();
		int Y = (int) event.getRawY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				enableTouchAfterDelay();

				touchStartX = X;
				touchStartY = Y;
				break;
			case MotionEvent.ACTION_MOVE:

				if (!touchReady) {
					break;
				}
				int left = activeView.getLeft() + (X - touchStartX);
				int top = activeView.getTop() + (Y - touchStartY);

				switch (mode) {
					case 1:
						//* 左端のスクロール制限
						if (left > 0) left = 0;
						//* 上端のスクロール制限
						if (top > 0) top = 0;
						//* 右端のスクロール制限
						if (left + activeView.getWidth() < viewWidth) left = -activeView.getWidth() + viewWidth;
						//* 下端のスクロール制限
						if (top + activeView.getHeight() < viewHeight) top = -activeView.getHeight() + viewHeight;
						activeView.layout(left, top, left + activeView.getWidth(), top + activeView.getHeight());
						break;
					case 2:
					case 3:

						//* 左端のスクロール制限
						if (left < 0) left = 0;
						//* 上端のスクロール制限
						if (top < 0) top = 0;
						//* 右端のスクロール制限
						if (left + activeView.getWidth() > viewWidth) {
							left = viewWidth - activeView.getWidth();
						}
						//* 下端のスクロール制限
						if (top + activeView.getHeight() > viewHeight) {
							top = viewHeight - activeView.getHeight();
						}
						LogWrapper.logDebug("l" + activeView.getWidth());
						activeView.layout(left, top, left + activeView.getWidth(), top + activeView.getHeight());

						placeHandles(left, top);

						break;
				}
				break;
		}
		touchStartX = X;
		touchStartY = Y;
		return true;
	}

	/**
	 * Mode 1 makes the full-size image the active view. Modes 2 and 3 put a frame at half the
	 * view's size in the center, using the square of the shorter side for the circle. The first
	 * call in those modes creates the handles in the parent, which must be a RelativeLayout.
	 */
	public void setGestureObject(int mode) {
		this.mode = mode;
		Toast toast;
		int rect = 0;
		int wide = 0;
		int height = 0;
		int hand = 0;
		int handY = 0;

		RelativeLayout root = (RelativeLayout) getParent();

		switch (mode) {
			case 1:
				activeView = imageView;
				activeView.setVisibility(View.VISIBLE);
				baseWidth = viewWidth;
				baseHeight = viewHeight;
				LogWrapper.logDebug("写真イメージ" + String.valueOf(baseWidth) + "w" + String.valueOf(baseHeight) + "h");
				break;
			case 2:
			case 3:
				toast =
						Toast.makeText(
								context,
								getResources().getString(R.string.toast_pinch_out),
								Toast.LENGTH_SHORT
						);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				scaleType = 1;
				// Computed before the base size is overwritten, so the ratio matches the photo
				// (e.g. 1440/1080 = 1.333), and so does the half-size frame.
				cropAspect = (float) baseHeight / (float) baseWidth;
				if (this.mode == 2) {
					rect = R.drawable.area_rectangle;
				}
				if (this.mode == 3) {
					rect = R.drawable.area_circle;
				}
				baseWidth = (int) (viewWidth * 0.5f);
				baseHeight = (int) (viewHeight * 0.5f);
				if (this.mode == 3) {
					baseWidth = Math.min(baseWidth, baseHeight);
					baseHeight = baseWidth;
				}
				wide = baseWidth;
				height = baseHeight;

				// 切り取り範囲の配置
				LayoutParams params = createLayoutParams(wide, height);
				params.addRule(CENTER_IN_PARENT);
				cropLayout.setBackgroundResource(rect);
				cropLayout.setVisibility(View.VISIBLE);
				cropLayout.setLayoutParams(params);
				cropLayout.bringToFront();

				activeView = cropLayout;

				LayoutParams okparams = createLayoutParams((int) (density * 40), (int) (density * 40));
				// Centers a 40 dp handle on the frame's top-right corner. Example: image
				// 1080x1440, frame 540x720, density 3 give x 750 and y 300.
				hand = (imageView.getWidth() - wide) / 2 + wide - (int) (density * 40) / 2;
				handY = (imageView.getHeight() - height) / 2 - (int) (density * 40) / 2;
				okparams.setMargins(
						hand,
						handY,
						0,
						0
				);
				if (okButton == null) {
					okButton = new ImageView(context);
					okButton.setImageResource(R.drawable.btn_ok_circle);
					root.addView(okButton);
					okButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							applyCrop(PhotoCropView.this.mode);
							setHandlesVisibility(GONE);
							tapListener.onTap(
									PhotoCropView.this.mode, 0, null);
						}
					});
				}
				okButton.setLayoutParams(okparams);

				LayoutParams methodParams = createLayoutParams(
						(int) (density * 40),
						(int) (density * 40)
				);
				hand = (imageView.getWidth() - wide) / 2 - (int) (density * 40) / 2;
				handY = (imageView.getHeight() - height) / 2 - (int) (density * 40) / 2;
				methodParams.setMargins(
						hand,
						handY,
						0,
						0
				);

				if (typeButton == null) {
					typeButton = new ImageView(context);
					typeButton.setImageResource(R.drawable.btn_cross);
					root.addView(typeButton);
					typeButton.setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Each tap moves through 1→2→3→1.
									if (scaleType == 3) {
										scaleType = 1;
									} else {
										scaleType++;
									}

									setScaleTypeButton(false);
								}
							}
					);
				}
				typeButton.setLayoutParams(methodParams);
				setHandlesVisibility(VISIBLE);
				if (this.mode == 3) {
					// A circle is always square, so the ratio button is hidden.
					typeButton.setVisibility(GONE);
				}
				setScaleTypeButton(true);
				break;
		}
	}
}
