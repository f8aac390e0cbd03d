/*
 * Downloads one image over HTTP on a background thread and passes the decoded Bitmap to a listener
 * on the UI thread. doInBackground runs downloadImage on the first URL. onPostExecute then calls
 * onSuccess for a non-null result or onFailed for null, and with no listener set it calls nothing.
 * setListener therefore has to be called before the task finishes for either callback to fire.
 */
package com.elverio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * URLから画像をダウンロードするAsyncTask.
 */
public class BitmapDownloader extends AsyncTask<String,Void,Bitmap>{
    /**
     * 画像ダウンロードのリスナー
     */
    public interface BitmapDownloadListener{
        void onSuccess(Bitmap bitmap);
        void onFailed();
    }

    private BitmapDownloadListener listener;

    /**
     * Returns null when the status is not 200, when connecting or reading throws, or when
     * BitmapFactory cannot decode the stream; the connection waits up to 20 s to connect and 10 s
     * for each read.
     */
    private Bitmap downloadImage(String urlStr)
    {
        HttpURLConnection conn = null;
        InputStream is = null;
        Bitmap bmp = null;

        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Language", "jp");
            conn.connect();

            // ステータスコードが200以外だったらエラー
            int status = conn.getResponseCode();
            if (status != 200) return bmp;

            try {
                is = conn.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
                // Setting is to null after closing it stops the finally block from closing the
                // stream a second time.
                is.close(); is = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogWrapper.logError("download image failed!");
        } finally {
            if (null != is)  { try { is.close();      } catch (Exception e) {} ; is = null; }
            if (null != conn) { conn.disconnect(); conn = null; }
        }

        return bmp;
    }

    /**
     * 画像ダウンロード.
     * @param urls ダウンロード対象のURL
     * @return 画像Bitmap
     */
    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; execute needs at least one argument or this index throws.
        String url = urls[0];

        return downloadImage(url);
    }

    /**
     * 画像ダウンロードイベントを発行.
     * @param resultBmp bitmap
     */
    @Override
    protected void onPostExecute(Bitmap resultBmp) {
        // イベントを発行
        if (listener != null) {
            if (resultBmp != null) {
                listener.onSuccess(resultBmp);
            } else {
                listener.onFailed();
            }
        }
    }

    /**
     * 画像ダウンロード完了のリスナーをセット
     * @param listener リスナー
     */
    public void setListener(BitmapDownloadListener listener){
        this.listener = listener;
    }
}
