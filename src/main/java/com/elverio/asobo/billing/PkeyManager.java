/*
 * Supplies the public key that BrowserActivity.initIabHelper needs to start the billing helper,
 * keeping it under the preference key "pkey" with "zzz" as the placeholder while none is held.
 * deployPublicKey uses a stored non-placeholder key at once and otherwise asks the server;
 * deployPublicKeyForInitialize always discards the stored key and asks the server. The server
 * request is asynchronous: its listener parses the JSON reply into a map, checks the result code
 * and compares the key with its hash. Only then does it store the key and start the helper.
 * Because of the casts, the Activity must be a BrowserActivity and its Application an AppGlobal.
 */
package com.elverio.asobo.billing;

import android.app.Activity;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.http.ApiCall;
import com.elverio.asobo.acosys.http.HttpRequest;
import com.elverio.asobo.acosys.util.CmUtility;
import com.elverio.asobo.browser4.BrowserActivity;
import com.elverio.asobo.browser4.Def;
import com.elverio.util.LogWrapper;
import com.elverio.util.ParserJSON;
import com.elverio.util.SharedPrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public Key を管理するクラス.
 *
 */
public class PkeyManager {
    //公開鍵が未取得の間は "zzz" を保存しておく.

    Activity mActivity;
    SharedPrefUtil mSharedPrefUtil;
    /**
     * Keys that ParserJSON extracts from the server reply; the listener reads the result code, the
     * key and its hash from the resulting map.
     */
    String[] mStringArrayKeys;

    public final static String TD_RESULT = "http_result";

    public PkeyManager(Activity activity) {
        mActivity = activity;
        if(mSharedPrefUtil == null) mSharedPrefUtil = new SharedPrefUtil(mActivity);
        mStringArrayKeys = new String[] {
                IABCommon.JSON_KEY_EVENT,
                IABCommon.JSON_KEY_PUBLICK_KEY,
                IABCommon.JSON_KEY_PUBLICK_HASH,
                IABCommon.JSON_KEY_RESULT_CODE
        };
    }

    /**
     * SV から Public key を取得.
     */
    private void getPublicKeyFromSV() {
        String url = "";

        LogWrapper.logDebug(">>>>> @@@@Public Key - サーバーから取得: 開始");
        IABCommon iabc = new IABCommon(new Def().getModeIAB());
        url = iabc.getURLforGetPkey();

        // The cast throws ClassCastException unless the app's Application class is AppGlobal.
        AppGlobal appGlobal = (AppGlobal)mActivity.getApplication();
        HttpRequest api = new ApiCall(appGlobal, 529);
        String f_id = mSharedPrefUtil.getDataByString("f_id");

        api.addParam("f_id", f_id);
        LogWrapper.logDebug("@@@@POST --- BODY - KEY:f_id / VAL:" + f_id);
        Map<String,String> params = new HashMap<String,String>();
        // The event value is sent as a request header through addHeader, while f_id above goes in
        // through addParam; the map holds just this one entry.
        params.put(IABCommon.BODY_KEY_EVENT, Integer.toString(IABCommon.EVENT_VAL_GET_PKEY));
        for (Map.Entry<String,String> entry : params.entrySet()) {
            LogWrapper.logDebug("@@@@POST --- BODY - KEY:" + entry.getKey() + " / VAL:" + entry.getValue());
            api.addHeader(entry.getKey(), entry.getValue());
        }

        // The reply is handled in this listener, so the calling deploy method returns before any
        // key arrives, and the helper is started later from onEvent.
        api.getJson(url, new HttpRequest.ResponseListener() {
            @Override
            public void onEvent(HttpRequest.HttpResult httpResult) {
                // With no result nothing is stored, so "pkey" keeps the placeholder and the helper
                // is not started; the next deployPublicKey call asks the server again.
                if(httpResult == null) {
                    return;
                }
                String json = httpResult.getText();
                LogWrapper.logDebug("@@ json = "+json);
                if (json != null && json.length() > 0) {
                    //ダイアログメッセージをログに出す

                    JSONObject wJSONObject = null;
                    // dialog_msg is only logged. If the field is missing or the reply is not JSON,
                    // the exception is printed and processing still goes on to ParserJSON.
                    try {
                        wJSONObject = new JSONObject(json);
                        String dlogMsg = wJSONObject.getString("dialog_msg");
                        LogWrapper.logDebug("ダイアログ" + dlogMsg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //-- json PARSE --//
                    ParserJSON pj = new ParserJSON(json, mStringArrayKeys);
                    HashMap<String, String> mapData = pj.parseFromJSON();            // JSON ->  TARGET DATA
                    // A null map, like an empty one below, ends handling without touching the
                    // stored placeholder.
                    if (mapData == null) {
                        LogWrapper.logError(">>> ERROR: mPkeyDataMap is NULL <<<");
                        return;
                    }

                    //-- MAP → DATA --//
                    if (mapData.isEmpty()) {
                        LogWrapper.logError(">>> No Map Data <<<");
                        return;
                    }
                    if (!mapData.get(IABCommon.JSON_KEY_RESULT_CODE).equals(String.valueOf(IABCommon.RESPONSE_CODE_COMPLETE))) {
                        LogWrapper.logError(">>> ERROR: SV <<<");
                        return;
                    }

                    //-- 認証
                    String p_key = mapData.get(IABCommon.JSON_KEY_PUBLICK_KEY);
                    String verify_s = mapData.get(IABCommon.JSON_KEY_PUBLICK_HASH);
                    // A key whose hash does not match is neither stored nor passed to the helper.
                    if (!verifyPkey(p_key, verify_s)) {
                        LogWrapper.logError(">>> Verify Error <<<");
                        return;
                    }

                    //-- 保存して IAB Helper に渡す
                    LogWrapper.logDebug(">>> @@@@getPublicKeyFromSV - p_key :" + p_key);
                    // Because the key is stored before initIabHelper, later deployPublicKey calls
                    // reuse it without a request.
                    mSharedPrefUtil.setDataByString("pkey", p_key);
                    ((BrowserActivity)mActivity).initIabHelper(p_key);

                } else {
                    LogWrapper.logError(">>> No Response <<<");
                }
            }
        });
    }


    /**
     * Public ready.
     *
     * 1.Shared PreferenceをREAD 2.データが無い場合はSVに取りに行く 3.取得前は仮のデータを設定する
     * →"zzz"
     */
    public void deployPublicKey() {
        LogWrapper.logDebug(">>> @@@@PublicKey - Deploy: Start");
        String p_key = mSharedPrefUtil.getDataByString("pkey");
        LogWrapper.logDebug(">>> @@@@PublicKey - p_key:" + p_key);

        if (p_key == null || p_key.length() <= 0) {
            mSharedPrefUtil.setDataByString("pkey", "zzz");
        }
        //p_keyが存在すれば利用する。有効性は不問。
        if(p_key != null && p_key.length() > 0 && !p_key.equals("zzz")) {
            LogWrapper.logDebug(">>> @@@@PublicKey - shared p_key :" + p_key);
            ((BrowserActivity)mActivity).initIabHelper(p_key);
        } else {
            // Reached when nothing was stored, and also when "zzz" is left over from an earlier
            // fetch that never completed.
            getPublicKeyFromSV();
        }
    }

    public void deployPublicKeyForInitialize() {
        LogWrapper.logDebug(">>> @@@@PublicKeyForInitialize - Deploy: Start");
        //過去のキーを削除
        mSharedPrefUtil.setDataByString("pkey","zzz");
        // The placeholder is written first, so a failed fetch leaves no old key behind, and the
        // next deployPublicKey call fetches again rather than reusing it.
        getPublicKeyFromSV();
    }


    /**
     * Verify p key boolean. SVから取得したpublic keyの正当性判定
     *
     * @param p_key       the p key
     * @param verify_hash the verify hash
     * @return the boolean
     */
    boolean verifyPkey(String p_key, String verify_hash) {
        // Null or empty input on either side returns false without hashing.
        if (p_key == null || p_key.length() <= 0 || verify_hash == null || verify_hash.length() <= 0) {
            return false;
        }

        // ハッシュを計算して照合
        String verify_s = CmUtility.HashString(p_key);
        // equals compares exactly, so the server hash must match the text CmUtility.HashString
        // produces character for character, case included.
        return verify_s.equals(verify_hash);
    }



}
