/*
 * Sends a form-encoded HTTP POST on a background thread and reports the outcome to a Handler. A
 * caller builds it with an Activity or an IntentService plus a target URL and Handler, adds fields
 * with addPostParam, then starts the task. onPreExecute shows a progress dialog only when an
 * Activity was given, and doInBackground fills either http_ret_msg or http_err_msg. onPostExecute
 * then dismisses the dialog and posts a Message whose Bundle holds http_post_success and
 * http_response. Parameters must be added before execution, because the background thread reads
 * post_params directly.
 */
package com.elverio.util;

import android.app.Activity;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpAsyncPost extends AsyncTask<Void, Void, Void> {
    /**
     * Exactly one of parent_activity and parent_service is set, depending on the constructor;
     * parent_activity also decides whether a dialog is shown and later dismissed.
     */
    private Activity            parent_activity = null;
    private IntentService       parent_service  = null;
    private String              post_url        = null;
    private Handler             ui_handler      = null;
    private HashMap<String, String> post_params = null;
    private String              http_ret_msg    = null;
    private ProgressDialog      dialog          = null;
    /**
     * A non-null http_err_msg is what marks failure in onPostExecute; http_ret_msg is filled only
     * on success.
     */
    private String              http_err_msg    = null;
    /**
     * request_encoding is the charset used to URL-encode parameters, and it is also named in the
     * Content-Type header.
     */
    private String request_encoding         = "UTF-8";
    private String response_encoding        = "UTF-8";

    private static final String sending_msg = "データ通信中・・・";

    //こんな感じでテストしてみるテストメソッド
    public String getMessage(){
        // Returns the text of the last Message built by onPostExecute, or null until that has run.
        return testStr;
    }
    private String testStr = null;

    /**
     * -- メインコンストラクタ
     *
     * @param activity:
     *            呼び出し元のActivity参照
     * @param post_url
     *            送信先URL
     */
    public HttpAsyncPost(Activity activity, String post_url, Handler callback) {
        this.parent_activity = activity;
        this.post_url        = post_url;
        this.ui_handler      = callback;

        this.post_params = new HashMap<String, String>();
    }

    public HttpAsyncPost(IntentService service, String post_url, Handler callback) {
        this.parent_service = service;
        this.post_url       = post_url;
        this.ui_handler     = callback;

        this.post_params = new HashMap<String, String>();
    }

    /**
     * -- Postデータの追加を行う
     */
    public void addPostParam(String key, String value) {
        // A HashMap keeps one value per key, so adding the same key again replaces the earlier
        // value, and fields are sent in the map's iteration order, not insertion order.
        post_params.put(key, value);
    }

    /**
     * -- POST送信を行い、応答または失敗メッセージを保持する
     */
    @Override
    protected Void doInBackground(Void... params) {
        // 1. URL新規作成
        URL url;
        try {
            url = new URL(this.post_url);
            LogWrapper.logDebug("URL --> OK - " + url);
        } catch (MalformedURLException e) {
            // A malformed URL ends the task before any connection is made; onPostExecute still
            // runs and reports the error text as the response.
            LogWrapper.logError("例外発生(不正なURL)", e);
            http_err_msg = "問題が発生しました。しばらく経ってからもう一度やり直して下さい。";
            return null;
        }

        // 2. POSTリクエスト作成
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = post_params.entrySet().iterator();

        // Builds key=value pairs joined by '&', with each side URL-encoded; for example a field q
        // with value "a b&c" becomes q=a+b%26c. With no parameters the body is empty.
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(encodeParam(param.getKey())).append('=').append(
                    encodeParam(param.getValue()));
            LogWrapper.logDebug("Key:" + param.getKey() + " / VAL:" + param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();
        byte[] bytes = body.getBytes();

        HttpURLConnection connection = null;
        OutputStream output = null;
        BufferedReader reader = null;

        try {
            // 3. 送受信の実行
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Fixed-length streaming requires bytes.length to match exactly what is written below,
            // which holds because the same array is written once.
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset="
                    + request_encoding);

            // ボディ送信
            output = connection.getOutputStream();
            output.write(bytes);
            output.close();

            // 返答受信
            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, becomes an IOException so that
            // it takes the same failure path as network errors.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("POST送信に失敗した --> ERROR CODE: " + responseCode);
            }

            StringBuilder response = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(connection
                    .getInputStream()));
            String newLine;
            // readLine strips line terminators, so each line is re-terminated with CRLF, the last
            // one included; a reply "ok" therefore becomes "ok\r\n".
            while ((newLine = reader.readLine()) != null) {
                response.append(String.format("%s%s", newLine, "\r\n"));
            }

            // ログとる
            LogWrapper.logDebug("______受信生データ:" + response.toString());
            http_ret_msg = response.toString();

        } catch (IOException e) {
            // Only a fixed user-facing message is kept here; the exception itself is not logged.
            http_err_msg = "問題が発生しました。しばらく経ってからもう一度やり直して下さい。";
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                LogWrapper.logError(e.getMessage(), e);
                // 後始末に失敗した場合は完了ログを出さずに終了する
                return null;
            }
        }

        LogWrapper.logDebug("===== 送受信完了 =====");

        return null;
    }

    private String encodeParam(String s) {
        try {
            return URLEncoder.encode(s, request_encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * -- UIスレッドで結果をHandlerへ通知する
     */
    @Override
    protected void onPostExecute(Void arg){
        // The dialog exists only when an Activity was supplied, which is the same condition under
        // which onPreExecute created it.
        if( parent_activity != null ){
            dialog.dismiss();
        }

        Message msg = new Message();
        Bundle bundle = new Bundle();
        // Success and failure share the http_response key; HttpPostHandler uses http_post_success
        // to decide which callback receives the text.
        if( http_err_msg == null ){
            bundle.putBoolean("http_post_success", true);
            bundle.putString("http_response", http_ret_msg);
        }else{
            bundle.putBoolean("http_post_success", false);
            bundle.putString("http_response", http_err_msg);
        }

        msg.setData(bundle);
        testStr = msg.toString();

        // sendMessage queues the message on the Handler's own thread, so handleMessage runs there
        // after this method returns.
        ui_handler.sendMessage(msg);
    }

    /**
     * -- プログレスダイアログ
     */
    @Override
    protected void onPreExecute() {
        if( parent_activity != null ){
            this.dialog = new ProgressDialog(this.parent_activity);
            this.dialog.setMessage(sending_msg);
            this.dialog.show();
        }

        if( parent_service != null ){
            LogWrapper.logDebug("[onPreExecute] PARENT ==> IntentService");
        }
    }
}
