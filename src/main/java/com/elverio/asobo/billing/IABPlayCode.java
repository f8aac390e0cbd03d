/*
 * Gathers the constants the billing code shares: integer result codes from the billing service (0
 * to 8) plus a custom 9, helper error codes from -1001 to -1010, integer POST flags, two-digit
 * string error codes, and the key names used in billing responses. It has no methods or state. The
 * only computed members are the two message tables at the end, each split at class load from one
 * slash-separated string into entries of the form "code:message".
 */
package com.elverio.asobo.billing;

/**
 * 定数コード、キューコード
 */
public class IABPlayCode {

    //
    // IAB Constants
    //

    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;						// 購入OK
    /**
     * The service codes run without gaps from 0 to 8, so each equals its index in iab_msgs below;
     * for example, code 4 is the entry at iab_msgs[4].
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;			// ユーザーキャンセル
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;	// サービス利用不可
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;	// 購入リクエスト失敗
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;		// アイテムが使用不可能
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;		// 開発者エラー
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;					// エラー
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;	// すでにアイテムを所有している
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;			// アイテムを所有していない

    //---- 自家製
    public static final int BILLING_RESPONSE_RESULT_PT_ADDED_AND_CONSUME = 9;	// PT加算後に既存アイテムの消費

    // IAB Helper error codes
    public static final int IABHELPER_ERROR_BASE = -1000;
    /**
     * Every helper code is below IABHELPER_ERROR_BASE (-1000), so none can collide with the
     * non-negative service codes or with the custom code 9.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;					// 初期化時にRemote exceptionn発生
    public static final int IABHELPER_BAD_RESPONSE = -1002;						// Bad response received
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;				// Purchase signature の verification に失敗
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;				// Intentの送信に失敗した
    public static final int IABHELPER_USER_CANCELLED = -1005;					// ユーザーキャンセル
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;		// 不明なpurchase response
    public static final int IABHELPER_MISSING_TOKEN = -1007;					// tokenを失った
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;					// 不明なエラー
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;		// 利用出来ないサブスクリプション
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;				// 無効な消費の試み。

    //
    //-----[自作コード]
    //

    //---- POST フラグ
    public static final int POST_FLAG_PURCHASE_DATA  = 10;                          // 購入データ
    public static final int POST_FLAG_RESEND_DBDATA = 11;                           // 送れなかったデータの再送
    public static final int POST_FLAG_USER_CANCEL = 12;                             // ユーザーキャンセルした
    public static final int POST_FLAG_SEND_ERROR_DATA = 13;                         // エラーデータの送信

    /**
     * Error flags start at 90, well apart from the ordinary flags 10 to 13.
     */
    public static final int POST_FLAG_ERROR_NO_BROWSER_DATA = 90;                   // BROWSERからのデータが無い
    public static final int POST_FLAG_ERROR_NOMAP = 99;                             // データのセットが使えない

    //---- 購入データの際のキー
    public static final String POST_KEY_DATA_JSON = "kanben";

    //---- JSON ERROR
    public static final String IAB_ERROR_NOT_JSON_DATA = "10";                      // JSONデータではない
    public static final String IAB_ERROR_JSON_CANNOT_GET_FROM_BROWSER = "11";      // BROWSERからデータを受け取れなかった
    public static final String IAB_ERROR_JSON_CANNOT_PARSE = "12";                  // BROWSERから受け取ったデータをパースできなかった
    public static final String IAB_ERROR_MARKET_USER_CANCELED = "13";              // 購入時にユーザーキャンセル
    //---- MARKET ERROR
    //-- 購入しようとした時に起こるエラー
    public static final String IAB_ERROR_MARKET_UNKNOWN = "20";                     // 不明なエラー
    /**
     * Purchase-time market errors use 2x codes, and the restore and initialize group further down
     * repeats the same causes as 3x codes. So 20 and 30 both mean an unknown error, 21 and 31 mean
     * not supported, and so on up to 25 and 35.
     */
    public static final String IAB_ERROR_MARKET_NOT_SUPPORT = "21";                 // 未対応
    public static final String IAB_ERROR_MARKET_NO_PURCHASE_ID = "22";              // purchaseIDが使えない
    public static final String IAB_ERROR_MARKET_NETWORK_DOWN = "23";                // ネットワーク不調
    public static final String IAB_ERROR_MARKET_BY_MARKET_SV = "24";                // MARKET側の障害
    public static final String IAB_ERROR_MARKET_BY_DEVELOPER = "25";                // Developer側の問題
    public static final String IAB_ERROR_MARKET_ITEM_CANNOT_COSUMED = "60";         // アイテムが消費できない
    /**
     * Codes 70 and 80 carry the same meanings as service codes 7 and 8.
     */
    public static final String IAB_ERROR_MARKET_ITEM_ALREADY_OWNED = "70";          // アイテムを既に所有している
    public static final String IAB_ERROR_MARKET_ITEM_NOT_OWNED = "80";               // アイテムを所有していない

    /**
     * This code falls between the purchase and restore groups and belongs to neither numbering
     * range.
     */
    public static final String IAB_ERROR_ASYNC_NO_MAP = "51";
    //-- リストア・初期化に使う
    public static final String IAB_ERROR_MARKET_RT_UNKNOWN = "30";                     // 不明なエラー
    public static final String IAB_ERROR_MARKET_RT_NOT_SUPPORT = "31";                 // 未対応
    public static final String IAB_ERROR_MARKET_RT_NO_PURCHASE_ID = "32";              // purchaseIDが使えない
    public static final String IAB_ERROR_MARKET_RT_NETWORK_DOWN = "33";                // ネットワーク不調
    public static final String IAB_ERROR_MARKET_RT_BY_MARKET_SV = "34";                // MARKET側の障害
    public static final String IAB_ERROR_MARKET_RT_BY_DEVELOPER = "35";                // Developer側の問題


    //---- レスポンスのキー ----//
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * The _LIST keys are the plural counterparts of the single-purchase data and signature keys.
     */
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    /**
     * Split at the slashes into 11 entries: "0:OK" followed by -1001 through -1010 in order. The
     * base value -1000 has no entry, and the index is not the code: -1003 sits at index 3, and in
     * general code -1000 - i sits at index i.
     */
    public final static String[] iabhelper_msgs ="0:OK/-1001:初期化時にRemote exceptionn発生/-1002:Bad response received/-1003:Purchase signature の verification に失敗/-1004:Intentの送信に失敗した/-1005:ユーザーキャンセル/-1006:不明な purchase response/-1007:tokenを失った/-1008:不明なエラー/-1009:利用出来ないサブスクリプション/-1010:無効な消費の試み".split("/");
    /**
     * Split into 9 entries for codes 0 through 8, and the custom code 9 has no text here. Entries
     * are plain strings, so a code is found by the part before the colon or by its index.
     */
    public final static String[] iab_msgs = "0:OK/1:ユーザーキャンセル/2:原因不明/3:不可請求/4:アイテム使用不可/5:開発者エラー/6:エラー/7:アイテムを既に所有している/8:アイテムを所有していない".split("/");

}
