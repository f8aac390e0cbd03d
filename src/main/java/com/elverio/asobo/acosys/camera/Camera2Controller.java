/*
 * Drives a camera through the camera2 API for the recorder base class. It lists the front and back
 * cameras, builds a preview view that handles pinch zoom and taps, opens the selected device on a
 * background handler thread, and starts a repeating preview session. A still capture moves through
 * the stages kept in captureState: focus trigger (1), an optional auto-exposure precapture (2),
 * and a still request into a JPEG ImageReader (3). An AsyncTask then decodes the image, works out
 * its rotation and reports the result on the main thread (4). cameraLock orders opening against
 * closing, and previewReadyFlags holds off opening until both onPrepared has run and the surface
 * is ready.
 */
package com.elverio.asobo.acosys.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.util.CommonEvents;
import com.elverio.asobo.acosys.view.GestureTextureView;
import com.elverio.util.LogWrapper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the device, session, request builder, image reader and background thread as shared fields.
 * Callbacks on backgroundHandler and runnables posted to mainHandler both read and write these
 * fields, and captureState decides how each capture result is handled.
 */
@SuppressLint("NewApi")
public class Camera2Controller extends CameraRecorder {

    /**
     * TextureViewコントローラ
     */
    protected GestureTextureView previewView;

    /**
     * 列挙されたカメラデバイス
     */
    protected List<String> cameraIds;

    /**
     * CaptureSession.
     */
    protected CameraCaptureSession captureSession;

    /**
     * A reference to the opened {@link CameraDevice}.
     */
    protected CameraDevice cameraDevice;

    /**
     *  静止画モード用
     */
    protected ImageReader imageReader;

    /**
     * CaptureRequestBuilder.
     */
    protected CaptureRequest.Builder captureRequestBuilder;

    /**
     * A {@link Semaphore} to prevent the app from exiting before closing the camera.
     */
    protected Semaphore cameraLock = new Semaphore(1);

    /**
     * 現在のキャプチャーモード
     * <p>0:プレビュー中</p>
     * <p>1:イベントリスナ/フォーカス中</p>
     * <p>2:露光最中</p>
     * <p>3:静止画キャプチャ中</p>
     * <p>4:画像取得完了</p>
     */
    protected int captureState;

    /**
     * カメラのオープン待ち
     */
    protected boolean cameraPending;

    /**
     * A {@link Handler} for running tasks in the background.
     */
    protected Handler backgroundHandler;

    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    protected HandlerThread backgroundThread;

    /**
     * カメラセンサーの幅、高さ
     */
    protected int sensorWidth, sensorHeight;

    /**
     * 拡大率MAX
     */
    protected float maxZoom;

    /**
     * クロップ最低値
     */
    protected int minCropWidth, minCropHeight;

    /**
     * 静止画保存先
     */
    protected File outputFile;

    /**
     * クロップ領域
     */
    protected Rect cropRegion;

    /**
     * 最後に選択されたカメラIndex
     */
    protected int lastCameraIndex = -100;

    /**
     * メインスレッド
     */
    protected Handler mainHandler;

    /**
     * Registered on backgroundHandler when the reader is built in setUpCameraOutputs. For each
     * image it starts a new PhotoSaveTask, so the JPEG is decoded off the camera callback thread.
     */
    protected ImageReader.OnImageAvailableListener imageListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    PhotoSaveTask task = new PhotoSaveTask(reader);
                    task.execute();
                }
            };

    /**
     * Reads the newest JPEG from the reader and decodes it into frameBitmap through the inherited
     * decodeFrame. It then builds transformMatrix from the sensor and display angles and hands the
     * bitmap to the main thread.
     */
    private class PhotoSaveTask extends AsyncTask<String, Void, Bitmap> {
        ImageReader reader;
        public PhotoSaveTask(ImageReader reader) {
            this.reader = reader;
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            // The reader is created with maxImages 1, so there is at most one image to acquire,
            // and it is closed again right after its bytes are copied out.
            Image image = reader.acquireLatestImage();
            ByteBuffer buf = image.getPlanes()[0].getBuffer();
            byte[] binary = new byte[buf.remaining()];
            buf.get(binary);
            // フレームビットマップに格納
            decodeFrame(binary);
            image.close();
            transformMatrix = new Matrix();
            // 角度計算：センサーの向きと画面の回転の差、フロントカメラは縦横で180度補正
            float angle = sensorOrientation - displayRotation;
            if (frontCamera && (displayRotation == 90 || displayRotation == 270))  {
                angle += 180F;
            }
            // 角度を適用
            transformMatrix.postRotate(angle);
            // Set on the worker thread before posting, so any capture result that arrives later
            // falls into case 4 of processResult, which does nothing.
            captureState = 4;
            // notifyEvent and setState are posted so they run on the thread that owns mainHandler
            // rather than on the AsyncTask worker.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(3,frameBitmap);
                    setState(4);
                }
            });
            // The bitmap has already been handed over by the posted runnable; onPostExecute only
            // calls through to the superclass.
            return frameBitmap;
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }
    }

    /**
     * One callback is shared by the repeating preview, the focus and precapture triggers, and the
     * still request, and it runs on backgroundHandler. Results only move the capture forward while
     * captureState is 1 or 2.
     */
    protected CameraCaptureSession.CaptureCallback captureCallback
            = new CameraCaptureSession.CaptureCallback() {
        private void processResult(CaptureResult result) {
            Integer AFstate;
            MeteringRectangle[] afRegions;
            Rect crop;
            Integer AEstate;
            // States 0, 3 and 4 ignore results. State 1 waits for focus to settle, and state 2
            // waits for the precapture metering to finish.
            switch (captureState) {
                case 0:
                    break;
                case 1:
                    // オートフォーカス完了待ち
                    AFstate = result.get(CaptureResult.CONTROL_AF_STATE);
                    LogWrapper.logDebug("イベントリスナ/フォーカス中" + captureState + "state" + AFstate);
                    // A null AF state means the device reports no autofocus, so it counts as done,
                    // as do the locked and inactive states. Any other state, such as scanning,
                    // leaves captureState at 1 and waits for the next result.
                    if ((AFstate == null)
                            || (AFstate == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED)
                            || (AFstate == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)
                            || (AFstate == CameraMetadata.CONTROL_AF_STATE_INACTIVE)) {
                        // 露光待ち
                        AEstate = result.get(CaptureResult.CONTROL_AE_STATE);
                        afRegions = result.get(CaptureResult.CONTROL_AF_REGIONS);
                        crop = result.get(CaptureResult.SCALER_CROP_REGION);
                        LogWrapper.logDebug("フォーカス完了" + captureState + "state" + AEstate
                                + afRegions+"crop" + AEstate + crop);
                        // If exposure is already converged, inactive or unreported, the still is
                        // taken at once. Otherwise runPrecapture starts metering and moves the
                        // state to 2.
                        if ((AEstate == null)
                                || (AEstate == CameraMetadata.CONTROL_AE_STATE_CONVERGED)
                                || (AEstate == CameraMetadata.CONTROL_AE_STATE_INACTIVE)) {
                            LogWrapper.logDebug("自動露光機能なし");
                            // 露光待ちが必要ない場合
                            captureState = 3;
                            captureStillImage();
                        } else {
                            runPrecapture();
                            LogWrapper.logDebug("自動露光機能あり");
                        }
                    }
                    break;
                case 2:
                    // プレキャプチャ完了待ち
                    AEstate = result.get(CaptureResult.CONTROL_AE_STATE);
                    // FLASH_REQUIRED is accepted as finished as well, so the capture goes ahead
                    // and the auto-flash AE mode set in captureStillImage decides whether to fire.
                    if ((AEstate == null)
                            || (AEstate == CameraMetadata.CONTROL_AE_STATE_CONVERGED)
                            || (AEstate == CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED)) {
                        captureState = 3;
                        captureStillImage();
                    }
                    break;
                case 3:
                    LogWrapper.logDebug("静止画キャプチャ処理中");
                    break;
                case 4:
                    break;
            }
        }
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            // Total results and partial results (below) both pass through processResult, so a
            // state change fires on whichever of them first shows the awaited AF or AE state.
            processResult(result);
        }
        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
            processResult(partialResult);
        }
    };

    /**
     * The no-argument Handler binds to the looper of the calling thread, so mainHandler only posts
     * to the UI thread when the controller is built on it.
     */
    public Camera2Controller(Context context, CommonEvents.CommonEventListener listener) {
        super(context, listener);
        mainHandler = new Handler();
    }

    /**
     * Builds a separate still request aimed only at the reader surface. It copies cropRegion so
     * the current zoom also applies to the photo, and sets JPEG orientation to 0; the rotation
     * angle is worked out afterwards in PhotoSaveTask.
     */
    private void captureStillImage() {
        if (cameraDevice == null) {
            return;
        }
        boolean captureSucceeded = false;
        try {
            // 画像をキャプチャ
            CaptureRequest.Builder captureBuilder
                    = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            int mode = captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION,cropRegion);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);
            // The repeating preview is stopped before the still request is sent. On success,
            // preview is not restarted here.
            captureSession.stopRepeating();
            // The inner try covers only the capture call, and the outer catch covers building the
            // request and stopping the repeat. Each path posts an error event, returns to state 1
            // and sets readyFlag.
            try {
                captureSession.capture(captureBuilder.build(), captureCallback, backgroundHandler);
                captureSucceeded = true;
            } catch (Exception e) {
                LogWrapper.logError(e.getMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyEvent(9, "画像をキャプチャできません。(2)");
                        setState(1);
                        readyFlag = true;
                    }
                });
            }
        } catch (Exception e) {
            LogWrapper.logError(e.getMessage());
            LogWrapper.logError(e.getMessage());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(9, "画像をキャプチャできません。");
                    setState(1);
                    readyFlag = true;
                }
            });
        }
        // キャプチャできなかった場合はプレビューに戻す
        if (!captureSucceeded) {
            startPreviewRepeating();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(1, frameBitmap);
                }
            });
        }
    }

    /**
     * First sends a one-shot request that cancels any AF lock and resets the precapture trigger to
     * idle. The trigger is then set back to IDLE before the repeating request is built, so the
     * cancel is not repeated on every preview frame.
     */
    private void startPreviewRepeating() {
        try {
            // オートフォーカスロックをしていた場合、解除を命令する
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            // 自動露出をオートフラッシュに設定
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            captureSession.capture(captureRequestBuilder.build(), captureCallback, backgroundHandler);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // 状態をプレビュー中に戻す
            captureState = 0;
            CaptureRequest captureRequest = captureRequestBuilder.build();
            captureSession.setRepeatingRequest(captureRequest, captureCallback,
                    backgroundHandler);
        } catch (Exception err) {
            LogWrapper.logError(err.getMessage());
        }
    }

    @Override
    protected void releaseCamera() {
        // The recorder is released before closeCamera takes the lock and tears down the device and
        // session; state 5 is set afterwards.
        LogWrapper.logDebug("ストップカメラ");
        outputFile = null;
        // 録画機能を停止
        releaseRecorder();
        closeCamera();
        setState(5);
    }

    @Override
    protected int[] getSurfaceSize() {
        // Depends on previewView, which closeCamera sets to null, so this is only meaningful while
        // a preview view exists.
        return new int[]{previewView.getWidth(),previewView.getHeight()};
    }

    @Override
    public PointF getTouchOffset() {
        return touchPoint;
    }

    @Override
    public boolean isTapFocusSupported() {
        // Tap focus counts as supported when the camera allows at least one AF metering region. An
        // access failure while reading the characteristics returns false.
        CameraManager manager = (CameraManager) context.getSystemService((Context.CAMERA_SERVICE));
        boolean enable = false;
        try {
            CameraCharacteristics characteristics
                    = manager.getCameraCharacteristics(cameraIds.get(cameraIndex));
            enable = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) != 0;
        } catch (CameraAccessException err) {
            return enable;
        }
        LogWrapper.logDebug("フォーカスエリア設定"+enable);
        return enable;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void focusAt(float dx, float dy) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = null;
        try {
            characteristics = manager.
                    getCameraCharacteristics(cameraIds.get(cameraIndex));
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        for (MeteringRectangle rect : captureRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS)) {
            LogWrapper.logDebug("現在のMeteringRectangleデータ取得：" + rect.getX() + "x"
                    + rect.getY() + "y" + rect.getWidth() + "w" + rect.getHeight() + "h"
                    + rect.getMeteringWeight() + "weight");
        }
        Rect cropRect = captureRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        int left = cropRect.left;
        int top = cropRect.top;
        int cx = cropRect.centerX();
        int cy = cropRect.centerY();
        float ex = cropRect.exactCenterX();
        float ey = cropRect.exactCenterY();
        int width = cropRect.width();
        int height = cropRect.height();
        LogWrapper.logDebug("現在のCropRegion（ズーム）データ取得："
                + left + "l" + top + "t" + width + "w" + height + "h"
                + cx + "cx" + cy + "cy" + ex + "ex" + ey + "ey"
        );
        // diff is the side length, in sensor pixels, of the square metering region built below.
        int diff = 100;
        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int activeW = rect.width();
        int activeH = rect.height();
        int previewW = previewView.getWidth();
        int previewH = previewView.getHeight();
        // タップ位置をセンサー座標に変換（プレビューは90度回転している）
        float tapX = left + (dy * activeW / previewH  * width / activeW);
        float tapY = top + ((activeH - dx * activeH / previewW) * height / activeH);
        // The metering square is diff pixels on each side and centred on the tap, but its origin
        // is kept at 0 or more near the top and left edges. With the example
        // above it starts at (1950, 1450) and is 100x100 with weight 1.
        int rectX = Math.max(0, (int)(tapX - diff / 2));
        int rectY = Math.max(0, (int)(tapY - diff / 2));
        LogWrapper.logDebug("アクティブピクセルエリアと他パラメータ："
                + rectX + "l" + rectY + "t" + diff + "w" + diff + "h"
                + activeW + "activeW" + activeH + "activeH1weight"
                + tapX + "tapX" + tapY + "tapY"
        );
        // The START trigger stays in the shared builder after this request. startPreviewRepeating
        // later replaces it with CANCEL and then IDLE.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        MeteringRectangle[] meta =
                new MeteringRectangle[]{
                        new MeteringRectangle(
                                rectX,
                                rectY,
                                diff,
                                diff,
                                1)
                };
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meta);
        for (MeteringRectangle mrect : captureRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS)) {
            int axx = mrect.getX();
            int axy = mrect.getY();
            int aw = mrect.getWidth();
            int ah = mrect.getHeight();
            int aweight = mrect.getMeteringWeight();
            Rect af = mrect.getRect();
            LogWrapper.logDebug("設定後のMeteringRectangleデータ取得：" + axx + "x" + axy
                    + "y" + aw + "w" + ah + "h" + aweight + "weight"
                    + af.left + "レフト" + af.top + "トップ");
        }
        // Set before the request is sent so the first result it produces is read as focus
        // progress.
        captureState = 1;
        CaptureRequest request = captureRequestBuilder.build();
        try {
            captureSession.capture(request, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            LogWrapper.logError(e.getMessage());
            notifyEvent(9,"フォーカスをロックできません。");
            setState(1);
            readyFlag = true;
        }
    }

    @Override
    protected void releaseAll() {
        // After this, mainHandler and the id list are gone, so the controller needs init and a new
        // handler before it can post again.
        mainHandler = null;
        if (cameraIds != null) {
            cameraIds.clear();
            cameraIds = null;
        }
    }

    @Override
    protected void startCapture() {
        lockFocus();
    }

    @Override
    protected void switchToNextCamera() {
        // Wraps around: with two listed cameras, index 1 advances to 0. onPrepared then releases
        // the open device and reopens with the new index.
        cameraIndex++;
        if (cameraIndex >= cameraIds.size()) {
            cameraIndex = 0;
        }
        onPrepared();
    }

    @Override
    protected void init() {
        // 利用可能なカメラを列挙する
        CameraManager manager = (CameraManager) context.getSystemService((Context.CAMERA_SERVICE));
        String[] allIds = null;
        try {
            allIds = manager.getCameraIdList();
        } catch (Exception err) {
            LogWrapper.logDebug(err.getMessage());
        }
        // If the list cannot be read, cameraIds stays as it was and cameraIndex is unchanged.
        if (allIds == null) {
            return;
        }
        // cameraIndex becomes the index in cameraIds of the first back-facing camera, or 0 when
        // there is none. Only back and front lenses are listed; all others are skipped.
        cameraIndex= -1;
        cameraIds = new ArrayList<>();
        for (String id : allIds) {
            CameraCharacteristics characteristics = null;
            try {
                characteristics = manager.getCameraCharacteristics(id);
            } catch (Exception err) {
                LogWrapper.logDebug(err.getMessage());
            }
            if (characteristics == null) {
                continue;
            }
            // Only lenses with a readable facing value reach this point, because cameras whose
            // characteristics could not be read were skipped above.
            int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                if (cameraIndex < 0) {
                    cameraIndex=cameraIds.size();
                }
            } else if (facing != CameraCharacteristics.LENS_FACING_FRONT) {
                continue;
            }
            cameraIds.add(id);
        }
        if (cameraIndex < 0) {
            cameraIndex = 0;
        }
        // Set whenever at least two lenses were listed, which includes the case of two back-facing
        // cameras.
        if (cameraIds.size() >= 2) {
            hasBothCameras  = true;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected File getOutputFile() {
        return outputFile;
    }

    /**
     * カメラの利用準備
     */
    @Override
    protected void startCamera() {
        // Builds a fresh view on every call, because closeCamera removes the old one and sets
        // previewView to null.
        LogWrapper.logDebug("カメラサーフェス準備");
        previewView = new GestureTextureView(context);
        // ピンチズーム設定
        previewView.setOnZoomListener(new GestureTextureView.OnZoomListener() {
            @Override
            public void onZoom(float scale,int status) {
                // Pinch zoom is applied only while state is 1 and captureState is 0, that is,
                // while the preview is idle between captures.
                if ((state == 1) && (captureState==0)) {
                    handleZoom(scale, status);
                }
            }
        });
        // タップフォーカス設定
        previewView.setOnTapListener(new GestureTextureView.OnTapListener() {
            @Override
            public void onTap(float x, float y) {
                LogWrapper.logDebug("m_iState" + state);
                if ((state==1) && (captureState==0)) {
                    // The tap point is kept in touchPoint, which getTouchOffset returns, and state
                    // 7 is set. As with zoom, taps made outside the idle preview are dropped.
                    touchPoint = new PointF(x, y);
                    setState(7);
                }
            }
        });
        // The listener is attached before the view is added to the container, so the
        // surface-available callback cannot be missed.
        previewView.setSurfaceTextureListener(surfaceTextureListener);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(previewView,params);
    }

    /**
     * 準備完了フラグを立て、サーフェスが利用可能ならカメラを開く
     */
    @Override
    protected void onPrepared() {
        // releaseCamera ends in closeCamera, which sets previewView to null. So after a release
        // this path always builds a new view below, and opening waits for its surface callback.
        if (cameraDevice != null) {
            releaseCamera();
        }
        // previewReadyFlags is used here as a pair of bit flags: bit 1 means this method has run,
        // and bit 2 means the preview surface has become available. The camera is opened only once
        // both are set, whichever arrives last.
        previewReadyFlags |= 1;
        TextureView view = previewView;
        if (view == null) {
            startCamera();
        } else if (view.isAvailable()) {
            // If the view already has a surface, the camera is opened directly, since no further
            // availability callback will come.
            openCamera(previewView.getWidth(), previewView.getHeight());
        }
    }

    /**
     * Callback object for the {@link TextureView}.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener
            = new TextureView.SurfaceTextureListener() {
        // サーフェス使用可能
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Opening requires the value to be exactly 3. If only bit 2 is set, the open is left
            // to onPrepared once it runs.
            previewReadyFlags |= 2;
            // 準備完了とサーフェス使用可能の両方が揃った場合のみ、カメラを開く
            if (previewReadyFlags == 3) {
                openCamera(width, height);
            }
        }

        // サーフェス破棄
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the view release the SurfaceTexture itself.
            return true;
        }

        // サーフェスのサイズ変更
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // Rebuilds the preview matrix for the new size, using the preview size and rotation
            // recorded in setUpCameraOutputs.
            configureTransform(width, height);
        }

        // サーフェスの更新
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Runs on backgroundHandler, which openCamera passes to the camera manager. The lock taken in
     * openCamera is released by onOpened, or here when the device never opened.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        //Called when the camera is disconnected.
        @Override
        public void onDisconnected(CameraDevice camera) {
            // A null cameraDevice means onOpened never ran, so the lock from openCamera is still
            // held and must be released here. Otherwise onOpened already released it.
            if (cameraDevice == null) {
                cameraLock.release();
            }
            camera.close();
            cameraDevice = null;
        }
        //  CameraDevice client encounters an error.
        @Override
        public void onError(CameraDevice camera, int error) {
            if (cameraDevice == null) {
                cameraLock.release();
            }
            camera.close();
            cameraDevice = null;
            // Errors are reported only while an open is pending. cameraPending is cleared by
            // onOpened and by closeCamera.
            if (cameraPending) {
                final String errorCode = String.valueOf(error);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyEvent(9,"カメラを使用できません。("+errorCode+")");
                    }
                });
            }
        }

        //Called when the camera device has finished opening.
        @Override
        public void onOpened(CameraDevice camera) {
            cameraPending = false;
            cameraLock.release();
            cameraDevice = camera;
            // プレビューセッションを作成する
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    createPreviewSession();
                }
            }, 200);
        }
    };
    /**
     * Sets up member variables related to camera.
     */
    protected boolean setUpCameraOutputs() {
        updateRotation();
        String id = cameraIds.get(cameraIndex);
        CameraManager manager = (CameraManager) context.getSystemService((Context.CAMERA_SERVICE));
        CameraCharacteristics characteristics = null;
        try {
            LogWrapper.logDebug("プレビュー画像・撮影・表示サイズを決定する" + cameraIndex);
            characteristics = manager.getCameraCharacteristics(id);
            // -100 marks that no camera has been set up yet. Zoom limits, crop and the zoom offset
            // zoomValue are reset only when the camera changes, so reopening the same camera
            // keeps the zoom. Example: active array 4000x3000 and max digital zoom 4 give a
            // minimum crop of 1000x750.
            if ((lastCameraIndex == -100)||(cameraIndex != lastCameraIndex )) {
                maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                sensorWidth = sensorRect.width();
                sensorHeight = sensorRect.height();
                minCropWidth = (int) (sensorWidth / maxZoom);
                minCropHeight = (minCropWidth * sensorHeight) / sensorWidth;
                zoomValue=0;
                cropRegion = new Rect(0, 0, sensorRect.width(), sensorRect.height());
            }
            lastCameraIndex = cameraIndex;
            LogWrapper.logDebug("レクタングル"+cropRegion);
            LogWrapper.logDebug( "ズームMAX："+  maxZoom + "カメラセンサーW：" + sensorWidth+"、カメラセンサーH：" + sensorHeight +"最小W"+ minCropWidth + "、最小H"+ minCropHeight);
            LogWrapper.logDebug(cropRegion+ "ズームMAX："+  maxZoom + "カメラセンサーW：" + sensorWidth+"、カメラセンサーH：" + sensorHeight +"最小W"+ minCropWidth + "、最小H"+ minCropHeight);
        } catch (Exception err) {
            LogWrapper.logDebug(err.getMessage());
        }
        // These defaults stay in place when the characteristics could not be read.
        frontCamera = false;
        sensorOrientation = 0;
        if (characteristics != null) {
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                frontCamera = true;
            }
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        }
        StreamConfigurationMap map = getStreamConfigMap(id);
        // Without a stream map, both capture and preview fall back to the layout size.
        int captureWidth = layoutWidth;
        int captureHeight = layoutHeight;
        if (map != null) {
            // 静止画
            // 現在のImageFormatで最大のチェックを行う
            Size[] allSizes = map.getOutputSizes(ImageFormat.JPEG);
            // The still size is the largest JPEG output, and the preview is then picked to match
            // its aspect ratio.
            Size largestJpeg =  chooseLargestSize(Arrays.asList(allSizes));
            captureWidth = largestJpeg.getWidth();
            captureHeight = largestJpeg.getHeight();
            // プレビューサイズ指定（マルチ指定可能）
            Size[] sizes;
            // 録画中？
            if (videoMode) {
                // In video mode, preview sizes come from the sizes supported for MediaRecorder
                // output instead of SurfaceTexture output.
                sizes = map.getOutputSizes(MediaRecorder.class);
            } else {
                sizes = map.getOutputSizes(SurfaceTexture.class);
            }
            Size smartSize = chooseBestSize(Arrays.asList(sizes), largestJpeg);
            previewWidth = smartSize.getWidth();
            previewHeight = smartSize.getHeight();
        } else {
            previewWidth = captureWidth;
            previewHeight = captureHeight;
        }
        // 静止画
        if (!videoMode) {
            //ImageReader
            imageReader = ImageReader.newInstance(captureWidth, captureHeight,
                    ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
        } else {
            // 動画機能のセットアップ
            if (recorder == null) {
                // A recorder is built only when none exists, with the camera surface as its video
                // source, and the output file comes from createRecordingFile.
                RecorderConfigurer configurer = new RecorderConfigurer() {
                    @Override
                    public void configure(MediaRecorder recorder) {
                        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    }
                };
                outputFile=createRecordingFile(configurer);
                // When prepare fails, the file is deleted and the recorder released, and the false
                // return makes openCamera stop before opening the device.
                if (!prepare()) {
                    outputFile.delete();
                    outputFile = null;
                    releaseRecorder();
                    notifyEvent(9,"録画機能は使用できません。");
                    return false;
                }
            }
        }
        // The picture size is taken from the preview size, not from the JPEG size chosen above.
        pictureWidth = previewWidth;
        pictureHeight = previewHeight;

        // 表示サイズ・位置設定
        calculateSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fittedWidth, fittedHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        LogWrapper.logDebug("テキスチャw"+fittedWidth+"h"+fittedHeight);
        previewView.setLayoutParams(params);
        setState(1);
        return true;
    }

    /**
     * Keeps only sizes whose height equals width scaled by the JPEG aspect, using integer
     * division. With JPEG 4000x3000, 1920x1440 passes (3000*1920/4000 = 1440) but 1920x1080 does
     * not. Matching sizes for which compareRects against the layout returns 3 compete for
     * bestSize; the rest compete for smartSize.
     */
    protected Size chooseBestSize(List<Size> sizes, Size largestJpeg) {
        Size bestSize = null, smartSize = null;
        int width, height, diffRatio, compRatio;
        for (Size size : sizes) {
            width = size.getWidth();
            height = size.getHeight();
            diffRatio = largestJpeg.getHeight() * width / largestJpeg.getWidth();
            if (height!=diffRatio) {
                continue;
            }
            compRatio = compareRects(width, height, layoutWidth, layoutHeight);
            if (compRatio == 3) {
                if ((bestSize != null) && (compareRects(width, height, bestSize.getWidth(), bestSize.getHeight())>1)) {
                    continue;
                }
                bestSize = size;
            } else {
                if ((smartSize != null) && (compareRects(width,height,smartSize.getWidth(), smartSize.getHeight())!=3)) {
                    continue;
                }
                smartSize = size;
            }
        }
        // Falls back to smartSize, then to the first listed size whatever its aspect ratio. An
        // empty list reaches sizes.get(0) and throws.
        if (bestSize == null) {
            if (smartSize != null) {
                bestSize = smartSize;
            } else {
                bestSize = sizes.get(0);
            }
        }
        return bestSize;
    }

    /**
     * Each size replaces the current candidate only when compareRects with it returns 3. The first
     * size always seeds the candidate, and an empty list returns null.
     */
    protected Size chooseLargestSize(List<Size> sizes) {
        int width, height;
        Size largestJpeg=null;
        for (Size size : sizes) {
            width = size.getWidth();
            height = size.getHeight();
            if ((largestJpeg!=null) && (compareRects(width, height,largestJpeg.getWidth(),largestJpeg.getHeight())!=3)) {
                continue;
            }
            largestJpeg = size;
        }
        return largestJpeg;
    }
    /**
     * Returns null for a null id or when the characteristics cannot be read; setUpCameraOutputs
     * then uses the layout size.
     */
    protected StreamConfigurationMap getStreamConfigMap(String cameraId) {
        StreamConfigurationMap map = null;
        CameraCharacteristics characteristics = null;
        if (cameraId == null) {
            return null;
        }
        CameraManager manager = (CameraManager) context.getSystemService((Context.CAMERA_SERVICE));
        try {
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (Exception err) {
            LogWrapper.logDebug(err.getMessage());
        }
        if (characteristics == null) {
            return null;
        }
        map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        return map;
    }

    /**
     * Lock the focus as the first step for a still image capture.
     */
    protected void lockFocus() {
        // The AF start trigger and state 1 start the chain in captureCallback. A failure is
        // reported on the calling thread, which then returns to state 1 with readyFlag set.
        try {
            // オートフォーカス設定
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureState = 1;
            CaptureRequest request = captureRequestBuilder.build();
            captureSession.capture(request, captureCallback, backgroundHandler);
        } catch (Exception err) {
            LogWrapper.logError(err.getMessage());
            notifyEvent(9, "フォーカスをロックできません。");
            setState(1);
            readyFlag = true;
        }
    }
    /**
     * Opens the camera specified by {@link #cameraIds}.
     */
    protected void openCamera(int width, int height) {
        // setUpCameraOutputs runs on every call, even when a device is already open; in that case
        // the method returns after setting cameraPending.
        LogWrapper.logDebug("オープンカメラ");
        if (!setUpCameraOutputs()) {
            return;
        }
        cameraPending=true;
        if (cameraDevice != null) {
            return;
        }
        CameraManager manager = (CameraManager) context.getSystemService((Context.CAMERA_SERVICE));
        try {
            // カメラのロックを最大2.5秒待つ
            if (cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                try {
                    // The background thread is started lazily, because closeCamera stops it and
                    // sets it to null.
                    if (backgroundThread == null) {
                        startBackgroundThread();
                    }
                    manager.openCamera(cameraIds.get(cameraIndex), cameraStateCallback, backgroundHandler);
                } catch (Exception err) {
                    // The lock is released before rethrowing, because no state callback will come
                    // to release it when openCamera itself fails.
                    cameraLock.release();
                    throw err;
                }
            }
        } catch (Exception err) {
            LogWrapper.logError(err.getMessage());
            notifyEvent(9,"カメラを使用できません。");
        }
    }

    /**
     * Runs the precapture sequence for auto exposure.
     */
    protected void runPrecapture() {
        // The START trigger stays in the shared builder until startPreviewRepeating sets the
        // trigger back to IDLE.
        try {
            // This is how to tell the camera to trigger.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #captureCallback to wait for the precapture sequence to be set.
            captureState = 2;
            CaptureRequest request = captureRequestBuilder.build();
            captureSession.capture(request, captureCallback, backgroundHandler);
        } catch (Exception err) {
            LogWrapper.logError(err.getMessage());
            LogWrapper.logError(err.getMessage());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(9, "フォーカス処理でエラーが発生しました。");
                }
            });
        }
    }

    /**
     * Runs 200 ms after onOpened, on the background thread. The session gets two outputs: the
     * preview surface, plus either the recorder surface or the image reader surface.
     */
    protected void createPreviewSession() {
        CaptureRequest.Builder builder ;
        List<Surface> targets;
        try {
            SurfaceTexture texture = previewView.getSurfaceTexture();
            // One exact preview size, 4656x3496, is replaced by a 2160x3840 buffer before the
            // texture is sized.
            if ((previewWidth == 4656) && (previewHeight == 3496)) {
                previewHeight = 3840;
                previewWidth = 2160;
            }
            texture.setDefaultBufferSize(previewWidth, previewHeight);
            // リクエストの出力先を定義（対象設定）
            Surface previewSurface = new Surface(texture);
            targets = new ArrayList<>();
            // プレビュー用
            targets.add(previewSurface);
            Surface captureSurface;
            // In video mode the repeating request targets both preview and recorder. In still mode
            // it targets only the preview, and the reader receives frames only from the still
            // request in captureStillImage.
            if ((videoMode) && (recorder != null)){
                captureRequestBuilder
                        = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                captureRequestBuilder.addTarget(previewSurface);
                // 動画用
                captureSurface = recorder.getSurface();
                captureRequestBuilder.addTarget(captureSurface);
            } else {
                captureRequestBuilder
                        = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // Reapplying cropRegion keeps the current zoom when a session is rebuilt on the
                // same camera.
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION,cropRegion);
                captureRequestBuilder.addTarget(previewSurface);
                captureSurface = imageReader.getSurface();
            }
            targets.add(captureSurface);
            cameraDevice.createCaptureSession(targets, sessionStateCallback, backgroundHandler);
        } catch (Exception err) {
            LogWrapper.logError(err.getMessage());
            notifyEvent(9,"プレビューを開始できません。");
        }
    }
    /**
     * <p>The state of the camera is reset by this.</p>
     * Closes the current {@link CameraDevice}.
     */
    protected void closeCamera() {
        // The lock is held while everything is torn down, so this waits for any pending open to
        // release it first. The view is removed afterwards, so the next onPrepared builds a new
        // one.
        LogWrapper.logDebug("クローズカメラ");
        cameraPending = false;
        try {
            cameraLock.acquire();
            // The background thread is quit and joined next, so no capture or image callback runs
            // while the objects below are closed.
            stopBackgroundThread();
            // After this, handleZoom, lockFocus and focusAt have no builder to use until
            // createPreviewSession makes a new one.
            captureRequestBuilder = null;
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception err) {
            LogWrapper.logError(err.getMessage());
        } finally {
            cameraLock.release();
        }
        if (previewView != null) {
            if (container != null) {
                container.removeView(previewView);
            }
            previewView = null;
        }
    }

    /**
     * Starts a background thread and its {@link Handler}.
     */
    protected void startBackgroundThread() {
        // スレッド生成
        backgroundThread = new HandlerThread("CameraBackground");
        // The thread must be started before getLooper is called, and backgroundHandler is what
        // every session, capture and reader callback is posted to.
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * キャプチャ_繰り返しQuery
     */
    protected void startRepeatingCapture() {
        // CaptureRequest.Builderをsessionにセットする。リピート再生
        try {
            // captureState returns to 0 only after setRepeatingRequest succeeds. A failure is
            // posted to the main thread.
            CaptureRequest request = captureRequestBuilder.build();
            captureSession.setRepeatingRequest(request, captureCallback, backgroundHandler);
            captureState = 0;
        } catch (Exception err) {
            LogWrapper.logError(err.getMessage());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(9,"カメラセッションを開始できません。");
                }
            });
        }
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    protected void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }
        // quitSafely lets messages already queued on the looper run before it exits, and join
        // waits for that. If the join is interrupted, both fields stay set.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (Exception err) {
            LogWrapper.logError(err.getMessage());
        }
    }

    CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {

        //プレビューを開始
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            // A session configured after the device was closed is ignored.
            if(cameraDevice == null){
                return;
            }
            captureSession = cameraCaptureSession;
            try{
                // Video sessions use CONTROL_MODE_AUTO. Still sessions use continuous-picture AF
                // and auto-flash AE, which the still request repeats.
                if ((videoMode) &&( recorder != null)) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                }
                // This callback runs on the background looper, so the repeating request starts 100
                // ms later on that thread.
                Handler h = new Handler();
                h.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        startRepeatingCapture();
                    }
                }, 100);
            }catch (Exception err){
                LogWrapper.logError(err.getMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyEvent(9,"カメラセッションを開始できません。");
                    }
                });
            }
        }
        //セッション設定エラー
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(9,"カメラを使用できません。");
                }
            });
        }
    };

    protected void handleZoom(float scale, int status) {
        // status 1 starts a pinch and records its scale as the baseline. 2 is a move, which
        // changes the crop by the scale difference since the last call.
        if (status==1) {
            zoomRatio = scale;
        } else if (status==2) { // 2= move
            // Each 0.1 change in scale moves the crop width by 250 sensor pixels. Example: sensor
            // 4000x3000, no previous zoom, scale 1.0 to 1.2: zoomValue becomes 500, giving a
            // crop of 3500x2625 at (250, 187).
            float factor = 2500;
            zoomValue +=  (int) ((scale - zoomRatio) * factor);
            zoomRatio = scale;
            // The crop keeps the sensor aspect ratio. Clamp example: with a minimum crop of
            // 1000x750, a w below 1000 becomes 1000x750 and zoomValue becomes 3000.
            int w = sensorWidth - zoomValue;
            int h = sensorHeight * w / sensorWidth;
            // The crop is clamped between the minimum crop and the full sensor. zoomValue is
            // reset to match, so the next move continues from the clamped size.
            if (w < minCropWidth) {
                w = minCropWidth;
                h = minCropHeight;
                zoomValue = sensorWidth - w;
            } else if (w > sensorWidth) {
                w = sensorWidth;
                h = sensorHeight;
                zoomValue = 0;
            }
            int left = (sensorWidth - w) / 2;
            int top  = (sensorHeight - h) / 2;
            LogWrapper.logDebug("ズームレクタングル："+w+"w："+h+"h"+left+"left"+top+"topスケール"+scale);
            cropRegion = new Rect(left,top,left+w,top+h);
            // cropRegion is kept in a field as well as in the builder, so createPreviewSession and
            // captureStillImage reuse it and the zoom carries into new sessions and into photos.
            captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            CaptureRequest request = captureRequestBuilder.build();
            try {
                captureSession.setRepeatingRequest(request, captureCallback, backgroundHandler);
            } catch (CameraAccessException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Configures the necessary {@link Matrix} transformation to the preview view.
     * transformは、回転、反転、リサイズなどの変換を表すアフィン変換です。
     */
    protected void configureTransform(int width, int height) {

        if ((previewView == null) || (previewWidth == 0) || (previewHeight == 0)) {
            return;
        }

        //座標変換行列生成
        Matrix matrix = new Matrix();
        RectF view = new RectF(0, 0, width, height);
        float viewWidth = width;
        float viewHeight = height;
        float centerX = view.centerX();
        float centerY = view.centerY();
        // フロント画像なら画像反転
        float rotation = -displayRotation;
        // Taken from displayRotation alone, before any front-camera adjustment. For
        // displayRotation 90, rotation is -90, and abs(-90) % 180 gives 90.
        int quarterTurn = Math.abs((int) rotation) % 180;
        if (frontCamera) {
            matrix.setScale(-1, 1, centerX, 0);
            if ((displayRotation == 90) || (displayRotation == 270)) {
                rotation = rotation + 180f;
            }
        } else {
            matrix.setScale(1, 1, centerX, 0); //x,yについて拡大率を設定する。
        }
        // 回転行列作成
        if (rotation != 0.0f) {
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.setRotate(rotation, centerX, centerY); //中心を軸にrotation度回転
            matrix.postConcat(rotateMatrix);
        }
        // プレビューサイズの反転
        if (quarterTurn == 90) {
            // 縦横比の補正
            float rw,rh;
            // Example: view 1920x1080 with sensorOrientation 90 gives rw = 1920/1080, about 1.78,
            // and rh = 0.5625, so the rotated image fills the view.
            if ((sensorOrientation == 0) || (sensorOrientation == 180)) {
                rh = viewHeight / viewWidth;
                rw = 1 / rh;
            } else {
                rw = viewWidth / viewHeight;
                rh = 1 / rw;
            }
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(rw,rh, centerX, centerY);
            matrix.postConcat(scaleMatrix);
        }
        // The combined mirror, rotation and scale are applied in one transform to the texture
        // view.
        previewView.setTransform(matrix);

    }
}
