/*
 * Uploads a video file to a server in the background and reports the outcome as a system
 * notification. Each queued intent is handled on the IntentService worker thread by
 * onHandleIntent. It posts a start notification, reads the file path and media ID extras, passes
 * them to uploadVideo and hands the result string to showUploadResult. uploadVideo returns either
 * the server's first response line or a local code beginning with "v", and showUploadResult maps
 * that string to a message. Every notification here uses ID 1, so each result replaces the start
 * notification.
 */
package com.elverio.asobo.browser4;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elverio.util.LogWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * バックグランドコンポーネント
 */
public class MediaUploadService extends IntentService {

    /**
     * Static, yet reassigned by every constructor call; it supplies the upload URL read in
     * uploadVideo.
     */
    private static Def settings = null;
    /**
     * Filled in onStart from the same extras that onHandleIntent reads into its own locals.
     */
    private String filePath = null;
    private String mediaId = null;

    // コンストラクタ
    public MediaUploadService() {
        super("MediaUploadService");

        LogWrapper.logDebug("CALLED >>>>> コンストラクタ: 1");
        settings = new Def();
    }

    /**
     * Video のアップロード処理
     *
     * @param dataId   アップロードファイルの ID
     * @param filePath アップロードするファイルのパス
     * @return サーバーからの応答、またはエラーコード
     */
    private String uploadVideo(String dataId, String filePath) {
        // HttpURLConnection
        HttpURLConnection conn = null;
        /* ＝＝＝＝＝＝ ローカル変数を定義（アップロード用） ＝＝＝＝＝＝ */
        // BufferedReader
        BufferedReader reader = null;
        // InputStream
        FileInputStream inputStream = null;
        // OutputStream
        DataOutputStream outputStream = null;
        // The boundary must match the one declared in the Content-Type header: prefixed by "--" it
        // opens the single part, and with "--" on both sides it closes the body.
        final String attachmentName = "up";
        final String crlf = "\r\n";
        final String twoHyphens = "--";
        final String boundary = "*****";
        int bytesRead;
        int bytesAvailable;
        int bufferSize;
        // Compared with the file length in bytes; the limit is decimal, so a 10 MiB file
        // (10,485,760 bytes) is rejected with "v51".
        int bytesLimit = 10000000; // アップロード可能な最大バイト数（10M）
        byte[] buffer;
        String responseText = "";
        String urlString = "";

        try  {
            // Local result codes: v90 for a missing or empty argument, v91 for a bad URL, v92 when
            // the path is not a regular file, v99 with no network, v51 for a file over the limit,
            // v98 for any exception, including a non-200 status.
            if (dataId == null) {
                return "v90"; // パラメーター data_id が未設定
            }
            if (filePath == null) {
                return "v90"; // パラメーター filePath が未設定
            }

            // Empty strings are treated like null and fall through to "v90".
            if ((0 < dataId.length()) && (0 < filePath.length())) {
                // パラメーター OK

                // Web アップロード処理ＵＲＬを取得
                urlString = settings.getPostVideoURL();

                // URL クラスのインスント生成
                URL url_Conn;
                // Caught on its own so that a malformed URL yields "v91" rather than the generic
                // "v98".
                try {
                    url_Conn = new URL(urlString);
                } catch (Exception e) {
                    LogWrapper.logError("例外発生 Reason:", e);
                    return "v91"; // URL アクセス時に例外が発生
                }

                LogWrapper.logDebug( ">>>>> FilePath: " + filePath );
                File file = new File( filePath );

                // isFile is false for directories and for paths that do not exist.
                if( file.isFile() ) {
                    String filePathTmp = file.getPath().toString();
                    // Text after the last dot: "/sdcard/a.mp4" gives "mp4"; with no dot,
                    // lastIndexOf returns -1, so the whole path is taken.
                    String extension = filePathTmp.substring( filePathTmp.lastIndexOf(".") + 1, filePathTmp.length() ); // 提供ファイルの拡張子

                    // Debug
                    LogWrapper.logDebug(
                        ">>>>> FILE_PATH: " + filePathTmp + " / SV_URL: " + urlString + " / EXT: " + extension
                    );

                    // 送信可能（ネットワーク）チェック
                    if (!isNetworkAvailable()) {
                        // Returned before any stream or connection is opened, so the finally block
                        // has nothing to release.
                        return "v99"; // 端末のネットワーク接続ができない
                    }

                    inputStream = new FileInputStream(new File(filePathTmp));
                    // Used only in the log line when the size limit is exceeded.
                    int byteAvailable = inputStream.available();

                    // The whole file length becomes the buffer size, so the body is sent as one
                    // read and one write rather than in chunks.
                    bufferSize = (int)file.length();
                    if( bufferSize > bytesLimit ) { // 10Mを超える場合
                        LogWrapper.logDebug("この動画は規定サイズの10Mb越えてます--> Size:" + byteAvailable + " / bufferSize: " + bufferSize );
                        return "v51";
                    } else {
                        /* ＝＝＝＝＝＝ サーバーへの接続を開始 ＝＝＝＝＝＝ */
                        conn = (HttpURLConnection) url_Conn.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        // Read before anything is consumed, so it reports the file stream's
                        // remaining byte count; the type, ID and extension also travel as request
                        // headers, outside the multipart body.
                        conn.setRequestProperty("data-length", String.valueOf( inputStream.available() ));
                        conn.setRequestProperty("data_type", "videos"); // アップロードファイルの種別
                        conn.setRequestProperty("data_id", dataId); // アップロードファイルの ID
                        conn.setRequestProperty("extention", extension); // アップロードファイルの拡張子
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        // Connection is opened before getOutputStream so the body can be streamed
                        // into it.
                        conn.connect();
                        LogWrapper.logDebug( ">>>>> Connected." );

                        //------------------
                        // request part
                        //------------------
                        outputStream = new DataOutputStream(conn.getOutputStream());

                        //top header
                        outputStream.writeBytes(twoHyphens + boundary + crlf);
                        // The part always carries the fixed filename "somefile.3gp"; the real
                        // extension is sent only in the extention header.
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + "somefile.3gp" + "\"" + crlf);
                        outputStream.writeBytes(crlf);

                        //body part
                        buffer = new byte[bufferSize];
                        // Fills one buffer sized to the whole file.
                        bytesRead = inputStream.read(buffer, 0, bufferSize);
                        LogWrapper.logDebug(">>>>> bytesRead: " + bytesRead + " / bufferSize1: " + bufferSize);
                        outputStream.write(buffer, 0, bufferSize);
                        bytesAvailable = inputStream.available();
                        LogWrapper.logDebug(">>>>> bytesAvailable: " + bytesAvailable);
                        bufferSize = Math.min(bytesAvailable, 1024 * 1024);
                        LogWrapper.logDebug(">>>>> bufferSize2: " + bufferSize);

                        //footer part
                        outputStream.writeBytes(crlf);
                        // Closing boundary; the body is complete only after this line.
                        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

                        /* ＝＝＝＝＝＝ ＨｔｔｐＲｅｑｕｅｓｔの結果を取得する ＝＝＝＝＝＝ */
                        outputStream.flush();

                        // HTTPのレスポンスコードを取得
                        int httpStatusCode = conn.getResponseCode();
                        // getResponseCode sends the buffered request and waits for the server's
                        // status.
                        LogWrapper.logDebug( ">>>>> HTTPRequestレスポンスコード:" + httpStatusCode );

                        // Any status other than 200 throws a plain Exception, which the outer
                        // catch turns into "v98".
                        if (httpStatusCode == 200 ) {
                            // OK
                            BufferedInputStream httpResponseIs = new BufferedInputStream(conn.getInputStream());
                            reader =new BufferedReader(new InputStreamReader(httpResponseIs));
                            // Only the first line of the body is kept; an empty body becomes "",
                            // which showUploadResult reports as a general error.
                            responseText = reader.readLine(); // EXPECT: 1
                            if (responseText == null) {
                                responseText = "";
                            }
                            reader.close();
                        } else {
                            // ERROR
                            throw new Exception();
                        }
                    }
                } else {
                    LogWrapper.logError(">>>>> This is not a File !");
                    return "v92"; // ファイルが指定されていない
                } // If
            } else {
                return "v90"; // パラメーター未設定
            }
        } catch (Exception e) {
            // Covers I/O failures during the upload as well as the exception thrown for a non-200
            // status.
            LogWrapper.logError( "!!! 動画送信時に例外発生 !!! ERROR:", e );
            return "v98"; // 例外が発生
        } finally {
            // リソースの解放
            if (inputStream != null) {
                // The finally block runs on every exit from the try, including the early "v51"
                // return after the file stream was opened.
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 出力ストリームを閉じる
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } // try

        // Reached only after a 200 response, carrying the server's first line.
        return responseText;
    }

    /**
     * Posts with oneTime set to true, so the notification's flags become FLAG_AUTO_CANCEL; it
     * posts nothing if either text is empty or the ID is not positive.
     */
    public void showOngoingNotification(int id, int iconId, String strTicker, String strContent) {
        if (0 < strTicker.length()) {
            if (0 < strContent.length()) {
                if (0 < id) {
                    postNotification(id, iconId, strTicker, strContent, true);
                }
            }
        }
    }

    protected boolean isNetworkAvailable() {
        // 送信可能（ネットワーク）チェック
        NetworkInfo activeNetworkInfo = ((ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {  // ネットワーク接続不可
            try {
                // Built with the service as its context; any exception while building or showing
                // it is logged, and false is still returned.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("ネットワーク接続確認");
                dialog.setMessage("ネットワーク接続状況が不安定なようです。接続状況を確認して下さい。");
                dialog.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        // The empty handler means OK only dismisses the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
                );
                dialog.setCancelable(true);
                dialog.create().show();
            } catch (Exception e) {
                LogWrapper.logError("例外発生 Reason:", e);
            }

            return false;
        }

        return true;
    }

    /**
     * Codes that uploadVideo never produces itself, such as "v52" or "v61", can arrive here as the
     * server's first response line.
     */
    protected void showUploadResult( String result ) {
        String strTitle = "動画アップロード - エラー";
        String strContent;
        boolean notifyStatus = false;

        // Only the exact string "1" counts as success and uses the auto-cancel posting path; every
        // other value, including "", is reported as an error.
        if (result.equals("1") == true) {
            // アップロード完了【正常終了】
            strTitle = "動画アップロード - 正常終了";
            strContent = "動画のアップロードが正常に終了しました。";
            notifyStatus = true;
        } else {
            if ( result.equals("v51") == true ) {
                // ファイルサイズ異常（10MBを超えている）
                strContent = "動画のサイズが10MBを超えています。";
            } else if( result.equals("v52") == true ) {
                // 動画BOXの登録数オーバー
                strContent = "動画BOXの登録件数が制限数を超えています。";
            } else if( result.equals("v55") == true || result.equals("v58") ) {
                // 既に他の動画が登録済み
                strContent = "既に他の動画が登録済みです。";
            } else if( result.equals("v56") == true || result.equals("v59") || result.equals("v62") ) {
                // 動画登録期限切れ
                strContent = "動画登録期限が過ぎています。";
            } else if( result.equals("v61") == true ) {
                // 既に動画が登録済み
                strContent = "既に動画が登録済みです。";
            } else {
                // 一般エラー
                strContent = "エラーが発生。もう一度挑戦して下さい。";
            }
            notifyStatus = false;
        }

        // Both branches use ID 1, replacing the "START" notification posted by onHandleIntent.
        if (notifyStatus == true) {
            showOngoingNotification(1, 0, strTitle, strContent);
        } else {
            showNotification(1, 0, strTitle, strContent);
        }
    }

    private void postNotification(int id, int iconId, String strTicker, String strContent, boolean oneTime) {
        Notification notification = null;
        // The channel ID comes from a string resource, and that channel must exist for the
        // notification to be shown on platforms that use channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notification_channel_id));

        // Tapping the notification opens BrowserActivity; FLAG_IMMUTABLE is added only when the
        // SDK level is above 23.
        PendingIntent pending = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, BrowserActivity.class),
            Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0
        );

        builder.setContentIntent(pending);
        builder.setTicker(strTicker);

        int version = Build.VERSION.SDK_INT;
        // Accent colour is applied from API 21; both branches set the same icon.
        if (21 <= version) {
            builder.setSmallIcon(R.drawable.icon);
            builder.setColor(0xffe0c0d0);
        } else {
            builder.setSmallIcon(R.drawable.icon);
        }

        builder.setContentText(strContent);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        // The visible title is always "ASOBO"; the strTicker passed by callers, such as the result
        // title, appears only as ticker text.
        builder.setContentTitle("ASOBO");
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        // build() is used from API 16 and getNotification() below that.
        if (16 <= version) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        if (oneTime) {
            // The assignment replaces, rather than adds to, the flags build() produced.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        }

        // Posting with an ID that is already shown replaces that notification.
        notificationManager.notify(id, notification);
    }

    public void showNotification(int id, int iconId, String strTicker, String strContent) {
        if (0 < strTicker.length()) {
            if (0 < strContent.length()) {
                if (0 < id) {
                    postNotification(id, iconId, strTicker, strContent, false);
                }
            }
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        LogWrapper.logDebug();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        LogWrapper.logDebug();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LogWrapper.logDebug("<<<<< CALLED >>>>>");

        String responseCode;
        // Shown before the upload starts; the result notification later replaces it because it
        // uses the same ID 1.
        showNotification(1, 1, "Video Upload - START", "動画をアップロード中です...");

        // Both values come from the extras of the intent being handled.
        String filePath = intent.getStringExtra("movie_add");
        String mediaId = intent.getStringExtra("media_id");
        // If either extra is empty, no upload is attempted and only an error notification is
        // posted.
        if ((0 < filePath.length()) && (0 < mediaId.length())) {
            // 動画アップロード処理
            responseCode = uploadVideo(mediaId, filePath);
            LogWrapper.logDebug("CALLED >>>>> レスポンスコード:" + responseCode);
            showUploadResult(responseCode);
        } else {
            showNotification(1, 1, "Video Upload - エラー", "動画をアップロードでエラーが発生しました。");
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogWrapper.logDebug();

        // パラメーターを取得
        filePath = intent.getStringExtra("movie_add");
        mediaId = intent.getStringExtra("media_id");
        // The work is queued last; the worker thread reads the extras from the queued intent.
        super.onStart(intent, startId);
    }

}
