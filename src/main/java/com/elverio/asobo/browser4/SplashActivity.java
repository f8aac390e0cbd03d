/*
 * Launch screen that fetches a remote config, decides from it whether to ask for the phone-state
 * permission, then opens BrowserActivity after a configurable delay. onCreate stores defaults and
 * calls requestConfig; a successful response reaches parseConfigResponse, which saves values to
 * shared preferences and then calls handlePermissionStep. The granted, skipped, cancelled and
 * acknowledged-refusal paths all end in onPermissionAllowed, which schedules splashRunnable; the
 * settings dialog path does not. onDestroy cancels any pending launch, and the static allowed flag
 * is shared across the process.
 */
package com.elverio.asobo.browser4;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.push.PushActionManager;
import com.elverio.util.DeviceInformation;
import com.elverio.util.LogWrapper;
import com.elverio.util.PlayInstallReferrer;
import com.elverio.util.SharedPrefUtil;
import com.elverio.util.SimpleHttpLoader;
import com.elverio.util.ElverioUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends PermissionActivity
{
    SharedPrefUtil prefUtil = null;
    Handler splashHandler;
    /**
     * Delay in milliseconds before leaving the splash; 1800 by default, replaced by the config's
     * splash_wait_time through handlePermissionStep.
     */
    int waitTime = 1800;
    /**
     * Written to preferences as third_party in every onCreate, so the stored value is reset to "0"
     * on each launch.
     */
    private String thirdParty = "0";
    /**
     * Static, so it is shared by every instance and outlives this Activity; onCreate sets it to
     * true before the screen is built.
     */
    private static boolean allowed;
    /**
     * Checked by startSplashDelay so a config response or dialog click arriving after destruction
     * does not schedule a launch.
     */
    private boolean destroyed = false;

    /**
     * Copies push data from this Activity's intent into the new intent, starts BrowserActivity and
     * finishes so Back does not return to the splash; nulling splashHandler lets onDestroy skip
     * removal.
     */
    private Runnable splashRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            LogWrapper.logDebug("SplashActivity::splashHandler()");
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, BrowserActivity.class);
            PushActionManager manager = new PushActionManager(SplashActivity.this);
            manager.copyActivityPushDataToIntent(intent);
            startActivity(intent);
            splashHandler.removeCallbacks(splashRunnable);
            splashHandler = null;
            SplashActivity.this.finish();
        }
    };

    Def config = new Def();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LogWrapper.logDebug("START");

        // GA初期化
        // ---
        FirebaseAnalytics.getInstance(this);

        // ---
        // サードパーティETのための初期化処理
        this.prefUtil = new SharedPrefUtil(this);
        this.prefUtil.setDataByString("third_party", thirdParty);

        // 許可フラグを最初から立てとく
        setAllowedFlag();

        // 画面初期化
        super.onCreate(savedInstanceState);

        // Called after super.onCreate but before setContentView, because window features must be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_splash);

        AppGlobal app = (AppGlobal) getApplication();
        RelativeLayout progresslayer = (RelativeLayout) findViewById(R.id.progress_layer);
        app.attachActivity(this, progresslayer);

        // check debug mode or release mode...
        if (config.getModeStatus() == 100) {
            Toast.makeText(this.getApplicationContext(), "This is DEBUG MODE !", Toast.LENGTH_SHORT).show();
        }

        // 流入元情報の取得を開始
        PlayInstallReferrer.getInstance();

        // バージョン情報やOSバージョン付随される
        requestConfig();
    }

    @Override
    protected void onDestroy()
    {
        destroyed = true;
        if (splashHandler != null) {
            splashHandler.removeCallbacks(splashRunnable);
            splashHandler = null;
        }
        super.onDestroy();
        LogWrapper.logDebug(">>> onDestroy <<<");
    }

    /**
     * 待ち時間を設定し、コンフィグ値に応じてパーミッション要求の有無を決める
     */
    private void handlePermissionStep(int status, String permissionImgPath, int waitTime)
    {
        // Stored before branching so that whichever path runs, the later startSplashDelay uses the
        // configured delay.
        this.waitTime = waitTime;

        // OSバージョン確認
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 dangerous permissions are granted at install time, so there is nothing
            // to request at run time.
            processWithoutPermission();
            return;
        }
        
        // Any non-zero status requests the permission; 0, the default when the key is missing or
        // parsing fails, skips it. E.g. status 2 requests here and, if refused, later leads to the
        // settings dialog.
        if (status != 0) {
            processPermissionRequest(permissionImgPath);
        } else {
            processWithoutPermission();
        }
    }

    /*///////////////////////////////////////////////////
      コンフィグの取得
    ///////////////////////////////////////////////////*/
    private void requestConfig()
    {
        // parseConfigResponse, and with it the rest of start-up, is reached only through this
        // onSuccess callback.
        SimpleHttpLoader loader = new SimpleHttpLoader();
        loader.setListener(new SimpleHttpLoader.SimpleLoaderListenr()
        {
            @Override
            public void onSuccess(String response)
            {
                LogWrapper.logDebug("@-@ success : " + response);
                parseConfigResponse(response);
            }
        });
        String versionName = ElverioUtil.getVersionName(this);
        int SDK_INT = Build.VERSION.SDK_INT;
        String api_ver = Integer.toString(SDK_INT);
        DeviceInformation info = new DeviceInformation(this);
        String a_id = info.getAndroidId();
        String d_id = info.getOriginalIMEI();
        String s_user = info.getSystemUser();
        LogWrapper.logDebug("a_id = " + a_id);
        LogWrapper.logDebug("d_id = " + d_id);
        // Device identifiers travel as request headers, while version information goes in the
        // query string below.
        loader.addHeader("a_id", a_id);
        loader.addHeader("d_id", d_id);
        loader.addHeader("s_user", s_user);
        // E.g. on an API 30 device this gives the config URL plus
        // ?app_ver=<versionName>&os_ver=30&api_ver=30; os_ver and api_ver carry the same SDK
        // number.
        String path = config.getConfigUrl() +
                "?app_ver=" + versionName +
                "&os_ver=" + SDK_INT +
                "&api_ver=" + api_ver;
        LogWrapper.logDebug("@-@ path = " + path);
        loader.execute(path);
    }

    /*======================================================================
        コンフィグレスポンスのパース
    ========================================================================*/
    private void parseConfigResponse(String response)
    {
        // Defaults for keys that are missing or unreadable; they still reach handlePermissionStep
        // through the finally block.
        int splashWaitTime = 1800;
        int permissionRequestStatus = 0;
        String permissionImgPath = config.getIMEIDefaultImagePath();
        String denied_message;
        try {
            // A response that is not a JSON object, or a key of the wrong type, throws
            // JSONException; values read before the failure are kept, and nothing is written to
            // preferences because the writes come after.
            JSONObject obj = new JSONObject(response);

            int mode = 0;
            if (obj.has("device_id_mode")) {
                mode = obj.getInt("device_id_mode");
            }

            if (obj.has("permission_read_phone_state_started_request")) {
                permissionRequestStatus = obj.getInt("permission_read_phone_state_started_request");
            }

            if (obj.has("permission_read_phone_state_image_path")) {
                permissionImgPath = obj.getString("permission_read_phone_state_image_path");
            } else {
                permissionImgPath = config.getIMEIDefaultImagePath();
            }

            if (obj.has("splash_wait_time")) {
//               Splash画面の待ち時間 デフォルト：1.8秒
                splashWaitTime = obj.getInt("splash_wait_time");
            }

            if (obj.has("denied_message")) {
                denied_message = obj.getString("denied_message");
            } else {
                denied_message = "お客様の識別ができないため、お使いいただけない場合がございます。許可をするにはOKを押してください。";
            }

//          Debug用
            LogWrapper.logDebug("@-@ StateReq = " + permissionRequestStatus);
            LogWrapper.logDebug("@-@ permissionPath = " + permissionImgPath);
            LogWrapper.logDebug("@-@ Mode = " + mode);
            LogWrapper.logDebug("@-@ splashWaitTime = " + splashWaitTime);
            LogWrapper.logDebug("@-@ deniedMessage = " + denied_message);

//          コンフィグ各値の設定
            this.prefUtil.setDataByString("device_id_mode", String.valueOf(mode));
            this.prefUtil.setDataByString("permission_request_mode", String.valueOf(permissionRequestStatus));
            this.prefUtil.setDataByString("permission_img_path", permissionImgPath);
            this.prefUtil.setDataByString("denied_message", denied_message);

        } catch (JSONException e) {
            e.printStackTrace();
            LogWrapper.logError("@-@ JsonParseError!");
        }
        finally
        {
            // Runs in finally, so start-up continues even after a parse error, using the defaults
            // or the values read before the error.
            handlePermissionStep(permissionRequestStatus, permissionImgPath, splashWaitTime);
        }
    }

    private void onPermissionCallback()
    {
        // ---------
        // Permissionが許可されたと判断...
        // ---------
        onPermissionAllowed();
    }

    /**
     * Every branch that lets start-up continue calls this, whether or not the permission was
     * actually granted.
     */
    protected void onPermissionAllowed()
    {
        LogWrapper.logDebug("SplashActivity permissionAllowed");
        // Start Splash screen.
        this.startSplashDelay();
    }

    private void startSplashDelay()
    {
        if (destroyed) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, here the main thread, so
        // splashRunnable runs on the UI thread.
        this.splashHandler = new Handler();
        this.splashHandler.postDelayed(this.splashRunnable, this.waitTime);
    }

    private void processPermissionRequest(String permissionImagePath)
    {
        LogWrapper.logDebug("@-@ permissionRequestProcess");

        // Only the grant is handled through this callback; a refusal is handled in
        // onRequestPermissionsResult.
        super.requestPhonePermission(permissionImagePath, new PermissionGrantCallback()
        {
            @Override
            public void onGranted()
            {
                onPermissionCallback();
            }
        });
    }

    private void processWithoutPermission()
    {
        LogWrapper.logDebug("@-@ permissionNotRequestProcess");
        // Permissionが許可されたと判断...
        onPermissionAllowed();
    }

    // --------------------------------------------------------------
    //
    //  Android6.0ランタイムパーミッション関係処理まとめ
    //
    // --------------------------------------------------------------

    /**
     * static メソッド
     * Permission許可されたか判断する
     * @return boolean
     * allowedフラグ返却するだけ
     */
    public static boolean isAllowed() {
        return allowed;
    }

    @Override
    protected void checkRuntimePermission(String permission)
    {
        LogWrapper.logDebug("@@ SplashActivity checkPermissionOver23");
        // When the permission is already held, READ_PHONE_STATE continues start-up directly;
        // otherwise the superclass handles the request.
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            LogWrapper.logDebug("@@ SplashActivity 不許可");
            super.checkRuntimePermission(permission);
        } else {
            LogWrapper.logDebug("@@ 許可");
            if (permission == Manifest.permission.READ_PHONE_STATE) {
                LogWrapper.logDebug(" Splash Activity 起動処理に進ませたい");
                onPermissionAllowed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        LogWrapper.logDebug("@-@ SplashActivity V2 onRequestPermissonsResult");
        SharedPrefUtil pref = this.prefUtil;
        // Counts as granted only with exactly one result that is PERMISSION_GRANTED; an empty
        // result array, as when the request is interrupted, is treated as a refusal.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionAllowed();
        }
        else {
            LogWrapper.logDebug("onRequestPermissionResult");
            // The stored mode selects the refusal dialog: 2 opens the settings dialog, any other
            // number the retry dialog, and an empty string the restricted-access dialog.
            String permissionStatusStr = pref.getDataByString("permission_request_mode");
            if (!permissionStatusStr.equals("")) {
                int permissionStatus = Integer.valueOf(permissionStatusStr);
                if (permissionStatus == 2) {
                    showSettingsDialog();
                } else {
                    // 許可を求める処理
                    showRetryPermissionDialog();
                }
            } else {
                showRestrictedDialog();
            }

        }
    }

    /**
     * static メソッド
     * allowedフラグクリアだけ
     */
    public static void clearAllowedFlag() {
        allowed = false;
    }

    /**
     * static メソッド
     * allowedフラグセットだけ
     */
    public static void setAllowedFlag() {
        allowed = true;
    }

    /**
     * 機能制限ダイアログ表示
     */
    private void showRestrictedDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("機能制限");
        dialog.setMessage("お客様の識別ができないため、機能が制限されますがご了承ください。");
        // Not cancelable, so the only way out is the button, which continues start-up with the
        // permission still refused.
        dialog.setCancelable(false);
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPermissionAllowed();
            }
        });
        dialog.show();
    }

    /**
     * 設定ダイアログ表示
     */
    private void showSettingsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("機能制限");
        dialog.setMessage("許可していただけない場合、ASOBOをご利用することはできません。ご了承ください。");
        dialog.setCancelable(false);
        // Unlike the other dialogs this one does not continue start-up: it opens this app's system
        // details page, if an Activity can handle that intent, and the splash stays open.
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent =
                        new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        dialog.show();
    }

    /**
     * 再度許可を求めるダイアログ表示
     */
    private void showRetryPermissionDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The message is the denied_message saved by parseConfigResponse, either from the config
        // or its built-in default.
        SharedPrefUtil util = new SharedPrefUtil(this);
        dialog.setTitle("機能制限");
        dialog.setMessage(util.getDataByString("denied_message"));
        dialog.setCancelable(false);
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogWrapper.logDebug("OK");
                // OK asks again with the stored image path; the Cancel button below continues
                // start-up without the permission.
                processPermissionRequest(prefUtil.getDataByString("permission_img_path"));
            }
        });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogWrapper.logDebug("キャンセル");
                onPermissionAllowed();
            }
        });

        dialog.show();
    }

}
