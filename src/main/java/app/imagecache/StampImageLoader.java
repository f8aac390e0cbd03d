/*
 * Downloads and caches decoration images (stamps, lights and frames) described by a JSON parameter
 * object read from preferences, and reports the outcome to a callback supplied by the caller.
 * loadStampData must run first so that stampData is set. The public load methods then resolve URLs
 * and file names from that JSON, skip files ImageStorage already holds, and fetch the rest through
 * ApiCall. Batch loads (startLoadImages, loadFrames, loadFrameImages) register an expected count
 * under a progress key in progressTracker and send each finished, cached, skipped or failed image
 * through reportResult, which ends the batch via finishLoading. Single loads (loadLightImage,
 * loadStampImage) go through startDownload and hand the bitmap straight to resultCallback from an
 * AsyncTask. The failed flag and resultCallback are shared by all these paths, so each new call
 * replaces the callback of any earlier one.
 */
package app.imagecache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.http.ApiCall;
import com.elverio.asobo.acosys.http.HttpTask;
import com.elverio.asobo.acosys.http.HttpRequest;
import com.elverio.util.LogWrapper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampImageLoader implements ProgressOverlay.ProgressListener {
    /**
     * 呼び出しもとコンテキスト
     */
    private Context context = null;

    /**
     * アプリケーションオブジェクト
     */
    private AppGlobal app = null;

    /*
     * ImageStorageオブジェクト
     */
    private ImageStorage imageStore = null;

    /**
     * 画像フレーム・スタンプ用パラメータ情報
     */
    private JSONObject stampData = null;
    /**
     * 非同期処理カウンタ
     */
    private RefCounter progressTracker = null;

    /**
     * インジケータ抑制フラグ trueにすると画像永続化時にはインジケータが表示されない
     */
    private boolean indicatorSuppressed = false;

    /**
     * 処理結果コールバック
     */
    private ResultCallback resultCallback = null;

    /**
     * ダウンロード処理結果コード trueになるとダウンロードに失敗している
     */
    private boolean failed = false;

    /**
     * プログレス受信リスナー(進捗状況確認用)
     */
    private ProgressCallback progressListener = null;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public StampImageLoader(Context context) {
        this.context = context;
        // The context must be an Activity, or this cast throws; the application object is needed
        // for the loading indicator and for ApiCall.
        this.app = (AppGlobal) ((Activity) context).getApplication();
        this.imageStore = new ImageStorage(context);
        this.progressTracker = new RefCounter();
    }

    /**
     * 永続化処理結果受信コールバック
     */
    public static interface ResultCallback {
        /**
         * Batch completion always passes a null bitmap and the shared failed flag; single loads
         * pass true with null when no bitmap was downloaded, otherwise false with the bitmap.
         */
        public void onResult(boolean failed, Bitmap bitmap);
    }

    /**
     * 進捗プログレス受信リスナー
     */
    public static interface ProgressCallback {
        /**
         * progress is the value progressTracker.increment returned for key, the batch's progress
         * key, e.g. frame_3url.
         */
        public void onProgress(int progress, String key);
    }

    /**
     * データの配列を取得する
     *
     * @param dataType   light, frame, stamp情報
     * @param infoType   インデックスかデータか(index or data)
     * @param categoryNo カテゴリNo
     * @return 取得できなければnull
     */
    private JSONArray getDataArray(String dataType, String infoType, String categoryNo) {
        // stampData must already be loaded. For infoType data the array is
        // stampData[dataType].data[categoryNo]; otherwise it is stampData[dataType][infoType],
        // e.g. stamp/index. Missing keys or wrong types are logged and turned into null.
        try {
            JSONObject typeData = this.stampData.getJSONObject(dataType);
            if (infoType.equals("data")) {
                return typeData.getJSONObject(infoType).getJSONArray(categoryNo);
            } else {
                return typeData.getJSONArray(infoType);
            }
        } catch (JSONException e) {
            LogWrapper.logError("画像情報パラメータ情報解析エラー[" + dataType + " / " + infoType + " / " + categoryNo + "]", e);
            return null;
        }
    }

    /**
     * データのオブジェクトを取得する
     *
     * @return 取得できなければnull
     */
    private JSONObject getDataObject(String dataType, String infoType, String categoryNo) {
        // Unlike getDataArray, a non-data infoType returns the whole dataType section rather than
        // one of its members.
        try {
            JSONObject typeData = this.stampData.getJSONObject(dataType);
            if (infoType.equals("data")) {
                return typeData.getJSONObject(infoType).getJSONObject(categoryNo);
            } else {
                return typeData;
            }
        } catch (JSONException e) {
            LogWrapper.logError("画像情報パラメータ情報解析エラー[" + dataType + " / " + infoType + " / " + categoryNo + "]", e);
            return null;
        }
    }

    /**
     * 画像取得処理
     *
     * @param resultCallback 処理結果コールバック
     */
    private boolean loadImages(String dataType, String infoType, String categoryNo, String prefix, ResultCallback resultCallback, String keyName) {
        // Replaces any earlier callback; this batch's completion and failures are delivered to
        // this one.
        this.resultCallback = resultCallback;

        // キー情報
        final String progressKey = prefix + categoryNo + keyName;
        JSONArray dataArray = null;
        JSONObject fileInfo = null;
        int count = 1; // 画像数
        LogWrapper.logDebug("@@@@@getImages:" + dataType + "," + infoType + "," + categoryNo + "," + prefix + "," + keyName + progressKey);
        // light and frame data entries are single objects, so count stays 1 and the loop reads
        // that object through getDataObject; every other combination reads an array and loads one
        // image per element.
        if (infoType.equals("data") && (dataType.equals("light") || dataType.equals("frame"))) {
            // light・frameのdataは単一オブジェクトなので1件
        } else {
            dataArray = this.getDataArray(dataType, infoType, categoryNo);
            if (dataArray == null) {
                // An unreadable array ends the batch at once: the urgent report calls
                // finishLoading without touching the counter, so the callback gets failed true
                // before any count is registered.
                this.failed = true;
                this.reportResult(true, null);
                return false;
            }
            count = dataArray.length();
        }
        String url = null; // サーバurl
        String fileName = null; // 保存ファイル名
        String dirName = null; // ディレクトリ名
        // The expected count must be registered before any image is reported, because cached files
        // report synchronously inside the loop below.
        this.progressTracker.register(count, progressKey);
        // The return value is taken after this loop, so it covers only failures found
        // synchronously; downloads that finish later report theirs through the callback.
        for (int i = 0; i < count; i++) {
            try {
                // file情報取得
                if (dataArray != null) {
                    fileInfo = dataArray.getJSONObject(i);
                } else {
                    fileInfo = this.getDataObject(dataType, infoType, categoryNo);
                }
                // A missing field yields the text null, which is then used as both URL and file
                // name.
                url = fileInfo.optString(keyName, "null");
                fileName = resolveFileName(prefix, infoType, url, keyName); // 取得したurl分割して保存ファイル名にする
                // index entries carry their own category as the directory; data entries are stored
                // under categoryNo.
                if (infoType.equals("index")) {
                    dirName = fileInfo.getString("category");
                } else if (infoType.equals("data")) {
                    dirName = categoryNo;
                }
                // Cached files count as done immediately; missing ones are counted later from the
                // download callback or from the save task.
                if (!this.imageStore.hasFile(prefix, dirName, fileName)) {
                    // ファイル存在チェック
                    // 画像ダウンロード
                    downloadImage(url, fileName, dirName, prefix, progressKey);
                } else {
                    this.reportResult(false, progressKey);
                }
            } catch (Exception e) {
                // A per-image error still counts that image, so the counter can reach its end, and
                // it marks the batch failed.
                LogWrapper.logError("getImage で例外発生", e);
                this.failed = true;
                this.reportResult(false, progressKey);
            }
        }
        // 返り値
        return !this.failed;
    }

    /**
     * 画像の永続化処理
     *
     * @param resultCallback 処理結果コールバック
     */
    private void startDownload(String url, String fileName, String dirName, String prefix, ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        // A cached file is read back from disk by ImageLoadTask instead of being downloaded; that
        // path never shows the indicator but still hides it when done.
        if (this.imageStore.hasFile(prefix, dirName, fileName)) {
            // ディスクにファイルが存在する場合
            // ロード処理
            new ImageLoadTask().execute(fileName, dirName, prefix);
            return;
        }
        if (!this.indicatorSuppressed) {
            // Every outcome of this request hides the indicator again: the failure branch below
            // does so, and ImageSaveTask does so on success.
            this.app.showLoading("@indicator");
        }
        HttpRequest r = new ApiCall(this.app, 17);
        // The save location is attached under filename, dirname and prefix; the response handler
        // takes the values from the response headers of the same names rather than from these
        // locals.
        r.addFile("filename", fileName);
        r.addFile("dirname", dirName);
        r.addFile("prefix", prefix);
        r.loadBitmap(url, new HttpRequest.ResponseListener() {

            @Override
            public void onEvent(HttpRequest.HttpResult result) {
                Bitmap bitmap = result.getBitmap();
                if (bitmap == null) {
                    // bitmap取得失敗
                    app.hideLoading("@indicator");
                    // The outer resultCallback is read when the response arrives, so a callback
                    // set by a later call receives this result.
                    StampImageLoader.this.resultCallback.onResult(true, null);
                    return;
                }
                Map<String, String> headers = result.getResponse().getHeaders();
                String fileName = headers.get("filename");
                String dirName = headers.get("dirname");
                String prefix = headers.get("prefix");
                // The argument order fileName, dirName, prefix matches what
                // ImageSaveTask.doInBackground reads.
                new ImageSaveTask(bitmap).execute(fileName, dirName, prefix);
            }
        });
    }

    /**
     * 画像ダウンロード
     */
    private void downloadImage(String url, String fileName, String dirName, String prefix, final String progressKey) {
        // Same request as startDownload, but results are counted under progressKey instead of
        // going straight to the callback, and the indicator is left to the batch.
        HttpRequest r = new ApiCall(this.app, 17);
        r.addFile("filename", fileName);
        r.addFile("dirname", dirName);
        r.addFile("prefix", prefix);
        r.loadBitmap(url, new HttpRequest.ResponseListener() {

            @Override
            public void onEvent(HttpRequest.HttpResult result) {
                Bitmap bitmap = result.getBitmap();
                HttpTask.Response res = result.getResponse();
                if (bitmap == null) {
                    // A missing bitmap marks the whole batch failed but still counts as one
                    // finished image.
                    failed = true;
                    // Counted under the key that the caller registered.
                    LogWrapper.logDebug("@@@@画像取得失敗" + progressKey);
                    reportResult(false, progressKey);
                    return;
                }

                Map<String, String> headers = res.getHeaders();
                String fileName = headers.get("filename");
                String dirName = headers.get("dirname");
                String prefix = headers.get("prefix");
                // progressKey travels as the third task argument and prefix as the fourth, unlike
                // ImageSaveTask, so the save task can hand the key back to reportResult.
                new ImageUrlSaveTask(bitmap).execute(fileName, dirName, progressKey, prefix);
            }
        });
    }

    /**
     * 進捗状況を受け取り、コールバックによる処理結果通知呼び出しをどう処理するかを決定する
     *
     * @param urgent trueならば強制終了(問答無用でコールバック呼び出し return する)
     */
    private void reportResult(boolean urgent, String key) {
        // Urgent reports skip counting and progress notification and end the batch immediately;
        // key is only logged.
        if (urgent) {
            LogWrapper.logDebug("強制終了" + key);
            this.finishLoading();
            return;
        }
        // Counting happens for every non-urgent report, whether the image was cached, downloaded,
        // had no URL or failed.
        int current = this.progressTracker.increment(key);
        int id = this.progressTracker.getId(key);

        if (this.progressListener != null) {
            this.progressListener.onProgress(current, key); // プログレスコールバック
        }
        // The batch ends on the report whose incremented value equals progressTracker.getId for
        // the same key.
        if (id == current) {
            this.finishLoading(); // 処理終了
        }
    }

    /**
     * エラーフラグオフ
     */
    private void resetFailure() {
        this.failed = false;
    }

    /**
     * 処理終了
     * 進捗状況に関わらずインジケータを消して失敗フラグ込みでコールバックを呼び出す
     */
    private void finishLoading() {
        // Batch results never carry a bitmap, so only the failed flag tells the caller the
        // outcome.
        this.app.hideLoading("@indicator");
        this.resultCallback.onResult(this.failed, null);
    }

    @Override
    public void onComplete(int result) {

    }

    /**
     * ファイル保存名の解決
     *
     * @return 保存ファイル名
     */
    protected String resolveFileName(String prefix, String infoType, String url, String keyName) {
        // The file name is the last path segment, e.g. a/b/img01.png gives img01.png.
        String[] arr = url.split("/");
        String fileName = arr[arr.length - 1];

        // Thumbnails of light and frame data are always saved as thum.png, so each category
        // directory holds one thumbnail name whatever its URL is called.
        if (prefix.equals("light_") && infoType.equals("data") && keyName.equals("thum")) {
            fileName = "thum.png";
        }

        if (prefix.equals("frame_")) {
            if (infoType.equals("data") && keyName.equals("thum")) {
                fileName = "thum.png";
            } else if (infoType.equals("data") && (keyName.equals("top") || keyName.equals("bottom") || keyName.equals("side"))) {
                // Frame parts are saved under their field name with no extension, e.g. top, so the
                // three parts never share a name in one directory.
                fileName = keyName;
            }
        }
        return fileName;
    }

    /**
     * フレーム画像ロード呼び出し
     *
     * @param frameNo  フレームNo
     * @param callback 処理結果コールバック
     */
    public boolean loadFrames(String frameNo, ResultCallback callback) {
        // Clears the failure flag left by earlier batches; calling loadFrameImages directly keeps
        // whatever failed value was left.
        this.resetFailure();
        // Loads the top, bottom and optional side images of stampData.frame.data[frameNo] into
        // directory frameNo with prefix frame_.
        return this.loadFrameImages("frame", "data", frameNo, "frame_", callback);
    }

    /**
     * フレーム関連の画像データ取得
     *
     * @param resultCallback 処理結果コールバック
     */
    public boolean loadFrameImages(String dataType, String infoType, String categoryNo, String prefix, ResultCallback resultCallback) {
        LogWrapper.logDebug("@@@@@getFrameImages:" + dataType + "," + infoType + "," + categoryNo + "," + prefix);
        this.resultCallback = resultCallback;
        String url = null; // サーバurl
        String fileName = null; // 保存ファイル名
        // For data this is the frame entry for categoryNo; a missing entry ends the batch urgently
        // with failed true.
        JSONObject fileInfo = this.getDataObject(dataType, infoType, categoryNo);
        if (fileInfo == null) {
            this.failed = true;
            this.reportResult(true, null);
            return false;
        }
        // 渡されたJSONオブジェクトが正常
        // 画像枚数を確認する
        String side = fileInfo.optString("side", "null");
        String[] items = {"top", "bottom", "side"};
        // A missing side field, or one whose value is the text null, leaves two images: items
        // becomes top, bottom and count is 2 instead of 3.
        if (side == null || side.equals("null")) {
            items = new String[]{"top", "bottom"};
        }
        int count = items.length; // 画像数

        // キー情報
        final String progressKey = prefix + categoryNo + "url";
        this.progressTracker.register(count, progressKey);
        String dirName = null;
        if (!this.indicatorSuppressed) {
            // Shown only after the count is registered; finishLoading hides it when the last part
            // is reported.
            this.app.showLoading("@indicator");
        }
        for (int i = 0; i < count; i++) {
            try {
                // file情報取得
                url = fileInfo.optString(items[i], "null");
                // A part without a URL is counted as finished, so the total still matches count.
                if (url == null || url.equals("null")) {
                    // 画像指定なしは完了扱い
                    this.reportResult(false, progressKey);
                    continue;
                }
                fileName = resolveFileName(prefix, infoType, url, items[i]); // 取得したurl分割して保存ファイル名にする
                if (infoType.equals("index")) {
                    dirName = fileInfo.getString("category");
                } else if (infoType.equals("data")) {
                    dirName = categoryNo;
                }
                if (!this.imageStore.hasFile(prefix, dirName, fileName)) {
                    // ファイル存在チェック
                    // 画像ダウンロード
                    downloadImage(url, fileName, dirName, prefix, progressKey);
                } else {
                    this.reportResult(false, progressKey);
                }
            } catch (Exception e) {
                LogWrapper.logError("getFrameImages で例外発生", e);
                this.failed = true;
                this.reportResult(false, progressKey);
            }
        }
        // 返り値
        return !this.failed;
    }

    /**
     * ライト画像取得API呼び出し
     *
     * @param lightNo  ライトNo
     * @param callback 処理結果コールバック
     */
    public boolean loadLightImage(String lightNo, ResultCallback callback) {
        // URL取得
        String url = null;
        String fileName = null;
        try {
            // A missing section or entry, or a null stampData, lands in the catch and returns
            // false without calling the callback.
            JSONObject lightInfo = this.stampData.getJSONObject("light").getJSONObject("data").getJSONObject(lightNo);
            url = lightInfo.getString("url");
            // 保存ファイル名取得
            fileName = url.substring(url.lastIndexOf('/') + 1);
        } catch (Throwable e) {
            LogWrapper.logError("ライト情報解析エラー", e);
            return false;
        }
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            return false;
        }
        // Saved in directory lightNo with prefix light_; true only means the load or download was
        // started, and the outcome arrives through callback.
        this.startDownload(url, fileName, lightNo, "light_", callback);
        return true;
    }

    /**
     * 画像永続化処理開始API呼び出し
     *
     * @param callback 処理結果コールバック
     */
    public boolean startLoadImages(String dataType, String infoType, String categoryNo, String prefix, String keyName, ResultCallback callback) {
        this.resetFailure();
        // keyName and callback swap positions here compared with the parameter list of loadImages.
        return this.loadImages(dataType,infoType, categoryNo, prefix, callback, keyName);
    }

    /**
     * 画像パラメータJSONオブジェクト取得
     *
     * @return 画像パラメータJSONオブジェクト
     */
    public JSONObject getStampData() {
        return this.stampData;
    }

    /**
     * スタンプ画像永続化処理開始
     */
    public boolean loadStampImage(String stampNo, int indexNo, String fileName, ResultCallback callback) {
        // URL取得
        String url = null;
        try {
            // The entry is element indexNo of the array stampData.stamp.data[stampNo]; an index
            // out of range throws and returns false.
            JSONObject stampInfo = this.stampData.getJSONObject("stamp").getJSONObject("data").getJSONArray(stampNo).getJSONObject(indexNo);
            url = stampInfo.getString("url");
        } catch (Throwable e) {
            LogWrapper.logError("スタンプ情報解析エラー", e);
            return false;
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // ダウンロード処理
        this.startDownload(url, fileName, stampNo, "stp_l_", callback);
        return true;
    }

    /**
     * プリファレンスからパラメータJSONを取得
     *
     * @return 処理結果 trueなら読み込み成功
     */
    public boolean loadStampData() {
        SecurePrefs prefs = new SecurePrefs(this.context);
        // The whole parameter JSON is stored as one preference value under the key stamp.
        String jsonString = prefs.getValue("stamp");

        try {
            this.stampData = new JSONObject(jsonString);
        } catch (JSONException e) {
            LogWrapper.logError("画像装飾パラメータ情報解析エラー", e);
            // A parse failure discards any previously loaded data, so later load calls take their
            // error paths.
            this.stampData = null;
        }
        return this.stampData == null ? false : true;
    }

    /**
     * プログレスリスナーに結び付けられたリスナーを破棄
     */
    public void clearProgressListener() {
        this.progressListener = null;
    }

    /**
     * progressListenerに結び付けられたリスナーを設定
     */
    public void setProgressListener(ProgressCallback listener) {
        this.progressListener = listener;
    }

    /**
     * インジケータ抑制をon
     */
    public void suppressIndicator() {
        // Only startDownload and loadFrameImages check this flag; the indicator is still hidden on
        // completion either way.
        this.indicatorSuppressed = true;
    }

    /**
     * 画像永続化タスク
     */
    private class ImageSaveTask extends AsyncTask<String, Integer, Bitmap> {
        Bitmap bitmap = null;

        public ImageSaveTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            try {
                String fileName = args[0];
                String dirName = args[1];
                String prefix = args[2];
                // A save failure is swallowed, and the callback below still receives the
                // downloaded bitmap with failed false.
                imageStore.saveBitmap(bitmap, prefix, dirName, fileName);
            } catch (Exception e) {
                // 保存失敗時もbitmapは返す
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            app.hideLoading("@indicator");
            // Runs on the UI thread after the save, so the caller can use the bitmap directly.
            resultCallback.onResult(false, result);
        }
    }

    /**
     * 画像永続化タスク(進捗キー通知)
     */
    private class ImageUrlSaveTask extends AsyncTask<String, Integer, String> {
        Bitmap bitmap = null;

        public ImageUrlSaveTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected String doInBackground(String... args) {
            // 失敗時も登録されたキーを返す
            String result = args[2];
            try {
                String fileName = args[0];
                String dirName = args[1];
                String prefix = args[3];
                imageStore.saveBitmap(bitmap, prefix, dirName, fileName);
            } catch (Exception e) {
                // A save error marks the batch failed, and the downloaded image is then not on
                // disk.
                failed = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Counting happens on the UI thread after the save, so a batch finishes only once its
            // last file has been written or has failed.
            reportResult(false, result);
        }
    }

    /**
     * 画像ロードタスク
     */
    private class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            try {
                String fileName = args[0];
                String dirName = args[1];
                String prefix = args[2];
                // Reads the file that startDownload found with hasFile; the arguments follow the
                // same fileName, dirName, prefix order.
                bitmap = imageStore.loadBitmap(prefix, dirName, fileName);
            } catch (Exception e) {
                // 読み込み失敗時はnullを返す
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            app.hideLoading("@indicator");
            // failed is false even when loading returned null, so callers must check the bitmap
            // itself.
            resultCallback.onResult(false, result);
        }
    }
}
