/*
 * checkRuntimePermission runs the stored callback at once when the permission is already held;
 * otherwise it maps the permission to a request code, asks for it, and waits for
 * onRequestPermissionsResult, which removes any overlay and runs the callback only on a grant.
 * Only the latest callback is kept, so a request started before the previous answer replaces its
 * callback. For the phone permission an ImageView is laid over the content and filled by a
 * background download of the picture.
 */
package com.elverio.asobo.browser4;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.util.BitmapDownloader;

/**
 * Base of the app's screens: asks for a run-time permission and runs the callback once it is
 * granted. While the phone permission is asked, the picture that explains it covers the screen.
 */
public class PermissionActivity extends ComponentActivity {

    public interface PermissionGrantCallback {
        void onGranted();
    }

    /**
     * Replaced by each request; a denial leaves it in place, and it is not cleared after it runs.
     */
    private PermissionGrantCallback grantCallback;
    // 1: camera, 2: storage, 3: phone, 4: any other permission
    private int permissionRequestCode;
    /**
     * Set only by requestPhonePermission; when it is null the phone request shows no overlay.
     */
    private String phoneImagePath;
    private ImageView overlay;

    public void requestPermissionIfNeeded(String permission, PermissionGrantCallback callback) {
        grantCallback = callback;
        checkRuntimePermission(permission);
    }

    /** Asks for READ_PHONE_STATE, showing the picture at imagePath while asking. */
    public void requestPhonePermission(String imagePath, PermissionGrantCallback callback) {
        phoneImagePath = imagePath;
        requestPermissionIfNeeded(Manifest.permission.READ_PHONE_STATE, callback);
    }

    protected void checkRuntimePermission(String permission) {
        // A held permission runs the callback synchronously, within the caller's call, and no
        // request code is stored.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            grantCallback.onGranted();
            return;
        }
        if (permission.equals(Manifest.permission.CAMERA)) {
            permissionRequestCode = 1;
        } else if (permission.equals(Manifest.permission.READ_MEDIA_IMAGES) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissionRequestCode = 2;
        } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            permissionRequestCode = 3;
            showOverlay(phoneImagePath);
        } else {
            permissionRequestCode = 4;
        }
        // The code is kept for getPermissionRequestCode; onRequestPermissionsResult itself does
        // not compare requestCode.
        ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
    }

    protected int getPermissionRequestCode() {
        return permissionRequestCode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The overlay is removed on any answer, granted or denied.
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
        }
        // Only a single granted result counts; an empty result array, which Android gives for an
        // interrupted request, runs nothing.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantCallback != null) {
            grantCallback.onGranted();
        }
    }

    public boolean isOverlayShown() {
        return overlay != null;
    }

    /** Whether the app may draw over other apps. */
    public static boolean isDrawOverlayPermitted() {
        // Below Android M it returns true without asking Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(AppGlobal.getAppContext());
    }

    private void showOverlay(String imagePath) {
        // A second phone request while the overlay is showing keeps the existing one instead of
        // stacking another.
        if (overlay != null || imagePath == null) {
            return;
        }
        overlay = new ImageView(this);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener holds this view, not the field, so a download that finishes after the
        // answer sets the picture on the removed view rather than on a newer overlay.
        final ImageView target = overlay;
        BitmapDownloader downloader = new BitmapDownloader();
        downloader.setListener(new BitmapDownloader.BitmapDownloadListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                target.setImageBitmap(bitmap);
            }

            @Override
            public void onFailed() {
            }
        });
        downloader.execute(imagePath);
    }
}
