/*
 * Gathers device, SIM, OS and app details from a Context and returns them as strings, mostly read
 * straight from Build, TelephonyManager, Settings.Secure and the package manager. The constructor
 * caches the Context plus the telephony service and, on API 17 and above, the user service; later
 * getters read these fields. Phone-state reads need the READ_PHONE_STATE grant and an API level
 * below Q, and give null otherwise. getIMEI picks its source from the device_id_mode preference
 * read through SharedPrefUtil. Carrier and version helpers turn raw values into the fixed codes
 * declared at the top and into three-digit version strings.
 */
package com.elverio.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInformation {
	
	/**
	 * Returned by getCountryCode when the SIM country ISO is an empty string.
	 */
	final static String VAL_COUNTRY_UNKNOWN = "UNKNOWN";
	/**
	 * Codes returned by getCarrierByOriginalCode; VAL_OTHER covers a null operator code and any
	 * code not matched below.
	 */
	final static String VAL_DOCOMO = "100";
	final static String VAL_AU = "200";
	final static String VAL_SOFTBANK = "300";
	final static String VAL_OTHER = "900";

	/**
	 * getSimOperatorName searches the upper-cased operator name for these substrings and returns
	 * the matching constant itself.
	 */
	final static String VAL_DOCOMO_NAME = "DOCOMO";
	final static String VAL_AU_NAME = "KDDI";
	final static String VAL_SOFTBANK_NAME = "SOFTBANK";

	/**
	 * Compared for exact equality with the MCC plus MNC digit string from getSimOperator.
	 */
	final static String KEY_DOCOMO_CODE = "44010";
	final static String KEY_AU_CODE = "44070";
	final static String KEY_SOFTBANK_CODE = "44020";
	
	/**
	 * getPform returns one of these two, depending on whether the screen counts as a tablet.
	 */
	final static String VAL_ANDROID_PHONE = "101";
	final static String VAL_ANDROID_TABLET = "102";

	/**
	 * String forms of isSystemUser, returned by getSystemUser.
	 */
	final static String SYSTEM_USER = "1";
	final static String NO_SYSTEM_USER = "0";

	/**
	 * Returned by getSerialNumberForUser below API 17, where mUserManager is never assigned.
	 */
	final static String NOT_FOUND = "NOT_FOUND";

	Context mContext = null;
	TelephonyManager mTelManager = null;
	/**
	 * Stays null below API 17; isSystemUser and getSerialNumberForUser check the API level before
	 * using it.
	 */
	UserManager mUserManager = null;

	// コンストラクタ
	public DeviceInformation(Context context) {
		mContext  = context;
		mTelManager  = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API Level 17(4.2) 
			mUserManager = (UserManager)mContext.getSystemService(Context.USER_SERVICE);
		}
	}

	/**
	 * Gives getIMEI its mode. An empty stored string yields 0, and other non-numeric text makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private int getDeviceIDMode() {
		String strDeviceIDMode = "";
		SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(mContext);
		strDeviceIDMode = sharedPrefUtil.getDataByString("device_id_mode");
		LogWrapper.logDebug("app_conf_uid_mode = " + strDeviceIDMode);
		if (!strDeviceIDMode.equals("")) {
			return Integer.valueOf(strDeviceIDMode);
		}else {
			return 0;
		}
	}

	// 指定された文字を削除して整数化
	public String convertToInteger(String src) {

		if (src == null) {
			return null;
		}

		String dst = new String();
		// Removes every dot, then pads with trailing zeros or cuts to exactly three characters,
		// e.g. "1.2" -> "12" -> "120", and "10.2.1" -> "1021" -> "102".
		dst = src.replaceAll("\\.", "");

		// 足りない分を0埋めする
		int diff = 3 - dst.length();
		if (0 < diff) {
			for (int i = 0; i < diff; i++) {
				dst = dst + "0"; // 足りない分を加える
			}
		} else if (diff < 0) {
			dst = dst.substring(0, 3); // 余分を除去する
		}

		return dst;
	}
	// OS/APIバージョンをバージョン文字列を整数化して返す
	// 入力値がnullの場合は戻り値はnullを返す
	// 渡されたバージョン文字列の要素数は1～3個を想定
	public String convertToIntegerForQ(String strVersion) {
		if (strVersion == null) {
			return null;
		}

		// Splits on literal dots; limit 0 drops trailing empty pieces, so "11." counts as one
		// element and becomes "1100".
		String[] strVerList = strVersion.split(Pattern.quote("."), 0);
		LogWrapper.logDebug("@-@-@" + strVerList.length);
		String strReturnInfo = "";
		// Joins the parts and pads a missing minor or patch part with zeros: "9" -> "900", "8.1"
		// -> "810", "4.4.2" -> "442". Four or more parts give "". Parts are not padded one by one,
		// so "12.1" -> "1210".
		switch (strVerList.length) {
		case 3:
			strReturnInfo = strReturnInfo + strVerList[0] + strVerList[1] + strVerList[2];
			break;
		case 2:
			strReturnInfo = strReturnInfo + strVerList[0] + strVerList[1] + "0";
			break;
		case 1:
			strReturnInfo = strReturnInfo + strVerList[0] + "00";
			break;
		default: //想定外は空文字を返す
			strReturnInfo = "";
		}
		return strReturnInfo;
	}

	// APIレベル
	public String getAPILevel() {
		String result = Integer.toString(Build.VERSION.SDK_INT);
		return result;
	}

	// Google広告ID
	public String getAdvertisingID() {
		String result = null;
		return result;
	}

	// テスト用の値をHashMapに入れて返すメソッド
	public HashMap<String, String> getAllDeviceInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.clear();

		params.put("test_key", "test_val");  // key , value 
		params.put("test_key2", "test_val2");
		return params;

	}

	// Android ID を取得する
	public String getAndroidId() {
		// Also the fallback identifier in getIMEI modes 0 and 2.
		String androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		LogWrapper.logDebug(androidID);
		return androidID;
	}

	// アプリバージョンの取得
	public String getAppVersion(boolean trim) {

		PackageManager packageManager = mContext.getPackageManager();
		String appVersion = null;

		try {
			// With trim false, versionName goes through convertToInteger, e.g. "2.3.1" -> "231".
			// If the package lookup throws, null is returned.
			appVersion = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			if (!trim) { // 記号除去したバージョンを取得
				appVersion = convertToInteger(appVersion);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			LogWrapper.logError("!!! アプリのバージョンを取得する際に例外発生 !!!", e);
		}
		return appVersion;
	}

	// デバイスのブランドを取得
	public String getBrand() {
		String result = Build.BRAND;
		return result;
	}

	// シリアル番号
	public String getBuildSerial() {
		String result = Build.SERIAL;
		return result;
	}

	// キャリアを取得　ネイティブコード
	public String getCarrierByNativeCode() {
		// Raw MCC plus MNC string of the SIM operator, which getCarrierByOriginalCode maps to its
		// own codes.
		String carrier = mTelManager.getSimOperator();
		return carrier;
	}

	// キャリアを取得  独自コード
	public String getCarrierByOriginalCode() {

		String carrier = getCarrierByNativeCode();
		// null, and every code except the three KEY_ constants, maps to VAL_OTHER; for example
		// "44020" maps to "300".
		if (carrier == null) {
			return VAL_OTHER;
		}

		if(carrier.equals(KEY_DOCOMO_CODE)) {
			carrier = VAL_DOCOMO;
		} else if(carrier.equals(KEY_AU_CODE)) {
			carrier = VAL_AU;
		}else if(carrier.equals(KEY_SOFTBANK_CODE)) {
			carrier = VAL_SOFTBANK;
		}else{
			carrier = VAL_OTHER;
		}

		return carrier;
	}

	// 国コード
	public String getCountryCode() {
		// An empty ISO string is reported as VAL_COUNTRY_UNKNOWN, and any other value is returned
		// as is.
		String country = mTelManager.getSimCountryIso();
		if(country.equals("")) {
			country = VAL_COUNTRY_UNKNOWN;
		}
		return country;
	}
	// Date 項目（時間入力）
	public String getDateAdd() {

		// Passes Build.SERIAL through EncryptByOrigin.encryptForMacStr; a null serial returns null
		// without making that call.
		String macAddr = getBuildSerial();
		if (macAddr == null) {
			return null;
		}

		String encSerial = EncryptByOrigin.encryptForMacStr(macAddr);
		return encSerial;
	}
	// デバイス種類
	public String getDeviceKind() {
		String str = Build.DEVICE;
		return str;
	}
	// デバイスソフトバージョン
	public String getDeviceSoftVer() {
		String str = null;
		// Needs READ_PHONE_STATE and an API level below Q; otherwise null.
		if( isReadPhoneAllowed() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
			str = mTelManager.getDeviceSoftwareVersion();
		}
		return str;
	}

	// ＩＭＥＩ
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public String getIMEI() {
		String imei = null;
		// Mode 0 and any unlisted value read the device ID when allowed, and ANDROID_ID otherwise.
		// Mode 1 uses getOriginalIMEI, which can return null. Mode 2 always uses ANDROID_ID.
		int UID_IMEI_VALUE = this.getDeviceIDMode();
		switch (UID_IMEI_VALUE) {
		// device_id_mode の設定値で取得方法を切り替える
		case 0: { // 許可があればデバイスID、なければandroid_id
			if (isReadPhoneAllowed() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
				imei = mTelManager.getDeviceId();
			} else {
				imei = this.getAndroidId(); // android_id のみ
			}
			break;
		}
		case 1: { // get origin-specification
			imei = this.getOriginalIMEI();
			break;
		}
		case 2: { // get specification
			imei = this.getAndroidId(); // android_id以外使わない
			break;
		}
		default: { // case 0と同じ
			if (isReadPhoneAllowed() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
				imei = mTelManager.getDeviceId();
			} else {
				imei = this.getAndroidId();
			}
		}
		}
		
		return imei;
	}

	// MAC アドレス
	public String getMACAddress() {
		// MAC of the current Wi-Fi connection info; getTimeAdd encrypts it.
		WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		String macAddress = manager.getConnectionInfo().getMacAddress();
		return macAddress;
	}

	// デバイスのメーカー名を取得
	public String getManufacturer() {
		String result = Build.MANUFACTURER;
		return result;
	}

	// デバイスの機種名を取得
	public String getModel() {
		String result = Build.MODEL;
		return result;
	}
	// マイ アプリUID
	public String getMyUid() {
		String str = Integer.toString(android.os.Process.myUid());
		return str;
	}

	// 現在時刻
	public String getNowDateByString() {

		String result = null;
		Calendar calendar = Calendar.getInstance();

		int year 	= calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so one is added to give 1 to 12.
		int month 	= calendar.get(Calendar.MONTH) + 1;
		int day 	= calendar.get(Calendar.DAY_OF_MONTH);
		int hour 	= calendar.get(Calendar.HOUR_OF_DAY);
		int minute 	= calendar.get(Calendar.MINUTE);
		int second 	= calendar.get(Calendar.SECOND);
		int millisecond = calendar.get(Calendar.MILLISECOND);

		// Fields have no zero padding, and milliseconds follow a colon. For example, March 5 at
		// 09:07:03.045 gives "<year>-3-5 9:7:3:45".
		result = year+"-"+month+"-"+day+" "+hour+":"+minute+":"+second+":"+millisecond ; 
		return result;
	}

	// メイン　ＩＭＥＩ
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public String getOriginalIMEI() { // MainIMEI
		String imei = null;
		LogWrapper.logDebug("isReadPhoneAllowed : "+ isReadPhoneAllowed());
		// Unlike getIMEI mode 0, there is no ANDROID_ID fallback, so this returns null without the
		// grant or on Q and above.
		if (isReadPhoneAllowed() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
			imei = mTelManager.getDeviceId();
		}
		return imei;
	}

	// デバイスのOSバージョンを取得
	public String getOsVersion(boolean trim) {
		// With trim false the release string goes through convertToIntegerForQ, e.g. "8.1.0" ->
		// "810"; with trim true the raw release is returned.
		String osVer = String.valueOf(Build.VERSION.RELEASE);
		if (!trim) {
			osVer = convertToIntegerForQ(osVer);
		}
		return osVer;
	}

	// Attribute
	public String getPform() {
		// 取得
		Configuration config = mContext.getResources().getConfiguration();

		// 判定
		boolean isTablet = false;

		// Below API 13 the screen size class decides, so large or xlarge counts as a tablet. From
		// API 13 on, a smallest width of 600dp or more does, e.g. 600dp -> "102" and 411dp ->
		// "101".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			// 13より前のSDKで判定（スクリーンレイアウト）
			isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		} else {
			// 13以降のSDKで判定（short辺のdp値が600以上）
			isTablet = config.smallestScreenWidthDp >= 600;
		}
		String str = isTablet ? VAL_ANDROID_TABLET : VAL_ANDROID_PHONE;

		return str;
	}

	// SIMシリアル
	public String getSIMSerial() {
		String simSerialNum = null;
		// Same gate as the other phone-state reads: null without the grant or on Q and above.
		if( isReadPhoneAllowed() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ) {
			simSerialNum = mTelManager.getSimSerialNumber();
		}
		return simSerialNum;
	}

	// ユーザーのシリアル番号
	public String getSerialNumberForUser() {

		String strSerialNumberForUser = NOT_FOUND;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The long serial is cast to int, which keeps only its low 32 bits, before it becomes
			// a string.
			strSerialNumberForUser = Integer.toString((int)mUserManager.getSerialNumberForUser(android.os.Process.myUserHandle()));
		}

		return strSerialNumberForUser;

	}
	// Carrier名
	public String getSimOperatorName() {
		String operator = mTelManager.getSimOperatorName();
		// A null or empty operator name gives null.
		if(operator == null || operator.equals("") ) {
			return null;
		}

		// 英数字と一部記号以外を含む場合はnull
		String regex = "^[ a-zA-Z0-9-_.]+$";
		// The pattern is anchored at both ends, so a single character outside the class makes the
		// whole name null.
		Pattern pt = Pattern.compile(regex);
		Matcher m = pt.matcher(operator);
		boolean flg_check = m.find();
		if(!flg_check) {
			return null;
		}

		// Upper-casing lets mixed-case names match. A name containing one of the three name
		// constants collapses to that constant; any other name is returned upper-cased.
		operator = operator.toUpperCase();
		// キャリアは大文字含むのでtoUpperCase();つけること
		if (operator.contains(VAL_DOCOMO_NAME)) {
			operator = VAL_DOCOMO_NAME;
		}else if (operator.contains(VAL_AU_NAME)) {
			operator = VAL_AU_NAME;
		}else if (operator.contains(VAL_SOFTBANK_NAME)) {
			operator = VAL_SOFTBANK_NAME;
		}

		return operator;

	}

	// 会員識別子
	public String getSubscriberID() {
		String str = null;
		// Subscriber ID under the same permission and below-Q gate; null otherwise.
		if (isReadPhoneAllowed() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
			str = mTelManager.getSubscriberId();
		}
		return str;
	}

	// システムユーザーであるか判定して文字列で出力
	public String getSystemUser() {
		String strSystemUser = NO_SYSTEM_USER;
		if(isSystemUser()) {
			strSystemUser = SYSTEM_USER;
		}
		return strSystemUser;
	}

	// サードパーティストアからのインストールか判定
	public String getThisAppStoreIs() {
		String strThirdParty = "play_store";
		SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(mContext);
		// Only a stored "1" under third_party yields "third_party"; any other value, including "",
		// gives "play_store".
		if (!sharedPrefUtil.getDataByString("third_party").equals("1")) {
			//サードパーティーストアからではない
			strThirdParty = "play_store";
		} else {
			//サードパーティーストアから
			strThirdParty = "third_party";
		}
		return strThirdParty;
	}

	// Date 項目（時間入力）
	public String getTimeAdd() {

		// Same flow as getDateAdd, but with the Wi-Fi MAC address; a null address returns null.
		String macAddr = getMACAddress();
		if (macAddr == null) {
			return null;
		}

		String encMACAddr = EncryptByOrigin.encryptForMacStr(macAddr);
		return encMACAddr;
	}
	// タイムゾーン
	public String getTimeZone() {

		// The pattern "Z" formats the current moment's offset in the zone named by
		// Time.getCurrentTimezone, e.g. "+0900".
		TimeZone timeZone = TimeZone.getTimeZone(Time.getCurrentTimezone());
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("Z");

		format.setTimeZone(timeZone);

		String str = format.format( date );
		return str;
	}
	// UNIQUE_ID_MODE
	public String getUniqueIDMode() {
		// Depends only on the READ_PHONE_STATE grant, not on the API level or on the
		// device_id_mode preference that getIMEI uses.
		String str = "mode_android_id";

		// UNIQUE_ID_MODEを取得
		if (!isReadPhoneAllowed()) {
			// android ID
			str = "mode_android_id";
		} else{
			str = "mode_imei";
		}
		return str;

	}

	// パーミッション、Phone状態チェック
	public boolean isReadPhoneAllowed() {
		int permission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
		return ((permission == PackageManager.PERMISSION_GRANTED));
	}

	// システムユーザーであるか判定
	public boolean isSystemUser() {
		// Stays true below API 23, where UserManager.isSystemUser is not called.
		boolean blnResult = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // API Level 23(6.0) 
			blnResult = mUserManager.isSystemUser();
		} 
		return blnResult;
	}

}
