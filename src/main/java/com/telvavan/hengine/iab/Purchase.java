package com.telvavan.hengine.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service hands it out, read from its JSON.
 */
public class Purchase {
    String mOrderId;
    String mSku;

    /**
     * optString turns missing fields into empty strings; only malformed JSON throws.
     */
    public Purchase(String aJsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(aJsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
}
