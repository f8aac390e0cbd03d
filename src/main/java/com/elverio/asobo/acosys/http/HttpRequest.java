/*
 * Wraps a single HttpTask per request. configure splits the flag word and creates a
 * MultipartPostRequest through createTask, and the add methods feed form fields, request headers
 * and one form part into that task. execute, getJson, loadBitmap or postBitmap then set the URL
 * and mode, attach a progress listener and a result callback, and start the task. On completion
 * buildResult turns the response into an HttpResult with optional parsed JSON and a localized
 * error message, onTaskDone runs, the caller's ResponseListener receives the result and the task
 * field is set to null. Every add and execute method does nothing when task is null, so configure
 * must be called again before each request.
 */
package com.elverio.asobo.acosys.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.widget.ProgressBar;

import com.elverio.asobo.browser4.Def;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

import org.json.JSONObject;

/**
 * Httpリクエストベースクラス
 * (HTTPリクエストの処理を簡略化するためのクラス)
 *
 */
public class HttpRequest {
    public interface ResponseListener {
        void onEvent(HttpResult result);
    }

    /**
     * Value handed to ResponseListener: the raw response, an optional parsed JSON object, and an
     * error code and message that stay 0 and null when buildResult finds no error.
     */
    public class HttpResult {
        protected HttpTask.Response response;
        protected String errorMessage;
        protected int errorCode;
        protected JSONObject json;

        public void setErrorCode(int errorCode){
            this.errorCode = errorCode;
        }

        public void setStatus(int status){

        }

        public void setResponse(HttpTask.Response response) {
            this.response = response;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public void setJson(JSONObject json) {
            this.json = json;
        }

        public HttpTask.Response getResponse() {
            return response;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public JSONObject getJson() {
            return json;
        }

        /**
         * Both delegate to the wrapped response, which buildResult always sets before the result
         * is returned.
         */
        public Bitmap getBitmap() {
            return response.getBitmap();
        }

        public String getText() {
            return response.getText();
        }
    }

    protected Context context = null;
    protected int timeout;
    protected int mode;
    protected int loadingDisplayFlags;
    /**
     * Created by configure and set back to null in the result callback; it is the gate that every
     * add and execute method checks.
     */
    protected HttpTask task = null;
    /**
     * Stored per request by execute or postBitmap and read only when the task calls back.
     */
    protected ResponseListener listener;
    public Def def = new Def();

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public HttpRequest(Context context) {
        this.context = context;
        // The 30000 ms default is only stored here; it reaches a task only through setTimeout
        // while a task exists.
        timeout = 30000;
    }

    /**
     * ヘッダー追加処理（文字列）
     *
     * @param pKey
     * @param pValue
     */
    public void addHeader(String pKey, String pValue) {
        if ((task != null) && (pValue != null)) {
            task.addFormField(pKey, pValue);
        }
    }

    /**
     * ビットマップ追加処理
     *
     * @param pKey
     * @param pBitmap
     */
    public void addBitmap(String pKey, Bitmap pBitmap) {
        if ((task != null) && (pBitmap != null)) {
            task.onLoadedBitmap(pKey, pBitmap);
        }
    }

    /**
     * FILE情報の追加処理
     *
     * @param pKey
     * @param pValue
     */
    public void addFile(String pKey, String pValue) {
        if ((task != null) && (pValue != null)) {
            // The value is registered twice: as the form part and through addFormField.
            task.onLoadedString(pKey, pValue);
            task.addFormField(pKey, pValue);
        }
    }

    /**
     * 送信パラメータの指定
     *
     * @param pKey
     * @param pValue
     */
    public void addParam(String pKey, String pValue) {
        // Despite the names, addParam calls addRequestHeader while addHeader calls addFormField;
        // null values are ignored by both.
        if ((task != null) && (pValue != null)) {
            task.addRequestHeader(pKey, pValue);
        }
    }

    /**
     * 実行前準備
     *
     * @param flags    通信表示フラグとモード
     * @param token     タスクに設定するタグ
     */
    public void configure(int flags, Object token) {
        // flags packs two values. Bits 0x700 hold display flags and the low two bits hold mode.
        // Example: 0x301 gives loadingDisplayFlags 0x300 and mode 1.
        loadingDisplayFlags = flags & 0x700;
        mode = flags & 3;
        task = createTask();
        task.setTag(token);
    }

    /**
     * 実行するタスクの生成
     *
     * @return 実行タスク
     */
    protected HttpTask createTask() {
        MultipartPostRequest task = new MultipartPostRequest();
        configureTask(task);
        return task;
    }

    /**
     * URLからBitmapをロード
     *
     * @param pUrl
     * @param pConfig
     * @param pListener
     */
    public void loadBitmapConfig(String pUrl, Bitmap.Config pConfig, ResponseListener pListener) {

        // The bitmap config reaches the task only if configure has already run. loadBitmap passes
        // a null config through unchanged.
        if (task != null) {
            task.setBitmapConfig(pConfig);
        }

        // -- 非同期で画像をロード
        execute(pUrl, 2, pListener);
    }

    /**
     * URLからBitmapをロード
     *
     * @param pUrl
     * @param pListener
     */
    public void loadBitmap(String pUrl, ResponseListener pListener) {

        loadBitmapConfig(pUrl, null, pListener);
    }

    /**
     * 実行
     *
     * @param pUrl
     * @param pMode
     * @param pListener
     */
    public void execute(final String pUrl, int pMode, ResponseListener pListener) {
        // If configure was not run first, or an earlier result already cleared the task, nothing
        // is sent and the listener is never called.
        if (task != null) {
            listener = pListener;
            task.setRequest(pUrl, pMode);
            // A bar found for the URL gets a LoadProgressListener. The new Handler binds to the
            // calling thread's Looper, so bar updates are posted back to the thread that called
            // execute.
            ProgressBar bar = findProgressBar(pUrl);
            if (null != bar) {
                task.setProgressListener(new LoadProgressListener(this, new Handler(), bar));
            }
            task.setListener(new HttpTask.ResultListener() {
                @Override
                public void onResult(HttpTask.Response response) {
                    HttpResult result = buildResult(response);
                    if (null == result) {
                        return;
                    }
                    // onTaskDone runs before the caller sees the result, and task is cleared only
                    // after the caller's listener returns.
                    onTaskDone(pUrl);
                    if (null != listener) {
                        listener.onEvent(result);
                    }

                    // -- 処理後にクリア
                    task = null;
                }
            });
            task.start();
        }
    }

    /**
     * Json文字列の解析
     *
     * @param pJson 解析対象の文字列
     * @return JSONオブジェクト
     */
    public JSONObject parseJson(String pJson) {
        // Returns null instead of throwing when the text is not valid JSON; the parse error is
        // only logged.
        JSONObject json = null;
        try {
            json = new JSONObject(pJson);
        } catch (Exception e) {
            LogWrapper.logError(e.getMessage());
        }
        return json;
    }

    /**
     *
     * @param pUrl      読み込み対象URL
     * @param pListener 通信完了後のリスナ
     */
    public void getJson(String pUrl, ResponseListener pListener) {
        execute(pUrl, 1, pListener);
    }

    protected void onTaskDone(String url) {
        throw null;
    }

    protected HttpResult buildResult(HttpTask.Response response) {
        HttpResult result = new HttpResult();
        result.setResponse(response);
        // Only mode 1, used by getJson, parses the body. A null or empty body leaves json null, as
        // does a parse failure.
        if (mode == 1) {
            String body = response.getText();
            if ((body != null) && (body.length() > 0)) {
                JSONObject json = parseJson(body);
                result.setJson(json);
            }
        }
        String errMsg = null;
        // Code 1 leaves errMsg null. Code 4 copies the response's own message, so a null message
        // there also counts as no error. Every other code, including unknown ones through default,
        // maps to a string resource. For example, code 13 yields R.string.error_httpsctout and
        // then errorCode 9998.
        switch (response.getCode()) {
            case 1:
                break;
            case 2:
                errMsg = context.getString(R.string.error_httpresp);
                break;
            case 3:
                errMsg = context.getString(R.string.error_httpprotocol);
                break;
            case 4:
                errMsg = result.getResponse().getMessage();
                break;
            case 5:
                // -- 例外発生
                errMsg = context.getString(R.string.error_httpexception);
                break;
            case 6:
                // -- メモリ不足
                errMsg = context.getString(R.string.error_httpoutmem);
                break;
            case 7:
                // -- ビットマップメモリ不足
                errMsg = context.getString(R.string.error_httpimgmem);
                break;
            case 8:
                // -- ビットマップ生成失敗
                errMsg = context.getString(R.string.error_httpnoimage);
                break;
            case 9:
                errMsg = context.getString(R.string.error_httpunknown);
                break;
            case 10:
                errMsg = context.getString(R.string.error_httpurlenc);
                break;
            case 11:
                errMsg = context.getString(R.string.error_httptextenc);
                break;
            case 12:
                errMsg = context.getString(R.string.error_httpcntout);
                break;
            case 13:
                // -- タイムアウト
                errMsg = context.getString(R.string.error_httpsctout);
                break;
            default:
                // -- その他のエラー
                errMsg = context.getString(R.string.error_httpother);
                break;
        }
        if (errMsg != null) {
            result.setErrorCode(9998);
            // When def.getModeStatus() returns 200, the message finally stored is
            // R.string.error_httprelease, because the literal set just before is overwritten by
            // the assignment after this block.
            if (def.getModeStatus() == 200){
                result.setErrorMessage("ネットワークに接続できませんでした。\n電波状況を確認し、もう一度接続して下さい。");
                errMsg = context.getResources().getString(R.string.error_httprelease);
            }

            result.setErrorMessage(errMsg);
        }
        return result;
    }

    protected void configureTask(HttpTask pTask) {
        throw null;
    }

    /**
     * 通信のキャンセル
     */
    public void cancel() {
        // For a MultipartPostRequest, onFinished only sets the Connection header value to close,
        // which fetch reads when it opens its connection.
        if (task != null) {
            task.onFinished();
        }
    }

    /**
     * 過去バージョン(API 16～18)のみ通信のキャンセル
     */
    public void cancelOnLegacy() {
        if ((task != null) && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2))) {
            task.onFinished();
        }
    }

    protected ProgressBar findProgressBar(String pUrl) {
        throw null;
    }

    /**
     * HTTPリクエスト（ビットマップ登録用）
     *
     * @param pUrl
     * @param field
     * @param pBitmap
     * @param pListener
     */
    public void postBitmap(final String pUrl, String field, Bitmap pBitmap, ResponseListener pListener) {

        if (task != null) {
            listener = pListener;
            // Mode 4 makes fetch read the reply as text, like mode 1, but buildResult does not
            // parse it as JSON.
            task.setRequest(pUrl, 4);
            // Sets the timeout to 30 s for uploads, replacing any value set earlier through
            // setTimeout.
            setTimeout(30 * 1000);
            ProgressBar bar = findProgressBar(pUrl);

            // The bitmap must be attached before start builds the body.
            addBitmap(field, pBitmap);

            if (null != bar) {
                // Uploads report through UploadProgressListener. fetch passes the listener on only
                // when a form part exists, which addBitmap has just ensured for a non-null bitmap.
                task.setProgressListener(new UploadProgressListener(this, new Handler(), bar));
            }
            task.setListener(new HttpTask.ResultListener() {
                @Override
                public void onResult(HttpTask.Response response) {
                    HttpResult result = buildResult(response);
                    if (null == result) {
                        return;
                    }
                    onTaskDone(pUrl);
                    if (null != listener) {
                        listener.onEvent(result);
                    }

                    // -- 処理後にクリア
                    task = null;
                }
            });
            task.start();
        }
    }

    /**
     * URLコネクションに対するタイムアウトの設定
     *
     * @param pTimeout タイムアウト値
     */
    public void setTimeout(int pTimeout) {
        timeout = pTimeout;
        if (null != task) {
            // The first argument is fixed at 15000 ms and only the second follows pTimeout. With
            // no task the value is only stored in the field.
            task.setTimeout(15000, timeout);
        }
    }
}
