/*
 * Drives the legacy android.hardware.Camera for the recorder base class. It builds a gesture-aware
 * SurfaceView inside the container and opens the camera when that surface is created. It picks
 * preview and picture sizes that share an aspect ratio close to the screen's, and starts the
 * preview only after configureCamera and onPrepared have each set their bit in previewReadyFlags.
 * A tap while previewing records the point and moves to state 7; focusAt then focuses, and
 * autoFocusCallback shoots 200 ms later, builds a mirror/rotation matrix and reports the bitmap as
 * event 3. Pinch zoom works on the back camera, switching toggles camera ids 0 and 1, and state 5
 * makes late callbacks return early; errors go out as event 9 with a message.
 */
package com.elverio.asobo.acosys.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.util.CommonEvents;
import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.asobo.acosys.view.GestureSurfaceView;
import com.elverio.util.LogWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * カメラプレビュー用Viewを作成する第一世代のコントローラ
 */
@SuppressWarnings("deprecation")
public class CameraController extends CameraRecorder {

    /**
     * Camera handle opened in surfaceCreated or switchToNextCamera and released and nulled in
     * surfaceDestroyed; focusAt, applyZoom, startCapture and switchToNextCamera call it directly,
     * so they need it open.
     */
    protected Camera camera;
    /**
     * Loaded by configureCamera; focusAt and applyZoom edit this same object and push it back with
     * setParameters, so their edits build on each other until the next configureCamera reloads it.
     */
    protected Camera.Parameters cameraParameters;
    /**
     * Besides -1, only the first front id found by init or the 0/1 toggle in switchToNextCamera is
     * stored; updateCameraOrientation looks up -1 as id 0.
     */
    protected int cameraId;
    protected GestureSurfaceView previewView;
    protected SurfaceHolder surfaceHolder;

    /**
     * 第一世代で準備
     */
    public CameraController(Context context, CommonEvents.CommonEventListener commonEventListener) {
        super(context, commonEventListener);
    }

    /**
     * オートフォーカス完了のコールバック
     */
    protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            LogWrapper.logDebug("オートフォーカス完了" + state);
            // State 5 means releaseCamera has run; a focus result can still arrive afterwards, so
            // it returns without touching the camera.
            if (state == 5)
                return;
            // The shot waits 200 ms and is taken only if state is still 2 at that moment; moving
            // to state 3 first keeps a second callback from calling takePicture again.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == 2) {
                        setState(3);
                        CameraController.this.camera.takePicture(shutterCallback, null /*RAW*/, pictureCallback);
                    }
                }
            }, 200);
        }
    };

    /**
     * 撮影のシャッター動作のコールバック
     */
    protected Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    /**
     * 撮影確定時にイメージ生成を依頼された場合のコールバック
     */
    protected Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            LogWrapper.logDebug("JPEGイメージ生成された" + state);
            // A JPEG delivered after releaseCamera (state 5) is dropped.
            if (state == 5)
                return;
            // frameBitmap is read right after decodeFrame, so decodeFrame must leave it set for
            // these bytes.
            decodeFrame(bytes);
            int wideSize = frameBitmap.getWidth();
            int heightSize = frameBitmap.getHeight();
            // The matrix is rebuilt for each shot: the mirror comes first for the front camera,
            // then a rotation by sensorOrientation only when the decoded image is landscape. For
            // example, a 1920x1080 JPEG with sensorOrientation 90 is rotated 90 degrees, while a
            // 1080x1920 one is not; the bitmap itself is left untouched for the event receiver.
            transformMatrix = new Matrix();
            if (frontCamera) {
                transformMatrix.postScale(-1, 1);    // 左右反転(インカメ用)
            }
            if (wideSize > heightSize) {
                LogWrapper.logDebug("JPEG生成横長" + sensorOrientation);
                transformMatrix.postRotate(sensorOrientation);
            }
            notifyEvent(3, frameBitmap);
            setState(4);
        }
    };

    /**
     * 第一世代の「表示が開始された」に対するコントローラ側の処理
     */
    protected SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (camera == null) {
                // cameraId -1 opens the default camera with Camera.open(). init and switchToNextCamera
                // leave -1 whenever the back camera should be used.
                try {
                    camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
                } catch (RuntimeException e) {
                    LogWrapper.logError("例外発生", e);
                }
            }
            // Event 1 goes out as soon as a handle exists, before the preview display is attached;
            // the display orientation uses sensorOrientation as last computed by
            // updateCameraOrientation.
            if (camera != null) {
                notifyEvent(1, null);
                LogWrapper.logDebug("Surfaceコールバック" + sensorOrientation);
                camera.setDisplayOrientation(sensorOrientation);
                try {
                    camera.setPreviewDisplay(holder);
                } catch (Exception e) {
                    LogWrapper.logError("例外発生", e);
                    notifyEvent(9, "カメラを起動できません。");
                }
            } else {
                notifyEvent(9, "カメラは使用できません。");
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Each size change stops the preview and reconfigures; configureCamera restarts the
            // preview itself only if onPrepared has already set bit 1.
            if (camera != null) {
                camera.stopPreview();
                configureCamera();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                // stopPreview is called only in state 1, the state set after startPreview. Release
                // happens in every case, and clearing previewReadyFlags means a new surface must
                // pass both configureCamera and onPrepared again.
                if (state == 1)
                    camera.stopPreview();
                camera.release();
                camera = null;
                previewReadyFlags = 0;
            }
            setState(0);
        }
    };

    /**
     * 第一世代のプレビュー画面のサイズ計算用
     */
    private int[] chooseBestSize(List<Camera.Size> supportedSizes, float targetRatio) {
        // Returns {width, height} of a supported size whose width/height equals targetRatio
        // exactly as a float; a targetRatio of 0 from findCommonAspectRatio matches no size with
        // nonzero width, so {0, 0} comes back.
        DeviceSizeUtil sizeUtil = new DeviceSizeUtil(context);
        int displayHeight = sizeUtil.getScreenHeight();
        int displayWidth = sizeUtil.getScreenWidth();
        Camera.Size bestFit = null;
        Camera.Size lessFit = null;

        for (Camera.Size size : supportedSizes) {
            float ratio = (float) size.width / size.height;
            if (targetRatio != ratio)
                continue;

            // A size that compareRects reports as 0 against the current previewWidth and
            // previewHeight ends the search at once. configureCamera zeroes those before the
            // preview pass, so this matters on the picture pass, where they hold the preview size
            // just chosen.
            if (targetRatio != 0 && compareRects(previewWidth, previewHeight, size.width, size.height) == 0) {
                bestFit = size;
                break;
            }
            // Sizes ranked at or above the display by compareRects compete for bestFit, which is
            // replaced when the held one ranks above the newcomer; the rest compete for lessFit,
            // which is replaced when the held one ranks below it.
            if (compareRects(size.width, size.height, displayWidth, displayHeight) >= 0) {
                if (bestFit == null || compareRects(bestFit.width, bestFit.height, size.width, size.height) > 0) {
                    bestFit = size;
                }
            } else {
                if (lessFit == null || compareRects(lessFit.width, lessFit.height, size.width, size.height) < 0) {
                    lessFit = size;
                }
            }
        }
        int width = 0;
        int height = 0;
        // Any bestFit is preferred over lessFit; with neither set the result stays 0x0.
        if (bestFit != null) {
            width = bestFit.width;
            height = bestFit.height;
        } else if (lessFit != null) {
            width = lessFit.width;
            height = lessFit.height;
        }
        return new int[]{width, height};
    }

    /**
     * フラッシュモードを設定する処理
     */
    private void applyFlashMode(boolean autoFlash) {
        // フラッシュ対応かを取得
        List<String> supportedFlashModes = cameraParameters.getSupportedFlashModes();

        // Without flash support, the flash parameter is left as the camera reported it.
        if (supportedFlashModes == null) {
            return;
        }

        // 現状は自動(auto)か消灯(off)の二択
        String setFlashMode = autoFlash ? Camera.Parameters.FLASH_MODE_AUTO :
                Camera.Parameters.FLASH_MODE_OFF;

        // The requested mode is set only if it appears in the supported list, so an unsupported
        // choice keeps the current mode.
        for (int index = 0; index < supportedFlashModes.size(); index++) {
            LogWrapper.logDebug(index + "フラッシュモード" + supportedFlashModes.get(index));
            String FlashMode = supportedFlashModes.get(index);
            if (FlashMode.equals(setFlashMode)) {
                LogWrapper.logDebug(index + "フラッシュcccccc" + "モード" + FlashMode);
                cameraParameters.setFlashMode(FlashMode);
            }
        }
    }

    @Override
    protected void releaseCamera() {
        // Only halts preview or focus and sets state 5, which makes the autofocus and picture
        // callbacks exit early; the hardware is released in surfaceDestroyed. With camera null the
        // state is not changed.
        if (camera != null) {
            if (state == 1) {
                camera.stopPreview();
            } else if (state == 2) {
                camera.cancelAutoFocus();
            }
            setState(5);
        }
    }

    @Override
    protected int[] getSurfaceSize() {
        // Needs previewView from startCamera, not yet cleared by releaseAll.
        return new int[]{previewView.getWidth(), previewView.getHeight()};
    }

    @Override
    public PointF getTouchOffset() {
        // Point recorded by the tap listener in startCamera, in previewView pixel coordinates.
        return touchPoint;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean isTapFocusSupported() {
        // Short-circuiting keeps getMaxNumFocusAreas, added in API 14, from being called on older
        // versions; cameraParameters must already be loaded by configureCamera.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                cameraParameters.getMaxNumFocusAreas() > 0;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void focusAt(float offsetX, float offsetY) {
        // Side length of the focus square in the camera's -1000..1000 area space.
        float baseSize = 100;
        // View pixels map linearly onto -1000..1000: in a 1080-wide view, x 0 becomes -1000, 540
        // becomes 0 and 1080 becomes 1000.
        int wideSize = previewView.getWidth();
        int heightSize = previewView.getHeight();

        // 1000でXY座標を計算
        int baseX = (int) (2000 * offsetX / wideSize - 1000);
        int baseY = (int) (2000 * offsetY / heightSize - 1000);

        // 範囲外になっている時、基準を丸める
        if (baseX < -(1000 - baseSize / 2)) {
            // Centers are clamped to ±950 so the 100-wide square stays within ±1000; a tap at x 0
            // gives -1000, is clamped to -950, and yields a rect from -1000 to -900.
            baseX = -(1000 - (int) (baseSize / 2));
        }
        if (baseX > 1000 - baseSize / 2) {
            baseX = 1000 - (int) (baseSize / 2);
        }
        if (baseY < -(1000 - baseSize / 2)) {
            baseY = -(1000 - (int) (baseSize / 2));
        }
        if (baseY > 1000 - baseSize / 2) {
            baseY = 1000 - (int) (baseSize / 2);
        }
        LogWrapper.logDebug("1000換算値" + baseX + "x" + baseY + "y");

        // A single area with weight 1 replaces any focus areas set earlier.
        List<Camera.Area> focusAreaList = new ArrayList<Camera.Area>();

        // タップ位置の周辺でフォーカス指定
        focusAreaList.add(new Camera.Area(new Rect(
                baseX - (int) (baseSize / 2), baseY - (int) (baseSize / 2),
                baseX + (int) (baseSize / 2), baseY + (int) (baseSize / 2)
        ), 1));
        cameraParameters.setFocusAreas(focusAreaList);

        // Parameters are pushed before state 2 and autoFocus so the area applies to this focus
        // pass; autoFocusCallback then shoots if state is still 2.
        camera.setParameters(cameraParameters);
        setState(2);
        camera.autoFocus(autoFocusCallback);
    }

    protected int updateCameraOrientation() {
        // The default camera (-1) is looked up as id 0.
        int cameraId = (this.cameraId >= 0) ? this.cameraId : 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        sensorOrientation = info.orientation;
        // Examples: a back camera at 90 with displayRotation 90 gives (90-90+360)%360 = 0; a front
        // camera at 270 with displayRotation 0 gives 270, then (360-270)%360 = 90 to offset the
        // mirror.
        if (frontCamera) {// インカメ
            sensorOrientation = (sensorOrientation + displayRotation) % 360;
            sensorOrientation = (360 - sensorOrientation) % 360; // 鏡像対策
        } else {
            sensorOrientation = (sensorOrientation - displayRotation + 360) % 360;
        }
        LogWrapper.logDebug("端末角度" + String.valueOf(displayRotation) + " " + "カメラ角度（補正後）" + String.valueOf(sensorOrientation));
        return sensorOrientation;
    }

    protected void configureCamera() {

        DeviceSizeUtil deviceSizeUtil = new DeviceSizeUtil(context);
        // The target is screen height over width, e.g. 1920/1080 ≈ 1.778, and it is compared
        // against camera sizes given as width over height.
        float previewTargetRatio = ((float) deviceSizeUtil.getScreenHeight() / (float) deviceSizeUtil.getScreenWidth());
        float cameraTargetRatio = 0;

        // Fresh parameters replace the cached object; findCommonAspectRatio and both
        // chooseBestSize calls read its size lists.
        cameraParameters = camera.getParameters();

        // 画面とカメラで対応している共通のプレビューサイズ比取得
        cameraTargetRatio = findCommonAspectRatio(previewTargetRatio);

        // コンテナのアスペクト比からプレビューサイズ取得
        previewWidth = previewHeight = 0;
        // Zeroing previewWidth and previewHeight first keeps the preview pass of chooseBestSize
        // from stopping on the old size; the picture pass then sees the new preview size.
        List<Camera.Size> supportedSizes = cameraParameters.getSupportedPreviewSizes();
        int[] previewSize = chooseBestSize(supportedSizes, cameraTargetRatio);
        previewWidth = previewSize[0];
        previewHeight = previewSize[1];
        cameraParameters.setPreviewSize(previewWidth, previewHeight);

        // 写真のアスペクト比から撮影サイズ取得
        supportedSizes = cameraParameters.getSupportedPictureSizes();
        int[] pictureSize = chooseBestSize(supportedSizes, cameraTargetRatio);
        pictureWidth = pictureSize[0];
        pictureHeight = pictureSize[1];
        cameraParameters.setPictureSize(pictureWidth, pictureHeight);

        LogWrapper.logDebug("画面アスペクト比" + previewTargetRatio +
                "プレビュー（撮影）アスペクト比" + cameraTargetRatio);
        LogWrapper.logDebug("プレビューサイズ" + previewWidth + "w" + previewHeight + "h");
        LogWrapper.logDebug("ピクチャーサイズ" + pictureWidth + "w" + pictureHeight + "h");

        // Flash is always requested as auto.
        applyFlashMode(true);

        cameraParameters.getMaxZoom();
        // JPEG quality falls as preview width grows: 1280 or more gives 85, 640 or less gives 95,
        // and anything in between gives 90.
        if (previewWidth >= 1280)
            cameraParameters.setJpegQuality(85);
        else if (previewWidth <= 640)
            cameraParameters.setJpegQuality(95);
        else
            cameraParameters.setJpegQuality(90);

        try {
            // On failure nothing after this runs: the layout is not resized and bit 2 stays clear,
            // so this pass never starts the preview.
            camera.setParameters(cameraParameters);

        } catch (Exception ex) {
            LogWrapper.logError("例外発生: Camera設定", ex);
            notifyEvent(9, "カメラの設定ができません");
            return;
        }

        // Must follow the size choice, since the layout below reads fittedWidth and fittedHeight
        // right after it.
        calculateSize();

        // surfaceViewのサイズ変更
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fittedWidth, fittedHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);            // レイアウトのセンターに配置
        // Shrinks previewView, which startCamera added to fill the container, to the fitted size
        // centered in the container.
        previewView.setLayoutParams(params);

        // previewReadyFlags is used as a pair of bit flags: bit 2 is set here once parameters and
        // layout are done, and bit 1 is set in onPrepared. Whichever call arrives second starts
        // the preview, and surfaceDestroyed clears both.
        previewReadyFlags |= 2;

        // カメラ準備完了
        if (previewReadyFlags == 3) {
            // The delayed start checks camera for null because surfaceDestroyed may release it
            // during the 100 ms wait.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (camera == null)
                        return;
                    camera.startPreview();
                    setState(1);
                }
            }, 100);
        }
    }

    /**
     * Status 1 only resets the baseline ratio, 2 zooms by the change since the last call, and any
     * other status is ignored without touching the baseline. Example: baseline 1.0 and new ratio
     * 1.5 give 0.5*50 = 25 steps; zoomValue 20 becomes 45, then is clamped to a getMaxZoom of,
     * say, 30. The baseline becomes 1.5, so the next event adds only its own change.
     */
    protected void applyZoom(float zoomRatio, int status) {
        switch (status) {
            case 1: {
                // 基準値の更新のみ
                break;
            }
            case 2: {
                // 現在のステータスに対して更新ズーム機能
                int zoomDelta = (int) ((zoomRatio - this.zoomRatio) * 50);

                zoomValue += zoomDelta;
                if (zoomValue > cameraParameters.getMaxZoom()) {
                    zoomValue = cameraParameters.getMaxZoom();

                } else if (zoomValue < 0) {
                    zoomValue = 0;
                }
                LogWrapper.logDebug(zoomValue + "status" + zoomDelta);
                cameraParameters.setZoom(zoomValue);
                camera.setParameters(cameraParameters);
                break;
            }
            default: {
                // それ以外は基準値も更新しない
                return;
            }
        }
        this.zoomRatio = zoomRatio;
    }

    /**
     * プレビューと撮影で共通するアスペクト比を取得する
     */
    private float findCommonAspectRatio(float previewTargetRatio) {

        // サポートされているプレビューサイズに含まれるアスペクト比を抽出
        ArrayList<Float> suppPreRatios = collectAspectRatios(
                cameraParameters.getSupportedPreviewSizes(), previewTargetRatio);
        LogWrapper.logDebug("プレビューアスペクト比一覧" + suppPreRatios);

        // サポートされている撮影サイズに含まれるアスペクト比を抽出
        ArrayList<Float> suppPicRatios = collectAspectRatios(
                cameraParameters.getSupportedPictureSizes(), previewTargetRatio);
        LogWrapper.logDebug("撮影アスペクト比一覧" + suppPicRatios);

        // プレビューサイズに一致するアスペクト比を検索
        for (int i = 0; i < suppPreRatios.size(); i++) {
            // Preview ratios are ordered by closeness to the screen, so the first one also offered
            // for pictures wins; contains uses Float.equals, so ratios must match bit for bit.
            if (suppPicRatios.contains(suppPreRatios.get(i))) {
                return suppPreRatios.get(i);
            }
        }

        // ないときは0
        return 0;
    }

    /**
     * ピクチャーサイズ・プレビューサイズから
     * アスペクト比の一覧を作成
     */
    private ArrayList<Float> collectAspectRatios(List<Camera.Size> sizeList, float targetRatio) {
        // Maps distance-to-target onto ratio, with key holding the distances for sorting.
        // Duplicates are dropped by distance, so two ratios equally far from the target, e.g. 1.25
        // and 1.75 around 1.5, yield only the first one seen.
        HashMap<Float, Float> absRatio = new HashMap<Float, Float>();
        ArrayList<Float> key = new ArrayList<Float>();
        ArrayList<Float> resultRatio = new ArrayList<Float>();

        for (Camera.Size size : sizeList) {
            float checkRatio = (float) size.width / size.height;
            float result = Math.abs(targetRatio - checkRatio);
            if (!key.contains(result)) {
                absRatio.put(result, checkRatio);
                key.add(result);
            }
        }

        // カメラのサイズ毎に画面アスペクト比との差を取得して昇順にする
        Collections.sort(key);

        // 画面アスペクト比と最も近いものから順に取得する
        for (Float aAbsRatio : key) {
            // Example: target 1.78 with sizes 1920x1080 and 640x480 gives distances of about 0.002
            // and 0.447, so the result is about [1.778, 1.333].
            resultRatio.add(absRatio.get(aAbsRatio));
        }
        return resultRatio;
    }

    @Override
    protected void releaseAll() {
        // Undoes startCamera's view setup; nulling both fields lets a later startCamera build new
        // ones.
        if (previewView != null) {
            container.removeView(previewView);
            previewView = null;
        }
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceHolder = null;
        }
    }

    @Override
    protected void startCapture() {
        // Unlike focusAt, this does not set state 2; autoFocusCallback takes the picture only if
        // state is 2 when its 200 ms delay ends.
        camera.autoFocus(autoFocusCallback);
    }

    @Override
    protected void switchToNextCamera() {
        // Toggle trace: from -1 or 0 it opens id 1 as the front camera; from 1 it opens id 0 as
        // the back camera and then stores -1, the id surfaceCreated treats as the default camera.
        camera.stopPreview();
        camera.release();

        // カメラID切り替え
        if (cameraId == 1) {
            cameraId = 0;
            frontCamera = false;
        } else {
            cameraId = 1;
            frontCamera = true;
        }

        camera = Camera.open(cameraId);

        if (cameraId == 0) {
            cameraId = -1;
            frontCamera = false;
        }

        try {
            camera.setPreviewDisplay(previewView.getHolder());
        } catch (Exception ex) {
            LogWrapper.logError("例外発生: プレビュー", ex);
            notifyEvent(9, "カメラの切り替えができません");
            return;
        }
        // Recomputed after cameraId and frontCamera change, since updateCameraOrientation reads
        // both.
        updateCameraOrientation();

        if (frontCamera) {
            LogWrapper.logDebug("次のカメラフロント" + sensorOrientation + "を90に補正");
            // While frontCamera is true, the display orientation is fixed at 90 instead of the
            // computed value.
            camera.setDisplayOrientation(90);
        } else {
            LogWrapper.logDebug("次のカメラに切り替え" + sensorOrientation);
            camera.setDisplayOrientation(sensorOrientation);
        }
        // Reloads parameters for the new camera; the preview restarts only if both ready bits are
        // still set.
        configureCamera();
    }

    @Override
    protected void init() {
        // The search leaves cameraId at -1 as soon as any back camera is found and otherwise holds
        // the first front id; e.g. ids [front, back] give 0, then -1.
        int cameraCount = Camera.getNumberOfCameras();
        LogWrapper.logDebug("カメラ数" + cameraCount);
        cameraId = -1;

        Camera.CameraInfo info = new Camera.CameraInfo();

        // バックカメラ、フロントカメラの順に検索
        for (int id = 0; id < cameraCount; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = -1;
                break;
            }

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT &&
                    cameraId < 0) {
                cameraId = id;
            }
        }

        // バック・フロントのカメラ数を数える
        int cameraNum = 0;
        // Bit 1 marks a back camera and bit 2 a front camera; only both together set
        // hasBothCameras, which is never cleared here.
        for (int id = 0; id < cameraCount; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraNum |= 1;
            }

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraNum |= 2;
            }
        }

        // 両方ある場合はフラグを立てる
        if (cameraNum == 3) {
            hasBothCameras = true;
        }

        camera = null;

        // updateRotation is evaluated first, and camera was just nulled, so the condition always
        // holds and the orientation is always recomputed; with camera null only that step takes
        // effect.
        if (updateRotation() || camera == null) {
            updateCameraOrientation();
            if (camera != null) {
                camera.stopPreview();
                LogWrapper.logDebug("カメラ使用準備" + sensorOrientation);
                camera.setDisplayOrientation(sensorOrientation); // 表示の角度を切り替え（縦向き・横向き）
                camera.startPreview();
            }
        }
    }

    @Override
    protected void startCamera() {
        // A new view is built on each call; the surface callback registered below drives opening,
        // configuring and releasing the camera.
        previewView = new GestureSurfaceView(context);
        previewView.setOnZoomListener(new GestureSurfaceView.OnZoomListener() {
            @Override
            public void onZoom(float zoomRatio, int status) {
                LogWrapper.logDebug("m_bfFrontCam" + frontCamera);
                // Zoom gestures are ignored while the front camera is active.
                if (frontCamera) {
                    LogWrapper.logDebug("フロントカメラはズームNG");
                } else {
                    applyZoom(zoomRatio, status);
                }
            }
        });

        previewView.setOnTapListener(new GestureSurfaceView.OnTapListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void onTap(float offsetX, float offsetY) {
                // Taps count only while previewing (state 1); the tap is handed on through
                // touchPoint and state 7, not by calling focusAt here.
                if (state != 1)
                    return;
                touchPoint = new PointF(offsetX, offsetY);
                setState(7);
            }
        });

        // プレビュー画面のサイズ・Layoutで貼り付ける位置
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        container.addView(previewView, params);
        surfaceHolder = previewView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        // Push buffers are needed for camera preview on devices before API 11; later versions
        // ignore this setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onPrepared() {
        // Sets bit 1; unlike configureCamera, it starts the preview at once, without a delay, when
        // bit 2 is already set and a camera is open.
        previewReadyFlags |= 1;
        if (previewReadyFlags == 3 && camera != null) {
            camera.startPreview();
            setState(1);
        }
    }

    /**
     * 動画レコーダーの準備
     */
    @Override
    protected File getOutputFile() {
        // The configurer hands the camera to MediaRecorder: unlock comes before setCamera so the
        // recorder can take it over, and the preview surface is shared. Exceptions are only
        // logged, and prepare() below decides the outcome.
        File outputFile = createRecordingFile(new RecorderConfigurer() {
            @Override
            public void configure(MediaRecorder recorder) {
                try {
                    camera.unlock();
                    recorder.setCamera(camera);
                    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    recorder.setPreviewDisplay(surfaceHolder.getSurface());
                } catch (Exception ex) {
                    LogWrapper.logDebug(ex.getMessage());
                }
            }
        });

        // If prepare() fails, the created file is deleted and null is returned, so callers must
        // handle null.
        if (!prepare()) {
            outputFile.delete();
            outputFile = null;
        }
        return outputFile;
    }
}
