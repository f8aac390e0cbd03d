/*
 * Sends the device's identifiers and a given advertising ID to the server, and reports the result
 * to a listener as a status code. setBodyAndHeaderInfo fills an ApiCall with headers and body
 * parameters read from DeviceInformation. postAdvertisingId sends that call and reports
 * STS_ADV_ID_POSTED or STS_ADV_ID_FAILED to the listener stored by start. On failure it shows a
 * dialog that cannot be cancelled, and the dialog's button calls reload to restart the current
 * activity. The constructor's context is cast to Activity throughout, so it has to be one.
 */
package com.elverio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.http.ApiCall;
import com.elverio.asobo.acosys.http.HttpRequest;
import com.elverio.asobo.browser4.Def;
import com.elverio.asobo.browser4.R;

public class AdvertisingIDLoader {

	/**
	 * Status codes passed to AdvertisingIDListener.onEvent; postAdvertisingId sends 1 when the
	 * server's error code is 1 and 4 otherwise.
	 */
	public static final int STS_ADV_ID_POSTED	= 1;
	public static final int STS_ADV_ID_NULL		= 2;
	public static final int STS_ADV_ID_OPT_OUT	= 3;
	public static final int STS_ADV_ID_FAILED	= 4;

	private Context mContext		= null;
	private AppGlobal m_pApp		= null;
	private AdvertisingIDListener mListener 	= null;
	
	/**
	 * Names shared by request headers and body parameters; a_id, d_id, timeadd, ds_id and dateadd
	 * are sent in both places with the same values.
	 */
	static final String KEY_MACADRS		= "macadrs";
	static final String KEY_DSID		= "ds_id";
	static final String KEY_IDFA		= "idfa";
	static final String KEY_S_NUM		= "s_num";
	static final String KEY_MY_UID		= "my_uid";
	static final String KEY_DEVICE		= "device";
	static final String KEY_MODEL		= "ad_model";
	static final String KEY_PFORM		= "pform";
	static final String KEY_OS_NUM		= "osversion";
	static final String KEY_APP_VER		= "appversion";
	static final String KEY_CARRIER		= "carrier";
	static final String KEY_COUNTRYCODE	= "countrycode";
	static final String KEY_TIMEZONE	= "timezone";
	static final String KEY_T_STR		= "t_str";
	static final String KEY_T_ENC		= "t_enc";
	static final String KEY_DID			= "d_id";
	static final String KEY_DADD		= "dateadd";
	static final String KEY_S_USER		= "s_user";
	static final String KEY_TADD		= "timeadd";
	static final String KEY_AID			= "a_id";

	public AdvertisingIDLoader(Context context){
		this.mContext = context;
	}
	
	public void start(AdvertisingIDListener l){
		mListener = l;
	}

	private void postAdvertisingId(String advId){
		// ビジーインジゲータをAppGlobalに渡す
		m_pApp = (AppGlobal) (((Activity)mContext).getApplication());
		// findViewById returns null if the current layout has no progress_layer view, and in that
		// case attachActivity receives null.
		RelativeLayout progress = (RelativeLayout)((Activity)mContext).findViewById(R.id.progress_layer);
		m_pApp.attachActivity((Activity)mContext, progress);


		ApiCall apiCall		= new ApiCall(m_pApp,529);
		// setBodyAndHeaderInfo returns the same ApiCall it was given, now filled; the assignment
		// compiles only because ApiCall is a kind of HttpRequest.
		HttpRequest http	= setBodyAndHeaderInfo(apiCall,advId);
		
		// URLのインスタンスを生成
		Def def				= new Def();
		String url	= def.getAdvIdPostURL();
		LogWrapper.logDebug(url);
		http.cancel();
		http.getJson(url, new HttpRequest.ResponseListener() {
			
			@Override
			public void onEvent(HttpRequest.HttpResult ret) {
				
				// 1: 送信成功
				if(ret.getErrorCode() == 1){
					// mListener is only set by start, so start has to run before this response
					// arrives.
					mListener.onEvent(STS_ADV_ID_POSTED);
		
				}else{
					// Any code other than 1 counts as failure; the dialog is shown before the
					// listener receives STS_ADV_ID_FAILED.
					showErrDialog();
					mListener.onEvent(STS_ADV_ID_FAILED);
				}
			}
		});
	}
	
	
	private ApiCall setBodyAndHeaderInfo(ApiCall api,String advId){
		final DeviceInformation device = new DeviceInformation(mContext);
		
		// ヘッダー情報を追加する
		api.addHeader(KEY_AID,device.getAndroidId());
		api.addHeader(KEY_DID,device.getIMEI());
		api.addHeader(KEY_TADD,device.getTimeAdd());
		api.addHeader(KEY_MACADRS, device.getMACAddress());
		api.addHeader(KEY_DSID, device.getBuildSerial());
		api.addHeader(KEY_DADD, device.getDateAdd());
		api.addHeader(KEY_IDFA,advId);
		api.addHeader(KEY_S_NUM,String.valueOf(device.getSerialNumberForUser()));

		// The system-user header is added only from API level 23 (Android M) upward; older devices
		// send the request without it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			api.addHeader(KEY_S_USER,device.getSystemUser());
		}

		api.addHeader(KEY_MY_UID,device.getMyUid());
		
		// ----- body情報を追加する -----

		// 広告ID情報をポストする
		// Android IDの設定
		api.addParam(KEY_AID, device.getAndroidId());
		
		// IMEIの設定
		api.addParam(KEY_DID, device.getIMEI());
		
		// タイムアドの設定
		api.addParam(KEY_TADD, device.getTimeAdd());

		// デバイスタイプをセット
		api.addParam(KEY_DEVICE, "android");
		
		// 機種名
		api.addParam(KEY_MODEL, device.getModel());
		
		// OS種類
		api.addParam(KEY_PFORM,device.getPform());
		
		// OSバージョン
		api.addParam(KEY_OS_NUM,device.getOsVersion(false));
		
		// アプリバージョン
		api.addParam(KEY_APP_VER,device.getAppVersion(false));
		
		// キャリア
		api.addParam(KEY_CARRIER,device.getCarrierByOriginalCode());
		
		// カントリーコード
		api.addParam(KEY_COUNTRYCODE,device.getCountryCode());
		
		// タイムゾーン
		api.addParam(KEY_TIMEZONE,device.getTimeZone());
		
		// 現在時刻を投げる
		String now = device.getNowDateByString();
		// t_str and t_enc both come from the single now value, so the plain and encrypted
		// parameters describe the same instant.
		api.addParam(KEY_T_STR, now);
		
		// 時刻を暗号化して送信する
		api.addParam(KEY_T_ENC, EncryptByOrigin.encriptionStr(now));
		
		api.addParam(KEY_DSID,device.getBuildSerial());
		api.addParam(KEY_DADD, device.getDateAdd());

		return api;
	}
	
	private void showErrDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.cannot_sended_title));
		builder.setMessage(mContext.getResources().getString(R.string.cannot_sended_msg));
		// The back button cannot dismiss the dialog, so the OK button is the only way out, and it
		// restarts the activity.
		builder.setCancelable(false);
		builder.setNegativeButton(mContext.getResources().getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				reload();
			}
		});
		builder.show();
	}

	public void reload(){
		// Relaunches the screen by finishing the activity and starting the intent it was opened
		// with, so that intent's extras carry over. overridePendingTransition(0, 0) around finish,
		// together with FLAG_ACTIVITY_NO_ANIMATION, suppresses the closing and opening animations.
		Activity activity = (Activity) mContext;
		// インテントを生成します
		Intent intent = activity.getIntent();
		// インテントに付加されているextraもリロード
		activity.overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		//画面を破棄します
		activity.finish();
		// 画面遷移のアニメーションを消去します
		activity.overridePendingTransition(0, 0);
		// 新しい画面をスタートさせます
		activity.startActivity(intent);
	}

	/**
	 * 広告IDイベント用のリスナーインターフェース
	 *
	 */
	public interface AdvertisingIDListener{
		void onEvent(int sts);
	}
}
