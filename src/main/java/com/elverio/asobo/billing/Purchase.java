/*
 * Parses one purchase's JSON once, when it is built, and keeps the raw text for toString; each
 * field takes the first of two keys that is present, so Play's format and the server's format fill
 * the same getters.
 */
package com.elverio.asobo.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from Play's purchase JSON (productId, purchaseToken, developerPayload) or from
 * the purchase server's JSON (product_id, p_token, seq_id).
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSku;
    private final String mToken;
    private final String mSeqId;

    public Purchase(String itemType, String json) throws JSONException {
        mItemType = itemType;
        mOriginalJson = json;
        JSONObject o = new JSONObject(json);
        // optString gives its fallback for a missing key, so productId wins over the other key,
        // and the SKU is empty when neither is present.
        mSku = o.optString("productId", o.optString(IABCommon.JSON_KEY_PRODUCT_ID));
        mToken = o.optString("purchaseToken", o.optString(IABCommon.JSON_KEY_PURCHASE_TOKEN));
        // The order is reversed here: the sequence-ID key wins, and developerPayload is read only
        // when that key is absent.
        mSeqId = o.optString(IABCommon.JSON_KEY_SEQUENCE_ID, o.optString("developerPayload"));
    }

    public Purchase(String json) throws JSONException {
        this("inapp", json);
    }

    public String getSku() { return mSku; }

    public String getToken() { return mToken; }

    public String getSeqId() { return mSeqId; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
