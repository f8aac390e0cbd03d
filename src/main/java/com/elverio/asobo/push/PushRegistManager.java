/*
 * Registers a push token with a server. requestRegistTokenToASOBO runs on an AsyncTask: it saves
 * the token, app version and date to shared preferences, builds a form map from the token and
 * device details, and posts it. postWebGCMRegister and gcmRegisterFinishedListener call each other
 * to retry a failed post, and they share the mGcmErrCount counter. That counter belongs to the
 * instance and is reset only on success or after the third failure.
 */
package com.elverio.asobo.push;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushRegistManager {

	private Context mContext;
	private SharedPrefUtil mSharedPrefUtil;
	private DeviceInformation mDeviceInfomation;
	private AsyncTask<Void, Void, Void> mTaskRegistTokenToASOBO;
	/**
	 * Counts failed post attempts in a row for this instance. It is cleared on success and after
	 * the third failure.
	 */
	private int mGcmErrCount = 0;

	static final String KEY_APP_VER = "appversion";
	static final String KEY_OS_NUM = "osversion";
	static final String KEY_PFORM = "pform";
	static final String KEY_AID = "a_id";
	static final String KEY_DID = "d_id";
	static final String KEY_DSID = "ds_id";
	static final String KEY_DADD = "dateadd";
	static final String KEY_TADD = "timeadd";
	static final String KEY_MODEL = "ad_model";
	static final String KEY_DEVICE = "device";
	static final String KEY_CARRIER = "carrier";
	static final String KEY_COUNTRYCODE = "countrycode";
	static final String KEY_TIMEZONE = "timezone";
	static final String KEY_TOKEN = "token";
	static final String KEY_STATUS = "status";
	static final String KEY_GCM_STATUS = "status_gcm";

	static final String APP_NOTIFY_STATUS_ON = "100";
	static final String APP_NOTIFY_STATUS_OFF = "300";

	static final String GCM_STATUS_REGIST = "100";
	static final String GCM_STATUS_UNREGIST = "200";

	/**
	 * @param context
	 */
	public PushRegistManager(Context context) {
		LogWrapper.logDebug("START");

		mContext = context;
		mSharedPrefUtil = null;
		mSharedPrefUtil = new SharedPrefUtil(mContext);
		mDeviceInfomation = null;
		mDeviceInfomation = new DeviceInformation(mContext);
		mTaskRegistTokenToASOBO = null;
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Retry rule, worked through: the first failure makes the count 1 and posts again, and the
	 * second makes it 2 and posts again. The third makes it 3, resets it to 0 and stops, so one
	 * registration makes at most three attempts. The retry is a nested call made from
	 * postWebGCMRegister's finally block, so the calls stack up to three deep.
	 */
	private void gcmRegisterFinishedListener(boolean result, Map<String, String> data) {
		LogWrapper.logDebug("@@@GCMリスナー" + result + "カウント：" + mGcmErrCount);

		if (result) {
			mGcmErrCount = 0;
		} else {
			mGcmErrCount++;

			if (mGcmErrCount >= 3) {
				mGcmErrCount = 0;
			} else {
				// 送信失敗したらリトライ
				postWebGCMRegister(data);
			}
		}
	}

	/**
	 * @return GCM登録日を取得する
	 */
	private String getDateForGCMPref() {
		Calendar cal = Calendar.getInstance();
		String date = "";

		// Formats today's date as eight digits, year then month then day, in the device's default
		// time zone.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
		date = date_format.format(cal.getTime());

		return date;
	}

	/**
	 * ASOBOに送信するデータ用のHashMap
	 * 
	 * @param reg_id
	 */
	private HashMap<String, String> sendDataByHashMap(String reg_id) {
		LogWrapper.logDebug("@@ push @@ PushRegistManager sendDataByHashMap");

		HashMap<String, String> dataMap = new HashMap<String, String>();

		dataMap.put(KEY_GCM_STATUS, GCM_STATUS_REGIST);

		// A token already saved under "regid" takes priority over the argument, and an empty saved
		// value counts as missing. In the shown flow, requestRegistTokenToASOBO saves reg_id under
		// "regid" just before this runs, so the two normally match.
		String regId = mSharedPrefUtil.getDataByString("regid");

		if (regId != null && regId.equals("") != true) {
			dataMap.put(KEY_TOKEN, regId);
		} else {
			dataMap.put(KEY_TOKEN, reg_id);
		}

		dataMap.put(KEY_STATUS, APP_NOTIFY_STATUS_ON);
		dataMap.put(KEY_AID, mDeviceInfomation.getAndroidId());
		dataMap.put(KEY_DID, mDeviceInfomation.getIMEI());
		dataMap.put(KEY_DSID, mDeviceInfomation.getBuildSerial());
		dataMap.put(KEY_DADD, mDeviceInfomation.getDateAdd());
		dataMap.put(KEY_TADD, mDeviceInfomation.getTimeAdd());
		dataMap.put(KEY_MODEL, mDeviceInfomation.getModel());
		dataMap.put(KEY_DEVICE, "android");
		dataMap.put(KEY_PFORM, mDeviceInfomation.getPform());
		dataMap.put(KEY_OS_NUM, mDeviceInfomation.getOsVersion(false));
		dataMap.put(KEY_APP_VER, mDeviceInfomation.getAppVersion(false));
		dataMap.put(KEY_CARRIER, mDeviceInfomation.getCarrierByOriginalCode());
		dataMap.put(KEY_COUNTRYCODE, mDeviceInfomation.getCountryCode());
		dataMap.put(KEY_TIMEZONE, mDeviceInfomation.getTimeZone());

		return dataMap;
	}

	/**
	 * サーバーと送受信 送信データの整形後に呼び出される
	 * 
	 * @param data
	 */
	public void postWebGCMRegister(Map<String, String> data) {

		LogWrapper.logDebug("@@ push START");
		LogWrapper.logDebug("@@ push params: " + data.toString());

		URL url = null;
		Def def = new Def();

		try {
			// A malformed URL counts as one failed attempt, so the retry path runs before this
			// method returns.
			url = new URL(def.getGCMTokenSendURL());
		} catch (MalformedURLException e) {
			LogWrapper.logDebug("@@@GCM URLエクセプション");
			// 送信失敗したらリトライする
			gcmRegisterFinishedListener(false, data);
			// 失敗はログだけ
			LogWrapper.logError("!!! URLが正しくない !!!", e);
			return;
		}

		// POSTデータ準備
		byte[] param = null;
		// Builds key=value pairs joined by '&', and only the values go through Uri.encode. Pair
		// order follows HashMap iteration and is not fixed. For example, token "a b" with status
		// "100" gives "token=a%20b&status=100" in some order.
		StringBuilder b = new StringBuilder();
		for (Iterator<Map.Entry<String, String>> it = data.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			b.append(entry.getKey()).append('=').append(Uri.encode(entry.getValue()));
			LogWrapper.logDebug("Key:" + entry.getKey() + " / VAL:" + entry.getValue());
			if (it.hasNext()) {
				b.append('&');
			}
		}
		param = b.toString().getBytes();

		HttpURLConnection con = null;
		OutputStream out = null;
		BufferedReader in = null;

		boolean isSuccessful = false;

		try {
			con = (HttpURLConnection) url.openConnection();
			out = null;

			con.setDoOutput(true);
			con.setUseCaches(false);
			// Fixed-length streaming means exactly param.length bytes must be written. That is why
			// the body is built in full before the connection is opened.
			con.setFixedLengthStreamingMode(param.length);
			con.setRequestMethod("POST");

			// API 16〜18ではKeepAliveを無効化
			int ver = Build.VERSION.SDK_INT;
			if ((ver >= Build.VERSION_CODES.JELLY_BEAN) && (ver <= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
				con.setRequestProperty("Connection", "close");
			} else {
				con.setRequestProperty("Connection", "Keep-Alive");
			}

			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + "UTF-8");

			out = con.getOutputStream();
			out.write(param);
			out.close();

			// Any status other than 200 is thrown as an IOException, so it reaches the catch block
			// and counts as a failed attempt.
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// エラー発生
				throw new IOException("POST送信に失敗した --> ERROR CODE: " + code);
			}

			// レスポンス処理
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuilder response = new StringBuilder();
			// The response body is read only to be logged, with lines joined again by CRLF.
			for (String s = null; (s = in.readLine()) != null;) {
				response.append(String.format("%s%s", s, "\r\n"));
			}
			LogWrapper.logDebug("______受信生データ:" + response.toString());

			// Success is set only after the whole response has been read. An exception at any
			// earlier step leaves it false.
			isSuccessful = true;
		} catch (IOException e) {
			LogWrapper.logError("@@@エクセプション" + e.getMessage(), e);
		} finally {

			LogWrapper.logDebug("@@@GCMフィナリー" + isSuccessful);
			// The listener runs before the streams are closed. A retry therefore opens a new
			// connection while this attempt's reader and connection are still open.
			gcmRegisterFinishedListener(isSuccessful, data);

			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {
				LogWrapper.logError(e.getMessage(), e);
				// A failure while closing returns early, which skips only the completion log.
				return;
			}

			LogWrapper.logDebug("===== 送受信完了 =====");
		}
	}

	/**
	 * ユーザの情報を送信する
	 * 
	 * @param reg_id
	 */
	public void requestRegistTokenToASOBO(final String reg_id) {

		LogWrapper.logDebug("@@ push @@ START");
		LogWrapper.logDebug("@@ push @@ reg_id: " + reg_id);

		// A null or empty token stores nothing and posts nothing.
		if (reg_id == null || 0 == reg_id.length()) {
			return;
		}

		mTaskRegistTokenToASOBO = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				LogWrapper.logDebug("@@ push @@ PushRegistManager::doInBackground(" + reg_id + ")");

				// The preferences are written before the post and stay as written even if every
				// post attempt fails.
				mSharedPrefUtil.setDataByString("regid", reg_id);
				mSharedPrefUtil.setDataByString("regappver", mDeviceInfomation.getAppVersion(false));
				mSharedPrefUtil.setDataByString("date", getDateForGCMPref());

				// ASOBOに送信
				postWebGCMRegister(sendDataByHashMap(reg_id));

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The post and all of its retries run synchronously inside doInBackground, so they
				// have finished by the time this reference is cleared.
				mTaskRegistTokenToASOBO = null;
			}
		};

		// Each call creates a new task and overwrites any earlier reference without cancelling
		// that task.
		mTaskRegistTokenToASOBO.execute();
	}
}
