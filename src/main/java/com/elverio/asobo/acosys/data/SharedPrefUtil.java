/*
 * Adds string get, set and remove calls over SharedPrefWrapper, each passing its key straight to
 * the matching inherited method, plus shared key and value constants for callers.
 */
package com.elverio.asobo.acosys.data;

import android.content.Context;

import com.elverio.util.SharedPrefWrapper;

/**
 * Wrapper for SharedPreferences
 */
public class SharedPrefUtil extends SharedPrefWrapper { //SharedPrefWrapperを継承して作成
	/**
	 * A fixed marker string; nothing in this class writes or compares it.
	 */
	public final static String NULL_VAL = "zzz";

	public final static String PREF_KEY_SHARE = "share";		// シェア機能
	public final static String PREF_KEY_COLORX = "colorx";
	public final static String PREF_KEY_COLORY = "colory";
	public final static String PREF_KEY_BASE64 = "base64";
	public final static String PREF_KEY_LINETHICKNESS = "thickness";
	public final static String PREF_KEY_LINECOLOR = "linecolor";
	public final static String PREF_KEY_CIRCLE = "circle";
	/**
	 * Kept as the text "true", so this value is stored and read through the string methods here
	 * rather than as a boolean.
	 */
	public final static String PREF_VAL_CIRCLE = "true";
	public final static String PREF_VAL_NODATA = "nodata";

	public SharedPrefUtil(Context context) {
		super(context);
	}

	// SharedPreferencesから String型の値を取得する
	public String getDataByString(String sKey) {
		return getPrefDataForKey(sKey);
	}

	// SharedPreferencesに String型の値を保存する
	public void setDataByString(String sKey, String sValue) {
		setPrefDataByString(sKey, sValue);
	}

	// SharedPreferencesにある値を削除する
	public void removeData(String sKey) {
		removePrefDataForKey(sKey);
	}

}
