/*
 * A TextureView that runs touches through pinch and tap detectors and reports them through two
 * callback interfaces. Taps arrive as x and y once confirmed as single. Pinches arrive as a factor
 * with status 1, 2 or 3 for begin, step and end. setOnTapListener and setOnZoomListener must be
 * called before gestures arrive, because the callbacks use the listeners unguarded.
 */
package com.elverio.asobo.acosys.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.elverio.util.LogWrapper;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class GestureTextureView extends TextureView{

	private ScaleGestureDetector scaleDetector = null;
	private GestureDetector gestureDetector = null;
	
	private OnZoomListener zoomListener = null;
	private OnTapListener tapListener = null;
	public Context context = null;

	/*
	 * コンストラクタ
	 */
	public GestureTextureView(Context context) {
		// The context is stored before initGestures because both detectors are built from it.
		super(context);
		initContext(context);
		initGestures();
	}

	/*
	 * コンテキストを初期化します。
	 */
	private void initContext(Context context){
		this.context = context;
	}
	/*
	 * タッチイベントを設定します。
	 */
	private void initGestures(){
		//タップイベントを検出する
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDoubleTap(MotionEvent e) {
				return super.onDoubleTap(e);
			}
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A double tap does not produce this callback, so the listener sees only separate
				// single taps.
				tapListener.onTap(e.getX(), e.getY());
				return super.onSingleTapUp(e);
			}
		});
		//ズームイベントを検出する
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// The factor is relative to the previous scale step, so a listener wanting total
				// zoom must multiply the steps together.
				zoomListener.onZoom(factor, 2);
				return super.onScale(detector);
			}
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// The base onScaleBegin returns true; returning false here would stop the detector
				// from sending onScale.
				zoomListener.onZoom(factor, 1);
				return super.onScaleBegin(detector);
			}
			public void onScaleEnd(ScaleGestureDetector detector) {
				super.onScaleEnd(detector);
				float factor = detector.getScaleFactor();
				// The end is reported after the base handler, with status 3.
				zoomListener.onZoom(factor, 3);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event goes to both detectors, and the view claims the whole gesture by returning
		// true.
		scaleDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		LogWrapper.logDebug("カメラタッチ"+ev.getX());
		return true;
	}
	/**
	 * タップイベントのコールバックをセットします。
	 * @param listener リスナ
	 */
	public void setOnTapListener(OnTapListener listener){
		tapListener = listener;
	}

	/**
	 * ズームイベントのコールバックをセットします。
	 * @param listener リスナ
	 */
	public void setOnZoomListener(OnZoomListener listener){
		zoomListener = listener;
	}
	/**
	 * ズーム時のイベントを外部に伝えます。
	 *
	 */
	public interface OnZoomListener{
		/**
		 * ズーム時
		 * @param factor スケール値
		 * @param status ジェスチャの状態(1=開始, 2=拡縮中, 3=終了)
		 */
		public abstract void onZoom(float factor, int status);
	}
	/**
	 * タップ時のイベントを外部にコールバックで伝えます。
	 *
	 */
	public interface OnTapListener{
		/**
		 * タップ時
		 * @param x x座標
		 * @param y y座標
		 */
		public abstract void onTap(float x, float y);
	}
}
