/*
 * Runs a photo-posting flow: a menu lets the user pick or shoot an image, a preview or edit view
 * shows it, and the chosen bitmap is POSTed as a JPEG body to a server whose reply goes back to
 * the calling activity. onCreate calls initialize, which reads the launch extras into mode fields
 * and static upload settings, then shows the menu view. uploadBitmap runs ImageUploader on a
 * worker thread, and its result comes back through a main-thread Handler to showUploadResult,
 * which shows a toast and calls finishWithResponse. Back-key handling and view swapping all work
 * on the last child of view_container, treating it as the visible screen.
 */
package com.elverio.asobo.acosys.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.camera.RecordingFrameView;
import com.elverio.asobo.acosys.http.ProgressOutputStream;
import app.imagecache.BitmapUtils;
import com.elverio.asobo.acosys.util.DeviceSizeUtil;
import com.elverio.asobo.acosys.util.FileManager;
import com.elverio.asobo.acosys.view.AcosysMenuView;
import com.elverio.asobo.acosys.view.HelpWebView;
import com.elverio.asobo.acosys.view.PhotoEditView;
import com.elverio.asobo.acosys.view.PhotoResultView;
import com.elverio.asobo.acosys.view.PreEditView;
import com.elverio.asobo.acosys.view.StampEditLayer;
import com.elverio.asobo.browser4.Def;
import com.elverio.asobo.browser4.PermissionActivity;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Acosysメインアクティビティクラス
 *
 */
public class MenuActivity extends PermissionActivity {

    /**
     * Worker that sends one bitmap and reports back exactly once through the callback: the first
     * response line on a 200 reply, or "Connection Error !" from the finally block when any step
     * sets exceptionFlag.
     */
    public static class ImageUploader implements Runnable {

        // イベントコールバック
        interface UploadListener {
            // イベントを他のクラスに伝えるためのメソッド。各メッセージ発生時に呼び出す
            public void onEvent(String message);
        }

        /**
         * run posts to this callback on both success and failure without a null check, so
         * setCallback must be called before the thread starts.
         */
        UploadListener callback = null;

        /**
         * The uploader takes over the bitmap: the finally block recycles it and sets it to null
         * after every outcome, so the caller must not draw it after starting the upload.
         */
        Bitmap bitmap = null;
        // Handlerは、ワーカースレッドでメインスレッドのメソッドを呼び出すために必要なインスタンス。
        Handler handler = null;


        // コンストラクタ
        public ImageUploader(String url, Bitmap bitmap, Handler handler){
            // コンストラクタ引数を初期化
            this.bitmap = bitmap;
            // Callbacks run on this handler's looper; uploadBitmap creates it on the UI thread so
            // showUploadResult can touch dialogs and toasts.
            this.handler = handler;
        }

        public void setCallback(UploadListener callback) {
            this.callback = callback;
        }

        /**
         * Sends to the static postUrl and data_id set by readIntentExtras, so an activity must
         * have read its extras before any upload starts.
         */
        public void run() {
            // ここからワーカースレッド

            // 使った変数の解放用
            HttpURLConnection conn = null;
            // Kept outside the try so the finally block can close whatever was opened before a
            // failure.
            DataOutputStream dos = null;
            ByteArrayOutputStream bos = null;
            ProgressOutputStream pos = null;

            // Each early return sets this first; the return still runs finally, which reports the
            // error and frees the bitmap.
            boolean exceptionFlag = false;


            // 接続の開始
            try {
                URL url;
                try {
                    // A missing or malformed postUrl ends here with err1, and the finally block
                    // still reports "Connection Error !".
                    url = new URL(postUrl);
                	LogWrapper.logDebug("@@ url = " + url);
                }catch (MalformedURLException e) {
                    // URLの作成に失敗すると発生。
                    LogWrapper.logDebug("err1:" + e.toString());
                    exceptionFlag = true;
                    return;
                }

                try {
                    // 接続
                    conn = (HttpURLConnection) url.openConnection();
                }catch (IOException ex) {
                    // openConnectionに失敗すると発生。
                    LogWrapper.logDebug("err2:" + ex.toString());
                    exceptionFlag = true;
                    return;
                }


                // Input & Output 許可
                conn.setDoInput(true);
                // Output must be enabled before getOutputStream can send the request body.
                conn.setDoOutput(true);
                // キャッシュは使わない設定
                conn.setUseCaches(false);

                conn.setConnectTimeout(15000); // 接続タイムアウト15秒
                conn.setReadTimeout(30000); // 読み込みタイムアウト30秒
                // ヘッダ設定
                try {
                    // setRequestMethod throws ProtocolException if the method is not valid or the
                    // connection is already connected.
                    conn.setRequestMethod("POST");
                }catch (ProtocolException ex) {
                    LogWrapper.logDebug("err3:" + ex.toString());
                    exceptionFlag = true;
                    return;
                }

                conn.setRequestProperty("Connection", "Keep-Alive");

                // 画像のMIMEタイプを指定
                conn.setRequestProperty("Content-Type", "image/jpeg");

                // データの種類とID
                conn.setRequestProperty("data_type", "photos");
                // Sends the MEDIA_ID launch extra as a header; if the extra was missing, mediaId
                // is null.
                conn.setRequestProperty("data_id", MenuActivity.mediaId);

                // The watchdog sleeps 45 s and then disconnects; nothing here interrupts it, so it
                // fires even after a finished upload. A slow upload that keeps sending bytes never
                // trips the 30 s read timeout, but at 45 s the disconnect makes the write or
                // getResponseCode fail, ending in err6 or err8.
                Thread t = new Thread(new TimeoutDisconnector(Thread.currentThread(), conn, 45000)); // 45秒後に強制切断
                t.start();


                // 画像をメモリに書き込み
                bos = new ByteArrayOutputStream();

                // The JPEG is compressed fully into memory first so the total body length is known
                // before the output stream is opened.
                dos = new DataOutputStream(bos);
                this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, dos); // 全画質(100)で圧縮
                try {
                    // Appends CRLF after the JPEG data, so the body and dataLength are the image
                    // size plus 2 bytes.
                    dos.writeBytes("\r\n");
                }catch (IOException ex) {
                    LogWrapper.logDebug("err4:" + ex.toString());
                    exceptionFlag = true;
                    return;
                }

				// 画像のサイズを取得
				int dataLength = bos.size();

				// getOutputStream opens the connection; ProgressOutputStream gets the full length
				// so it can relate bytes written to the total.
				try {
					pos = new ProgressOutputStream(conn.getOutputStream(), dataLength);
				} catch (IOException ex) {
					LogWrapper.logDebug("err5:" + ex.toString());
					exceptionFlag = true;
					return;
				}

				// 書き込み（完了するのを待つ）
				try {
					// Copies the whole in-memory buffer into the connection stream and blocks
					// until it has been written.
					bos.writeTo(pos);
				} catch (IOException e) {
					LogWrapper.logDebug("err6:" + e.toString());
					exceptionFlag = true;
					return;
				}
				// 書き込み完了
				pos.flush();

				// リクエスト完了
				pos.close();
				// Closing the request stream before reading the status ends the body; the finally
				// block closes these again.
				bos.close();
				dos.close();

				// getResponseCode blocks until the server answers or the watchdog disconnects.
				int res = conn.getResponseCode();
				// Only the first line of a 200 body is used, for example "1" for success or an
				// error code such as "p52"; an empty body counts as a connection error.
				if (res == 200) {
					BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));

					// Declared final so the Runnable below can capture it.
					final String line = reader.readLine();
					reader.close();
					if (line == null) {
						exceptionFlag = true;
						return;
					}

					// 結果をメインスレッドへ通知
					handler.post(new Runnable() {
						public void run() {
							// 結果の処理はメインUIスレッドへ
							callback.onEvent(line);
						}
					});
				} else {
					// Any status other than 200 is logged and handled as a connection error in
					// finally.
					LogWrapper.logDebug("err7:response" + res);
					exceptionFlag = true;
				}

            }catch (Exception e) {
                // Catches runtime failures as well as IO errors, including those caused by the
                // watchdog's disconnect.
                LogWrapper.logDebug("err8:" + e.toString());
                exceptionFlag = true;
            } finally {
                // 後始末
                if (pos != null) {
                    try {
                        pos.flush();
                        pos.close();
                    }catch (Exception e) {
                        LogWrapper.logDebug("err9:" + e.toString());
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    }catch (Exception e) {
                        LogWrapper.logDebug("err10:" + e.toString());
                    }
                }
                // Disconnecting releases the socket; the watchdog may call disconnect on the same
                // connection later.
                if (conn != null) {
                    try {
                        conn.disconnect();
                    }catch (Exception e) {
                        LogWrapper.logDebug("err11:" + e.toString());
                    }
                }

                // Runs on every path, so the bitmap is freed even when the upload never started.
                if (this.bitmap != null) {
                    this.bitmap.recycle();
                    this.bitmap = null;
                }

                // showUploadResult does not match "Connection Error !", so the user sees it as an
                // interruption with that text as the reason.
                if (exceptionFlag) {
                    LogWrapper.logDebug("err9:Connection Error !");
                    handler.post(new Runnable() {
                        public void run() {
                            // 結果の処理はメインUIスレッドへ
                            callback.onEvent("Connection Error !");
                        }
                    });
                }
            }

        }
    }


    /**
     * Watchdog for one connection: it waits timeoutMillis and then forces a disconnect.
     */
    public static class TimeoutDisconnector implements Runnable {

        int timeoutMillis;
        URLConnection connection;

        public TimeoutDisconnector(Thread thread, URLConnection conn, int timeoutMillis) {
            connection = conn;
            this.timeoutMillis = timeoutMillis;
        }

        @Override
        public void run() {
            try {
                // An interrupt cuts the wait short but does not cancel the disconnect.
                Thread.sleep(timeoutMillis);
            } catch (InterruptedException ie) {
                // 割り込まれても切断へ進む
            }

            LogWrapper.logDebug("画像アップロード強制タイムアウト" + timeoutMillis);

            if (connection != null) {
                // The cast expects an HttpURLConnection; any other URLConnection type would throw
                // ClassCastException here.
                HttpURLConnection con = (HttpURLConnection) connection;
                con.disconnect();
            }
        }
    }

    /**
     * Set in initialize and used to reach shared base info and the child count checked on back
     * press.
     */
    private AppGlobal appGlobal = null;

    // アップロード時に送るdata_id
    private static String mediaId;

    // 画像のポスト先URL
    private static String postUrl;

    // 結果Intentに返すURL
    private String lastUrl;

    // プレビュー表示中のViewインスタンス
    private PreEditView previewView = null;

    // 直前の画像。デコ確認ダイアログからの再表示に使う
    private Bitmap currentBitmap = null;

    // 直前の画像がカメラ取得だったか
    boolean bitmapFlag = false;

    // 写真送信時のダイアログ表示用
    ProgressDialog progDialog = null;

    // UIタイプ
    public int uiType = 1;

    // カメラ起動時のサイズ切り替え
    public int cameraScreenSize = 1;

    // スタンプモード
    public int stampMode = 1;

    // フィルタモード
    public int filterMode = 1;

    // ロゴモード
    public int logoMode = 1;

    /**
     * Builds the non-cancelable spinner on first use and returns early if it is already showing,
     * so repeated uploads never stack dialogs; showUploadResult dismisses it and sets it to null,
     * so the next call builds a new one.
     */
    private void showUploadProgress() {
        if (this.progDialog == null) {
            this.progDialog = new ProgressDialog(this);
            this.progDialog.setMessage("Now uploading...");
            this.progDialog.setCancelable(false);
            this.progDialog.setIndeterminate(false);
            this.progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // スピナー形式で表示
        } else {
            if (this.progDialog.isShowing()) {
                return;
            }
        }
        this.progDialog.show();
    }

    /**
     * アップロード結果をToastで表示
     *
     * @param res
     */
    private void showUploadResult(String res) {

        String msg = "";

        if (this.progDialog != null) {
            this.progDialog.dismiss();
            this.progDialog = null;
        }

        // res is never null here: the uploader passes either a non-null response line or the error
        // text. Each branch maps server codes to a message.
        if (res.equals("1")) { // 送信完了

            msg = "送信完了";
        } else if (res.equals("p52")) { // 件数上限の100件を超えてる

            msg = "写真BOXの件数が100件を超えています。";
        } else if (res.equals("p55") || res.equals("p58")) { // 登録済み

            msg = "既に写真が登録済みです。";
        } else if (res.equals("p56") || res.equals("p59") || res.equals("p62")) { // 期限切れ

            msg = "写真登録期限が過ぎています。";
        } else if (res.equals("p61")) { // 既に同じ

            msg = "既に写真または動画が登録済みです。";
        } else {

            // Example: "Connection Error !" becomes "送信を中断しました。 / 理由:Connection Error !".
            msg = "送信を中断しました。" + " / " + "理由:" + res;
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        // Every outcome, success or failure, ends the activity and returns the raw code to the
        // caller.
        finishWithResponse(res);
    }

    private void launchGallery() {
        // The menu view is built only to call pickImage and is not added to the layout.
        new AcosysMenuView(this).pickImage();
    }

    private void launchCamera() {
        // Like launchGallery, builds a temporary menu view only to open the camera menu.
        new AcosysMenuView(this).showCameraMenu();
    }

    /**
     * ホスト側から渡されたIntentパラメータを読む
     *
     * @param appGlobal
     */
    private void readIntentExtras(AppGlobal appGlobal) {

        // Reads the launch extras into the UI mode fields and the static upload settings used by
        // ImageUploader.
        Intent intent = this.getIntent();

        // 引数から取得
        String header = intent.getStringExtra("header");

        LogWrapper.logDebug("HEADER" + header);

        // ヘッダを基本情報に設定
        appGlobal.getBaseInfo().setAcosysHeader(header);

        // UIタイプ判定
        int tmpUiType = intent.getIntExtra("ui_type", 0);

        // An int extra of 0 means "not given", so the default of 1 stays.
        if (tmpUiType != 0) {
            this.uiType = tmpUiType;
        }

        // カメラ表示サイズ
        int tmpCameraSize = intent.getIntExtra("camera_screen_size", 0);

        if (tmpCameraSize != 0) {
            this.cameraScreenSize = tmpCameraSize;
        }

        // Example: ui_type=2 always gives size 2; ui_type=1 with camera_screen_size=2 is changed
        // to 3, so size 2 only occurs with UI type 2.
        if (this.uiType == 2) {

            // UIタイプ2なら固定
            this.cameraScreenSize = 2;

        } else {

            // 引数補正
            if (this.cameraScreenSize == 2) {

                this.cameraScreenSize = 3;
            }
        }

        // スタンプモード
        int tmpStampMode = intent.getIntExtra("stamp_mode", 0);

        if (tmpStampMode != 0) {
            this.stampMode = tmpStampMode;
        }

        // UI type 2 forces the stamp, filter and logo modes to 2, whatever the extras said.
        if (this.uiType == 2) {
            this.stampMode = 2;
        }

        // フィルタモード
        int tmpFilterMode = intent.getIntExtra("filter_mode", 0);

        if (tmpFilterMode != 0) {
            this.filterMode = tmpFilterMode;
        }

        if (this.uiType == 2) {
            this.filterMode = 2;
        }

        // ロゴモード
        int tmpLogoMode = intent.getIntExtra("logo_mode", 0);

        if (tmpLogoMode != 0) {
            this.logoMode = tmpLogoMode;
        }

        if (this.uiType == 2) {
            this.logoMode = 2;
        }

        // These statics are overwritten on each launch and read by the static uploader.
        mediaId = intent.getStringExtra("MEDIA_ID");

        // The post URL always comes from Def, never from the intent.
        postUrl = new Def().getPostPhotoURL();

        lastUrl = intent.getStringExtra("LASTURL");
    }

    private View getTopView() {
        RelativeLayout viewContainer = (RelativeLayout) findViewById(R.id.view_container);
        // The last child is drawn on top; with an empty container getChildAt returns null, so none
        // of the instanceof checks match.
        View topView = viewContainer.getChildAt(viewContainer.getChildCount() - 1);
        LogWrapper.logDebug("view" + topView);
        return topView;
    }

    private void showDefaultView() {
        showMenuView();
    }

    /**
     * Acosysサーバに画像をポスト
     *
     * @param bitmap
     */
    public void uploadBitmap(Bitmap bitmap) {

        // Must be called on the UI thread: the Handler created below binds to the calling thread's
        // looper, and the dialog needs that thread.
        LogWrapper.logDebug("URL" + postUrl);
        // 送信中を表示
        showUploadProgress();

        // データを投げるだけのスレッドを作成
        ImageUploader challenger = new ImageUploader(postUrl, bitmap, new Handler());

        // コールバックで処理する内容をセット
        challenger.setCallback(new ImageUploader.UploadListener() {
            public void onEvent(String message) {
                // 結果を表示
                showUploadResult(message);
            }
        });

        // スレッド起動
        new Thread(challenger).start();
    }

    /**
     * 権限を要求し、許可されたら処理を実行する
     *
     * @param permission
     */
    public void requestPermissionAndRun(String permission) {

        PermissionGrantCallback runForGranted;

        // The camera permission opens the camera menu when granted; any other permission is
        // treated as storage access and opens the gallery.
        if (permission == Manifest.permission.CAMERA) { // カメラ権限

            LogWrapper.logDebug("@@ V2 カメラ");

            runForGranted = new PermissionGrantCallback() {

                @Override
                public void onGranted() {
                    launchCamera();
                }
            };

        } else { // ストレージ権限

            LogWrapper.logDebug("@@ V2 ストレージ");

            runForGranted = new PermissionGrantCallback() {

                @Override
                public void onGranted() {
                    launchGallery();
                }
            };
        }

        // Hands the permission and the grant action to the base class, which decides whether a
        // request is needed.
        super.requestPermissionIfNeeded(permission, runForGranted);
    }


    /**
     * Activity.startActivityForResult()で呼び出されたアクティビティ結果を
     * 受け取るリスナメソッド
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Neither requestCode nor resultCode affects the handling; any non-null data is tried as
        // an image.
        LogWrapper.logDebug("メニューrequestCode" + resultCode + "リクエスト" + requestCode);

        if (data != null) {

            BitmapUtils bitmapUtil = new BitmapUtils(this);
            Bitmap bmp = bitmapUtil.loadFromIntent(data);

            // On a failed load a centered toast is shown and the current view stays as it is.
            if (bmp == null) { // 画像取得失敗

                Toast toast = Toast.makeText(this, "画像取得エラー", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            // UI type 2 skips the preview and goes straight to the edit screen.
            if (this.uiType == 2) {

                showEditView(bmp, false); // 直接お絵かき画面へ

            } else {

                showPreviewView(bmp, false); // 画像を渡してプレビューへ
            }
        }
    }

    /**
     * Back Key リスナー
     */
    @Override
    public void onBackPressed() {

        // 最後に表示されてるView
        View topView = getTopView();

        // Slide-in layers such as the recording frame and stamp editor take the back key first and
        // close by animation.
        if (topView instanceof RecordingFrameView) {

            RecordingFrameView frameView = (RecordingFrameView) topView;
            frameView.slideOut();

        } else if (topView instanceof StampEditLayer) {

            StampEditLayer le = (StampEditLayer) topView;
            le.slideOut();

        } else {

            // An open slide menu in the edit view is closed first, without asking to finish.
            if (topView instanceof PhotoEditView &&
                    ((PhotoEditView) topView).isSlideMenuVisible()) {

                ((PhotoEditView) topView).handleBackPress();
                return;
            }

            if (topView instanceof AcosysMenuView) {

                // 階層確認
                final RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.root);
                // Help pages are checked on the root layout's last child, a different container
                // from view_container.
                RelativeLayout layer = (RelativeLayout) baseLayout.getChildAt(baseLayout.getChildCount() - 1);

                int count = this.appGlobal.getChildCount();
                LogWrapper.logDebug(count + "アコシス" + layer);
                // A non-zero child count in the app's shared state blocks the back key on the
                // menu.
                if (count != 0) return;


                // ヘルプが最上位か?
                if (layer instanceof HelpWebView) {

                    // この後は特に処理しない
                    HelpWebView helpWebView = (HelpWebView) layer;

                    // A second back press during the slide animation is ignored, so slideOut does
                    // not start twice.
                    if (!helpWebView.isAnimating()) {
                        helpWebView.slideOut();
                    }
                    return;

                } else if (this.uiType == 3) {

                    // On the menu screen, UI type 3 finishes without confirmation; the other types
                    // reach the dialog.
                    finishActivity(); // アクティビティ終了
                    return;
                }

            } else if (topView instanceof PhotoResultView) {

                int count = this.appGlobal.getChildCount();
                // On the result view, a non-zero child count blocks the back key; otherwise the
                // finish dialog is shown.
                if (count != 0) return;

            } else if (topView instanceof PreEditView) {

                // In UI type 3, back from the preview goes back to the menu instead of asking to
                // finish.
                if (this.uiType == 3) {
                    showMenuView();
                    return;
                }
            }

            // アクティビティ終了前のダイアログ表示
            showFinishDialog();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hiding the title is requested before setContentView, since window features cannot be
        // requested after the content is set.
        super.onCreate(savedInstanceState);

        // タイトルバーを表示しない
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_menu);

        // 初期化処理
        initialize();

        // 初期表示
        showDefaultView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        LogWrapper.logDebug("@@ MenuActivity V2 onRequestPermissonsResult");
        // Acts only on a single granted result: request code 1 opens the camera menu, 2 opens
        // image picking; a denial or any other code does nothing.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                getPermissionRequestCode() == 1) {

            AcosysMenuView menuView = new AcosysMenuView(this);
            menuView.showCameraMenu();

        } else if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                getPermissionRequestCode() == 2) {

            AcosysMenuView menuView = new AcosysMenuView(this);
            menuView.pickImage();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // カメラ画面保有の場合
        RelativeLayout viewContainer = (RelativeLayout) findViewById(R.id.view_container);
        // Looks at the bottom child (index 0), not the top, and stops the camera only when that
        // child is the menu view.
        View topView = viewContainer.getChildAt(0);
        LogWrapper.logDebug("onStop" + topView);
        if (topView instanceof AcosysMenuView) {

            ((AcosysMenuView) topView).stopCameraView();
        }
    }

    /**
     * 確認ダイアログを出す
     */
    public void showFinishDialog() {

        String title = "";
        String message = "";

        // モードによる差
        if (this.uiType == 2) {

            title = this.getResources().getString(R.string.title_acosys);
            message = this.getResources().getString(R.string.dlg_body_finish_acosys);

        } else {

            title = this.getResources().getString(R.string.dlg_title_confirm);
            message = this.getResources().getString(R.string.dlg_body_finish_editing);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        // The negative button carries the OK label and finishes; the positive button carries the
        // cancel label and only closes the dialog.
        builder.setNegativeButton(getResources().getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivity();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * アクティビティ終了処理
     */
    public void finishActivity() {

        // 終了前に全Viewのリソースを解放
        RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.view_container);
        // Releases views before finish so their bitmaps and camera resources are freed while the
        // views can still be reached.
        releaseAllView(baseLayout);
        finish();
    }

    /**
     * デコ終了確認
     */
    public void showDecoDialog() {

        String title = this.getResources().getString(R.string.dlg_title_confirm);
        String message = this.getResources().getString(R.string.dlg_body_finish_deco);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton(getResources().getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                RelativeLayout viewContainer = (RelativeLayout) findViewById(R.id.view_container);

                // Confirming returns to the preview with the last bitmap and source flag saved by
                // showPreviewView.
                showPreviewView(currentBitmap, bitmapFlag);
            }
        });

        // As in showFinishDialog, the cancel-labelled positive button only closes the dialog.
        builder.setPositiveButton(getResources().getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }


    /**
     * 配下の全ビューを解放するための再帰メソッド
     *
     * @param topView
     */
    public void releaseAllView(View topView) {
        LogWrapper.logDebug("全て解放" + topView);

        // The type checks are separate ifs, so a view is released for every type it matches, and
        // then its children are visited.
        if (topView instanceof AcosysMenuView) {

            ((AcosysMenuView) topView).closeView();

        }
        if (topView instanceof PreEditView) {

            ((PreEditView) topView).dismiss(true);

        }
        if (topView instanceof PhotoEditView) {

            ((PhotoEditView) topView).releaseResources();

        }
        if (topView instanceof PhotoResultView) {

            ((PhotoResultView) topView).removeFromParent();
        }

        if (topView instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup) topView;
            int len = vg.getChildCount();
            // The child count is read once before the loop; each child gets the same release
            // treatment, recursively down the tree.
            for (int i = 0; i < len; i++) {
                releaseAllView(vg.getChildAt(i));
            }
        }
    }

    /**
     * 結果をホスト側に返して終了する
     *
     * @param response
     */
    protected void finishWithResponse(String response) {

        Intent data = new Intent();
        // The caller receives the server code in RESPONSE and gets back the LASTURL extra it
        // passed in.
        data.putExtra("RESPONSE", response);
        data.putExtra("LASTURL", lastUrl);

        // RESULT_OK is set even for error codes; the caller must read RESPONSE to tell them apart.
        setResult(Activity.RESULT_OK, data);

        // 終了
        finishActivity();
    }

    /**
     * 最上位のViewを解放する
     *
     * @param isSlide
     */
    public void releaseTopView(boolean isSlide) {

        // 最上位のViewインスタンス
        View topView = getTopView();

        LogWrapper.logDebug("トップビュー解放" + topView);
        if (topView instanceof AcosysMenuView) {

            ((AcosysMenuView) topView).closeView();

        } else if (topView instanceof PreEditView) {

            ((PreEditView) topView).dismiss(isSlide);

        } else if (topView instanceof PhotoEditView) {
            ((PhotoEditView) topView).releaseResources();
        }
    }

    /**
     * アクティビティ生成時の初期化処理
     */
    public void initialize() {

        this.appGlobal = ((AppGlobal) getApplication());

        RelativeLayout topLayer = (RelativeLayout) findViewById(R.id.top_layer);
        // The activity is attached before the extras are read, because readIntentExtras writes the
        // header into the shared base info.
        appGlobal.attachActivity(this, topLayer);

        // Intentパラメータ読み取り
        readIntentExtras(this.appGlobal);

        // ファイル管理クラス生成
        FileManager fileManager = new FileManager(this);

        // The OS version and screen metrics are only logged here.
        String os = this.appGlobal.getBaseInfo().getOsVer();
        DeviceSizeUtil deviceSizeUtil = new DeviceSizeUtil(this);
        LogWrapper.logDebug("os" + os + "サイズ" + deviceSizeUtil.getScreenWidth() + "w x " +
                deviceSizeUtil.getScreenHeight() + "h" + "density" + deviceSizeUtil.getDensity());
    }

    /**
     * 編集Viewを表示する
     *
     * @param bitmap
     * @param isCameraBitmap
     */
    public void showEditView(Bitmap bitmap, boolean isCameraBitmap) {

        // 最上位のView解放
        releaseTopView(false);
        // Unlike the other show methods, this clears the container, so the edit view becomes its
        // only child.
        RelativeLayout layer = (RelativeLayout) findViewById(R.id.view_container);

        PhotoEditView mEditView = new PhotoEditView(this, bitmap, isCameraBitmap);

        // コンテナを空にして新しいView追加
        layer.removeAllViews();
        layer.addView(mEditView);
    }

    /**
     * メニューViewを表示する
     */
    public void showMenuView() {

        // 前のビューを解放
        releaseTopView(true);

        RelativeLayout layer = (RelativeLayout) findViewById(R.id.view_container);

        AcosysMenuView mMenuView = new AcosysMenuView(this);
        // The menu is added on top of whatever remains in the container rather than replacing it.
        layer.addView(mMenuView);
    }

    /**
     * プレビューViewを表示する
     *
     * @param bitmap
     * @param isCameraBitmap
     */
    public void showPreviewView(Bitmap bitmap, boolean isCameraBitmap) {

        releaseTopView(false);
        // Saved so showDecoDialog can show this preview again with the same bitmap and flag.
        currentBitmap = bitmap;
        bitmapFlag = isCameraBitmap;

        RelativeLayout layer = (RelativeLayout) findViewById(R.id.view_container);

        previewView = new PreEditView(this, bitmap, isCameraBitmap); // 写真選択確認
        layer.addView(previewView);
    }

}
