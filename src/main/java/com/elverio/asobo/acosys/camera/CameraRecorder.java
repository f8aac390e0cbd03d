/*
 * Holds the camera and MediaRecorder state shared by two platform-specific subclasses, which
 * create() picks by SDK level, and drives recording, still capture and readiness on top of
 * abstract camera hooks. calculateSize reads the preview and layout fields and writes fittedWidth
 * and fittedHeight, which views read through getFittedSize. A recording runs createRecordingFile,
 * then prepare, then startRecording, and ends with stopRecording or reset. Progress goes to the
 * listener as integer events: 8 with each new state, 9 with a message on failure, 4 with the
 * output path and 7 after sizing.
 */
package com.elverio.asobo.acosys.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.util.CommonEvents;
import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.util.LogWrapper;

import java.io.File;

@SuppressWarnings("deprecation")
public abstract class CameraRecorder {
	protected static final Bitmap.Config PREVIEW_CONFIG = Bitmap.Config.ARGB_8888;

	/**
	 * Fits the preview inside the layout, writing fittedWidth and fittedHeight. A landscape
	 * preview on a portrait layout is compared sideways, so its long side maps to the layout
	 * height. Example: a 1920x1080 preview (ratio 1.778) in a 1080x1800 layout gives layoutRatio
	 * 1.667, which is below the preview ratio, so the height is fixed at 1800 and the width
	 * becomes (int)(1800/1.778) = 1012.
	 */
	protected void calculateSize() {
		final float previewRatio = (float) previewWidth / previewHeight;
		final float layoutRatio = (float) layoutHeight / layoutWidth;
		final float layoutRatioReverse = (float) layoutWidth / layoutHeight;
		if (previewRatio >= 1f) {
			if (layoutRatio >= 1f) {
				//縦長画面
				//縦長で画面：プレビュー縦に合わせる
				if (layoutRatio < previewRatio) {
					fittedHeight = layoutHeight;
					fittedWidth = (int) (fittedHeight/previewRatio);
				}
				//縦長で画面：コントロールの大きさに対しプレビューが短い
				else {
					fittedWidth = layoutWidth;
					fittedHeight= (int) (fittedWidth * previewRatio);
				}
			}
			else {
				//横長画面
				if (layoutRatioReverse > previewRatio) {
					// Example for a landscape layout: a 1920x1080 layout (reverse ratio 1.778)
					// with a 1440x1080 preview (ratio 1.333) is limited by height, giving 1080
					// high and 1440 wide.
					fittedHeight = layoutHeight;
					fittedWidth = (int) (fittedHeight*previewRatio);

				}
				//横長で画面：コントロールの大きさに対しプレビューが短い
				else {
					fittedWidth = layoutWidth;
					fittedHeight= (int) (layoutWidth/previewRatio);
				}
			}
		}
		else {
			if (layoutRatio >= 1f) {
				//縦長画面
				if (layoutRatioReverse > previewRatio) {
					fittedHeight = layoutHeight;
					fittedWidth = (int) (fittedHeight*previewRatio);

				}
				//縦長で画面：コントロールの大きさに対しプレビューが短い
				else {
					fittedWidth = layoutWidth;
					fittedHeight= (int) (layoutWidth/previewRatio);
				}
			}
			else {
				//横長画面
				if (layoutRatioReverse > previewRatio) {
					fittedHeight = layoutHeight;
					fittedWidth = (int) (fittedHeight*previewRatio);
				}
				else {
					fittedWidth = layoutWidth;
					fittedHeight= (int) (layoutWidth/previewRatio);
				}
			}
		}
		LogWrapper.logDebug("プレビューサイズ=" + previewWidth + " x " + previewHeight);
		LogWrapper.logDebug("ピクチャーサイズ=" + pictureWidth + " x " + pictureHeight);
		// Event 7 is sent after the fitted size has been updated.
		notifyEvent(7, null);
	}

	/**
	 * createRecordingFile calls this on a fresh MediaRecorder before it sets the audio source and
	 * the profile, so any sources added here come before the output format that setProfile
	 * applies.
	 */
	public interface RecorderConfigurer {
		public void configure(MediaRecorder recorder);
	}


	/**
	 * Set only when recorder.start succeeds, and cleared on a start failure or reset;
	 * stopRecording sends it with event 4.
	 */
	protected String outputPath;
	protected MediaRecorder recorder;
	protected Context context;
	protected CommonEvents.CommonEventListener eventListener;
	protected RelativeLayout container;

	//レイアウトサイズ（ビューポートサイズ）
	protected int layoutWidth;
	protected int layoutHeight;

	//画面に合わせたプレビュー表示サイズ
	protected int fittedWidth;
	protected int fittedHeight;

	//画面の回転角度
	protected int displayRotation;

	//カメラセンサー方向
	protected int sensorOrientation;

	//カメラプレビューサイズ
	protected int previewWidth;
	protected int previewHeight;

	//静止画撮影時サイズ
	protected int pictureWidth;
	protected int pictureHeight;

	//撮影時のBitmap
	protected Bitmap frameBitmap;
	//変換用Matrix
	protected Matrix transformMatrix;
	protected int cameraIndex;
	protected float zoomRatio = -1f;
	protected int zoomValue = 0;

	protected boolean frontCamera;
	//録画状態
	protected int state;
	protected boolean hasBothCameras;
	//レディーフラグ（カメラ動作準備完了）
	protected boolean readyFlag;

	//プレビュー開始条件のビットフラグ
	protected int previewReadyFlags;
	//動画モードか
	protected boolean videoMode;

	//録画開始済みフラグ
	protected boolean recordingStarted;

	//フォーカス位置
	protected PointF touchPoint;

	/**
	 * init() runs from this constructor, before any subclass field initializers, so subclass
	 * fields are not yet set while it executes.
	 */
	public CameraRecorder(Context context, CommonEvents.CommonEventListener listener) {
		this.context = context;
		this.eventListener = listener;
		init();
	}

	protected abstract void init();
	protected abstract void onPrepared();
	public void setCameraFacing(boolean isBackFacing) {}
	protected abstract boolean isTapFocusSupported();
	protected abstract void releaseCamera();
	protected abstract void switchToNextCamera();
	protected abstract void startCamera();
	protected abstract File getOutputFile();
	protected abstract void releaseAll();
	protected abstract void startCapture();
	protected abstract int[] getSurfaceSize();
	protected abstract PointF getTouchOffset();
	protected abstract void focusAt(float x, float y);

	/**
	 * API level 21 and above get Camera2Controller; lower levels get CameraController.
	 */
	public static CameraRecorder create(Context context, CommonEvents.CommonEventListener listener) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return new Camera2Controller(context, listener);
		}
		return new CameraController(context, listener);
	}

	/**
	 * With no output file this returns false without touching recordingStarted. Otherwise the
	 * start result is kept, so stopRecording can tell a failed recording from none.
	 */
	public boolean startRecording() {
		File outputFile = getOutputFile();
		if (outputFile != null) {
			recordingStarted = startRecordingTo(outputFile);
			return recordingStarted;
		}
		return false;
	}

	/**
	 * Needs a recorder that is already configured and prepared. On failure the recorder is
	 * released, the path cleared and event 9 sent, and the state stays as it was; success moves to
	 * state 6.
	 */
	protected boolean startRecordingTo(File output) {
		try {
			recorder.start();
			outputPath = output.getAbsolutePath();
			setState(6);
			return true;
		} catch (Exception e) {
			outputPath = null;
			releaseRecorder();
			notifyEvent(9, "録画を開始できません");
			LogWrapper.logDebug(e.getMessage());
			return false;
		}
	}

	/**録画のストップ処理*/
	protected boolean stopRecorder() {
		if (recorder == null) { return false; }
		try {
			recorder.stop();
			return true;
		} catch (Exception e) {
			LogWrapper.logDebug(e.getMessage());
		}
		return false;
	}

	/**
	 * A successful stop sends event 4 with the path and moves to state 4. A failed stop reports an
	 * error only for a video recording that had started, then falls back to state 1.
	 * recordingStarted is cleared in every case.
	 */
	public void stopRecording() {
		boolean ok = stopRecorder();
		if (ok) {
			notifyEvent(4, outputPath);
			setState(4);
		}
		else {
			if (videoMode && recordingStarted) {
				notifyEvent(9, "録画できませんでした。");
				setState(1);
			}
		}
		recordingStarted = false;
	}

	/**
	 * Clears readiness, so isReady stays false until a later begin's delayed task sets it again.
	 */
	public void capture() {
		readyFlag = false;
		setState(2);
		startCapture();
	}

	/**録画リソースリリース*/
	protected boolean releaseRecorder() {
		if (recorder == null) { return false; }

		// The finally block resets, releases and nulls the recorder even when stop throws, so the
		// return value only says whether stop succeeded, and recorder is null afterwards.
		try {
			recorder.stop();
			return true;
		} catch (Exception e) {
			LogWrapper.logDebug(e.getMessage());
		} finally {
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		return false;
	}

	/**
	 * When not yet ready, a Handler on the calling thread's Looper sets readyFlag after 2000 ms.
	 * onPrepared runs at once either way, so isReady reads false during the delay. Each call made
	 * before the delay ends queues another task.
	 */
	public void begin() {
		if (!readyFlag) {
			//2秒後にレディー状態にする
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					readyFlag = true;
				}
			}, 2000);
		}
		onPrepared();
	}
	/**カメラを解放して次のカメラに切り替える*/
	public void switchCamera() {
		// The release comes before the switch, so the subclass switches from a released camera.
		releaseCamera();
		switchToNextCamera();
	}

	public void reset() {
		outputPath = null;
		// releaseRecorder nulls the recorder, so the stopRecording that follows always takes its
		// failure path. It clears recordingStarted and, for a video recording that had started,
		// sends event 9 and state 1.
		releaseRecorder();
		stopRecording();
		releaseCamera();
		releaseAll();
	}

	/**
	 * Unlike reset, this leaves the MediaRecorder alone and drops only readiness, the captured
	 * frame and the camera; setState(0) notifies only if the state was not already 0.
	 */
	public void resetState() {
		readyFlag = false;
		recycleFrameBitmap();
		setState(0);
		releaseCamera();
	}

	protected void recycleFrameBitmap() {
		if (frameBitmap != null) {
			frameBitmap.recycle();
			frameBitmap = null;
		}
	}

	public boolean isReady() {
		return readyFlag;
	}

	/**
	 * Runs after createRecordingFile and before startRecording; a failure releases the recorder
	 * and sends event 9.
	 */
	protected boolean prepare() {
		try {
			recorder.prepare();
			return true;
		} catch (Exception e) {
			//fail
			releaseRecorder();
			notifyEvent(9, "録画を開始できません");
			LogWrapper.logDebug(e.getMessage());
			return false;
		}
	}

	/**
	 * Maps the display's Surface constant to degrees, with unknown values counted as 0. It returns
	 * true only when the result differs from the stored displayRotation, which is then updated.
	 */
	protected boolean updateRotation() {
		Display disp = ((Activity)context).getWindowManager().getDefaultDisplay();
		int rotation = 0;
		switch (disp.getRotation()) {
		case Surface.ROTATION_0:
			rotation = 0;
			break;
		case Surface.ROTATION_90:
			rotation = 90;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 270;
			break;
		}

		//回転方向が変わっていたら新しい方向をセット回転面変更trueを返す
		if (displayRotation != rotation) {
			displayRotation = rotation;
			return true;
		}
		return false;
	}

	/**
	 * Repeated values are dropped, so event 8 fires once per actual change, carrying the new state
	 * as an Integer.
	 */
	protected void setState(int value) {
		if (state != value) {
			state = value;
			notifyEvent(8, value);
		}
	}

	/**
	 * Each size is normalized before comparing; overlap is not checked. Examples of (size1,
	 * size2): (0,10)/(0,10) gives 0, (2,12)/(0,10) gives 3, (0,12)/(2,10) gives 2, (2,8)/(0,10)
	 * gives 2, (0,10)/(2,10) gives 1, (0,8)/(0,10) gives 1, (0,8)/(2,10) gives -1, and
	 * (20,30)/(0,10) gives 3.
	 */
	protected int compareRects(int width1,int height1,int width2,int height2) {
		int swap;
		if (height1 < width1) {
			swap = width1;
			width1 = height1;
			height1 = swap;
		}
		if (height2 < width2) {
			swap = width2;
			width2 = height2;
			height2 = swap;
		}
		// After the swaps, each width is the short side and each height the long side. The results
		// are: 0 equal; 3 first at least as large on both sides; 2 one side larger and the other
		// smaller; 1 one side equal and the other smaller; -1 both strictly smaller.
		if ((height1 == height2)&&(width1 == width2)) { return 0; }
		else if (height1 >= height2) {
			if (width1 >= width2) { return 3; }
			else {
				if (height1 > height2) { return 2; }
				return 1;
			}
		}
		else {
			if (width1 > width2) { return 2; }
			else if (width1 == width2) {
				return 1;
			}
			else { return -1; }
		}
	}

	/**
	 * Replaces frameBitmap with a decode of data that is reduced toward the fitted preview size;
	 * null data leaves frameBitmap null. The full-size decode made first is recycled before the
	 * sampled decode replaces it.
	 */
	protected void decodeFrame(byte[] data) {
		recycleFrameBitmap();
		if (data != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			frameBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			//縦横で交差したプレビュー画像とキャプチャ画像のアスペクト比が違う場合スケール計算の対象となる短辺を逆にする。
			//対象となる辺の長さを計算
			int jWidth = options.outWidth;
			int jHeight = options.outHeight;
			boolean fVertical = fittedHeight > fittedWidth;
			boolean pVertical = jHeight > jWidth;
			// fVertical ends up true when the fitted area and the image differ in orientation, and
			// each image side is then divided by the crossing fitted side. Example: a 4000x3000
			// image and a 1080x1440 fitted area differ, giving scales 4000/1440 = 2 and 3000/1080
			// = 2, so inSampleSize is 2.
			fVertical = (pVertical != fVertical);
			int min = fVertical?fittedWidth:fittedHeight;

			int iScaleW = options.outWidth/(fVertical?fittedHeight:fittedWidth);
			int iScaleH = options.outHeight/min;
			int iScale = Math.min(iScaleW, iScaleH);
			// Integer division gives 0 when the image is smaller than the fitted area; 1 means no
			// downsampling, and BitmapFactory rounds larger values down to a power of two.
			if (iScale == 0) { iScale = 1; }
			options.inJustDecodeBounds = false;
			options.inSampleSize = iScale;
			options.inPreferredConfig = PREVIEW_CONFIG;
			recycleFrameBitmap();
			frameBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			LogWrapper.logDebug("キャプチャ画像から撮影出力画像を生成するw"+frameBitmap.getWidth()
					+"h"+frameBitmap.getHeight()+"iScale"+iScale);
		}
	}

	/**
	 * Creates an empty .mp4 temp file, named from the current millisecond time, in a temp folder
	 * on external storage, then builds a new MediaRecorder that writes to it. If the file cannot
	 * be created, event 9 is sent and null is returned with the existing recorder left alone.
	 */
	protected File createRecordingFile(RecorderConfigurer configurer) {

		//録画ファイルの保存先
		File root = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "temp");
		if (!root.exists()) {
			root.mkdir();
		}
		String ts = String.valueOf(System.currentTimeMillis());
		File output = null;
		try {
			output = File.createTempFile(ts, ".mp4", root);
		} catch (Exception e) {
			notifyEvent(9, "録画を開始できません");
			LogWrapper.logDebug(e.getMessage());
		}
		if (output != null) {
			// Any previous recorder is stopped and released first, so only one is held.
			if (recorder != null) { releaseRecorder(); }
			recorder = new MediaRecorder();
			if (configurer != null) {
				configurer.configure(recorder);
			}
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// The high-quality profile serves as a base whose size, codecs, rates and container
			// are overridden, so the video frame size follows the preview size.
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

			profile.videoFrameWidth = previewWidth;
			profile.videoFrameHeight = previewHeight;
			//AAC
			profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
			//音声サンプリング周波数
			profile.audioSampleRate = 22050;
			//H264
			profile.videoCodec = MediaRecorder.VideoEncoder.H264;
			//フレームレート
			profile.videoFrameRate = 30;
			//MPEG_4出力
			profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;

			recorder.setProfile(profile);
			recorder.setOutputFile(output.getAbsolutePath());
			//最大60秒
			recorder.setMaxDuration(60 * 1000);
			//16M
			recorder.setMaxFileSize(16 * 1024 * 1024);

			//センサー方向と画面回転の差分
			int directionOffset = sensorOrientation - displayRotation;
			if (directionOffset < 0) {
				directionOffset += 360;
			}
			recorder.setOrientationHint(directionOffset);
		}
		return output;
	}

	public boolean hasBothCameras() {
		return hasBothCameras;
	}

	/**
	 * Stores the container and the layout size that calculateSize reads, then sets state 0 (which
	 * notifies only when the state was non-zero) and starts the camera.
	 */
	public void initialize(
			RelativeLayout container, int w, int h, boolean videoMode) {
		this.container = container;
		layoutWidth = w;
		layoutHeight = h;
		this.videoMode = videoMode;
		new DeviceSizeUtil(context).getDensity();
		setState(0);
		startCamera();
	}

	public Matrix getMatrix() {
		return transformMatrix;
	}

	/**
	 * Pass true for the fitted height and false for the fitted width.
	 */
	public int getFittedSize(boolean h) {
		return h?fittedHeight:fittedWidth;
	}

	public int getState() {
		return state;
	}

	protected void notifyEvent(int event, Object arg) {
		if (eventListener != null) {
			eventListener.onEvent(event,arg);
		}
	}

}
