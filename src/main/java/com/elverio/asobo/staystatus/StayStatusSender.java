/*
 * Sends device and user stay status to a server as form-encoded HTTP POSTs and fetches a user ID,
 * using values kept in shared preferences. The constructor builds one map of device fields, and
 * sendLogin, sendLogoff and requestId add their own entries to that same map before posting it
 * through postToUrl. postToUrl and handleResult call each other, so a failed post is retried up to
 * three attempts in total, with failureCount and retryResult as state shared across those calls.
 * requestId stores the server's ID under "userid", which sendLogin and sendLogoff need before they
 * post anything.
 */
package com.elverio.asobo.staystatus;

import android.app.IntentService;
import android.content.Context;
import android.os.Build;

import com.elverio.util.EncryptByOrigin;
import com.elverio.asobo.browser4.Def;
import com.elverio.util.DeviceInformation;
import com.elverio.util.LogWrapper;
import com.elverio.util.SharedPrefUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StayStatusSender {


    /**
     * Replaced by createPostData in the constructor; entries added later are never removed, so a
     * "sed" added by requestId is also sent in a later login or logoff post from the same
     * instance.
     */
    private HashMap<String, String> postData;
    IntentService service;
    Context context;

    SharedPrefUtil prefs;
    DeviceInformation deviceInfo;

    Def urls = new Def();
    private int failureCount = 0;
    private String retryResult = "";

    /**
     * コンストラクタ
     *
     * @param service
     */
    public StayStatusSender(IntentService service) {
        // The service's application context, not the service itself, feeds the preference and
        // device helpers.
        this.service = service;
        this.context = service.getApplicationContext();

        prefs = null;
        prefs = new SharedPrefUtil(context);

        deviceInfo = null;
        deviceInfo = new DeviceInformation(context);

        postData = new HashMap<>();
        createPostData();
    }


    /**
     * メッセージ出力用（処理なし）
     *
     * @param msg
     */
    private void logMessage(String msg) {
    }

    /**
     * 送信処理をする（失敗時のリトライ機能付き）
     *
     * @param urlString URL文字列
     * @return サーバーからの受信データ
     */
    private String postToUrl(String urlString) {

        URL url;
        StringBuilder sb;
        HttpURLConnection con = null;
        BufferedReader br = null;
        OutputStream out = null;


        int rcode = 0;

        String result = "";

        // A null or empty URL, or an empty map, counts as a failure; handleResult then calls back
        // here, which fails the same way, so three attempts end with an empty result.
        if (urlString != null && urlString.length() > 0) {
            if (postData.isEmpty()) {
                handleResult(false, urlString);
                return "";
            }
        } else {
            handleResult(false, urlString);
            return "";
        }


        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            handleResult(false, urlString);
            LogWrapper.logError(e.toString(), e);
            return "";
        }

        try {

            // Builds key=value pairs joined by '&', URL-encoding only the values in UTF-8; HashMap
            // gives no fixed order, so {status=1, userid=a b} may become "status=1&userid=a+b" or
            // the reverse.
            StringBuilder postParams = new StringBuilder();
            Set<Map.Entry<String, String>> entries = postData.entrySet();
            Iterator<Map.Entry<String, String>> it = entries.iterator();

            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                postParams.append(entry.getKey());
                postParams.append('=');
                postParams.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                LogWrapper.logDebug("Key:" + entry.getKey() + " / VAL:" + entry.getValue());
                if (it.hasNext()) {
                    postParams.append('&');
                }
            }

            byte[] postBytes = postParams.toString().getBytes();

            con = (HttpURLConnection) url.openConnection();

            con.setDoOutput(true);
            con.setUseCaches(false);
            // Fixed-length mode needs exactly postBytes.length bytes written, which the single
            // write below provides.
            con.setFixedLengthStreamingMode(postBytes.length);
            con.setRequestMethod("POST");


            // API 16 to 18 send Connection: close; every other version asks for Keep-Alive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // android 4.1.* - 4.3.*
                con.setRequestProperty("Connection", "close");
            } else {
                // default (Keep-Alive)
                con.setRequestProperty("Connection", "Keep-Alive");
            }

            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + "UTF-8");


            // StreamをOutputする
            out = con.getOutputStream();
            out.write(postBytes);
            out.close();

            rcode = con.getResponseCode();

            // Any status other than 200, including other 2xx codes, goes to the IOException
            // handler below and so into the retry path.
            if(rcode != 200){

                throw new IOException("POST送信に失敗した --> ERROR CODE: " + rcode);

            }else{

                sb = new StringBuilder();
                br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inLine = null;
                String sepa = "\r\n";
                // Each line is re-terminated with CRLF, so a body of "a\nb" comes back as
                // "a\r\nb\r\n".
                while ((inLine = br.readLine()) != null) {
                    sb.append(String.format("%s%s", inLine, sepa));
                }
                LogWrapper.logDebug("______受信生データ:" + sb.toString());

                result = sb.toString();
            }

            LogWrapper.logDebug("@@@ステイタスファイナリー" + true);

            handleResult(true, urlString);

        } catch (IOException ioe) {

            logMessage("エクセプションステイタス" + ioe.toString());
            LogWrapper.logError(ioe.toString(), ioe);

            LogWrapper.logDebug("@@@ステイタスファイナリー" + false);

            handleResult(false, urlString);
            // handleResult has already run the retry, so this call returns what the last attempt
            // produced: the body of a later success, or an empty string once three attempts fail.
            result = retryResult;

        } catch (RuntimeException | Error t) {

            LogWrapper.logDebug("@@@ステイタスファイナリー" + false);

            // Any retry runs before the original throwable is rethrown to the caller.
            handleResult(false, urlString);

            throw t;

        }finally {

            // Errors while closing are only logged and do not change the result.
            try {

                if(br != null){

                    br.close();

                }

                if(out != null){

                    out.flush();
                    out.close();

                }

                if(con != null){

                    con.disconnect();

                }

            } catch (IOException e) {

                LogWrapper.logError(e.getMessage(), e);

            }
        }

        return result;

    }

    /**
     * Failures are retried by calling postToUrl again from here, so at most three attempts are
     * made. The count goes to 1 and then 2, with a retry each time, and on 3 it resets to 0
     * without retrying. A success also resets it. The value a retry returns is kept in retryResult
     * and passed back to the first caller after an IOException.
     */
    private void handleResult(boolean state, String url) {

        LogWrapper.logDebug("@@@ステイタスリスナー：" + state + "カウント：" + failureCount);

        if(state){

            failureCount = 0;

        }else{

            // Example: attempt 1 fails (count 1), and attempt 2 succeeds and resets the count to 0
            // inside that nested call, so attempt 1 returns attempt 2's body.
            if(++failureCount < 3){
                logMessage("リトライ実行ステイタス：" + failureCount + "回目");
                retryResult = postToUrl(url);
            }else{
                failureCount = 0;
                retryResult = "";
            }
        }

    }


    /**
     * ポストするデータを作成する
     */
    protected void createPostData() {

        LogWrapper.logDebug("@-@ StayStatusSendAsync createPostData");

        // Device values are read once here, including the t_str timestamp and its t_enc form, so a
        // sender reused for several intents posts the values taken at construction.
        postData = new HashMap<String, String>();
        postData.put("a_id", deviceInfo.getAndroidId());
        postData.put("d_id", deviceInfo.getIMEI());
        postData.put("ds_id", deviceInfo.getBuildSerial());
        postData.put("dateadd", deviceInfo.getDateAdd());
        postData.put("timeadd", deviceInfo.getTimeAdd());
        postData.put("device", "android");
        postData.put("ad_model", deviceInfo.getModel());
        postData.put("pform", deviceInfo.getPform());
        postData.put("osversion", deviceInfo.getOsVersion(false));
        postData.put("appversion", deviceInfo.getAppVersion(false));
        postData.put("carrier", deviceInfo.getCarrierByOriginalCode());
        postData.put("countrycode", deviceInfo.getCountryCode());
        postData.put("timezone", deviceInfo.getTimeZone());

        String dt_str = deviceInfo.getNowDateByString();
        postData.put("t_str", dt_str);
        String dt_enc = "";

        // 日時文字列を暗号化してt_encとして送る
        dt_enc = EncryptByOrigin.encriptionStr(dt_str);

        postData.put("t_enc", dt_enc);

        //s_numの取得
        postData.put("s_num", String.valueOf(deviceInfo.getSerialNumberForUser()));

        //Android 6.0以上でs_userを取得
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            postData.put("s_user", deviceInfo.getSystemUser());
        }

        postData.put("my_uid", deviceInfo.getMyUid());
        postData.put("unique_id_mode", deviceInfo.getUniqueIDMode());
        postData.put("this_app_from", deviceInfo.getThisAppStoreIs());




    }




    /**
     * True only when the "userid" preference is non-null and non-empty; sendLogin and sendLogoff
     * skip the post otherwise.
     */
    protected boolean hasUserId(){

        boolean isContinue = false;

        String v = prefs.getDataByString("userid");
        if(v != null && v.length() > 0) isContinue = true;

        return isContinue;

    }

    /**
     * The same check for the "sed" preference, which requestId must have before it posts.
     */
    protected boolean hasSed(){

        boolean isContinue = false;

        String v = prefs.getDataByString("sed");
        if(v != null && v.length() > 0) isContinue = true;

        return isContinue;

    }

    /**
     * Only "1" (login) and "2" (logoff) lead to a post; any other value is ignored.
     */
    public void handleStatus(String status){

        if(status == null) return;
        if(status.length() < 1) return;

        // ステータスが1（ログイン状態）の場合、
        if(status.equals("1")){


            sendLogin();


        }

        if(status.equals("2")){


            sendLogoff();


        }

    }

    /**
     * Overwrites the userid and status entries in the shared map, so the latest call decides what
     * is sent; the server reply is discarded.
     */
    protected void sendLogoff(){

        if(!hasUserId()) return;

        LogWrapper.logDebug("******* Send: LOGOFF");

        postData.put("userid", prefs.getDataByString("userid"));

        postData.put("status", "2");

        postToUrl(urls.getChangeStayStatusSendURL());

    }

    /**
     * Mirrors sendLogoff with status "1".
     */
    protected void sendLogin(){

        if(!hasUserId()) return;

        LogWrapper.logDebug("******* Send: LOGIN");

        postData.put("userid", prefs.getDataByString("userid"));

        postData.put("status", "1");

        postToUrl(urls.getChangeStayStatusSendURL());

    }

    /**
     * Sends the stored "sed" to the ID URL; an empty reply, which postToUrl returns after three
     * failed attempts, ends the call without touching preferences.
     */
    public void requestId(){

        if(!hasSed()) return;

        LogWrapper.logDebug("****** SEDをSVへ送信しSVからIDを取得 ******");

        postData.put("sed", prefs.getDataByString("sed"));

        String idSendUrl = urls.getIDSendURL();
        String response = postToUrl(idSendUrl);

        if(response == null) return;

        if(response.length() <= 0) return;


        JSONObject json = null;

        try {
            // A reply such as {"mode":"1","id":"abc"} stores "abc" as the userid; any other mode
            // leaves it unchanged, and a missing key or an unparseable body raises a JSONException
            // that is logged below.
            json = new JSONObject(response);
            String modeStr = json.getString("mode");

            if(String.valueOf(modeStr).equals("1")){

                String newUserId = json.getString("id");
                if(newUserId == null) return;
                if(newUserId.length() <= 0) return;

                prefs.setDataByString("userid", newUserId);

            }


        } catch (JSONException ex) {

            LogWrapper.logError("JSONパース時にエラーが発生: " + ex.getMessage());

        }
    }


}
