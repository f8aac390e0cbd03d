/*
 * Exposes the string get, set and remove operations of SharedPrefWrapper under public names,
 * together with the key names callers use with them.
 */
package com.elverio.util;

import android.content.Context;

public class SharedPrefUtil extends SharedPrefWrapper {

    /**
     * These constants are plain key names; the wrapper passes each one through encryptName before
     * it reaches the preferences file.
     */
    public static final String PREF_KEY_FIRST_OPEN = "first_open";
    public static final String PERMISSION_STORAGE_FIRST_OPEN = "storage_first_open";
    public static final String PERMISSION_CAMERA_FIRST_OPEN = "camera_first_open";

    public static final String PREF_KEY_GCM_REGID = "regid";
    public static final String PREF_KEY_GCM_REG_APPVER = "regappver";
    public static final String PREF_KEY_APP_STATUS = "app_status";
    public static final String PREF_KEY_DATE = "date";
    public static final String PREF_KEY_DENIED_MSG = "denied_message";
    public static final String PREF_KEY_INSTALL_REFERRER_DETAILS = "install_referrer_details";
    public static final String PREF_KEY_PERMISSION_REQUEST_MODE = "permission_request_mode";
    public static final String PREF_KEY_PERMISSION_IMG_PATH = "permission_img_path";

    public static final String PREF_KEY_THIRD_PARTY_APP = "third_party";
    public static final String PREF_KEY_SHARE = "share";
    public static final String PREF_KEY_ID = "userid";
    public static final String PREF_KEY_SED = "sed";

    public static final String PREF_KEY_IAB_PKEY = "pkey";
    public static final String PREF_KEY_IAB_PRODUCT_ID = "productid";
    public static final String PREF_KEY_IAB_F_ID = "f_id";
    public static final String PREF_KEY_IAB_SEQUENCE_ID = "sequence";
    public static final String PREF_KEY_IAB_PLAY_USE = "play_enable";

    // IDの取得モード
    public static final String PREF_KEY_ID_MODE = "device_id_mode";

    public static final String PREF_VAL_NODATA = "nodata";
    public static final String NULL_VAL = "zzz";

    public SharedPrefUtil(Context appContext) {
        super(appContext);
    }

    /**
     * Returns an empty string rather than null when nothing is stored under the key.
     */
    public String getDataByString(String key) {

        return getPrefDataForKey(key);
    }

    public void removeData(String key) {

        removePrefDataForKey(key);
    }

    /**
     * The wrapper writes with commit, so this call blocks until the value is written to disk.
     */
    public void setDataByString(String key, String val) {
        setPrefDataByString(key, val);
    }
}
