/*
 * Drives the legacy android.hardware.Camera API: it opens a camera when the preview surface
 * appears, picks preview and picture sizes whose aspect ratio both size lists share, stretches the
 * preview view to cover the layout, and takes a still after autofocus. setupView adds a
 * GestureSurfaceView and registers surfaceCallback. surfaceCreated opens the camera and
 * surfaceChanged calls configureCamera. configureCamera sets readyFlags bit 2 and onResume sets
 * bit 1, and whichever arrives second starts the preview. Capture runs autoFocusCallback, then
 * takePicture, then pictureCallback, all gated on the shared integer state, where 5 makes every
 * pending step stop. Results and errors reach listeners through notifyEvent codes 1, 3, 9 and 11.
 */
package app.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.util.CommonEvents;
import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.asobo.acosys.view.GestureSurfaceView;
import com.elverio.util.LogWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * カメラプレビューを制御する
 */
public class CameraPreviewController extends CameraRecorder {

    /**
     * Stays null until surfaceCreated or switchCamera opens a device, and surfaceDestroyed
     * releases it and sets it back to null; most methods below dereference it without a check.
     */
    protected Camera camera = null;
    /**
     * A value of -1 means Camera.open() with no id, which the Camera API documents as the first
     * back-facing camera; a non-negative value is passed to Camera.open(id).
     */
    protected int cameraId;

    protected GestureSurfaceView previewView;
    protected SurfaceHolder previewHolder;
    /**
     * configureCamera reads a fresh copy; applyZoom and the flash helpers edit this copy, and
     * edits reach the device only when camera.setParameters is called.
     */
    protected Camera.Parameters cameraParameters;

    /**
     * The success flag is ignored, so a picture is still taken after a failed focus as long as the
     * state is not 5 and is still 2 when the delay ends.
     */
    protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            LogWrapper.logDebug("オートフォーカス完了" + state);

            //キャンセルされていたら処理をここで打ち止め
            if (state == 5)
                return;

            //フォーカスが完了したら0.2秒後に撮像する
            Handler handler = new Handler();
            // new Handler() binds to the calling thread's Looper; the runnable checks state again
            // because releaseResources may switch to 5 during the 200 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    //念のため状態を確認（フォーカス中）
                    if (state == 2) {

                        //撮像状態
                        setState(3);
                        // State 3 is set before takePicture, so the state-5 check in
                        // pictureCallback only drops the result if a cancel happens in between.
                        CameraPreviewController.this.camera.takePicture(shutterCallback, null, pictureCallback);
                    }
                }
            }, 200);

        }
    };

    protected Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    /**
     * decodeSnapshot fills bitmap, and the Matrix built here is stored in the matrix field, not
     * applied to the bitmap here. Mirroring is added before rotation. For example, a 1600x1200
     * front-camera JPEG with sensorOrientation 270 gets a horizontal flip and then a 270° turn.
     */
    protected Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            LogWrapper.logDebug("JPEGイメージ生成された" + state);

            //キャンセルされていたら処理をここで打ち止めとする
            if (state == 5)
                return;

            //ビットマップに変換する
            decodeSnapshot(data);

            //撮像されたデータの向きを判定する
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            matrix = new Matrix();

            //インカメの場合は左右を反転する
            if (frontCamera) {
                matrix.postScale(-1.0f, 1.0f);
            }

            //横長の場合、さらに回転する
            if (width > height) {
                // Only bitmaps wider than tall are rotated; a portrait bitmap keeps at most the
                // mirror.
                LogWrapper.logDebug("JPEG生成横長" + sensorOrientation);

                //カメラの向きに応じてスナップショットの向きを調整する
                matrix.postRotate(sensorOrientation);
            }

            //リスナーに通知する
            notifyEvent(3, bitmap);

            //待機状態に遷移する
            setState(4);
        }
    };

    /**
     * Ties the camera's lifetime to the preview surface: open on create, reconfigure on change,
     * stop and release on destroy.
     */
    protected SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            //サーフェイスが変更された場合の対処
            if (camera != null) {
                // The preview is restarted later by configureCamera, through the readyFlags check.
                camera.stopPreview();
                configureCamera();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (camera == null) {
                try {
                    // initialize leaves cameraId at -1 unless the device lists no back camera at
                    // all.
                    if (cameraId >= 0) {
                        //カメラの取得
                        camera = Camera.open(cameraId);
                    } else {
                        //カメラの取得
                        camera = Camera.open();
                    }
                } catch (RuntimeException e) {
                    LogWrapper.logError("例外発生", e);
                    // Clearing the field sends the flow into the error branch below, so listeners
                    // get event 9 instead of event 1.
                    camera = null;
                }
            }

            if (camera != null) {
                notifyEvent(1, null);

                //プレビューの回転を設定する
                LogWrapper.logDebug("Surfaceコールバック" + sensorOrientation);
                // sensorOrientation must already be computed; initialize calls
                // updateDisplayOrientation before the surface exists.
                camera.setDisplayOrientation(sensorOrientation);

                //プレビューを設定する
                try {
                    camera.setPreviewDisplay(holder);
                } catch (Exception e) {
                    LogWrapper.logError("例外発生", e);
                    // A failed setPreviewDisplay reports an error but leaves the camera open, so
                    // surfaceDestroyed still releases it.
                    notifyEvent(9, "カメラを起動できません。");
                }
            } else {
                //エラーイベントを発生させる
                notifyEvent(9, "カメラは使用できません。");
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            // The preview is stopped only in state 1 (previewing); release runs in every state.
            if (camera != null) {

                //プレビュー停止
                if (state == 1) {
                    camera.stopPreview();
                }

                //カメラの解放
                camera.release();
                camera = null;

                //フラグを初期化する
                readyFlags = 0;
            }
            // The state resets to 0 even when no camera was open.
            setState(0);

        }
    };

    public CameraPreviewController(Context context, CommonEvents.CommonEventListener listener) {
        super(context, listener);
    }

    /**
     * Returns the distinct width/height ratios of the sizes, closest to aspect first. Ratios are
     * keyed by their distance from aspect, so two ratios at the same distance keep only the first.
     * Example with aspect 1.6 and sizes 1920x1080, 1280x720, 640x480: the deltas are 0.178 (twice)
     * and 0.267, which gives [1.778, 1.333].
     */
    private ArrayList<Float> collectAspectRatios(List<Camera.Size> list, float aspect) {
        HashMap<Float, Float> map = new HashMap<>();
        ArrayList<Float> sortedList = new ArrayList<>();
        ArrayList<Float> result = new ArrayList<>();

        for (Camera.Size size : list) {
            float listRatio = ((float) size.width) / ((float) size.height);
            float delta = Math.abs(aspect - listRatio);
            // Float.equals needs an exact bit match, so only identical deltas count as duplicates.
            if (!sortedList.contains(delta)) {
                map.put(delta, listRatio);
                sortedList.add(delta);
            }
        }

        //アスペクト比が近い順に並び替える
        Collections.sort(sortedList);
        for (Float key : sortedList) {
            float ratio = map.get(key);
            result.add(ratio);
        }

        return result;
    }

    /**
     * デバイスと撮影可能なアスペクト比の関係から、適切なアスペクト比を決定する
     *
     * @param aspect 画面のアスペクト比
     * @return 適切なアスペクト比
     */
    private float findMatchingAspectRatio(float aspect) {

        //端末で使用可能なアスペクト比を算出する
        ArrayList<Float> previewRatioList = collectAspectRatios(cameraParameters.getSupportedPreviewSizes(), aspect);
        ArrayList<Float> pictureRatioList = collectAspectRatios(cameraParameters.getSupportedPictureSizes(), aspect);

        LogWrapper.logDebug("プレビューアスペクト比一覧" + previewRatioList);
        LogWrapper.logDebug("撮影アスペクト比一覧" + pictureRatioList);

        //プレビューと撮影の2つで一致するもっともらしいアスペクト比を決めて返す
        for (int i = 0; i < previewRatioList.size(); i++) {
            if (pictureRatioList.contains(previewRatioList.get(i))) {
                return previewRatioList.get(i);
            }
        }

        // With no shared ratio, 0f makes chooseBestSize skip every size and return {0, 0}.
        return 0f;
    }

    /**
     * 最適なサイズを決定する
     *
     * @param list         サイズの一覧
     * @param matchedRatio 一致したアスペクト比
     * @return 最適な画面サイズ
     */
    private int[] chooseBestSize(List<Camera.Size> list, float matchedRatio) //カメラのプレビュー画面の設定
    {

        //画面サイズを取得
        DeviceSizeUtil deviceSizeUtil = new DeviceSizeUtil(context);
        int h = deviceSizeUtil.getScreenHeight();
        int w = deviceSizeUtil.getScreenWidth();

        //プレビュー画面のサイズを検索する
        Camera.Size maxSize = null;
        Camera.Size minSize = null;
        for (Camera.Size size : list) {

            // An exact float comparison works here because matchedRatio came from the same
            // division on a size from one of these lists.
            if (matchedRatio != ((float) size.width) / ((float) size.height))
                continue;

            //一致したアスペクト比の場合、保存されているプレビューサイズと一致するものがあればそれを推奨する
            if (matchedRatio != 0f && compareRatio(previewWidth, previewHeight, size.width, size.height) == 0) {
                maxSize = size;
                break;
            } else {

                //端末より大きいサイズでもっとも小さい値を探す
                if (compareRatio(size.width, size.height, w, h) >= 0) {
                    if (maxSize == null || compareRatio(maxSize.width, maxSize.height, size.width, size.height) > 0) {
                        maxSize = size;
                    }
                } else {

                    //小さい画面も避難的に選択されうる
                    if (minSize == null || compareRatio(minSize.width, minSize.height, size.width, size.height) < 0) {
                        minSize = size;
                    }
                }

            }

        }

        //撮影する画像のサイズを決定する
        int[] result = new int[2];
        // The candidate at or above the screen size wins, then the below-screen candidate, then
        // {0, 0} when no size had the ratio.
        if (maxSize != null) {
            result[0] = maxSize.width;
            result[1] = maxSize.height;
        } else if (minSize != null) {
            result[0] = minSize.width;
            result[1] = minSize.height;
        } else {
            result[0] = 0;
            result[1] = 0;
        }

        return result;
    }

    //Flashフラグの切り替え
    @Override
    protected void toggleFlash() {
        // Toggles flashOn, which applyFlashMode reads, then reopens the same camera so the
        // change takes effect.
        LogWrapper.logDebug("@@@@Flashフラグ" + (flashOn = !flashOn));

        //カメラを開き直して設定を反映する
        switchCamera(false);
    }

    //カメラの向きを算出する
    protected int updateDisplayOrientation() {

        //カメラIDを決定する
        int i = cameraId < 0 ? 0 : cameraId;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(i, cameraInfo);

        //インカメラとアウトカメラの時の向きの算出式が異なる
        sensorOrientation = cameraInfo.orientation;
        // Worked numbers: a back camera with orientation 90 and displayRotation 0 gives
        // (90-0+360)%360 = 90. A front camera with 270 and rotation 90 gives (270+90)%360 = 0,
        // then 360-0 = 360, and the final modulo turns that into 0.
        if (frontCamera) {
            sensorOrientation += displayRotation;
            sensorOrientation %= 360;
            sensorOrientation = 360 - sensorOrientation;
        } else {
            sensorOrientation -= displayRotation;
            sensorOrientation += 360; // makes modulo value non-negative
        }

        //画面の向きに応じて画像の向きを調整する
        sensorOrientation %= 360;
        LogWrapper.logDebug("端末角度" + String.valueOf(displayRotation) + " カメラ角度（補正後）" + String.valueOf(sensorOrientation));

        return sensorOrientation;
    }

    //カメラの切り替え
    protected void switchCamera(boolean backCamera) {

        //カメラを切り替える（オリジナルが外カメの場合は内カメと切り替える）
        int newCameraId = backCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;

        //現在のカメラを解放する
        camera.stopPreview();
        camera.release();

        //カメラを変更する
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The facing constants are used directly as camera ids. With true the camera always
            // toggles: front goes to back and back goes to front. With false the same camera is
            // reopened, which is how toggleFlash reapplies settings.
            cameraId = newCameraId;
            backCamera = !backCamera;
        } else {
            cameraId = backCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        // After the branch, the parameter holds the new front/back flag. For example, true from a
        // back camera sets cameraId to the front id, so frontCamera becomes true.
        frontCamera = backCamera;
        camera = Camera.open(cameraId);

        //外カメの場合はIDを既定値に戻す
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // The back camera is kept as -1 to match initialize's convention, so surfaceCreated
            // reopens it through Camera.open().
            cameraId = -1;
            frontCamera = false;
        }

        //プレビューを設定する
        try {
            camera.setPreviewDisplay(previewView.getHolder());
        } catch (Exception e) {
            LogWrapper.logError("例外発生: プレビュー", e);
            notifyEvent(9, "カメラの切り替えができません");
            return;
        }

        updateDisplayOrientation();

        //向きの設定
        if (frontCamera) {
            LogWrapper.logDebug("次のカメラフロント" + sensorOrientation + "を90に補正");
            // Front cameras always get 90° here, whatever updateDisplayOrientation computed.
            camera.setDisplayOrientation(90);
        } else {
            LogWrapper.logDebug("次のカメラに切り替え" + sensorOrientation);
            camera.setDisplayOrientation(sensorOrientation);
        }

        //画面を設定する
        configureCamera();
    }

    //画面の設定
    protected void configureCamera() {

        //画面サイズ（縦/横）を算出する
        DeviceSizeUtil deviceSizeUtil = new DeviceSizeUtil(context);
        // Height over width, so a portrait screen gives a value above 1, comparable with the
        // landscape width/height ratios of camera sizes (1920x1080 screen → 1.778).
        float deviceAspect = ((float) deviceSizeUtil.getScreenHeight()) / ((float) deviceSizeUtil.getScreenWidth());
        cameraParameters = camera.getParameters();

        //最適なアスペクト比を決定する
        float matchedAspect = findMatchingAspectRatio(deviceAspect);

        //ベストなプレビュー画面のサイズを選択
        previewWidth = previewHeight = 0;
        int[] previewSize = chooseBestSize(cameraParameters.getSupportedPreviewSizes(), matchedAspect);
        previewWidth = previewSize[0];
        previewHeight = previewSize[1];
        cameraParameters.setPreviewSize(previewWidth, previewHeight);

        //ベストな撮影サイズを選択
        int[] pictureSize = chooseBestSize(cameraParameters.getSupportedPictureSizes(), matchedAspect);
        pictureWidth = pictureSize[0];
        pictureHeight = pictureSize[1];
        cameraParameters.setPictureSize(pictureWidth, pictureHeight);
        LogWrapper.logDebug("画面アスペクト比" + deviceAspect + "プレビュー（撮影）アスペクト比" + matchedAspect);
        LogWrapper.logDebug("プレビューサイズ" + previewWidth + "w" + previewHeight + "h");
        LogWrapper.logDebug("ピクチャーサイズ" + pictureWidth + "w" + pictureHeight + "h");

        //Flashのサポートの有無の検出
        int flashEnabled = (isFlashSupported()) ? 1 : 2;

        //Flashのイベントを送信する
        int flashButtonValid = (!flashOn) ? 2 : 1;
        Point flashInfo = new Point(flashEnabled, flashButtonValid);
        notifyEvent(11, flashInfo);

        //Flashの設定を行う
        applyFlashMode(); //Flashの設定
        notifyEvent(11, flashInfo);

        //Zoom対応
        LogWrapper.logDebug("@@@@セットカメラパラム");
        cameraParameters.getMaxZoom();

        //画像幅に応じて画像の品質を選択する
        int quality = 90;
        if (previewWidth >= 1280) {
            quality = 85;
        } else if (previewWidth <= 640) {
            quality = 95;
        }
        cameraParameters.setJpegQuality(quality);

        //パラメータを設定する
        try {
            // On failure the method returns before setting readyFlags bit 2, so the preview is not
            // started from here.
            camera.setParameters(cameraParameters);
        } catch (Exception e) {
            LogWrapper.logError("例外発生: Camera設定", e);
            notifyEvent(9, "カメラの設定ができません");
            return;
        }

        //出力サイズを計算する
        calculateLayout();

        //プレビューの拡大・縮小率を設定する
        float out_ratio = ((float) outputWidth) / ((float) outputHeight);
        int w = layout.getWidth();
        int h = layout.getHeight();
        float base_ratio = ((float) h) / ((float) w);

        //出力結果を表示する
        LogWrapper.logDebug("@@@@@カメラ:レイアウト変更" + outputHeight + "w" + outputWidth + "h" + out_ratio + "asp");
        LogWrapper.logDebug("@@@@@カメラ:レイアウトベース変更" + w + "w" + h + "h" + base_ratio + "asp");

        //プレビュー表示をセットするための準備
        RelativeLayout.LayoutParams cp;
        int correction;
        if (out_ratio > base_ratio) {
            float scale = w * out_ratio;
            LogWrapper.logDebug("@@@@@カメラ:縦長画像" + w + "w" + ((int) scale) + "h");
            cp = new RelativeLayout.LayoutParams(w, (int) scale);
            cp.addRule(RelativeLayout.CENTER_IN_PARENT);
            correction = -((((int) scale) - h) / 2);
            // Negative margins let the centred view overflow the parent equally on both sides, so
            // it covers the layout and is cropped rather than letterboxed.
            cp.setMargins(0, correction, 0, correction);
        } else {
            int scaled = (outputHeight * h) / outputWidth;
            LogWrapper.logDebug("@@@@@カメラ:横長画像" + scaled + "w" + h + "h");
            cp = new RelativeLayout.LayoutParams(scaled, h);
            cp.addRule(RelativeLayout.CENTER_IN_PARENT);
            correction = -((scaled - w) / 2);
            cp.setMargins(correction, 0, correction, 0);
        }

        previewView.setLayoutParams(cp);

        //カメラの準備完了フラグを立て、そのうえで画面も準備完了ならばプレビュー開始（100ms遅延）
        readyFlags |= 2;
        if (readyFlags == 3) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //プレビューを開始する
                    if (camera != null) {
                        // The camera may have been released during the 100 ms delay, hence the
                        // null check.
                        camera.startPreview();
                        //状態を更新する
                        setState(1);
                    }
                }
            }, 100);
        }

    }

    //ズーム
    protected void applyZoom(float level, int state) {
        // Case 2 falls through into case 1, so after each step zoomLevel becomes the new baseline.
        // For example, going from 1.0 to 1.2 adds (int)(0.2*50) = 10 zoom steps. The cast
        // truncates toward zero, so changes under 0.02 add nothing.
        switch (state) {
            case 2:
                //スケールを大きな値に見えるようにオーバラン（50倍）させる
                int delta = (int) ((level - zoomLevel) * 50);
                zoomValue += delta;
                // Clamped to 0..getMaxZoom before being written into the parameters.
                if (zoomValue > cameraParameters.getMaxZoom())
                    zoomValue = cameraParameters.getMaxZoom();
                else if (zoomValue < 0)
                    zoomValue = 0;
                LogWrapper.logDebug(zoomValue + "status" + delta);
                cameraParameters.setZoom(zoomValue);
                try {
                    camera.setParameters(cameraParameters);
                } catch (Exception e) {
                    // On a setParameters failure, zoomLevel is left unchanged while zoomValue
                    // keeps the new value.
                    return;
                }
            case 1:
                zoomLevel = level;
                break;
        }
    }

    //Flashのオンモードに対応しているか判定する
    protected boolean isFlashSupported() {
        // getSupportedFlashModes returns null when the camera has no flash setting, so null means
        // no flash here.
        List<String> list = cameraParameters.getSupportedFlashModes();
        if (list == null) {
            LogWrapper.logDebug("@@@@フラッシュNG！！");
            return false;
        }
        return list.contains(Camera.Parameters.FLASH_MODE_ON);
    }

    //Flashのモード設定
    protected void applyFlashMode() {
        List list = cameraParameters.getSupportedFlashModes();
        if (list == null)
            return;

        //ライト点灯の判定
        String flashMode = (flashOn) ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;

        //フラッシュモードの設定
        for (int i = 0; i < list.size(); i++) {
            LogWrapper.logDebug(i + "@@@@フラッシュモード" + list.get(i));
            String string = (String) list.get(i);
            // The mode is set only if the wanted mode is listed; otherwise the flash mode read
            // from the camera stays.
            if (string.equals(flashMode)) {
                cameraParameters.setFlashMode(string);
            }
        }
    }

    //プレビューViewを破棄する
    @Override
    protected void dispose() {
        // Detaches the view and the surface callback only; the camera itself is released in
        // surfaceDestroyed.
        if (previewView != null) {
            layout.removeView(previewView);
            previewView = null;
        }
        if (previewHolder != null) {
            previewHolder.removeCallback(surfaceCallback);
            previewHolder = null;
        }

    }

    //オートフォーカス後に撮像する
    @Override
    protected void startCapture() {
        //フォーカス確認
        camera.autoFocus(autoFocusCallback);
    }

    //カメラ切り替え
    @Override
    protected void switchToNextCamera() {

        //カメラを切り替える
        switchCamera(true);
    }

    //初期化
    @Override
    protected void initialize() {

        //カメラ数を取得
        int numberOfCameras = Camera.getNumberOfCameras();
        LogWrapper.logDebug("カメラ数" + numberOfCameras);

        //外カメを優先して探すのに２周する
        cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Example: with a front camera at index 0 and a back camera at index 1, cameraId is first
        // 0, then the back camera resets it to -1.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = -1;
                break;
            }

            //外カメが無ければ最初のインカメを使う
            if (cameraId < 0 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i; // first camera is preferred
            }
        }

        //カメラの数を数える
        int result = 0;
        // Back and front cameras set separate bits, so two back cameras alone only reach 1.
        for (int j = 0; j < numberOfCameras; j++) {
            // A second pass over every camera, because the first loop can stop early at a back
            // camera.
            Camera.getCameraInfo(j, info);

            //アウトカメラ
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                result |= 1;
            }

            //インカメラ
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result |= 2;
            }
        }

        //インカメとアウトカメの両方が見つかったらカメラ切り替えボタンを有効にする
        if (result == 3) {
            hasBothCameras = true;
        }
        // With camera just set to null, the condition below is true whatever updateRotation
        // returns, so updateDisplayOrientation runs on every initialize.
        camera = null;

        //回転判定
        if (updateRotation() || camera == null) {
            updateDisplayOrientation();

            if (camera != null) {

                //プレビューを停止する
                camera.stopPreview();

                //表示調整
                LogWrapper.logDebug("カメラ使用準備" + sensorOrientation);
                camera.setDisplayOrientation(sensorOrientation);
                camera.startPreview();
            }
        }

    }

    //始動準備
    @Override
    protected void setupView() {

        //Viewを作成
        previewView = new GestureSurfaceView(context);

        //拡大
        previewView.setOnZoomListener(new GestureSurfaceView.OnZoomListener() {
            @Override
            public void onZoom(float level, int state) {

                //インカメラが使用されている場合はズームしてはいけない
                LogWrapper.logDebug("m_bfFrontCam" + frontCamera);
                // The front camera ignores pinch input; applyZoom only runs for the back camera.
                if (frontCamera) {
                    LogWrapper.logDebug("フロントカメラはズームNG");
                    return;
                }
                applyZoom(level, state);
            }
        });

        //タッチしたとき
        previewView.setOnTapListener(new GestureSurfaceView.OnTapListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void onTap(float x, float y) {

                //プレビュー時以外はタッチイベントを無視
                if (state != 1)
                    return;

                // Taps are kept only while the preview runs (state 1).
                touchPoint = new PointF(x, y);
            }
        });

        //親レイアウトに追加
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The view starts filling the parent; configureCamera later replaces these params with the
        // oversized, centred ones.
        layout.addView(previewView, params);

        //プレビューView
        previewHolder = previewView.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    //再開始
    @Override
    protected void onResume() {
        //画面の準備完了フラグを立て、そのうえでカメラも準備完了ならばプレビュー開始する
        readyFlags |= 1;

        // If configureCamera already set bit 2, the preview starts at once here without the 100 ms
        // delay; camera is checked because the surface may not exist yet.
        if (readyFlags == 3 && camera != null) {
            camera.startPreview();
            setState(1);
        }
    }

    //解放
    @Override
    protected void releaseResources() {

        if (camera != null) {
            //カメラの停止状態を確認（フォーカス中）
            if (state == 2) {
                // In state 2 the pending focus is cancelled; if its callback still runs, the
                // state-5 check stops it.
                camera.cancelAutoFocus();
            }

            //プレビュー停止
            else if (state == 1) {
                camera.stopPreview();
            }
            // State 5 is set only when a camera is open; the camera stays open until
            // surfaceDestroyed releases it.
            setState(5);
        }

    }


}
