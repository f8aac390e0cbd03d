/*
 * Drives a one-product Google Play in-app purchase and reports the outcome to the app's own
 * server, which credits points before the purchase is consumed. purchaseFlow saves the product id
 * in SharedPrefUtil, makes sure a hash-checked public key is stored, fetches a sequence id,
 * queries the product's details and launches the Play billing screen. Play's answer reaches
 * onPurchasesUpdated, which posts the result and receipt through sendResultToServer. When the
 * server replies with a success code the purchase is consumed, and onConsumeResponse logs the
 * outcome. queryPurchasesAsync sends already purchased items through the same report-then-consume
 * path. The steps pass data to each other through shared-preference keys such as skuToSell,
 * productid, pkey and sequence rather than through arguments.
 */
package com.elverio.asobo.billing;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.http.ApiCall;
import com.elverio.asobo.acosys.http.HttpRequest;
import com.elverio.asobo.acosys.util.CmUtility;
import com.elverio.asobo.browser4.Def;
import com.elverio.util.LogWrapper;
import com.elverio.util.ParserJSON;
import com.elverio.util.SharedPrefUtil;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.elverio.asobo.billing.IABCommon.*;

/**
 * Registered with the BillingClient as its purchase listener and used as the callback for purchase
 * queries and consumes, so Play results for this client land in the overridden methods below.
 */
public class BillingManager implements  PurchasesUpdatedListener, ConsumeResponseListener, PurchasesResponseListener {


    /**
     * Persistent store the whole flow shares: skuToSell and productid (set by purchaseFlow), pkey,
     * f_id, sequence, and one sequence id per product id.
     */
    private SharedPrefUtil mSharedPrefUtil;

    /**
     * Public and built once in the constructor; every Play call in this class goes through it.
     */
    public BillingClient mBillingClient;
    private Activity mActivity;

    /**
     * While true, server dialog messages are not shown as toasts; it is set by a reply with
     * result_code 101 and cleared two seconds after a parsed reply.
     */
    private boolean toastFlag = false;

    /**
     * Its getModeIAB value picks which set of server URLs IABCommon returns.
     */
    private Def mDef;

    /**
     * Builds the client with this object as listener and starts the connection; the Play queries
     * in the other methods rely on that connection being set up.
     */
    public BillingManager(Activity mActivity){
        this.mActivity = mActivity;
        if (mSharedPrefUtil == null){
            mSharedPrefUtil = new SharedPrefUtil(this.mActivity);
        }
        mDef = new Def();
        BillingClient.Builder builder = BillingClient.newBuilder(mActivity);
        // Pending purchases are allowed; they reach onQueryPurchasesResponse with a state other
        // than 1 and are skipped there.
        builder.enablePendingPurchases();
        builder.setListener(this);
        mBillingClient = builder.build();

        // Setup finishes asynchronously and its result is only logged, so nothing here waits for
        // it before other calls are made.
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LogWrapper.logDebug("Billing Libraryの" + "Setupが完了しました");
                LogWrapper.logDebug(billingResult.toString());
            }

            // A dropped connection is not retried here.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }


/**************************************************
 *                   １．アップデート
 **************************************************/
    //onCreate時とonResume時に起動して販売済みの情報が無いかチェック
    public void queryPurchasesAsync(){
        LogWrapper.logDebug("&& 0-0 onResumeやonCreateから動かし、バックで完了している処理がないか確認する");

        BillingClient mBillingClient = this.mBillingClient;
        QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
        params.setProductType((String)"inapp");
        // Answers arrive in onQueryPurchasesResponse below, since this object is passed as the
        // listener.
        mBillingClient.queryPurchasesAsync(params.build(),this);

    }

    /**
     * Handles owned items again: each one already in the purchased state is reported to the server
     * as a history event, and sendResultToServer consumes it once the server replies with a
     * success code.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

        LogWrapper.logDebug("&& 0-1 onQueryPurchasesResponse");
        LogWrapper.logDebug("&& 0-2 " + billingResult.toString());
        LogWrapper.logDebug(purchases.toString());

        for (Purchase purchase : purchases) {

            LogWrapper.logDebug("&& 0-3 " + purchase.getOriginalJson());

            // State 1 is Purchase.PurchaseState.PURCHASED; pending purchases (state 2) are left
            // for a later query.
            if (purchase.getPurchaseState() == 1){//PurchaseState ※

                LogWrapper.logDebug("&& 0-4 購入が完了しているのでASOBOサーバーに投げてポイントをつけてもらいます");

                // Result 0 matches BillingResponseCode.OK, the same value a fresh success sends
                // from onPurchasesUpdated.
                sendResultToServer(0,purchase,EVENT_VAL_HISTORY);
            }else{

                LogWrapper.logDebug("&& 0-5 Purchasedになってないので何もしません　: " + purchase.getPurchaseState());
            }

        }

    }


/**************************************************
 *                   ２．商品の詳細情報表示
 *                     詳細情報クエリ実行
 **************************************************/

    private void getAsyncSkuDetails(){

        // Last server-free step of purchaseFlow: reads the product id saved under skuToSell, asks
        // Play for its details and opens the billing screen for it; the outcome comes back through
        // onPurchasesUpdated.
        LogWrapper.logDebug("4. getAsyncSkuDetails");
        String skuName = mSharedPrefUtil.getDataByString("skuToSell");
        // Without a saved product the flow just stops here.
        if(skuName == null){
            LogWrapper.logDebug("SKUがない！");
            return;
        }

        QueryProductDetailsParams.Product.Builder aks_product_builder = QueryProductDetailsParams.Product.newBuilder();
        aks_product_builder.setProductId(skuName);
        aks_product_builder.setProductType("inapp");

        ImmutableList<QueryProductDetailsParams.Product> params = ImmutableList.of(aks_product_builder.build());
        QueryProductDetailsParams.Builder query_product_detail_builder = QueryProductDetailsParams.newBuilder();
        query_product_detail_builder.setProductList(params);
        QueryProductDetailsParams detail_params = query_product_detail_builder.build();

        mBillingClient.queryProductDetailsAsync(detail_params, new ProductDetailsResponseListener() {

            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {

                LogWrapper.logDebug("onSkuDetailsResponse");
                LogWrapper.logDebug(billingResult.toString());
                LogWrapper.logDebug(skuDetailsList.toString());

                // Only the first entry is used, and at least one is expected because a single
                // product id was queried.
                ProductDetails skuDetails = skuDetailsList.get(0);
                BillingFlowParams.ProductDetailsParams.Builder purchaseParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                purchaseParamsBuilder.setProductDetails(skuDetails);
                ImmutableList<BillingFlowParams.ProductDetailsParams> mProductDetailsParamsList = ImmutableList.of(purchaseParamsBuilder.build());

                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setProductDetailsParamsList(mProductDetailsParamsList);
                BillingFlowParams billingFlowParams = builder.build();
                // The activity passed to the constructor hosts Play's purchase sheet.
                mBillingClient.launchBillingFlow(mActivity,billingFlowParams);

            }

        });

    }


/**************************************************
 *                ３．pkey 公開鍵処理
 **************************************************/

    private String getPublicKey(){

        // Returns the stored public key, or null when none is usable.
        String pkey = mSharedPrefUtil.getDataByString("pkey");
        //有効な値がない場合 null にする。
        if(pkey==null||pkey.length()<=0)mSharedPrefUtil.setDataByString("pkey","zzz");
        // An empty pref is overwritten with the marker zzz, and both empty and zzz read as null.
        // Example: on first run the pref is empty, zzz is stored, null is returned, and
        // purchaseFlow fetches the key from the server.
        if(pkey==null||pkey.length()<=0||pkey.equals("zzz"))pkey=null;

        if(pkey!=null && pkey.length()>0) LogWrapper.logDebug(">>> @@@@PublicKey - shared p_key :"+pkey);

        return pkey;
    }

    /**
     * Runs when no key is stored: requests the key with the user's f_id and an event header,
     * checks the server's result code and the key's hash, saves the key and then continues to
     * getSequenceIDFromServer. A failed check logs and ends the flow with nothing saved.
     */
    private void getPublicKeyFromServer(){

        LogWrapper.logDebug("getPublicKeyFromServer");

        // Fields ParserJSON pulls from the reply into the map read below.
        final String[] keyArray = new String[]{
                JSON_KEY_EVENT,JSON_KEY_PUBLICK_KEY,JSON_KEY_PUBLICK_HASH,JSON_KEY_RESULT_CODE
        };

        // A fresh Def local to this method, separate from the mDef field.
        Def mDef = new Def();
        IABCommon mIabcommon = new IABCommon(mDef.getModeIAB());
        String url = mIabcommon.getURLforGetPkey();

        AppGlobal appGlobal = (AppGlobal) mActivity.getApplication();

        HttpRequest mHttpRequest = new ApiCall(appGlobal, 529);

        String fid = mSharedPrefUtil.getDataByString("f_id");
        LogWrapper.logDebug("&& fid = " + fid);
        mHttpRequest.addParam("f_id", fid);

        Map<String,String> header_data = new HashMap<>();
        String eventVal = Integer.toString(EVENT_VAL_GET_PKEY);
        header_data.put(BODY_KEY_EVENT,eventVal);

        for (Map.Entry<String, String> entry : header_data.entrySet()) {
            mHttpRequest.addHeader(entry.getKey(), entry.getValue());
        }

        mHttpRequest.getJson(url, new HttpRequest.ResponseListener() {
            @Override
            public void onEvent(HttpRequest.HttpResult msg) {

                LogWrapper.logDebug("&& result = " + msg);
                if (msg == null) {
                    return;
                }

                String json = msg.getText();

                LogWrapper.logDebug("@@ json = " + json);

                if (json == null || json.length() <= 0){
                    LogWrapper.logError(">>> No Response <<<");
                    return;
                }

                // dialog_msg is only logged; if it is missing, the JSONException is caught and
                // parsing goes on.
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String valueDA = jsonObj.getString( "dialog_msg" );
                    LogWrapper.logDebug("ダイアログ" + valueDA);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ParserJSON parser = new ParserJSON(json, keyArray);
                HashMap<String, String> mPkeyDataMap = parser.parseFromJSON();

                if (mPkeyDataMap == null) {
                    LogWrapper.logError(">>> ERROR: mPkeyDataMap is NULL <<<");
                    return;
                }
                if (mPkeyDataMap.isEmpty()) {
                    LogWrapper.logError(">>> No Map Data <<<");
                    return;
                }

                // 正常に処理されたかチェック
                String str_resultCode = mPkeyDataMap.get(JSON_KEY_RESULT_CODE);
                // Anything other than the complete code ends the flow before the key is checked.
                if (!str_resultCode.equals(String.valueOf(RESPONSE_CODE_COMPLETE))) {
                    LogWrapper.logError(">>> ERROR: SV <<<");
                    return;
                }

                // SVキーデータ取得
                String p_key = mPkeyDataMap.get(JSON_KEY_PUBLICK_KEY);
                // メソッド内でハッシュ確認
                if (!verifyPkey(p_key, mPkeyDataMap.get(JSON_KEY_PUBLICK_HASH))) {
                    LogWrapper.logError(">>> Verify Error <<<");
                    return;
                }
                // Reached only when the hash of the received key equals the hash sent with it; the
                // key is then stored so later purchaseFlow calls skip this request.
                LogWrapper.logDebug(">>> @@@@getPublicKeyFromSV - p_key :"+p_key);

                // SVから取得した公開鍵をデータに記録
                mSharedPrefUtil.setDataByString("pkey", p_key);

                // Chains straight into the sequence step, the same one purchaseFlow calls when a
                // key is already stored.
                getSequenceIDFromServer();
            }
        });

    }

    /**
     * Posts the purchase outcome to the server in the background and, on a success reply, consumes
     * the purchase. result fills the play-result and user-action fields, and event tells the
     * server whether this is a new purchase or a history one.
     */
    private void sendResultToServer(int result, Purchase purchase, int event){

        //URL設定
        IABCommon mIabcommon = new IABCommon(mDef.getModeIAB());
        String url = mIabcommon.getURLforSendResult();

        AppGlobal appGlobal = (AppGlobal) mActivity.getApplication();

        // The body map is built on the calling thread, before the background post starts.
        Map<String,String> entri = setBodyParam(result,purchase,event);
        PostTaskParams params = new PostTaskParams();
        params.params(url,entri);

        // onPostExecute runs once the post finishes, with the reply text or null.
        new BillingReceiptPoster(appGlobal, mSharedPrefUtil){
            @Override
            protected void onPostExecute(String s) {
                LogWrapper.logDebug("&& BillingReceiptPoster Result");
                LogWrapper.logDebug("&& "+ s);

                // A null reply leaves the purchase unconsumed.
                if(s==null)return;

                LogWrapper.logDebug("&& >>>>> サーバー送信 Response: " + s);

                //処理タイプによっての分岐
                int result_sv = 0;
                // result_sv stays 0 when parsing fails before it is set, which keeps the purchase
                // unconsumed.
                int dg_type = 0;
                String dg_msg;

                if (s != null && s.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(s);
                        // dg_type is read from result_code and result_sv from the key named by
                        // JSON_KEY_RESULT_CODE; dg_type only steers the toast rule, while
                        // result_sv decides whether to consume.
                        dg_type = json.getInt("result_code");
                        String result = json.getString(JSON_KEY_RESULT_CODE);
                        if(result!=null){
                            result_sv=Integer.valueOf(result);
                            LogWrapper.logDebug("&& result_sv = " + result_sv);
                        }
                        dg_msg = json.getString(JSON_KEY_DIALOG_MSG);
                        // A message is shown only when it is non-empty and toasts are not muted by
                        // an earlier 101 reply.
                        if(dg_msg!=null&&dg_msg.length()>0&&!toastFlag)
                            Toast.makeText(mActivity, dg_msg, Toast.LENGTH_LONG).show();

                        // Example: a reply with result_code 101 shows its message if toasts are
                        // not muted, then mutes them; the handler below unmutes them two seconds
                        // later.
                        if(dg_type==101){
                            toastFlag = true;
                        }

                        // Every parsed reply schedules the reset, including the one that just set
                        // the flag, so it stays set at most two seconds after that reply.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toastFlag = false;
                            }
                        }, 2000);

                    } catch (Exception e) {
                        LogWrapper.logError("&& !!! iab_receipt.php 送信後レスポンスパンスパース時に例外",e);
                    }





                    // Consumes only on one of the three point-credit or complete codes; any other
                    // code leaves the purchase owned, so a later queryPurchasesAsync finds it and
                    // reports it again.
                    if(result_sv == RESPONSE_CODE_NEW_POINTADD || result_sv == RESPONSE_CODE_HISTORY_POINTADD || result_sv == RESPONSE_CODE_COMPLETE){
                        LogWrapper.logDebug("&& 6-8 ポイント追加処理が成功したので消費処理には入ります");
                        // **6** 消費処理
                        consumePurchase(purchase);
                    }else{
                        LogWrapper.logDebug("&& 6-9 ポイント追加処理が成功していないので消費処理には入りません");
                    }

                }
            }
        }.execute(params);



    }

    /**
     * Builds the form fields for the receipt post: event type, the result code under both
     * play-result and user-action keys, product id, sequence id and a history-style receipt.
     */
    private Map<String,String> setBodyParam(int event_val ,Purchase purchase,int event){

        Map<String,String> param = new HashMap<>();

        param.put(String.valueOf(BODY_KEY_EVENT),String.valueOf(event));
        param.put(String.valueOf(BODY_KEY_PLAY_RESULT),String.valueOf(event_val));
        param.put(String.valueOf(BODY_KEY_USER_ACTION),String.valueOf(event_val));

        String productid = "";
        // The product id comes from the purchase when it names exactly one product; otherwise the
        // one saved by purchaseFlow is used.
        if(purchase!=null){
            ArrayList<String> names = purchase.getSkus();
            if(names.size()==1){
                productid = names.get(0);
            }else{
                LogWrapper.logDebug("sku"+"がたくさんある？");
            }
        }
        if(productid.length()<=0)productid=mSharedPrefUtil.getDataByString("skuToSell");

        param.put(String.valueOf(BODY_KEY_PRODEUCT_ID),productid);

        //シークエンス
        String sequence = mSharedPrefUtil.getDataByString(productid);
        // The sequence is looked up under the product id first, then under the shared sequence
        // key. Example: after purchaseFlow("abc") and a server sequence S1, both prefs hold S1, so
        // the body sends S1.
        if(sequence.length()<=0)sequence = mSharedPrefUtil.getDataByString("sequence");
        param.put(String.valueOf(BODY_KEY_SEQUENCE_ID),String.valueOf(sequence));

        //受け取ったレシートをhistory形式にしたものを送信する
        String receiptJSON = null;
        // The receipt is wrapped as the single entry of a history array: receipt data, signature
        // and the shared sequence id, under the history root key.
        try {
            JSONObject BillingHistoryRoot = new JSONObject();
            JSONArray history = new JSONArray();
            JSONObject BillingHistory = new JSONObject();

            // With a null purchase, as on the error path of onPurchasesUpdated, this call throws
            // inside the try, the catch logs it and the map is returned without a receipt field.
            LogWrapper.logDebug(purchase.getOriginalJson());

            BillingHistory.put(RECEIPT_JSON_RECEIPTDATA, purchase.getOriginalJson());
            BillingHistory.put(RECEIPT_JSON_SIGNATURE, purchase.getSignature());
            BillingHistory.put(JSON_KEY_SEQUENCE_ID, String.valueOf(mSharedPrefUtil.getDataByString("sequence")));



            history.put(BillingHistory);
            BillingHistoryRoot.put(RECEIPT_JSON_HISTORY_ROOT, history);
            // ヒストリーJSON
            receiptJSON = BillingHistoryRoot.toString();

            param.put(String.valueOf(BODY_KEY_RECEIPT), receiptJSON);

        } catch (Exception e) {
            LogWrapper.logError("&& >>>>> 新規課金のデータをhistoryの形式に組み直している時に例外発生",e);
        }

        LogWrapper.logDebug("&& >>>>> History JSON:" + receiptJSON);


        return param;
    }

    /**
     * Accepts the key only when both strings are non-empty and CmUtility.HashString of the key
     * equals the supplied hash exactly, case included.
     */
    private boolean verifyPkey(String p_key, String p_hash) {

        if (p_key == null || p_key.length() <= 0 || p_hash == null || p_hash.length() <= 0) {
            return false;
        }
        // 公開鍵のハッシュを求める
        String keyhash = CmUtility.HashString(p_key);

        return keyhash.equals(p_hash);
    }



    /**************************************************
     *                6. シークエンス取得
     **************************************************/
    public void getSequenceIDFromServer(){


        // Runs after the key step: asks the server for a sequence id for the product under
        // skuToSell, stores it, then moves to getAsyncSkuDetails. A null reply, a JSON error or a
        // failing result code ends the flow.
        String currentSku = mSharedPrefUtil.getDataByString("skuToSell");

        // The URL depends on the IAB mode read from mDef.
        String url = new IABCommon(mDef.getModeIAB()).getURLforGetSequenceID();
        AppGlobal appGlobal = (AppGlobal) mActivity.getApplication();

        HttpRequest request = new ApiCall(appGlobal, 529);

        request.addParam("f_id", mSharedPrefUtil.getDataByString("f_id"));

        Map<String,String> header_data = new HashMap<>();
        // The headers mark this as a new purchase and name the product being bought.
        header_data.put(String.valueOf(BODY_KEY_EVENT), String.valueOf(EVENT_VAL_NEWPURCHASE));
        header_data.put(String.valueOf(BODY_KEY_PRODEUCT_ID), currentSku);

        for (Map.Entry<String, String> entry : header_data.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }

        request.cancelOnLegacy();

        request.getJson(url, new HttpRequest.ResponseListener() {
            public void onEvent(HttpRequest.HttpResult msg) {
                if(msg==null)return;

                LogWrapper.logDebug(">>>>> getSequenceID Response: " + msg.getText());
                String json = msg.getText();
                if(json == null) return;
                //JSONでSVから受け取ります
                JSONObject jsScope = null;
                try {
                    jsScope = new JSONObject(json);
                    String seq = jsScope.getString(JSON_KEY_SEQUENCE_ID);
                    // An empty or zzz sequence passes only if the result code is complete, and in
                    // that case the empty or marker value is still stored below.
                    if(seq == null || seq.length() <= 0 || seq.equals("zzz")){
                        String code = jsScope.getString(JSON_KEY_RESULT_CODE);
                        if(!code.equals(String.valueOf(RESPONSE_CODE_COMPLETE))){
                            LogWrapper.logError(">>> サーバー処理エラー - CODE:" + code);
                            return;
                        }
                    }

                    // getString throws when the error key is absent, so a reply without it is
                    // caught below and never reaches the store or the billing screen.
                    String errmsg = jsScope.getString(JSON_KEY_ERROR);
                    LogWrapper.logDebug("error = "+ errmsg);

                    // シークエンスIDをデータに保持
                    mSharedPrefUtil.setDataByString("sequence", seq);
                    String productID = mSharedPrefUtil.getDataByString("productid");
                    // The sequence is also saved under the product id from purchaseFlow, so
                    // setBodyParam can find it per product.
                    mSharedPrefUtil.setDataByString(productID, seq);

                    getAsyncSkuDetails();
                } catch (JSONException e) {
                    LogWrapper.logError(">>> JSONパース例外", e);
                }
            }
        });


    }



    /**************************************************
     *                   ５．一連の流れ
     **************************************************/

    public void purchaseFlow(String productIdStr){
        // Entry point for a purchase: saves the product id under two keys, then goes straight to
        // the sequence step if a public key is stored, or fetches and checks the key first. Each
        // later step starts from the previous step's callback, so the billing screen opens only
        // after all of them succeed.
        LogWrapper.logDebug("puchaseFlow");


        mSharedPrefUtil.setDataByString("skuToSell", productIdStr);


        // The value under productid is the pref key the sequence id is later stored under.
        mSharedPrefUtil.setDataByString("productid", productIdStr);

        // 1.公開鍵取得
        final String pkey = getPublicKey();
        LogWrapper.logDebug("&& p_key = " + pkey);

        if(pkey != null) {
            getSequenceIDFromServer();

        }else{

            getPublicKeyFromServer();

        }



    }



/**************************************************
 *                  5.2 IABポスト結果
 **************************************************/

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Receives the outcome of the billing screen opened by getAsyncSkuDetails and reports it
        // to the server as a new purchase, whether or not it succeeded.
        LogWrapper.logDebug("&& 5. onPurchasesUpdated");
        LogWrapper.logDebug(String.valueOf(billingResult.getResponseCode()));
        LogWrapper.logDebug(billingResult.getDebugMessage());
        if (purchases != null){
            LogWrapper.logDebug(purchases.toString());
        }

        Purchase purchase = null;
        int result = 0;
        // Any nonzero code is an error, for example 1 for a user cancel, and is sent with a null
        // purchase; only code 0 carries a purchase.
        if(billingResult.getResponseCode() != 0){
            LogWrapper.logDebug("&& 5-2. エラー");
            result = billingResult.getResponseCode();
        }else{
            LogWrapper.logDebug("&& 5-2. 正常に処理された");
            // Only the first purchase in the list is reported.
            purchase = purchases.get(0);
            result = billingResult.getResponseCode();
        }

        sendResultToServer(result,purchase , EVENT_VAL_NEWPURCHASE);

    }




/**************************************************
 *                　 上書きされたやつ
 **************************************************/


    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Logs the consume outcome by name; nothing is retried or reported to the server.
        LogWrapper.logDebug("&& 7-2. onConsumeResponse");
        LogWrapper.logDebug(purchaseToken);

        Integer i = billingResult.getResponseCode();
        LogWrapper.logDebug("&& 7-2. code = " + i);

        // Codes outside -3 to 8 fall through without a log line.
        switch (i){

            case -3: LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.SERVICE_TIMEOUT");
                break;
            case -2:LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.FEATURE_NOT_SUPPORTED");
                break;
            case -1:LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.SERVICE_DISCONNECTED");
                break;
            case 0:LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.OK");
                break;
            case 1:LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.USER_CANCELED");
                break;
            case 2:LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.SERVICE_UNAVAILABLE");
                break;
            case 3:LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.BILLING_UNAVAILABLE");
                break;
            case 4:LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.ITEM_UNAVAILABLE");
                break;
            case 5:LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.DEVELOPER_ERROR");
                break;
            case 6:LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.ERROR");
                break;
            case 7:LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.ITEM_ALREADY_OWNED");
                break;
            case 8:LogWrapper.logDebug("&& 7-3. " + i + " BillingResponseCode.ITEM_NOT_OWNED");
                break;

        }

    }

    /**************************************************
     *                   7.COMSUME
     **************************************************/
    public void consumePurchase(Purchase purchase) {

        LogWrapper.logDebug("&& 7. consumePurchase");

        // Consuming by purchase token lets the product be bought again; the result arrives in
        // onConsumeResponse.
        String token = purchase.getPurchaseToken();
        ConsumeParams.Builder params = ConsumeParams.newBuilder();
        params.setPurchaseToken(token);
        ConsumeParams consumeParams = params.build();
        mBillingClient.consumeAsync(consumeParams, this);

    }


    /**
     * Consumes every in-app purchase Play returns, whatever its state, without reporting any of
     * them to the server first.
     */
    public void forceConsume(){
        LogWrapper.logDebug("&& 9-0 強制的にConsumeする");

        // Uses the overload that takes the product type as a plain string.
        mBillingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                for (Purchase purchase:purchases){

                    LogWrapper.logDebug("&& 9-1 強制Consume");

                    consumePurchase(purchase);

                }

            }
        });

    }



}
