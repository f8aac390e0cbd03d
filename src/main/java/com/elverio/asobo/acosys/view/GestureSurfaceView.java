/*
 * A SurfaceView that passes every touch to a scale detector and a tap detector. It forwards
 * confirmed single taps to the tap listener as coordinates, and pinch gestures to the zoom
 * listener as a scale factor with a status code. Both listeners must be set before the first tap
 * or pinch, because the callbacks call them directly.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

import com.elverio.util.LogWrapper;

public class GestureSurfaceView extends SurfaceView {

	private ScaleGestureDetector scaleDetector = null;
	private GestureDetector gestureDetector = null;
	
	private OnZoomListener zoomListener = null;
	private OnTapListener tapListener = null;

	public Context context = null;

	/*
	 * コンストラクタ
	 */
	public GestureSurfaceView(Context context) {
		// initContext must run before initGestures, which hands the stored context to both
		// detectors.
		super(context);
		initContext(context);
		initGestures();
	}

	/*
	 * コンテキストを初期化します。
	 */
	private void initContext(Context context) {
		this.context = context;
	}

	/*
	 * タッチイベントを設定します。
	 */
	private void initGestures() {
		//タップイベントを検出する
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDoubleTap(MotionEvent e) {
				return super.onDoubleTap(e);
			}
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// This fires only after the detector has ruled out a double tap, so a double tap
				// reports nothing to the listener.
				tapListener.onTap(e.getX(), e.getY());
				return super.onSingleTapConfirmed(e);
			}
		});

		//ズームイベントを検出する
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener(){

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// Status 2 is sent on each step. getScaleFactor is the change since the previous
				// step, not since the gesture began.
				zoomListener.onZoom(factor, 2);
				return super.onScale(detector);
			}

			public boolean onScaleBegin(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// Status 1 marks the start. The base method returns true, which lets the detector
				// go on to call onScale.
				zoomListener.onZoom(factor, 1);
				return super.onScaleBegin(detector);
			}

			public void onScaleEnd(ScaleGestureDetector detector) {
				super.onScaleEnd(detector);
				float factor = detector.getScaleFactor();
				// Status 3 reports the last factor once the fingers lift.
				zoomListener.onZoom(factor, 3);

			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Both detectors see every event, and true is returned so that the view keeps receiving
		// the rest of the gesture.
		scaleDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		LogWrapper.logDebug("カメラタッチ" + ev.getX());
		return true;
	}

	public void setOnTapListener(OnTapListener listener){
		tapListener = listener;
	}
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

	public interface OnTapListener{
		/**
		 * タップ時
		 * @param x x座標
		 * @param y y座標
		 */
		public abstract void onTap(float x, float y);
	}
}
