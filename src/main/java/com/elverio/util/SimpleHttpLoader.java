/*
 * Run with execute(url): call addHeader and setListener before it, since doInBackground reads the
 * headers on the worker thread and onPostExecute reads the listener afterwards.
 */
package com.elverio.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * GETs a URL on a background thread and hands the response text to the listener on the UI thread;
 * a failure yields an empty or partial string, never an exception.
 */
public class SimpleHttpLoader extends AsyncTask<String, Void, String> {

    // 追加すべきヘッダ情報を格納します
    private Map<String, String> requestHeaders = new HashMap<String, String>();
    // 取得したデータを返す
    private SimpleLoaderListenr listener;

    public interface SimpleLoaderListenr {
        void onSuccess(String response);
    }

    public void setListener(SimpleLoaderListenr listener) {
        this.listener = listener;
    }

    public void addHeader(final String name, final String value) {
        requestHeaders.put(name, value);
    }

    @Override
    protected String doInBackground(String... params) {
        // Lines are appended without their line breaks, so a body "a\nb" comes back as "ab".
        StringBuffer buffer = new StringBuffer();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(params[0]).openConnection();
            con.setReadTimeout(10000);
            con.setConnectTimeout(20000);
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept-Language", "jp");
            // Caller headers are set after Accept-Language, so a header with that name replaces
            // the default.
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }
            // For an HTTP error status getInputStream throws IOException, so the result is an
            // empty string.
            InputStream is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) { buffer.append(line); }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // Returned even after an exception, holding whatever lines were read before it.
        return buffer.toString();
    }

    @Override
    protected void onPostExecute(final String result) {
        // onSuccess is called for failures too, so a listener cannot tell a failed request from an
        // empty body.
        if (listener != null) {
            listener.onSuccess(result);
        }
    }
}
