/*
 * Stores string preferences in one private preferences file, with both names and values passed
 * through EncryptorLevelEasy under a single AES key. The constructor loads that key from the same
 * file or, on first use, generates and saves it. Every later get, set and remove relies on that
 * one key.
 */
package com.elverio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.security.Key;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefWrapper {
    private static final String APP_BASE_SHARE_KEY = "app_base_share_key";
    private static final String APP_BASE_CONFIG_KEY = "sec_base_key_name";
    private SharedPreferences mSharedPreferences;
    private Context mContext;
    private Key _key;

    protected SharedPrefWrapper(Context appContext) {
        mContext = appContext;

        // The key entry itself is stored under a plain name in URL-safe Base64 without line
        // breaks, and the decoding below uses the same flags so the bytes round-trip.
        String secKey = getPreference().getString(APP_BASE_CONFIG_KEY, "");

        if (secKey.length() == 0) {
            _key = EncryptorLevelEasy.generateKey();
            secKey = Base64.encodeToString((_key.getEncoded()),
                    Base64.URL_SAFE | Base64.NO_WRAP);

            SharedPreferences.Editor editor = getPreference().edit();
            editor.putString(APP_BASE_CONFIG_KEY, secKey);
            // commit writes synchronously, so the key is on disk before any value is encrypted
            // with it.
            editor.commit();
        } else {
            byte[] encodedKey = Base64.decode(secKey, Base64.URL_SAFE
                    | Base64.NO_WRAP);

            _key = new SecretKeySpec(encodedKey, "AES");
        }

    }

    /**
     * Reads the app's default preferences, not the APP_BASE_SHARE_KEY file the rest of this class
     * uses, and copies every entry into one JSON object; a failed put stops the copy, and the
     * entries added so far are returned.
     */
    protected static String toJsonString(Context con) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(con.getApplicationContext());
        JSONObject json = new JSONObject();
        Map<String, ?> all = prefs.getAll();

        try {
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            LogWrapper.logError("!!! JSONパースエラー !!!", e);
        }

        return json.toString();
    }

    protected String getPrefDataForKey(String key) {
        LogWrapper.logDebug("getPrefDataForKey %%");
        LogWrapper.logDebug("%% encriptKey = " + EncryptorLevelEasy.encryptName(key, _key));

        // encryptName gives the same text for the same name and key, so this finds what
        // setPrefDataByString stored.
        String value = getPreference().getString(EncryptorLevelEasy.encryptName(key, _key), "");
        LogWrapper.logDebug("getPrefDataForKey %% value = " + value);
        // A missing entry gives an empty string without calling decrypt.
        if (value.length() == 0) {
            return "";
        }

        return EncryptorLevelEasy.decrypt(value, _key);
    }

    protected SharedPreferences getPreference() {

        // Fetches the named file on every call, overwriting the mSharedPreferences field each
        // time.
        mSharedPreferences = mContext.getSharedPreferences(APP_BASE_SHARE_KEY,
                Context.MODE_PRIVATE);

        return mSharedPreferences;
    }

    protected void removePrefDataForKey(String key) {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.remove(EncryptorLevelEasy.encryptName(key, _key));
        editor.commit();
    }

    protected void setPrefDataByString(String key, String val) {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putString(EncryptorLevelEasy.encryptName(key, _key),
                EncryptorLevelEasy.encrypt(val, _key));
        editor.commit();
    }
}
