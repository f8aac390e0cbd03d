/*
 * Drives a camera2 preview inside the base controller's layout, with either JPEG still capture or
 * video recording. onResume builds a gesture-enabled TextureView. The camera opens once both
 * readyFlags bits are set, or directly if the surface already exists. openCamera sizes the outputs
 * in setUpCameraOutputs and opens the device on a background HandlerThread. The device callback
 * then creates a session whose targets are the preview surface plus the ImageReader or the
 * MediaRecorder surface, and the session callback starts the repeating preview. A still capture
 * moves captureState from focus lock through an optional AE precapture to captureStillImage, and
 * ImageSaveTask handles the JPEG; pinches change cropRegion for digital zoom.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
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
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.AsyncTask;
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
 * Camera2 implementation of CameraPreviewController; the NewApi suppression silences lint's
 * API-level checks for the camera2 calls across the whole class.
 */
@SuppressLint("NewApi")
public class Camera2Preview extends CameraPreviewController {

    // The camera to preview.
    protected CameraDevice cameraDevice;
    //すでに開かれたカメラのインデックス
    protected int cachedCameraIndex = -100;

    // States of the still capture sequence held in captureState.
    private static final int WAITING_FOCUS        = 1;
    /**
     * Set by runPrecaptureSequence while AE precapture runs; processResult moves on once AE
     * reports converged, flash required or no state at all.
     */
    private static final int WAITING_CAPTURE      = 2;
    /**
     * Set just before captureStillImage is called; processResult only logs in this state, so
     * results arriving during the capture can't start a second one.
     */
    private static final int WAITING_CAPTURED     = 3;

    /**
     * 0 means idle preview, set by resumePreview and restartPreview, and zoom and tap gestures are
     * accepted only at 0. ImageSaveTask sets 4 once a capture's JPEG has been handled, a value no
     * case in processResult acts on.
     */
    protected int captureState;

    // イベントリスナー

    protected ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Each available image gets its own AsyncTask, so the JPEG copy and decoding run off
            // the thread that delivers ImageReader callbacks.
            ImageSaveTask imageSaveTask = new ImageSaveTask(reader);
            imageSaveTask.execute();
        }
    };

    /**
     * Copies the single JPEG plane of the newest image, passes the bytes to decodeSnapshot, builds
     * the display rotation matrix, and reports to the listener on the main thread. The reader
     * holds at most one image, so acquireLatestImage gets the frame just captured.
     */
    private class ImageSaveTask extends AsyncTask<String, Void, Bitmap> {

        ImageReader reader;

        public ImageSaveTask(ImageReader reader) {
            this.reader = reader;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Image image = reader.acquireLatestImage();
            // A JPEG Image has one plane holding the compressed bytes; remaining() gives their
            // length, and they are copied into a heap array so the image can be closed and its
            // slot reused by the reader.
            ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);
            decodeSnapshot(bytes);
            image.close();
            // A fresh Matrix per capture, so the rotation below is applied from identity and
            // doesn't accumulate across captures.
            matrix = new Matrix();
            // Example: sensorOrientation 90 with displayRotation 0 gives 90. A front camera
            // (frontCamera) at displayRotation 90 or 270 also gets 180 added, to undo the preview
            // mirroring.
            float rotation = sensorOrientation - displayRotation;
            if (frontCamera) {
                if (displayRotation == 90 || displayRotation == 270) {
                    rotation += 180f;
                }
            }
            matrix.postRotate(rotation);
            captureState = 4;
            // notifyEvent and setState go through mainHandler because doInBackground runs on a
            // worker thread, not the UI thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(3, bitmap);
                    setState(4);
                }
            });
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result){
            super.onPostExecute(result);
        }
    }

    // A {@link TextureView} for camera preview.
    protected GestureTextureView previewView;
    // Holds the images we'll get as a result of captures.
    protected ImageReader imageReader;
    // An additional thread for running tasks that shouldn't block the UI.
    protected HandlerThread backgroundThread;
    // A {@link Handler} for running tasks in the background.
    protected Handler backgroundHandler;

    // Conserve all available camera IDs.
    protected List<String>cameraIds;

    // A {@link TextureView.SurfaceTextureListener} handles several lifecycle events on a TextureView.
    private final TextureView.SurfaceTextureListener surfaceTextureListener
            = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Bit 2 of readyFlags records that the surface exists; onResume sets bit 1, and the
            // camera opens here only when both are set, giving 3.
            readyFlags |= 2;
            if (readyFlags == 3) openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // Recomputes the preview transform for the new view size; configureTransform returns
            // early until setUpCameraOutputs has set previewWidth and previewHeight.
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    };

    // {@link CameraDevice.StateCallback} is called when {@link CameraDevice} changes its state.
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice currentCameraDevice) {
            // Clearing openPending stops a later device error from being reported as an open
            // failure, and the release frees the lock that openCamera took with tryAcquire.
            openPending = false;
            cameraLock.release();
            cameraDevice = currentCameraDevice;
            // new Handler() binds to the looper of the thread running this callback, the
            // background thread passed to openCamera, so createCameraPreviewSession runs there
            // after 200 ms.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    createCameraPreviewSession();
                }
            }, 200);
        }

        @Override
        public void onDisconnected(CameraDevice currentCameraDevice) {
            // cameraDevice is still null only when the device drops before onOpened stored it; the
            // lock from openCamera is then still held and released here, while after onOpened it
            // was already released.
            if (cameraDevice == null) cameraLock.release();
            currentCameraDevice.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice currentCameraDevice, int error) {
            if (cameraDevice == null) cameraLock.release();
            currentCameraDevice.close();
            cameraDevice = null;
            // Only a failure during an open that hasn't completed reports the error code to the
            // listener, posted to the main thread.
            if(openPending == true) {
                final String strErrorCode = String.valueOf(error);
                mainHandler.post(new Runnable() {
                    public void run() {
                        notifyEvent(9, "カメラを使用できません。(" + strErrorCode + ")");
                    }
                });
            }
        }
    };

    /**
     * Stops the repeating preview and sends one still-capture request to the ImageReader with
     * continuous-picture AF, the current crop region and, when flash is on and present,
     * always-flash AE. It runs on the capture callback's thread. If the request can't be sent, the
     * error is posted to the main thread and restartPreview resumes the preview; on success the
     * preview stays stopped and the image arrives through onImageAvailableListener.
     */
    private void captureStillImage() {
        if (null == cameraDevice) return;
        boolean captured = false;
        try {
            CaptureRequest.Builder captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.addTarget(imageReader.getSurface());
            int focus = previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            if (flashOn && hasFlash()) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            }
            // The zoom crop is copied so the still has the same framing as the preview.
            captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION,cropRegion);
            // JPEG_ORIENTATION 0 leaves the JPEG unrotated; ImageSaveTask applies the rotation
            // through its matrix instead.
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);
            // The repeating request is stopped before the capture; on failure restartPreview sets
            // it again.
            captureSession.stopRepeating();
            try {
                //カメラキャプチャー開始
                captureSession.capture(captureRequestBuilder.build(), captureCallback, backgroundHandler);
                captured = true;
            } catch (Exception e) {
                LogWrapper.logError(e.getMessage());
                mainHandler.post(new Runnable() {
                    public void run() {
                        notifyEvent(9, "画像をキャプチャできません。(2)");
                        setState(1);
                        ready = true;
                    }
                });
            }
        } catch (Exception e) {
            LogWrapper.logError(e.getMessage());
            LogWrapper.logError(e.getMessage());
            mainHandler.post(new Runnable() {
                public void run() {
                    notifyEvent(9, "画像をキャプチャできません。");
                    setState(1);
                    ready = true;
                }
            });
        }

        // Reached after either failure path; the outer path has also posted its own error message.
        if (captured == false) {
            // プレビューを再スタート
            restartPreview();

            mainHandler.post(new Runnable() {
                public void run() {
                    notifyEvent(1, bitmap);
                }
            });
        }

    }

    /**
     * Sends one request that cancels the AF trigger and idles the AE precapture trigger, releasing
     * the locks from lockFocus and runPrecaptureSequence. It then sets the AF trigger back to
     * idle, so the repeating preview request doesn't carry the cancel. captureState returns to 0,
     * which re-enables zoom and tap.
     */
    private void restartPreview() {
        try {// プレビューを再スタート
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            if (flashOn && hasFlash()) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            }
            captureState = 0;
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            CaptureRequest previewRequest = previewRequestBuilder.build();
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
        } catch (Exception e) {
            LogWrapper.logError(e.getMessage());
        }
    }

    /**
     * Shared by preview, focus, precapture and still requests; partial and complete results both
     * go to processResult, which advances captureState. Results arrive on the background thread,
     * so captureStillImage and runPrecaptureSequence also run there.
     */
    protected CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        private void processResult(CaptureResult partialResult) {
            Integer afState;
            Integer aeState;
            // Only states 1 to 3 are handled; 0, idle preview, and any other value fall through
            // with no action.
            switch (captureState) {
                case WAITING_FOCUS: { // フォーカス処理中
                    afState = partialResult.get(CaptureResult.CONTROL_AF_STATE);
                    LogWrapper.logDebug("イベントリスナ/フォーカス中"+captureState+"state"+afState);
                    // A null AF state, from a camera without autofocus, or a locked or inactive
                    // state counts as focus done; any other state waits for the next result.
                    if (afState == null || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        // AEの状態をチェック
                        aeState = partialResult.get(CaptureResult.CONTROL_AE_STATE);

                        LogWrapper.logDebug("フォーカス完了"+captureState+"state"+aeState+String.valueOf(partialResult.get(CaptureResult.CONTROL_AF_REGIONS))+"crop"+aeState+String.valueOf(partialResult.get(CaptureResult.SCALER_CROP_REGION)));

                        // AE still searching or precapturing needs a precapture first; converged,
                        // inactive or null AE goes straight to capture.
                        if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED && aeState != CaptureResult.CONTROL_AE_STATE_INACTIVE) {
                            runPrecaptureSequence();
                            LogWrapper.logDebug("自動露光機能あり");
                        } else {
                            LogWrapper.logDebug("自動露光機能なし");
                            // captureState changes before the call, so results that arrive during
                            // the capture fall into WAITING_CAPTURED.
                            captureState = WAITING_CAPTURED;
                            captureStillImage();
                        }
                    }
                    break;
                }
                case WAITING_CAPTURE: { // 露出のプリキャプチャ処理中
                    // AEの状態をチェック
                    aeState = partialResult.get(CaptureResult.CONTROL_AE_STATE);
                    // FLASH_REQUIRED is accepted too, since AE in that state has settled on
                    // needing the flash.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = WAITING_CAPTURED;
                        captureStillImage();
                    }
                    break;
                }
                case WAITING_CAPTURED: { // 静止画キャプチャ処理中
                    LogWrapper.logDebug("静止画キャプチャ処理中");
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            processResult(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            processResult(result);
        }

    };

    /**
     * Receives the session requested in createCameraPreviewSession, with its callbacks on the
     * background thread.
     */
    CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigureFailed(final CameraCaptureSession session) {
            mainHandler.post(new Runnable() {
                public void run() {
                    notifyEvent(9, "カメラを使用できません。");
                }
            });
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // The device may have closed before the session finished configuring; the session is
            // then not stored.
            if (null == cameraDevice) {
                return;
            }
            // カメラセッションを保持
            captureSession = session;
            try {
                // プレビュー用のフォーカス・露出モードを指定
                if (audioEnabled == false || recorder == null) {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    if (flashOn && hasFlash()) {
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    }
                } else {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                }
                // The Handler binds to this callback's thread, the background thread passed to
                // createCaptureSession, so resumePreview runs there 100 ms later.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        resumePreview();
                    }
                }, 100);
            } catch (Exception e) {
                LogWrapper.logError(e.getMessage());
                mainHandler.post(new Runnable() {
                    public void run() {
                        notifyEvent(9, "カメラセッションを開始できません。");
                    }
                });
            }
        }
    };

    // A {@link Semaphore} to prevent the app from exiting before closing the camera.
    protected Semaphore cameraLock = new Semaphore(1);

    // A {@link CameraCaptureSession } for camera preview.
    protected CameraCaptureSession captureSession;
    // {@link CaptureRequest.Builder} for the camera preview
    protected CaptureRequest.Builder previewRequestBuilder;
    // 録画ファイル
    protected File videoFile;
    // カメラのオープン処理中
    protected boolean openPending;
    // ズーム用のセンサー情報と切り出し領域
    protected float maxZoom;
    /**
     * Sensor active array size, reread only when the camera index changes; every crop rectangle is
     * in these coordinates.
     */
    protected int sensorWidth;
    protected int sensorHeight;
    /**
     * Crop size at maximum digital zoom: sensor width divided by maxZoom, with height kept in the
     * sensor aspect. Example: a 4000x3000 sensor with maxZoom 4 gives 1000x750.
     */
    protected int minZoomWidth;
    protected int minZoomHeight;
    /**
     * Current crop, reset to the full sensor when the camera changes, updated by handleZoom and
     * copied into preview and still requests.
     */
    protected Rect cropRegion;
    // このクラスにAndroid UIスレッドをバインドするハンドラー
    protected Handler mainHandler = new Handler();

    // アクティビティクラスからのコンストラクタ
    public Camera2Preview(Context context, CommonEvents.CommonEventListener eventListener) {
        super(context, eventListener);
    }

    /**
     * Collects the ids of back and front cameras in the order the camera service lists them,
     * skipping others and any whose characteristics can't be read. If listing cameras fails,
     * cameraIds stays unset.
     */
    @Override
    protected void initialize() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String[] cameraList = null;
        try {
            cameraList = manager.getCameraIdList();
        } catch (Exception e) {
            LogWrapper.logDebug(e.getMessage());
        }
        if (cameraList == null) return;
        int i;
        // cameraIndex ends up as the index in cameraIds of the first back camera, or 0 if there is
        // none. Example: ids "0" back, "1" front, "2" external give cameraIds ["0","1"] and
        // cameraIndex 0.
        cameraIndex = -1;
        cameraIds = new ArrayList<>();
        for (String id : cameraList) {
            CameraCharacteristics cameraCharacteristics = null;
            try {
                cameraCharacteristics = manager.getCameraCharacteristics(id);
            } catch (Exception e) {
                LogWrapper.logDebug(e.getMessage());
            }
            if (cameraCharacteristics != null) {
                // LENS_FACING is unboxed to an int; external cameras reach the continue and are
                // never added.
                i = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (i == CameraCharacteristics.LENS_FACING_BACK) {
                    if(cameraIndex < 0) cameraIndex = cameraIds.size();
                } else if (i != CameraCharacteristics.LENS_FACING_FRONT) continue;
                cameraIds.add(id);
            }
        }
        if(cameraIndex < 0) cameraIndex = 0;
        // Any two usable ids set hasBothCameras, so two back cameras count as well.
        if (cameraIds.size() >= 2) hasBothCameras = true;
    }
    //------------------------------------------------------------------------------------------
    // @:ライフサイクルに伴う操作
    //------------------------------------------------------------------------------------------
    @Override
    protected void setupView() {
        // Builds the gesture-enabled TextureView, fills the layout with it centred, and registers
        // the surface listener so the camera opens once the surface exists. setUpCameraOutputs
        // later replaces these layout params to match the preview aspect.
        LogWrapper.logDebug("カメラサーフェース準備");
        previewView = new GestureTextureView(context);
        previewView.setOnZoomListener(new GestureTextureView.OnZoomListener() {
            @Override
            public void onZoom(float scaleFactor, int phase) {
                // Gestures apply only when state is 1, set at the end of setUpCameraOutputs, and
                // captureState is 0, so zoom and tap are ignored during a still capture.
                if(state == 1 && captureState == 0) handleZoom(scaleFactor, phase);
            }
        });
        previewView.setOnTapListener(new GestureTextureView.OnTapListener() {
            @Override
            public void onTap(float x, float y) {
                LogWrapper.logDebug("m_iState"+state);
                if(state == 1 && captureState == 0) {
                    touchPoint = new PointF(x, y);
                }
            }
        });
        previewView.setSurfaceTextureListener(surfaceTextureListener);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(previewView,lp);
    }

    @Override
    protected void toggleFlash(){
        // This flips flashOn and reopens. flashOn selects always-flash AE where a flash
        // exists, and the new value reaches the requests built for the next session.
        flashOn = !flashOn;
        this.onResume();
    }

    @Override
    protected void releaseResources() {
        // Drops the video file reference, releases the recorder, and closes the camera, which also
        // removes the preview view; state 5 is set afterwards.
        LogWrapper.logDebug("@@- v2 StopCamera");
        videoFile = null;
        releaseRecorder();
        closeCamera();
        setState(5);
    }

    @Override
    protected void onResume() {
        // Reopening closes the current device first; closeCamera also nulls previewView, so the
        // branch below rebuilds the view and the surface listener then opens the camera.
        if (cameraDevice != null) releaseResources();
        // Bit 1 of readyFlags marks the controller as resumed; the surface listener needs this bit
        // as well.
        readyFlags |= 1;
        if (previewView == null) {
            setupView();
        } else if (previewView.isAvailable()) {
            openCamera(previewView.getWidth(), previewView.getHeight());
        }
    }

    @Override
    protected void startCapture() {
        // Starts the still-capture sequence: focus lock, then precapture, then capture.
        lockFocus();
    }

    @Override
    protected void dispose() {
        // Clears mainHandler and cameraIds; initialize rebuilds cameraIds, while mainHandler is
        // assigned only where the field is declared.
        mainHandler = null;
        if (cameraIds != null) {
            cameraIds.clear();
            cameraIds = null;
        }
    }

    @Override
    protected void switchToNextCamera() {
        // Cycles through cameraIds; with 2 ids, index 1 wraps to 0. onResume then closes the open
        // device and opens the new one, and the changed index makes setUpCameraOutputs reread the
        // zoom limits.
        if (++cameraIndex >= cameraIds.size()) cameraIndex = 0;
        onResume();
    }

    //------------------------------------------------------------------------------------------
    // @:カメラ制御
    //------------------------------------------------------------------------------------------

    // Opens the currently selected camera.

    @SuppressLint("MissingPermission")
    protected void openCamera(int width, int height) {


        LogWrapper.logDebug("オープンカメラ");
        // setUpCameraOutputs returns false only when the recorder can't be prepared, and then
        // nothing is opened.
        if (!setUpCameraOutputs()) return;

        int iFlashBtn = 2,iFlashOnBtn = 2;
        if (hasFlash()) iFlashBtn = 1;
        if(flashOn == true) iFlashOnBtn = 1;
        // Each value is 1 when the feature applies (flash present, flashOn set) and 2 otherwise.
        notifyEvent(11,new Point(iFlashBtn, iFlashOnBtn));
        // openPending lets onError report failures of this open; onOpened and closeCamera clear
        // it.
        openPending = true;
        if (cameraDevice != null) return;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The lock stays held from here until onOpened, onDisconnected or onError releases it.
            // If it can't be taken within 2.5 s, nothing is opened and no error is reported. If
            // openCamera throws, the lock is released before rethrowing, so closeCamera won't
            // block on it.
            if (cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                try {
                    // The background thread is created on the first open and again after
                    // stopBackgroundThread; device, session and capture callbacks run on it.
                    if (backgroundThread == null) startBackgroundThread();
                    manager.openCamera(cameraIds.get(cameraIndex),stateCallback,backgroundHandler);
                } catch (Exception e) {
                    cameraLock.release();
                    throw e;
                }
            }
        } catch (Exception e) {
            LogWrapper.logError(e.getMessage());
            notifyEvent(9, "カメラを使用できません。");
        }
    }

    /**
     * Reads the selected camera's characteristics, refreshes the zoom limits when the camera
     * changed, and chooses the JPEG and preview sizes. It creates either the single-image JPEG
     * reader or a prepared recorder. It then sizes previewView so the preview fills the layout,
     * with the overflow cropped evenly on both sides. Setting state 1 at the end enables gestures.
     */
    protected boolean setUpCameraOutputs() {
        updateRotation();

        String id = cameraIds.get(cameraIndex);

        CameraCharacteristics characteristics = null;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {

            LogWrapper.logDebug("プレビュー画像・撮影・表示サイズを決定する"+cameraIndex);
            characteristics = manager.getCameraCharacteristics(id);


            // -100 means no camera has been set up yet; zoom is kept when the same camera reopens,
            // as on a flash toggle, and reset when the index changes.
            if (cachedCameraIndex == -100 || cameraIndex != cachedCameraIndex) {

                //Zoom用最大倍率
                maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                //現在デバイスのサイズ
                Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                //現在デバイスの幅
                sensorWidth = sensorSize.width();
                //現在デバイスの高さ
                sensorHeight = sensorSize.height();
                //ズーム幅計算
                minZoomWidth = (int) (sensorWidth / maxZoom);
                //最低の場合の比率
                minZoomHeight = (minZoomWidth * sensorHeight / sensorWidth);

                zoomValue = 0;
                cropRegion =  new Rect(0,0,sensorWidth,sensorHeight);
            }
            cachedCameraIndex = cameraIndex;

            LogWrapper.logDebug("レクタングル"+cropRegion);
            LogWrapper.logDebug("ズームMAX："+maxZoom+"カメラセンサーW："+sensorWidth+"、カメラセンサーH："+sensorHeight+"最小W"+minZoomWidth+"、最小H"+minZoomHeight);
            LogWrapper.logDebug(cropRegion+"ズームMAX："+maxZoom+"カメラセンサーW："+sensorWidth+"、カメラセンサーH："+sensorHeight+"最小W"+minZoomWidth+"、最小H"+minZoomHeight);

        } catch (Exception e) {
            LogWrapper.logDebug(e.getMessage());
        }

        // Defaults used when characteristics can't be read: back-facing with orientation 0.
        frontCamera = false;
        sensorOrientation = 0;
        if (characteristics != null) {
            int i = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (i == CameraCharacteristics.LENS_FACING_FRONT){
                frontCamera = true;
            }
            sensorOrientation = characteristics.get( CameraCharacteristics.SENSOR_ORIENTATION);
        }

        StreamConfigurationMap map = getStreamConfigMap(id);
        // Without a stream configuration map, the view size serves as both JPEG and preview size.
        int largeWidgth = viewWidth,largeHeight = viewHeight;
        if (map != null) {
            // The JPEG size is the one chooseLargestSize picks, and its aspect ratio then filters
            // the preview candidates.
            Size largestSize = chooseLargestSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)));
            largeWidgth = largestSize.getWidth();
            largeHeight = largestSize.getHeight();
            List<Size> previewSizes;
            // When recording, candidates are sizes MediaRecorder can take; otherwise they are
            // SurfaceTexture sizes.
            if (audioEnabled) {
                previewSizes = Arrays.asList(map.getOutputSizes(MediaRecorder.class));
            } else {
                previewSizes = Arrays.asList(map.getOutputSizes(SurfaceTexture.class));
                //プレビューサイズをログ出力
                for (int i = 0; i < previewSizes.size(); i++)
                {
                    Size s = previewSizes.get(i) ;
                    LogWrapper.logDebug("@@@ : w = " + s.getWidth() + " , h = " + s.getHeight());
                }
            }
            Size optimalSize = chooseOptimalSize(previewSizes, largestSize);
            previewWidth = optimalSize.getWidth();
            previewHeight = optimalSize.getHeight();
        } else {
            previewWidth = largeWidgth;
            previewHeight = largeHeight;
        }
        if(audioEnabled == false) {
            //キャプチャされた画像データが入るクラス（最大1枚）
            imageReader = ImageReader.newInstance(largeWidgth, largeHeight, ImageFormat.JPEG, 1);
            // On the first open backgroundHandler is still null, because openCamera starts the
            // background thread after this call; with a null handler the reader calls back on the
            // calling thread's looper.
            imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);
        }else{
            // The recorder is prepared once; a reopen with an existing recorder reuses it.
            if(recorder == null){
                videoFile = prepareRecorder(new RecorderConfigurer() {
                    public void configure(MediaRecorder recorder) {
                        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    }
                });
                // On failure the file and recorder are dropped, and returning false stops
                // openCamera.
                if(prepareMediaRecorder() == false){
                    videoFile.delete();videoFile = null;
                    releaseRecorder();
                    notifyEvent(9, "録画機能は使用できません。");
                    return false;
                }
            }
        }
        // The picture size follows the chosen preview size, not the JPEG size.
        pictureWidth = previewWidth;pictureHeight = previewHeight;
        calculateLayout();
        LogWrapper.logDebug("テキスチャw"+outputHeight+"h"+outputWidth);


        // The output size from calculateLayout is read with width and height swapped, so outAspect
        // is outputWidth over outputHeight.
        int outw = outputHeight;
        int outh = outputWidth;
        float outAspect = (float)outh / (float)outw;

        int lw = layout.getWidth();
        int lh = layout.getHeight();
        float lAspect = (float)lh / (float)lw;

        LogWrapper.logDebug("@@@@@カメラ:レイアウト変更" +outw+"w"+outh+"h"+outAspect+"asp");
        LogWrapper.logDebug("@@@@@カメラ:レイアウトベース変更"+lw+"w"+lh+"h"+lAspect+"asp");


        RelativeLayout.LayoutParams newLp;

        // When the output is taller than the layout, the view keeps the layout width and grows in
        // height, with equal negative top and bottom margins to centre it. Example: layout
        // 1080x1920, aspect 1.78, with outAspect 2.0 gives a 1080x2160 view and margins of -120.
        if(outAspect > lAspect){
            int h = (int) (outAspect * lw);
            LogWrapper.logDebug("@@@@@カメラ:縦長画像"+lw+"w"+h+"h");

            newLp = new RelativeLayout.LayoutParams(lw,h);
            newLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            newLp.setMargins(0,- ((h-lh) / 2),0,- ((h-lh) / 2));
        }else{
            // Example: outw 1080 and outh 1440, aspect 1.33, in a 1080x1920 layout give w =
            // 1080*1920/1440 = 1440 and side margins of -180.
            int w = outw * lh / outh;
            LogWrapper.logDebug("@@@@@カメラ:横長画像"+w+"w"+lh+"h");

            newLp = new RelativeLayout.LayoutParams(w,lh);
            newLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            newLp.setMargins(- ((w-lw) / 2),0,- ((w-lw) / 2),0);
        }

        previewView.setLayoutParams(newLp);
        setState(1);
        return true;
    }

    /**
     * Keeps the first size and replaces it only with a size for which compareRatio returns 3, so
     * the result follows compareRatio's ordering and the list order; an empty list returns null.
     */
    protected Size chooseLargestSize(List<Size> choices) {
        Size targetSize = null;
        for(Size size : choices){
            int w = size.getWidth(); int h = size.getHeight();
            if(targetSize == null){
                targetSize = size;
            }else{
                if(compareRatio(w,h,
                        targetSize.getWidth(), targetSize.getHeight()) != 3) continue;
                targetSize = size;
            }
        }
        return targetSize;
    }

    /**
     * Only sizes with exactly the aspect of aspectRatio, in integer arithmetic, are candidates.
     * With 4000x3000, 1440x1080 passes because 1440*3000/4000 = 1080, and 1920x1080 does not.
     * Candidates for which compareRatio against the view size returns 3 compete for targetSize,
     * and the rest compete for fallbackSize.
     */
    protected Size chooseOptimalSize(List<Size> choices, Size aspectRatio) {
        // 表示サイズに合う候補を優先し、なければ代わりの候補、それもなければ先頭を使う
        Size targetSize = null;
        Size fallbackSize = null;

        for(Size size : choices){
            int w = size.getWidth(); int h = size.getHeight();

            if(h != w * aspectRatio.getHeight()/aspectRatio.getWidth()) continue;

                if(compareRatio(w, h, viewWidth, viewHeight) == 3) {
                    // A later matching size replaces targetSize unless compareRatio against the
                    // current target returns more than 1.
                    if(targetSize != null) {
                        if(compareRatio(w, h,
                                targetSize.getWidth(), targetSize.getHeight()) > 1) {
                            continue;
                        }
                    }
                    targetSize = size;
                } else {
                    if(fallbackSize != null && compareRatio(w, h,
                            fallbackSize.getWidth(), fallbackSize.getHeight()) != 3) continue;
                    fallbackSize = size;
                }
        }

        if(targetSize == null)
        {
            if(fallbackSize != null) {
                targetSize = fallbackSize;
            } else {
                // With no candidate of the right aspect, the first listed size is used whatever
                // its aspect; an empty list throws here.
                targetSize = choices.get(0);
            }
        }
        return targetSize;
    }

    /**
     * Returns null for a null id or unreadable characteristics, which makes setUpCameraOutputs
     * fall back to the view size.
     */
    protected StreamConfigurationMap getStreamConfigMap(String cameraId) {
        if (cameraId == null) return null;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = null;
        try {
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (Exception e) {
            LogWrapper.logDebug(e.getMessage());
        }
        if (characteristics == null) return null;
        return characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    /**
     * Begins a still capture with a one-shot request carrying the AF start trigger, after which
     * processResult waits in WAITING_FOCUS. The trigger stays set in previewRequestBuilder until
     * restartPreview cancels and idles it.
     */
    protected void lockFocus() {
        try {
            // This is how to tell the camera to lock focus.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            // Tell #captureCallback to wait for the lock.
            captureState = WAITING_FOCUS;
            CaptureRequest previewRequest = previewRequestBuilder.build();
            captureSession.capture(previewRequest, captureCallback, backgroundHandler);
        } catch (Exception e) {
            LogWrapper.logError(e.getMessage());
            notifyEvent(9, "フォーカスをロックできません。");
            setState(1);
            ready = true;
        }
    }

    /**
     * Called from processResult once focus has settled but AE hasn't; sends a one-shot request
     * with the AE precapture trigger and switches to WAITING_CAPTURE, so later results are checked
     * for AE convergence.
     */
    protected void runPrecaptureSequence() {
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureState = WAITING_CAPTURE;
            CaptureRequest previewRequest = previewRequestBuilder.build();
            captureSession.capture(previewRequest, captureCallback, backgroundHandler);
        } catch (Exception e) {
            LogWrapper.logError(e.getMessage());
            LogWrapper.logError(e.getMessage());
            mainHandler.post(new Runnable() {
                public void run() {
                    notifyEvent(9, "フォーカス処理でエラーが発生しました。");
                }
            });
        }
    }

    /**
     * Builds the TextureView matrix from three parts. A front camera gets a horizontal mirror
     * about the centre. The preview is rotated by the negative display rotation, plus 180 for a
     * front camera at 90 or 270. At 90 or 270 a scale swaps the view's aspect. Example: a
     * 1080x1920 view at display rotation 90 with sensorOrientation 90 gets rotation -90 and scales
     * X 0.5625, Y 1.78 about the centre.
     */
    protected void configureTransform(int viewWidth, int viewHeight) {
        if (null == previewView || previewWidth == 0 || previewHeight == 0) return;
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        float rotation = -displayRotation;
        // The absolute rotation mod 180 is 90 only for display rotations of 90 and 270, the cases
        // that need the aspect-swapping scale.
        int iRotation = Math.abs((int) rotation) % 180;
        if (frontCamera) {
            // setScale replaces the whole matrix, so the mirror comes first and the rotation and
            // scale are post-concatenated after it.
            matrix.setScale(-1, 1, centerX, 0);
            if (displayRotation == 90 || displayRotation == 270) {
                rotation += 180f;
            }
        } else {
            matrix.setScale(1, 1, centerX, 0);
        }
        if (rotation != 0) {
            Matrix temp = new Matrix();
            temp.setRotate(rotation, centerX, centerY);
            matrix.postConcat(temp);
        }
        if (iRotation == 90) {
            float scaleX, scaleY;
            if (sensorOrientation == 0 || sensorOrientation == 180) {
                scaleY = (float) viewHeight / viewWidth;
                scaleX = 1 / scaleY;
            } else {
                scaleX = (float) viewWidth / viewHeight;
                scaleY = 1 / scaleX;
            }
            Matrix temp = new Matrix();
            temp.setScale(scaleX, scaleY, centerX, centerY);
            matrix.postConcat(temp);
        }
        previewView.setTransform(matrix);
    }

    /**
     * Runs on the background thread 200 ms after onOpened. Without a recorder, a preview-template
     * request with the crop region targets the TextureView, and the ImageReader surface joins the
     * session for stills. With a recorder, a record-template request targets both the TextureView
     * and the recorder surface. The session's outputs must include every surface a later request
     * targets.
     */
    protected void createCameraPreviewSession() {
        try {
            // textureView立ち上がっていれば、surfaceTextureが出現する
            SurfaceTexture texture = previewView.getSurfaceTexture();

            // 4656x3496 のプレビューサイズは置き換える
            if(previewWidth == 4656 && previewHeight ==3496) {
                previewHeight = 3840;
                previewWidth = 2160;
            }

            LogWrapper.logDebug("@@@ createCameraPreviewSession : w = " + previewWidth + " : h = " + previewHeight);
            //カメラビュー画面の幅・高さが変化し場合の設定
            texture.setDefaultBufferSize(previewWidth,previewHeight);
            //以下設定を使用するためサーフェスを作ります。
            Surface surface = new Surface(texture);
            List<Surface> surfaces = new ArrayList<Surface>();
            surfaces.add(surface);
            if(audioEnabled == false || recorder == null) {
                // CaptureRequest.Builderにプレビュー用の情報を指定
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION,cropRegion);
                previewRequestBuilder.addTarget(surface);
                surfaces.add(imageReader.getSurface());
            }else{
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                previewRequestBuilder.addTarget(surface);
                // In record mode the recorder surface is a target of the repeating request, so
                // every preview frame also feeds the recording.
                surface = recorder.getSurface();
                previewRequestBuilder.addTarget(surface);
                surfaces.add(surface);
            }
            //カメラデバイスにてcamerasessionつくるとき、相手を丁寧に指名しなきゃいけません。
            cameraDevice.createCaptureSession(surfaces, sessionCallback, backgroundHandler);
        } catch (Exception e) {
            LogWrapper.logError(e.getMessage());
            notifyEvent(9, "プレビューを開始できません。");
        }
    }
    /**
     * Starts the repeating preview from previewRequestBuilder. Only on success is captureState
     * reset to 0, which enables gestures; failures are posted to the main thread.
     */
    protected void resumePreview() {
        try {
            CaptureRequest previewRequest = previewRequestBuilder.build();
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
            captureState = 0;
        } catch (Exception e) {
            LogWrapper.logError(e.getMessage());
            mainHandler.post(new Runnable() {
                public void run() {
                    notifyEvent(9, "カメラセッションを開始できません。");
                }
            });
        }
    }

    /**
     * acquire blocks while an open is in flight, since openCamera holds the lock until a device
     * callback releases it. The background thread stops first, then the request builder, session,
     * device and reader are dropped, and finally releases the lock even after an error. The
     * preview view is then removed, so the next onResume builds a new one.
     */
    protected void closeCamera() {

        LogWrapper.logDebug("@@ v2 CloseCamera");

        openPending = false;

        try {
            cameraLock.acquire();
            stopBackgroundThread();
            previewRequestBuilder = null;
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception e) {
            LogWrapper.logError(e.getMessage());
        } finally {
            cameraLock.release();
        }
        if (previewView != null){
            if(layout != null) layout.removeView(previewView);
            previewView = null;
        }
    }

    /**
     * Gives camera and ImageReader callbacks their own looper thread.
     */
    protected void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * quitSafely lets already queued messages run, and join waits for the thread to end; the
     * fields are cleared only if join returns, after which openCamera starts a new thread.
     */
    protected void stopBackgroundThread() {
        if (backgroundThread == null) return;
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (Exception e) {
            LogWrapper.logError(e.getMessage());
        }
    }


    /**
     * Phase 1 records the pinch's starting scale. Phase 2 turns each scale change into a width
     * change of 2500 px per unit, accumulated in zoomValue.
     */
    protected void handleZoom(float scaleFactor, int phase){
        int currentVal=0;
        if(phase==1) {
            zoomLevel = scaleFactor;
        }
        else if(phase==2) {
            // Spreading the fingers raises the scale, increases zoomValue and narrows the crop,
            // while pinching in widens it; the int cast truncates toward zero, so a change below
            // 1/2500 adds nothing.
            currentVal = (int) ((scaleFactor - zoomLevel) * 2500);
            zoomValue = zoomValue + currentVal;
            zoomLevel = scaleFactor;

            // Example: sensor 4000x3000, scale 1.0 to 1.2: zoomValue 500, crop 3500x2625 at left
            // 250, top 187, so Rect(250,187,3750,2812).
            int zWidth = (sensorWidth - zoomValue);
            int zHeight = (sensorHeight * zWidth / sensorWidth);
            // The crop is clamped between the minimum zoom size and the full sensor, and
            // zoomValue is reset to match so later pinches start from the clamp.
            if (zWidth < minZoomWidth) {
                zHeight = minZoomHeight; zWidth = minZoomWidth; zoomValue = (sensorWidth - minZoomWidth);
            } else if (zWidth > sensorWidth) {
                zoomValue = 0;zWidth = sensorWidth;zHeight = sensorHeight;
            }
            int cropLeft = (sensorWidth - zWidth) / 2;
            int cropTop = (sensorHeight - zHeight) / 2;
            LogWrapper.logDebug("ズームレクタングル："+zWidth+"w："+zHeight+"h"+cropLeft+"left"+cropTop+"topスケール"+scaleFactor);
            //zWidth＝幅　zHeight＝高さ　cropLeft left cropTop top
            //現実サイズから幅高さ除く→差出てくる

            cropRegion = new Rect(cropLeft, cropTop,zWidth +cropLeft, zHeight +cropTop);

            // The new crop reaches the repeating preview request at once; captureStillImage reads
            // cropRegion for stills.
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION,cropRegion);
            CaptureRequest cr = previewRequestBuilder.build();
            try {
                captureSession.setRepeatingRequest(cr,captureCallback,backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Reads FLASH_INFO_AVAILABLE for the selected camera on each call; unreadable characteristics
     * count as no flash.
     */
    protected boolean hasFlash(){
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = null;
        try {
            characteristics = manager.getCameraCharacteristics(cameraIds.get(cameraIndex));
        } catch (CameraAccessException e) {
        }
        if(characteristics != null){
            return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        }
        return false;
    }
}
