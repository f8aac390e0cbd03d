/*
 * Shares camera-screen logic: a live preview, still snapshots and MP4 video recording, with the
 * camera API work left to the abstract hooks that subclasses implement. A caller gets an instance
 * from create, then calls init to store the layout and view size, then start, and finally cleanup.
 * Public actions such as capture, switchCamera, reset and stopRecording change shared state and
 * then call the subclass hooks. State changes and errors reach the single event listener through
 * notifyEvent as numbered events. Subclasses use prepareRecorder, prepareMediaRecorder and
 * releaseRecorder for video, and decodeSnapshot and calculateLayout for stills and on-screen
 * sizing.
 */
package app.camera;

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
import android.view.Surface;
import android.widget.RelativeLayout;

import app.imagecache.ScreenMetrics;

import com.elverio.asobo.acosys.util.CommonEvents;
import com.elverio.util.LogWrapper;

import java.io.File;

public abstract class CameraRecorder {

    /**
     * Called by prepareRecorder on the new MediaRecorder before the profile is applied, so a
     * subclass can set its video source there.
     */
    public interface RecorderConfigurer {
        void configure(MediaRecorder recorder);
    }

    protected Context context;
    protected RelativeLayout layout;
    protected CommonEvents.CommonEventListener eventListener;
    protected Bitmap bitmap;
    protected Matrix matrix;
    protected MediaRecorder recorder;
    protected int viewHeight;
    protected int viewWidth;
    protected int previewWidth;
    protected int previewHeight;
    protected int pictureWidth;
    protected int pictureHeight;
    protected int outputWidth;
    protected int outputHeight;
    protected int state;
    protected boolean ready;
    protected int displayRotation;
    protected int sensorOrientation;
    /**
     * Starts at -1, outside the range of any real zoom level.
     */
    protected float zoomLevel = -1;
    protected boolean audioEnabled;
    protected boolean hasBothCameras;
    protected boolean frontCamera;
    protected boolean recordRequested;
    protected int cameraIndex;
    protected PointF touchPoint;
    protected String lastFileName;
    protected int zoomValue = 0;
    protected boolean flashOn = false;
    protected int readyFlags;
    protected static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Returns Camera2Preview on API level 21 (Lollipop) and above, and CameraPreviewController
     * below that.
     */
    public static CameraRecorder create(Context context, CommonEvents.CommonEventListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new Camera2Preview(context, listener);
        } else {
            return new CameraPreviewController(context, listener);
        }
    }

    public CameraRecorder(Context context, CommonEvents.CommonEventListener listener) {
        this.context = context;
        this.eventListener = listener;
        // initialize is a virtual call made from the base constructor, so it runs before the
        // subclass's own field initializers; a subclass must not depend on those fields inside
        // initialize.
        initialize();
    }

    protected abstract void toggleFlash();

    protected abstract void initialize();

    protected abstract void setupView();

    protected abstract void dispose();

    protected abstract void onResume();

    protected abstract void startCapture();

    protected abstract void releaseResources();

    protected abstract void switchToNextCamera();

    /**
     * Clears ready and the snapshot before releaseResources, and setState(0) notifies the listener
     * only if the state was not already 0.
     */
    public void reset() {
        ready = false;
        recycleBitmap();
        setState(0);
        releaseResources();
    }

    protected void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Only stops the recorder and keeps the instance; it returns false when there is no recorder
     * or when stop throws, for example when nothing was recorded.
     */
    protected boolean stopRecorder() {
        if (recorder != null) {
            try {
                recorder.stop();

                return true;
            } catch (Exception e) {
                LogWrapper.logDebug(e.getMessage());
            }
        }

        return false;
    }

    /**
     * A successful stop reports lastFileName and moves to state 4. A failed stop raises an error
     * event only when audio is enabled and a recording was requested. recordRequested is cleared
     * in every case.
     */
    public void stopRecording() {
        if (stopRecorder()) {
            notifyEvent(4, lastFileName);
            setState(4);
        } else if (audioEnabled && recordRequested) {
            notifyEvent(9, "録画できませんでした。");
            setState(1);
        }

        recordRequested = false;
    }

    public void capture() {
        ready = false;
        setState(2);

        this.startCapture();
    }

    /**
     * Releases the current camera's resources before the subclass opens the next one.
     */
    public void switchCamera() {
        releaseResources();

        this.switchToNextCamera();
    }

    /**
     * Stores the layout and view size before setupView, so the subclass can read them when it
     * builds its view.
     */
    public void init(RelativeLayout layout, int screenHeight, int screenWidth, boolean enableAudioRecording) {
        this.layout = layout;
        viewHeight = screenHeight;
        viewWidth = screenWidth;
        audioEnabled = enableAudioRecording;

        new ScreenMetrics(context).getDensity();

        setState(0);
        setupView();
    }

    /**
     * The flag turns true 2000 ms later on the calling thread's looper; reset and capture do not
     * cancel a pending post, and each call before it fires posts another.
     */
    public void start() {
        if (!ready) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ready = true;
                }
            }, 2000);
        }

        this.onResume();
    }

    /**
     * releaseRecorder runs first and leaves recorder null, so the stopRecording that follows never
     * stops a recorder. It raises its error event only when releaseRecorder returned false while a
     * recording was requested with audio enabled.
     */
    public void cleanup() {
        lastFileName = null;
        if (releaseRecorder()) {
            recordRequested = false;
        }
        stopRecording();
        releaseResources();

        this.dispose();
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public int getOutputSize(boolean isWidth) {
        return isWidth ? outputWidth : outputHeight;
    }

    /**
     * Casts context to Activity, so the recorder must be built with an Activity context. It turns
     * the Surface rotation constant into degrees (ROTATION_90 gives 90) and returns true only when
     * that value differs from the stored one.
     */
    protected boolean updateRotation() {
        Activity activity = (Activity) context;
        int newOrientation = activity.getWindowManager().getDefaultDisplay().getRotation();

        switch(newOrientation) {
            case Surface.ROTATION_0:
                newOrientation = 0;
                break;
            case Surface.ROTATION_90:
                newOrientation = 90;
                break;
            case Surface.ROTATION_180:
                newOrientation = 180;
                break;
            case Surface.ROTATION_270:
                newOrientation = 270;
                break;
            default:
                newOrientation = 0;
        }

        if (displayRotation != newOrientation) {
            displayRotation = newOrientation;
            return true;
        } else {
            return false;
        }
    }

    public int getState() {
        return state;
    }

    public boolean hasBothCameras() {
        return hasBothCameras;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Events are silently dropped when no listener was supplied.
     */
    protected void notifyEvent(int eventType, Object eventData) {
        if (eventListener != null) {
            eventListener.onEvent(eventType, eventData);
        }
    }

    /**
     * Event 8, carrying the new state, fires only on a real change, so repeating a state gives no
     * event.
     */
    protected void setState(int newState) {
        if (state != newState) {
            state = newState;
            notifyEvent(8, newState);
        }
    }

    protected File prepareRecorder(RecorderConfigurer configurer) {
        // mkdir creates only the last directory and its result is not checked, so a failure shows
        // up later when createTempFile throws.
        File outputDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "temp");

        if (!outputDir.exists()) {
            outputDir.mkdir();
        }

        long currentTime = System.currentTimeMillis();
        String fileName = String.valueOf(currentTime);
        File outputFile = null;

        try {
            // The current time in milliseconds is the name prefix; createTempFile adds its own
            // unique part before ".mp4".
            outputFile = File.createTempFile(fileName, ".mp4", outputDir);
        } catch (Exception e) {
            notifyEvent(9, "録画を開始できません");
            LogWrapper.logDebug(e.getMessage());
        }

        // When the file could not be created, this returns null and leaves any existing recorder
        // untouched.
        if (outputFile != null) {
            if (recorder != null) {
                releaseRecorder();
            }

            recorder = new MediaRecorder();

            if (configurer != null) {
                configurer.configure(recorder);
            }

            // The audio source is set after the configurer and before setProfile, because
            // MediaRecorder needs its sources set before the profile's output format is applied.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            // The frame size follows the preview size rather than the profile's own size.
            camcorderProfile.videoFrameWidth = previewWidth;
            camcorderProfile.videoFrameHeight = previewHeight;
            camcorderProfile.audioCodec = MediaRecorder.AudioEncoder.AAC;
            camcorderProfile.audioSampleRate = 22050;
            camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
            camcorderProfile.videoFrameRate = 30;
            camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            recorder.setProfile(camcorderProfile);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            // Recording stops at 60 seconds or at 16 MiB (16777216 bytes), whichever comes first.
            recorder.setMaxDuration(60000);
            recorder.setMaxFileSize(16777216L);

            // The hint is the sensor angle minus the display angle, wrapped into 0 to 359. With a
            // sensor at 90 and a display at 270, -180 becomes 180.
            int orientation = sensorOrientation - displayRotation;

            if (orientation < 0) {
                orientation += 360;
            }

            recorder.setOrientationHint(orientation);
        }

        return outputFile;
    }

    /**
     * On failure the recorder is also released and set to null, so the caller must not touch it
     * afterwards.
     */
    protected boolean prepareMediaRecorder() {
        try {
            recorder.prepare();
            return true;
        } catch (Exception e) {
            releaseRecorder();
            notifyEvent(9, "録画を開始できません");
            LogWrapper.logDebug(e.getMessage());
        }

        return false;
    }

    /**
     * Returns true only when stop succeeds. The finally block still resets, releases and nulls the
     * recorder on every path, including the successful return.
     */
    protected boolean releaseRecorder() {
        if (recorder != null) {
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
        }

        return false;
    }

    /**
     * The sample size is found by dividing the source dimensions by the output size, with the
     * target swapped when the two orientations differ. For a 4000x3000 source and a 1080x1920
     * output, the target becomes 1920x1080, giving ratios 2 and 2 and so iScale 2. BitmapFactory
     * then rounds inSampleSize down to a power of two.
     */
    protected void decodeSnapshot(byte[] data) {
        recycleBitmap();

        if (data != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sourceWidth = options.outWidth;
            int sourceHeight = options.outHeight;
            boolean isSourcePortrait = false;

            if (sourceHeight > sourceWidth) {
                isSourcePortrait = true;
            }

            boolean isOutputLandscape = false;

            if (outputWidth > outputHeight) {
                isOutputLandscape = true;
            }

            int targetWidth = (isSourcePortrait == isOutputLandscape) ? outputHeight : outputWidth;
            int targetHeight = (isSourcePortrait == isOutputLandscape) ? outputWidth : outputHeight;
            int ratioX = sourceWidth / targetWidth;
            int ratioY = sourceHeight / targetHeight;
            int iScale = Math.min(ratioX, ratioY);

            // Integer division gives 0 when the source is smaller than the target, and 0 is raised
            // to 1 so the image is decoded at full size.
            if (iScale == 0) {
                iScale = 1;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = iScale;
            options.inPreferredConfig = BITMAP_CONFIG;
            recycleBitmap();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            LogWrapper.logDebug("@@- v2 キャプチャ画像から撮影出力画像を生成する w:" + bitmap.getWidth() + " h:" + bitmap.getHeight()  + "iScale" + iScale);
        }
    }

    /**
     * Fits the preview's aspect ratio inside the view, filling either the view's width or its
     * height. With a 1920x1080 preview and a 1080x1920 view, dsr equals previewRatio, so the
     * height branch gives 1920 by (int)(1920/1.777) = 1080. With a 1920x1000 view, cr 1.92 is at
     * least 1.777, giving 1000 by (int)(1000*1.777) = 1777.
     */
    protected void calculateLayout() {
        float previewRatio = (float) previewWidth / (float) previewHeight;
        float sw = (float) viewWidth;
        float sh = (float) viewHeight;
        float cr = sw / sh;
        float dsr = sh / sw;

        if (previewRatio >= 1.0f) {
            if (cr >= 1.0f) {
                if (cr < previewRatio) {
                    outputWidth = viewWidth;
                    outputHeight = (int)(sw / previewRatio);
                } else {
                    outputHeight = viewHeight;
                    outputWidth = (int)(sh * previewRatio);
                }
            } else {
                if (dsr > previewRatio) {
                    outputWidth = viewWidth;
                    outputHeight = (int)(sw * previewRatio);
                } else {
                    outputHeight = viewHeight;
                    outputWidth = (int)(sh / previewRatio);
                }
            }
        } else {
            if (cr >= 1.0f) {
                if (dsr > previewRatio) {
                    outputWidth = viewWidth;
                    outputHeight = (int)(sw * previewRatio);
                } else {
                    outputHeight = viewHeight;
                    outputWidth = (int)(sh / previewRatio);
                }
            } else {
                if (cr < previewRatio) {
                    outputWidth = viewWidth;
                    outputHeight = (int)(sw / previewRatio);
                } else {
                    outputHeight = viewHeight;
                    outputWidth = (int)(sh * previewRatio);
                }
            }
        }

        LogWrapper.logDebug("@@@@@カメラ：プレビューサイズ=" + String.valueOf(previewWidth) + " x " + String.valueOf(previewHeight));
        LogWrapper.logDebug("@@@@@カメラ：ピクチャーサイズ=" + String.valueOf(pictureWidth) + " x " + String.valueOf(pictureHeight));

        // Event 7 tells the listener that outputWidth and outputHeight were recomputed.
        notifyEvent(7, null);
    }

    // Compares two sizes after putting each one's longer side first.
    protected int compareRatio(int x1, int y1, int x2, int y2) {
        if (x1 < y1) {
            int temp = x1;
            x1 = y1;
            y1 = temp;
        }

        if (x2 < y2) {
            int temp = x2;
            x2 = y2;
            y2 = temp;
        }

        // Returns 0 when both sizes match. It returns -1 when the first is smaller on both sides
        // and 3 when its longer side is at least as long and its shorter side no shorter.
        // Otherwise it returns 1 or 2. For example, 1920x1080 against 1280x720 gives 3, and
        // 1280x720 against 1280x960 gives 1.
        if (x1 == x2 && y1 == y2) {
            return 0;
        }

        if (x1 < x2) {
            if (y1 > y2) {
                return 2;
            } else if (y1 == y2) {
                return 1;
            } else {
                return -1;
            }
        } else {
            if (y1 >= y2) {
                return 3;
            } else if (x1 > x2) {
                return 2;
            } else {
                return 1;
            }
        }
    }
}
