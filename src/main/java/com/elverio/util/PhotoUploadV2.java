/*
 * Uploads a bitmap as a JPEG in a multipart form POST over OkHttp, then shows a result toast and
 * notifies a listener. The caller sets headers with addHeader and a listener with setListener,
 * then executes the task with a Param. doInBackground compresses the image, sends it over TLS 1.2
 * only, and returns either the response body or the exception text. onPostExecute passes that same
 * string to showToast and the listener. mParam is filled in the background step and read later by
 * showToast.
 */
package com.elverio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PhotoUploadV2 extends AsyncTask<PhotoUploadV2.Param, Void, String> {

    public interface UploaderListener {
        abstract void onEvent(String retvl);
    }

    private Map<String, String> requestHeaders = new HashMap<String, String>();
    private Param mParam = null;
    private UploaderListener listener;

    public PhotoUploadV2() {
    }


    /**
     * Maps the server reply to a Japanese message. "1" maps to completion, and the listed p-codes
     * map to limit, duplicate or expiry messages. Anything else, including exception text from
     * doInBackground, maps to an interrupted message followed by the raw value. The toast is shown
     * only when toastFlag is exactly "true".
     */
    private void showToast(String retval) {
        String mesg;
        switch (retval) {
            case "1":
                mesg = "送信完了";
                break;

            case "p52":
                mesg = "写真BOXの件数が100件を超えています";
                break;

            case "p55":
            case "p58":
                mesg = "既に写真が登録済みです";
                break;

            case "p56":
            case "p59":
            case "p62":
                mesg = "写真登録期限が過ぎています";
                break;

            case "p61":
                mesg = "既に写真または動画が登録済みです";
                break;

            default:
                mesg = "送信を中断しました。 / 理由:" + retval;
                break;
        }

        if (mParam.toastFlag != null && mParam.toastFlag.equals("true")) {
            Toast.makeText(mParam.context,
                    mesg,
                    Toast.LENGTH_LONG).show();
        }
    }


    public void addHeader(String name, String value) {
        this.requestHeaders.put(name, value);
    }

    @Override
    protected String doInBackground(Param... params) {
        LogWrapper.logDebug("@@- v2 PhotoUploadV2 doInBackground");

        // Only the first Param is used; it is kept in mParam so that showToast can read it after
        // the background step ends.
        mParam = params[0];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 still goes through lossy JPEG encoding, and the whole encoded image is held
        // in memory as one byte array.
        mParam.bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imgBytes = baos.toByteArray();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        //リクエストボディ
        builder.addFormDataPart(
                "image",
                mParam.mediaID,
                RequestBody.create(
                        MediaType.parse("image/jpeg"),
                        imgBytes
                )
        );


        MultipartBody body = builder.build();

        //プロトコルをTLSに
        ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .build();

        // With TLS 1.2 as the only spec, servers offering only other versions fail to connect, and
        // plain http URLs are refused because no cleartext spec is listed.
        OkHttpClient client = new OkHttpClient.Builder().connectionSpecs(Collections.singletonList(cs)).build();

        //リクエストビルド
        Request.Builder mReq = new Request.Builder();

        mReq.url(mParam.uri);
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            mReq.addHeader(header.getKey(), header.getValue());
        }
        mReq.post(body);

        Request request = mReq.build();

        //リクエスト送信
        String respCode;
        try {
            Response response = client.newCall(request).execute();
            // A non-2xx status becomes an IOException that is caught below, so the returned string
            // then reads like "java.io.IOException: Unexpected code ...".
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            respCode =response.body().string();
        } catch (Exception e) {
            LogWrapper.logDebug("e : " + e.toString());
            respCode = e.toString();
        }

        return respCode;

    }

    @Override
    protected void onPostExecute(String s) {
        this.showToast(s);
        if (this.listener != null) {
            this.listener.onEvent(s);
        }
    }

    public void setListener(UploaderListener listener) {
        this.listener = listener;
    }

    public static class Param {
        public Bitmap bmp;
        public String mediaID;
        public Context context;
        public String uri;
        public String toastFlag;

        public Param(Context context, String uri, Bitmap bitmap, String key, String toastFlag) {
            this.context = context;
            this.uri = uri;
            this.bmp = bitmap;
            this.mediaID = key;
            this.toastFlag = toastFlag;
        }
    }
}
