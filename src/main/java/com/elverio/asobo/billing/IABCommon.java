/*
 * Holds the constants shared by the in-app billing code and its server. These are the activity
 * request code, the keys used in JSON and in form bodies, the numeric values for events, lock
 * status, response codes and product status, and the f_id header name. An instance stores a mode
 * at construction. Each getURL method then joins the debug domain (when the mode equals
 * MODE_DEBUG) or the product domain with the purchase/android/ directory and one script name. So
 * product mode gives the product domain, then purchase/android/, then iab_receipt.php for
 * getURLforSendResult.
 */
package com.elverio.asobo.billing;

import com.elverio.util.LogWrapper;

public final class IABCommon {
    public static final String IAB_VERSION = "3";

    public static final int RC_REQUEST = 10001;
    /**
     * Read by every getURL method; only the value MODE_DEBUG selects the debug domain, and any
     * other value selects the product domain.
     */
    private int MODE ;
    private static int MODE_PRODUCT = 1;
    private static int MODE_DEBUG = 0;

    /**
     * Public counterparts that callers pass to the constructor; they must keep the same values as
     * the private MODE_ constants, which the constructor and getURL methods compare against.
     */
    public static int MODE_PRODUCT_PUB = 1;
    public static int MODE_DEBUG_PUB = 0;


    private static String DOMAIN_PRODUCT = "https://service.example/";
    private static String DOMAIN_DEBUG = "https://t2.service.example/";

    // iab用のパス
    private static String PATH_IAB_DIR = "purchase/android/";

    // public key を送信/取得
    private static String SEND_PKEY = "iab_pkey.php";
    // lock token を送信/取得
    private static String SEND_LOCK_TOKEN = "iab_lockdata.php";
    // 購入結果を送信
    private static String SEND_RESULT = "iab_receipt.php";

    // 明示的なアンロックの結果を送信
    private static String SEND_UNLOCK = "iab_unlocked.php";
    // SequenceIDを取得
    private static String SEND_SEQID = "iab_sequence.php";

    /**
     * Script for error reports; getURLsendError builds its address.
     */
    private static String SEND_ERROR = "iab_errorlog.php";


    private static String WEB_LIST = "test_list.php";


    /*
    * JSON変換の際に必要なKEY
    * */
    public static String JSON_KEY_PUBLICK_HASH = "phash";
    public static String JSON_KEY_PUBLICK_KEY = "pkey";
    /**
     * The same text, signature, is also used by RECEIPT_JSON_SIGNATURE and BODY_KEY_SIGNATURE, so
     * all three name one field.
     */
    public static String JSON_KEY_SIGNATURE = "signature";
    public static String JSON_KEY_PURCHASE_TOKEN = "p_token";
    public static String JSON_KEY_SEQUENCE_ID = "seq_id";
    public static String JSON_KEY_PRODUCT_ID = "product_id";
    public static String JSON_KEY_RESULT_CODE = "result_code";
    public static String JSON_KEY_DIALOG_MSG = "dialog_msg";
    public static String JSON_KEY_LOGGER_DATA = "logger";
    public static String JSON_KEY_EVENT = "event";
    public static String JSON_KEY_ERROR = "error";

    public static String LOGGER_KEY_PRICE = "price";
    public static String LOGGER_KEY_CAMPAIGN = "campaigncode";
    public static String LOGGER_KEY_CURRENCY = "currencycode";
    public static String LOGGER_KEY_PRODUCTID = "productid";

    public static String RECEIPT_JSON_HISTORY_ROOT = "history";
    public static String RECEIPT_JSON_RECEIPTDATA ="receipt";
    public static String RECEIPT_JSON_SKU = "sku";
    public static String RECEIPT_JSON_SIGNATURE = "signature";

    /*
    * サーバーとJSONをやりとりする際のキー
    * */
    public static String BODY_KEY_EVENT = "event";
    /**
     * Values sent under BODY_KEY_EVENT; each names the step of the purchase flow a request belongs
     * to.
     */
    public static int EVENT_VAL_UNKNOWN = 0;
    public static int EVENT_VAL_HISTORY = 1;
    public static int EVENT_VAL_NEWPURCHASE = 2;
    public static int EVENT_VAL_LOCK_TOKEN = 3;
    public static int EVENT_VAL_UNLOCK_RESULT = 4;
    public static int EVENT_VAL_GET_PKEY = 5;
    public static int EVENT_VAL_CONNECT_PLAY = 6;


    public static String BODY_KEY_RECEIPT = "receipt";

    public static String BODY_KEY_SEQUENCE_ID = "seq_id";

    public static String BODY_KEY_PRODEUCT_ID = "product_id";

    public static String BODY_KEY_SIGNATURE = "signature";

    /**
     * The form key is receipt_token, not the lock_token of the constant's name.
     */
    public static String BODY_KEY_LOCK_TOKEN = "receipt_token";

    public static String BODY_KEY_USER_ACTION = "user_action";

    public static String BODY_KEY_PLAY_RESULT = "play_result";

    public static String BODY_KEY_LOCK_STATUS = "lock_status";
    /**
     * Values sent under BODY_KEY_LOCK_STATUS.
     */
    public static int PLAY_STATUS_UNKNOWN = 0;
    public static int PLAY_STATUS_LOCK = 1;
    public static int PLAY_STATUS_UNLOCK = 2;


    public static String BODY_KEY_ERROR_CODE = "error_code";
    public static String BODY_KEY_ERROR_MSG = "error_msg";

    /**
     * Result codes read from server replies; the 100s mark completion or points added, and 200
     * marks a cancel.
     */
    public static int RESPONSE_CODE_COMPLETE = 100;
    public static int RESPONSE_CODE_NEW_POINTADD = 101;
    public static int RESPONSE_CODE_HISTORY_POINTADD = 102;
    public static int RESPONSE_CODE_CANCEL = 200;

    public static String BODY_KEY_PRODUCT_STATUS = "product_status";
    /**
     * Values sent under BODY_KEY_PRODUCT_STATUS.
     */
    public static int PRODUCT_STATUS_UNKNOWN = 0;
    public static int PRODUCT_STATUS_ABLE = 1;
    public static int PRODUCT_STATUS_ENABLE = 2;


    /*
     * 追加のヘッダを入れるキー
     * */
    public static final String HEAD_KEY_FID = "f_id";



    /**
     * Starts from product mode before taking the given mode; in debug mode an error-level log line
     * marks the instance, so debug traffic is easy to spot in logs.
     */
    public IABCommon(int mode){
        MODE = MODE_PRODUCT;
        if(mode >= MODE_DEBUG || mode <= MODE_PRODUCT)
            MODE = mode;

        if(MODE == MODE_DEBUG){
            LogWrapper.logError(">>>>>>>>>> This Mode is DEBUG <<<<<<<<<<");
        }
    }

    /**
     * Every getURL method follows this shape, so adding an endpoint means one new script-name
     * constant plus one method like this.
     */
    public String getURLforGetSequenceID(){
        return ((MODE == MODE_DEBUG)? DOMAIN_DEBUG : DOMAIN_PRODUCT)
                + PATH_IAB_DIR + SEND_SEQID;
    }

    public String getURLforGetPkey(){
        return ((MODE == MODE_DEBUG)? DOMAIN_DEBUG : DOMAIN_PRODUCT)
                + PATH_IAB_DIR + SEND_PKEY;
    }

    public String getURLforSendResult(){
        return ((MODE == MODE_DEBUG)? DOMAIN_DEBUG : DOMAIN_PRODUCT)
                + PATH_IAB_DIR + SEND_RESULT;
    }

    public String getURLforGetLockToken(){
        return ((MODE == MODE_DEBUG)? DOMAIN_DEBUG : DOMAIN_PRODUCT)
                + PATH_IAB_DIR + SEND_LOCK_TOKEN;
    }

    public String getURLforSendUnlock(){
        return ((MODE == MODE_DEBUG)? DOMAIN_DEBUG : DOMAIN_PRODUCT)
                + PATH_IAB_DIR + SEND_UNLOCK;
    }

    /**
     * Builds the address of the error-log script; it is the only getter whose name lacks the
     * URLfor pattern.
     */
    public String getURLsendError(){
        return ((MODE == MODE_DEBUG)? DOMAIN_DEBUG : DOMAIN_PRODUCT)
                + PATH_IAB_DIR + SEND_ERROR;
    }
}
