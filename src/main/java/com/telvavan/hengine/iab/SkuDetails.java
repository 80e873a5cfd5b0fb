/*
 * Reads one SKU's details JSON into its product id, formatted price, price in micros and currency
 * code. Missing keys become empty strings or 0, but text that is not a JSON object throws
 * JSONException.
 */
package com.telvavan.hengine.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SKU's store listing as the billing service hands it out, read from its JSON.
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    int mPriceAmountMicros;
    String mPriceCurrencyCode;

    public SkuDetails(String aJsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(aJsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // Micros are millionths of the currency unit, so 990000 is 0.99.
        mPriceAmountMicros = o.optInt("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getPrice() { return mPrice; }
    public int getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}
