/*
 * Uploads a bitmap as a JPEG over HTTP POST to one of two endpoints and reports the outcome to the
 * hosting browser screen. uploadAcosys and uploadAsobo each pick a URL from Def, show a spinner
 * dialog, and start a Runnable task on a new thread. Each task builds the whole request body in
 * memory, sends it, and posts a result string back through a Handler. showResult then maps that
 * string to a message, dismisses the dialog, and passes the raw string to
 * BrowserActivity.reloadAfterResult. A ConnectionWatchdog thread disconnects the connection 45
 * seconds after it starts; the setters must run before an upload starts.
 */
package app.imagecache;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Toast;

import com.elverio.asobo.acosys.http.ProgressOutputStream;
import com.elverio.asobo.browser4.BrowserActivity;
import com.elverio.asobo.browser4.Def;
import com.elverio.util.LogWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 写真アップロード
 *
 */
public class PhotoUploader {

    // ------------------------------------------------------------------------
    // 変数定義
    // ------------------------------------------------------------------------

    // 待機ダイアログ
    ProgressDialog progressDialog = null;

    // 送信先URL
    static String uploadUrl;

    // アプリケーションコンテキスト
    Context context = null;

    /**
     * Sent as the docupaid header and as the filename of the pic part by AcosysUploadTask; it is
     * copied into the task when uploadAcosys creates it.
     */
    String documentId = null;
    /**
     * photoId is static, so the value from setPhotoId is shared by every instance and is read by
     * AsoboUploadTask when the task is created.
     */
    static String photoId;
    /**
     * pageTitle, extra and source are not used for the upload itself; notifyBrowser passes them on
     * to reloadAfterResult with the result.
     */
    String pageTitle;
    String extra;
    String source;
    /**
     * Compared with the exact string "true" in showResult, so null or any other text keeps the
     * toast hidden while notifyBrowser still runs.
     */
    String toastEnabled;

    // ------------------------------------------------------------------------
    // コンストラクタ
    // ------------------------------------------------------------------------

    /**
     * @param context アプリケーションコンテキスト
     */
    public PhotoUploader(Context context) {
        // The context is used for the dialog and the toast, and notifyBrowser casts it to
        // BrowserActivity, so it must be that activity.
        super();
        this.context = context;
    }

    // --------------------------------------------------------------------
    // method
    // --------------------------------------------------------------------

    /**
     * 待機ダイアログを表示します。
     * 既に表示済みの場合は何もしません。
     */
    private void showProgress() {
        // A dialog that exists but is hidden falls through to show() again, so a second upload
        // reuses the same dialog object.
        if (progressDialog == null) {
         // ダイアログを作成
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Now uploading...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else if (progressDialog.isShowing()) {
         // 既に表示済の場合
            return;
        }
        // Runs for a new dialog and for an existing hidden one; an already visible dialog returns
        // early and is not shown twice.
        progressDialog.show();
    }

    /**
     * Called on the Handler's thread once per task run with either the server's code or
     * "Connection Error !", and it clears progressDialog so the next showProgress builds a fresh
     * dialog.
     */
    private void showResult(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        LogWrapper.logDebug("showResultToast result = " + result);

        String msg = "";
        // A null result is treated as an empty one, because equals is called on it.
        if (result == null) {
            result = "";
        }
        // Example: "p55" or "p58" gives the already-registered message; "Connection Error !"
        // matches no case and lands in the else branch with that text as the reason.
        if (result.equals("1")) {
            // 送信完了
            msg = "送信完了";
        } else if (result.equals("p52")) {
            // 100件超過
            msg = "写真BOXの件数が100件を超えています。";
        } else if (result.equals("p55") || result.equals("p58")) {
            // 登録済み
            msg = "既に写真が登録済みです。";
        } else if (result.equals("p56") || result.equals("p59") || result.equals("p62")) {
            // 登録期限切れ
            msg = "写真登録期限が過ぎています。";
        } else if (result.equals("p61")) {
            // 登録済み
            msg = "既に写真または動画が登録済みです。";
        } else {
            // それ以外はエラーとみなして結果をそのまま表示する
            msg = "送信を中断しました。 / 理由:" + result;
        }

        // The toast shows only the Japanese message, while the browser receives the raw code.
        if (toastEnabled != null && toastEnabled.equals("true")) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        // result is passed after the null-to-empty step, so a null from the server reaches the
        // browser as "".
        notifyBrowser(result);
    }

    /**
     * Must be called on a thread with a Looper, such as the UI thread, because new Handler() binds
     * to the calling thread's Looper and the result callback runs there.
     */
    public void uploadAcosys(Bitmap bitmap) {
        LogWrapper.logDebug("@@ PhotoUpload acosysUpload");
        uploadUrl = new Def().getAcosysURL();
        LogWrapper.logDebug("URL"+uploadUrl);
        // The dialog is shown before the worker thread starts, so it is already up when showResult
        // dismisses it.
        showProgress();

        // サブスレッド登録
        AcosysUploadTask uploadTask = new AcosysUploadTask(uploadUrl, bitmap, new Handler(), documentId);
        uploadTask.setListener(new AcosysUploadTask.ResultListener() {
            @Override
            public void onEvent(String result) {
                LogWrapper.logDebug("@@ acossyUpload = " + result);
                showResult(result);
            }
        });
        // The task runs on a plain new Thread, and control returns here at once; the outcome
        // arrives later through the listener.
        new Thread(uploadTask).start();
    }

    /**
     * Same flow as uploadAcosys but with the photo endpoint; the task reads the static photoId
     * while it is being built, so setPhotoId must come first.
     */
    public void uploadAsobo(Bitmap bitmap) {
        LogWrapper.logDebug("@@ PhotoUpload asoboMediaUpload");
        // uploadUrl is static, so two PhotoUploader objects overwrite each other's value, but each
        // task keeps the URL it was created with.
        uploadUrl = new Def().getPostPhotoURL();
        LogWrapper.logDebug("URL"+uploadUrl);
        showProgress();

        // サブスレッド登録
        AsoboUploadTask uploadTask = new AsoboUploadTask(uploadUrl, bitmap, new Handler());
        uploadTask.setListener(new AsoboUploadTask.ResultListener() {
            @Override
            public void onEvent(String result) {
                showResult(result);
            }
        });
        new Thread(uploadTask).start();
    }

    /**
     * protected, so a subclass can replace how the result reaches the screen.
     */
    protected void notifyBrowser(String result) {
        // Throws ClassCastException if the context given to the constructor is not a
        // BrowserActivity.
        BrowserActivity browser = (BrowserActivity)context;
        browser.reloadAfterResult(result, pageTitle, source, extra);
    }

    public void setDocumentId(String docid){
       this.documentId = docid;
    }

    public void setPhotoId(String photoId){
        PhotoUploader.photoId = photoId;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setToastEnabled(String enabled) {
        this.toastEnabled = enabled;
    }

    // --------------------------------------------------------------------
    // nested class
    // --------------------------------------------------------------------

    public static class ConnectionWatchdog implements Runnable {

        // 接続タイムアウト
        int timeoutMs;
        /**
         * Held as a URLConnection and cast to HttpURLConnection in run, so only HTTP connections
         * may be passed in.
         */
        URLConnection connection;

        public ConnectionWatchdog(Thread thread, URLConnection connection, int timeoutMs) {
            this.connection = connection;
            this.timeoutMs = timeoutMs;
        }

        /**
         * Sleeps for timeoutMs, then disconnects whether the upload has finished or not; an
         * interrupt only ends the sleep early and the disconnect still happens.
         */
        @Override
        public void run() {
            try {
                // タイムアウトが過ぎるまで待機
                Thread.sleep(timeoutMs);
            } catch (InterruptedException ex) {
                // 割り込み発生
            }
            LogWrapper.logDebug("画像アップロード強制タイムアウト"+ timeoutMs);

            // 接続を中止
            if (connection != null) {
                ((HttpURLConnection)connection).disconnect();
            }
        }
    }

    /**
     * Sends the image as multipart/form-data with a "filename" text field and a "pic" file part,
     * and reports "1" for HTTP 200 without reading the response body.
     */
    public static class AcosysUploadTask implements Runnable {

        interface ResultListener {
            public void onEvent(String msg);
        }

        ResultListener listener = null;

        Bitmap bitmap;

        Handler handler;

        String documentId = null;

        public void setListener(ResultListener listener) {
            this.listener = listener;
        }

        String uploadUrl;

        /**
         * The uploadUrl argument is stored, so run() uses the URL this task was created with.
         */
        public AcosysUploadTask(String uploadUrl, Bitmap bitmap, Handler handler, String documentId) {
            this.uploadUrl = uploadUrl;
            this.bitmap = bitmap;
            this.handler = handler;
            this.documentId = documentId;
        }

        /**
         * Every failure sets error and ends in the finally block, which posts "Connection Error
         * !"; the early returns inside the try also pass through finally, so each run posts
         * exactly one result when the Handler accepts it.
         */
        public void run() {

            URL url = null;
            HttpURLConnection connection = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            FilterOutputStream os = null;
            ConnectionWatchdog watchdog = null;

            // ###################################################
            // * 画像アップロード
            // ###################################################
            boolean error = false;
            int responseCode = 0;
            // The same boundary text must match the Content-Type header and every delimiter line;
            // for example, "--*****\r\n" is 9 bytes and the closing "--*****--\r\n" is 11.
            String boundary ="*****";
            byte[] bytes;
            int iTotalSize = 0;
            String fileName;

            try {
                url = new URL(uploadUrl);
                LogWrapper.logDebug("@@ url = " + url);

                try {
                    connection = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    LogWrapper.logDebug("err2:" + e.toString());
                    error = true;
                    return;
                }

                // setDoOutput(true) is needed before getOutputStream can be used for the POST
                // body.
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // 接続時のタイムアウトを設定
                connection.setConnectTimeout(15000);
                // データ読み込み時のタイムアウトを設定
                connection.setReadTimeout(30000);

                try {
                    connection.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    LogWrapper.logDebug("err3:" + e.toString());
                    error = true;
                    return;
                }

                connection.setRequestProperty("Connection", "Keep-Alive");
                // The server splits the body on this boundary, so it must match the delimiters
                // written further down.
                connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
                connection.setRequestProperty("docupaid", documentId);
                connection.setRequestProperty("Accept-Charset", "UTF-8");

                // 接続を監視するスレッド起動
                watchdog = new ConnectionWatchdog(Thread.currentThread(), connection, 45 * 1000);
                // Started before the body is written, so the 45 seconds cover sending and reading,
                // beyond the 15-second connect and 30-second read timeouts.
                new Thread(watchdog).start();

                // アップロードデータを ByteArrayOutputStream に書き出し
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                // ビットマップ画像形式をJPEG形式に変換
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, dos);
                // The JPEG bytes are copied out and the buffer is reset, so the same dos and baos
                // can then hold the multipart body with the image placed inside it.
                bytes = baos.toByteArray();
                baos.reset();

                fileName="test.jpg";

                // マルチパートの各項目を書き出し
                dos.writeBytes("--" + boundary + "\r\n");
                // The "filename" field carries the text "test.jpg" as its value, while the file
                // name of the image part comes from documentId.
                dos.writeBytes("Content-Disposition: form-data; name=\"filename\";\r\n");
                dos.writeBytes("\r\n");
                dos.writeBytes(fileName);
                dos.writeBytes("\r\n");
                dos.writeBytes("--" + boundary + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"pic\";filename=\"" + documentId + "\"\r\n");
                dos.writeBytes("\r\n");
                // Writes the JPEG between the part headers and the closing boundary; dos has no
                // buffer of its own, so each byte goes straight into baos.
                for (int index = 0; index < bytes.length; index++) {
                    dos.writeByte(bytes[index]);
                }
                dos.writeBytes("\r\n");
                dos.writeBytes("--" + boundary + "--\r\n");

                // The total counts the headers, the JPEG and both boundaries, and is handed to
                // ProgressOutputStream as the expected size.
                iTotalSize = baos.size();
                LogWrapper.logDebug("@@ V2 iTotalSize = " + iTotalSize);
                // getOutputStream connects the request here, so a connect failure at this line
                // reaches the generic catch as err8 instead of err5.
                LogWrapper.logDebug("@@ V2 output = " + connection.getOutputStream());

                try {
                    // Any IOException here sets error and returns, and the finally block still
                    // reports the failure.
                    os = new ProgressOutputStream(connection.getOutputStream(), iTotalSize);
                } catch (IOException e) {
                    LogWrapper.logDebug("err5:" + e.toString());
                    error = true;
                    return;
                }

                // データ書き出し
                baos.writeTo(os);
                os.flush();
                os.close();
                baos.close();
                dos.close();

                // ###################################################
                // * レスポンス取得
                // ###################################################
                responseCode = connection.getResponseCode();
                LogWrapper.logDebug("Server Response : " + responseCode);

                // Any status other than 200, redirects included, is counted as an error.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // The listener is called through the Handler so showResult runs on the
                    // Handler's thread, not on this worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onEvent("1");
                        }
                    });

                } else {
                    LogWrapper.logDebug("err7:response" + responseCode);
                    error = true;
                }

            } catch (MalformedURLException e) {
                LogWrapper.logDebug("err1:" + e.toString());
                error = true;

            } catch (Exception e) {
                LogWrapper.logDebug("err8:" + e.toString());
                error = true;

            } finally {
                // Repeats the closes done on the success path so early returns and exceptions also
                // release the stream and connection; failures here are logged only.
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (Exception e) {
                        LogWrapper.logDebug("err9:" + e.toString());
                    }
                }

                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Exception e) {
                        LogWrapper.logDebug("err10:" + e.toString());
                    }
                }

                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        LogWrapper.logDebug("err11:" + e.toString());
                    }
                }

                // Sent after the cleanup, so the connection is already disconnected when
                // showResult runs.
                if (error) {
                    LogWrapper.logDebug("err9:Connection Error !");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onEvent("Connection Error !");
                        }
                    });
                }
            }

        }
    }

    /**
     * Sends the raw JPEG as the whole body with data_type and data_id headers, and reports the
     * first line of the response body on HTTP 200.
     */
    public static class AsoboUploadTask implements Runnable {

        interface ResultListener {
            public void onEvent(String msg);
        }

        ResultListener listener = null;

        Bitmap bitmap;

        Handler handler;

        public void setListener(ResultListener listener) {
            this.listener = listener;
        }

        String uploadUrl;

        String photoId;

        /**
         * The uploadUrl argument and the current photoId are stored when the task is created.
         */
        public AsoboUploadTask(String uploadUrl, Bitmap bitmap, Handler handler) {
            this.uploadUrl = uploadUrl;
            this.photoId = PhotoUploader.photoId;
            this.bitmap = bitmap;
            this.handler = handler;
        }

        /**
         * Follows the same error and cleanup pattern as AcosysUploadTask, but the success value
         * comes from the server instead of a fixed "1".
         */
        public void run() {

            URL url = null;
            HttpURLConnection connection = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            FilterOutputStream os = null;
            ConnectionWatchdog watchdog = null;

            // ###################################################
            // * 画像アップロード
            // ###################################################
            boolean error = false;
            int responseCode = 0;

            try {
                url = new URL(uploadUrl);
                LogWrapper.logDebug("@@ url = " + url);

                try {
                    connection = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    LogWrapper.logDebug("err2:" + e.toString());
                    error = true;
                    return;
                }

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // 接続時のタイムアウトを設定
                connection.setConnectTimeout(15000);
                // データ読み込み時のタイムアウトを設定
                connection.setReadTimeout(30000);

                try {
                    connection.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    LogWrapper.logDebug("err3:" + e.toString());
                    error = true;
                    return;
                }

                connection.setRequestProperty("Connection", "Keep-Alive");
                // The body is the JPEG alone with no multipart wrapper, so no boundary is needed.
                connection.setRequestProperty("Content-Type","image/jpeg");
                connection.setRequestProperty("data_type", "photos");
                // The photoId stored when this task was created is sent.
                connection.setRequestProperty("data_id", photoId);
                
                // 接続を監視するスレッド起動
                watchdog = new ConnectionWatchdog(Thread.currentThread(), connection, 45 * 1000);
                // The watchdog starts before the body is written, as in AcosysUploadTask, and can
                // disconnect this connection after 45 seconds.
                new Thread(watchdog).start();

                // アップロードデータを ByteArrayOutputStream に書き出し
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                // ビットマップ画像形式をJPEG形式に変換
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, dos);

                // The body becomes the JPEG followed by CRLF; a 50,000-byte JPEG gives 50,002
                // bytes in baos and as the total passed on.
                try {
                    // ファイル末尾追加
                    dos.writeBytes("\r\n");
                } catch (IOException e) {
                    LogWrapper.logDebug("err4:" + e.toString());
                    error = true;
                    return;
                }

               // ByteArrayOutputStreamサイズ取得（進捗バー計算用）
                int iTotalSize = baos.size();

                // データ書き出し用のOutputStream
                try {
                    // Opening the stream connects the request, so connect failures show up here as
                    // err5.
                    os = new ProgressOutputStream(connection.getOutputStream(), iTotalSize);
                } catch (IOException e) {
                    LogWrapper.logDebug("err5:" + e.toString());
                    error = true;
                    return;
                }

                try {
                    baos.writeTo(os);
                } catch (IOException e) {
                    LogWrapper.logDebug("err6:" + e.toString());
                    error = true;
                    return;
                }
                // The output is closed before getResponseCode so the request is fully sent first.
                os.flush();
                os.close();
                baos.close();
                dos.close();

                // ###################################################
                // * レスポンス取得
                // ###################################################
                responseCode = connection.getResponseCode();
                LogWrapper.logDebug("Server Response : " + responseCode);

                // On 200 the response body is read; any other code becomes "Connection Error !" in
                // finally.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(bis));
                    // Only the first line is read; an empty body makes line null, which showResult
                    // turns into "" and reports as an interruption with an empty reason.
                    final String line = br.readLine();
                    br.close();

                    // line is final so the posted Runnable can capture it and hand it to the
                    // listener on the Handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onEvent(line);
                        }
                    });

                } else {
                    LogWrapper.logDebug("err7:response" + responseCode);
                    error = true;
                }

            } catch (MalformedURLException e) {
                LogWrapper.logDebug("err1:" + e.toString());
                error = true;

            } catch (Exception e) {
                LogWrapper.logDebug("err8:" + e.toString());
                error = true;

            } finally {
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (Exception e) {
                        LogWrapper.logDebug("err9:" + e.toString());
                    }
                }

                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Exception e) {
                        LogWrapper.logDebug("err10:" + e.toString());
                    }
                }

                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        LogWrapper.logDebug("err11:" + e.toString());
                    }
                }

                // Posted only when no success result was sent, so the listener gets one callback
                // from each run.
                if (error) {
                    LogWrapper.logDebug("err9:Connection Error !");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onEvent("Connection Error !");
                        }
                    });
                }
            }

        }
    }
}
