/*
 * Sends a URL-encoded form POST on a background thread and hands the response body, as one string,
 * to an optional listener on the UI thread. doInBackground passes the first PostTaskParams to
 * getJsonString. That method encodes the form fields, opens the connection, applies the caller's
 * headers and then the app-wide headers from setCommonHeader, writes the body and reads the reply
 * as UTF-8. URL, protocol and I/O errors are caught and printed, so those failures still end in
 * onPostExecute with whatever text was read, often empty.
 */
package com.elverio.asobo.billing;

import android.os.AsyncTask;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.util.SharedPrefUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BillingReceiptPoster extends AsyncTask<PostTaskParams, Void, String> {
    /**
     * Used only by setCommonHeader, for the base-info headers and the stored f_id value.
     */
    private AppGlobal m_pApp;
    private SharedPrefUtil mSharedPrefUtil;

    // 追加すべきヘッダ情報を格納します
    private Map<String, String> requestHeaders = new HashMap<String, String>();
    // 取得したデータを返す
    private SimplePosterListenr listenr;

    public interface SimplePosterListenr {
        void onSuccess(String stringJson);
    }

    public void setListenr(SimplePosterListenr listenr){
        this.listenr = listenr;
    }


    public BillingReceiptPoster(AppGlobal app, SharedPrefUtil sharedPrefUtil){
        super();

        m_pApp = app;
        mSharedPrefUtil = sharedPrefUtil;

    }


    /**
     * 追加すべきヘッダ情報をセットする
     * @param name
     * @param value
     */
    public void addHeader(final String name, final String value){
        // The map is read when the task runs, so add headers before execute; a repeated name keeps
        // the last value, and names also set in setCommonHeader are overwritten there.
        requestHeaders.put(name, value);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(PostTaskParams... params) {
        // Only the first element is used; any further params are ignored.
        return getJsonString(params[0]);
    }

    @Override
    protected void onPostExecute(final String result) {
        // The result arrives here even when the request failed, then as an empty string or the
        // partial text read before the error.
        if(listenr != null){
           listenr.onSuccess(result);
        }
    }


    private String getJsonString(final PostTaskParams params){
        // データを格納するStringBuffer
        StringBuffer buffer = new StringBuffer();
        HttpURLConnection con = null;
        try {
            // URL を元にコネクションを開きます
            final URL url = new URL(params.url);
            final Map<String, String> mapPostData  = params.postData;

            //POSTデータ作成
            StringBuilder mResultString = new StringBuilder();
            // Pairs are joined in the map's iteration order as key=value separated by '&', each
            // side URL-encoded as UTF-8, e.g. {a="1 2", b="x&y"} gives a=1+2&b=x%26y; a null value
            // is sent as the text null.
            for (Map.Entry<String, String> entry : mapPostData.entrySet()) {
                if (mResultString.length() != 0) {
                    mResultString.append('&');
                }

                mResultString.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                mResultString.append('=');
                mResultString.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            byte[] postDataByte = mResultString.toString().getBytes("UTF-8");

            con = (HttpURLConnection)url.openConnection();

            // アクセスアクションを指定します
            con.setReadTimeout(10000);
            // Both values are in milliseconds: 10 s to read, 20 s to connect.
            con.setConnectTimeout(20000);

            con.setRequestMethod("POST");
            con.setRequestProperty("Accept-Language", "jp");

            // 外部からのヘッダ情報があれば追加する
            if(!requestHeaders.isEmpty()){
                for(Map.Entry<String, String> headers : requestHeaders.entrySet()){
                    con.setRequestProperty(headers.getKey(), headers.getValue());
                }
            }

            // Runs after the caller's headers, so on a shared name the app-wide value is the one
            // sent.
            setCommonHeader(con);//共通ヘッダセット

            //リダイレクトは自動で追わない
            con.setInstanceFollowRedirects(false);


            con.setDoInput(true);
            // Output must be enabled before getOutputStream below, or that call throws.
            con.setDoOutput(true);

            //postデータセット
            OutputStream os = con.getOutputStream();
            os.write(postDataByte);


            con.connect();

            // 返却された InputStream を元に文字列バッファを作ります
            InputStream    is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line       = null;

            // readLine strips line terminators, so a multi-line body comes back joined into one
            // line.
            while ((line = br.readLine()) != null){  buffer.append(line); }

            is.close();

        } catch (ProtocolException ex) {
            ex.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // バッファの内容を文字列として返す
        return buffer.toString();
    }

    /**
     * アプリ共通で必要なヘッダをセット
     * @param con
     */
    private void setCommonHeader(final HttpURLConnection con){
        // Each entry from the app's base info becomes a request header; f_id is then read from
        // shared preferences under the same name as IABCommon.HEAD_KEY_FID.
        final Map<String, String> headerParams = m_pApp.getBaseInfo().GetHeaderParams();

        for(String impKey: headerParams.keySet()) {
            con.setRequestProperty(impKey, headerParams.get(impKey));
        }
        final String headerFid = mSharedPrefUtil.getDataByString("f_id");
        con.setRequestProperty("f_id", headerFid);
    }
}
