package com.elverio.asobo.acosys.data;

import android.content.Context;

import com.elverio.asobo.acosys.util.CmUtility;
import com.elverio.util.EncryptByOrigin;
import com.elverio.util.DeviceInformation;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * クライアント情報保持クラス
 * that handles the device's infomation, and holds it.
 */
public class AppBaseInfo {

	// HTTP Header Key  ---------------------------------------------------
	/** ヘッダキー */
	public final static String HTTP_KEY_HEADER = "docupaid";
	/** アプリ名キー */
	private final static String HTTP_KEY_APP_NAME = "app_name";
	/** OS情報キー */
	private final static String HTTP_KEY_OS_AND_MODEL = "os_model";
	/** Device種別ヘッダのキー文字列 */
	private final static String HTTP_KEY_DEVICE_TYPE = "device";
	/** ＯＳバージョンキー */
	private final static String HTTP_KEY_OS_VERSION = "os_version";
	/** アプリバージョンヘッダのキー文字列 */
	private final static String HTTP_KEY_APP_VERSION = "version";
	/** 認証文字列 開始時刻キー */
	private final static String HTTP_KEY_BEGIN_DATE = "t_str";
	/** 認証文字列 暗号化時刻キー */
	private final static String HTTP_KEY_AUTH_HASH = "t_enc";
	/** LOG用UDIDヘッダのキー文字列 */
	private final static String HTTP_KEY_UUID_FOR_LOG = "tdid";
	
	// Members ---------------------------------------------------
	protected String m_pUuidForLog;			// UUID
	protected String m_pPushItemId;
	protected String m_pPushItemSub;
	protected String m_pOpenMsgPage;		// pushMsgから表示するページ番号
	protected String m_pOpenModal;
	protected String m_pDevice;
	protected String m_pAppName;
	protected String m_pAppVer;
	protected String m_pPlatform;
	protected String m_pOsVer;
	protected String m_pAcosysHeader;
	/**
	 * Stays 0 until setBootFirst is called.
	 */
	protected int m_iBootFirst = 0;			// 起動要因
	protected boolean m_bfBackground = false;
	protected String m_pOrgTime;
	protected String m_pEncriptTime;

	/**
	 * クライアント情報を集めるクラス
	 * @param context passed Context
	 * @param uuidForLog UUID
	 */
	public AppBaseInfo(Context context, String uuidForLog) {
		m_pUuidForLog = uuidForLog;
		m_pPushItemId = null;
		m_pPushItemSub = null;
		m_pOpenMsgPage = null;
		m_pOpenModal = null;

		// デバイス情報
		DeviceInformation device = new DeviceInformation(context);
		m_pDevice = device.getModel();
		// The app name header is sent as an empty string, not left out, until setAppName is
		// called.
		m_pAppName = "";
		m_pAppVer = device.getAppVersion(false);
		m_pPlatform = device.getPform();
		m_pOsVer = device.getOsVersion(false);

		// 認証用時間
		Calendar calendar = Calendar.getInstance();
		String baseDateText = CmUtility.TextFromDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
		// The zone offset plus any daylight-saving offset, in seconds, e.g. UTC+9 gives 32400000
		// ms / 1000 = 32400.
		int timeZoneLag = (calendar.get(Calendar.ZONE_OFFSET)
				+ calendar.get(Calendar.DST_OFFSET)) / 1000;
		// 暗号化
		m_pOrgTime = String.format(Locale.getDefault(),"%s %d", baseDateText, timeZoneLag);
		// These values are replaced on every GetHeaderParams call.
		m_pEncriptTime = EncryptByOrigin.encriptionStr(m_pOrgTime);
	}

	/**
	 * HTTPヘッダに乗せる情報を取得
	 * @return ヘッダに設定する情報Map
	 */
	public Map<String, String> GetHeaderParams() {
		// The time is taken again for each call, so t_str and t_enc always belong to the same
		// moment. Both fields are overwritten, so getOrgTime and getEncriptTime return the values
		// from the last header build.
		Calendar calendar = Calendar.getInstance();
		String orgDateStr = CmUtility.TextFromDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
		int timeZoneLag = (calendar.get(Calendar.ZONE_OFFSET)
				+ calendar.get(Calendar.DST_OFFSET)) / 1000;
		// 暗号化
		m_pOrgTime = String.format(Locale.getDefault(),"%s %d", orgDateStr, timeZoneLag);
		m_pEncriptTime = EncryptByOrigin.encriptionStr(m_pOrgTime);

		// A new map is built on each call, so callers may change it.
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put(HTTP_KEY_APP_NAME, m_pAppName);									// アプリ名
		headerMap.put(HTTP_KEY_OS_AND_MODEL, m_pPlatform);								// OS情報
		headerMap.put(HTTP_KEY_DEVICE_TYPE, m_pDevice);									// デバイス種別
		headerMap.put(HTTP_KEY_OS_VERSION, m_pOsVer);									// OSバージョン
		headerMap.put(HTTP_KEY_APP_VERSION, m_pAppVer);									// アプリバージョン
		headerMap.put(HTTP_KEY_BEGIN_DATE, m_pOrgTime);									// 開始時刻
		headerMap.put(HTTP_KEY_AUTH_HASH, m_pEncriptTime);								// 暗号化
		// tdid is the only key left out when its value is null. The other entries are put even
		// when null.
		if(m_pUuidForLog != null)
			headerMap.put(HTTP_KEY_UUID_FOR_LOG, m_pUuidForLog);						// UUID(Log用)
		// This value stays null until setAcosysHeader is called.
		headerMap.put(HTTP_KEY_HEADER, getAcosysHeader());								// Docupaidヘッダ
		return headerMap;
	}

	// Getter/Setter --------------------------------------------------
	/**
	 * UUIDを取得する
	 * @return  コンストラクタで設定されたUUID
	 */
	public String getUuidForLog() {
		return m_pUuidForLog;
	}

	/**
	 * pushItemIdを取得する
	 * @return  Set済みの m_pPushItemId
	 */
	public String getPushItemId() {
		return m_pPushItemId;
	}

	/**
	 * pushItemIdを設定する
	 * @param pushItemId 設定するpushItemの文字列
	 */
	public void setPushItemId(String pushItemId) {
		this.m_pPushItemId = pushItemId;
	}

	/**
	 * @return m_pPushItemSub を返す
	 */
	public String getPushItemSub() {
		return m_pPushItemSub;
	}

	/**
	 * @param pushItemSub set to m_pPushItemSub
	 */
	public void setPushItemSub(String pushItemSub) {
		this.m_pPushItemSub = pushItemSub;
	}

	/**
	 * pushメッセージから遷移するページのID
	 * @return Setされた m_pOpenMsgPageの文字列を返す
	 */
	public String getOpenMsgPage() {
		return m_pOpenMsgPage;
	}
	/**
	 * pushメッセージから遷移するページのID
	 * @param popenMsgPage SetされるPageID文字列
	 */
	public void setOpenMsgPage(String popenMsgPage) {
		this.m_pOpenMsgPage = popenMsgPage;
	}

	/**
	 * 表示するModal Webページ
	 * @return 設定された m_pOpenModalの文字列を返す
	 */
	public String getOpenModal() {
		return m_pOpenModal;
	}

	/**
	 * 表示するModal Webページ
	 * @param pOpenModal ："Modal"で表示するWebViewのURL
	 */
	public void setOpenModal(String pOpenModal) {
		this.m_pOpenModal = pOpenModal;
	}

	/**
	 * 機種情報
	 * @return device hardware: model code
	 */
	public String getDevice() {
		return m_pDevice;
	}

	/**
	 * DeviceName をsetする
	 * @param pDevice : Device名
	 */
	public void setDevice(String pDevice) {
		this.m_pDevice = pDevice;
	}

	/**
	 * @return アプリ名を返す
	 */
	public String getAppName() {
		return m_pAppName;
	}

	/**
	 * アプリ名を設定する
	 * @param pAppName : アプリ名
	 */
	public void setAppName(String pAppName) {
		this.m_pAppName = pAppName;
	}

	/**
	 * @return m_pAppVer のアプリVERSION
	 */
	public String getAppVer() {
		return m_pAppVer;
	}

	/**
	 * アプリVERを設定する
	 * @param pAppVer : アプリVER
	 */
	public void setAppVer(String pAppVer) {
		this.m_pAppVer = pAppVer;
	}

	/**
	 * Mobile OS Platform
	 * @return SetされたPlatform
	 */
	public String getPlatform() {
		return m_pPlatform;
	}

	/**
	 * Mobile OS Platform setter
	 * @param pPlatform Platform文字列
	 */
	public void setPlatform(String pPlatform) {
		this.m_pPlatform = pPlatform;
	}
	/**
	 * OS Ver Setter
	 * @param m_pOsVer OS VERSION文字列
	 */
	public void setOsVer(String m_pOsVer) {
		this.m_pOsVer = m_pOsVer;
	}
	/**
	 * ＯＳバージョン
	 * @return ＯＳバージョン文字列
	 */
	public String getOsVer() {
		return m_pOsVer;
	}

	/**
	 * Getter
	 * @return m_pAcosysHeader
	 */
	public String getAcosysHeader() {
		return m_pAcosysHeader;
	}

	/**
	 * setter
	 * @param pAcosysHeader Docupaidヘッダの値
	 */
	public void setAcosysHeader(String pAcosysHeader) {
		this.m_pAcosysHeader = pAcosysHeader;
	}

	/**
	 * 起動時：pushメッセージによる起動を判断する
	 * @return 起動条件フラグ を返す
	 */
	public int getBootFirst() {
		return m_iBootFirst;
	}

	/**
	 * 起動時のpushメッセージによる遷移かどうかの設定
	 * @param pBootFirst pushメッセージ起動の条件を設定する
	 */
	public void setBootFirst(int pBootFirst) {
		this.m_iBootFirst = pBootFirst;
	}

	/**
	 * アプリバックグランド停止フラグ
	 * @return m_bfBackground のTrue/False
	 */
	public boolean getBackground() {
		return m_bfBackground;
	}
	/**
	 * アプリのバックグランド停止フラグ
	 * @param pBackground boolean
	 */
	public void setBackground(boolean pBackground) {
		this.m_bfBackground = pBackground;
	}

	/**
	 * encriptionカギ
	 * @return m_pEncriptTime を返す：認証KEY
	 */
	public String getEncriptTime() {
		return m_pEncriptTime;
	}

	/**
	 * encription 認証文字列を設定する
	 * @param pEncriptTime 暗号化された認証用文字列を設定する
	 */
	public void setEncriptTime(String pEncriptTime) {
		this.m_pEncriptTime = pEncriptTime;
	}

	/**
	 * original messageを返す
	 * @return original message
	 */
	public String getOrgTime() {
		return m_pOrgTime;
	}

	/**
	 * original messageをセットする
	 * @param m_pOrgTime 暗号化前の文字列を設定する
	 */
	public void setOrgTime(String m_pOrgTime) {
		this.m_pOrgTime = m_pOrgTime;
	}
}
