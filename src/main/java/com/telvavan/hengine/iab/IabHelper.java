/*
 * Runs a blocking query against the Play billing service. The owned in-app purchases are fetched
 * and each purchase JSON is turned into its SKU. When details are wanted, extra SKUs are added
 * without duplicates, getSkuDetails is called on the whole list, and each answer is put in a new
 * Inventory keyed by SKU. Each reply passes through checkResponse. A non-OK code, a
 * RemoteException or malformed JSON all end as IabException, so no partial inventory is returned.
 */
package com.telvavan.hengine.iab;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Queries the Play billing service for the owned purchases and the details of their SKUs.
 */
public class IabHelper {
    /**
     * Billing API version 3 and the in-app item type are sent with both service calls.
     */
    static final int BILLING_API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final int BILLING_RESPONSE_RESULT_OK = 0;

    Context mContext;
    IInAppBillingService mService;

    public IabHelper(Context aContext, IInAppBillingService aService) {
        mContext = aContext;
        mService = aService;
    }

    /**
     * Blocks until the service answers. With aQuerySkuDetails, the details of the owned SKUs and of
     * aMoreSkus are fetched into the inventory.
     */
    public Inventory queryInventory(boolean aQuerySkuDetails, List<String> aMoreSkus) throws IabException {
        Inventory inv = new Inventory();
        try {
            Bundle owned = checkResponse(mService.getPurchases(BILLING_API_VERSION, mContext.getPackageName(),
                                                               ITEM_TYPE_INAPP, null), "getPurchases");
            ArrayList<String> skus = new ArrayList<String>();
            for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                skus.add(new Purchase(purchaseData).getSku());
            }
            // aMoreSkus counts only when details are requested. The contains check keeps the list
            // free of duplicates: owned [paddle] plus [paddle, ball] gives [paddle, ball].
            if (aQuerySkuDetails && aMoreSkus != null) {
                for (String sku : aMoreSkus) {
                    if (!skus.contains(sku)) {
                        skus.add(sku);
                    }
                }
            }
            // With no SKUs at all, getSkuDetails is not called and the inventory stays empty.
            if (aQuerySkuDetails && !skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = checkResponse(mService.getSkuDetails(BILLING_API_VERSION, mContext.getPackageName(),
                                                                      ITEM_TYPE_INAPP, query), "getSkuDetails");
                for (String detailsJson : details.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails skuDetails = new SkuDetails(detailsJson);
                    // Entries are keyed by productId, so a SKU repeated in the reply replaces the
                    // earlier entry.
                    inv.mSkuMap.put(skuDetails.mSku, skuDetails);
                }
            }
        } catch (RemoteException e) {
            throw new IabException("Remote exception while querying inventory", e);
        } catch (JSONException e) {
            throw new IabException("Error parsing billing JSON", e);
        }
        Log.d("IabHelper", "Inventory has details of " + inv.mSkuMap.keySet());
        return inv;
    }

    private static Bundle checkResponse(Bundle aReply, String aCall) throws IabException {
        // A reply without RESPONSE_CODE counts as OK, because the default is 0.
        int response = aReply.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            // The message names the call and the code, for example "getPurchases failed with
            // response 5". There is no cause.
            throw new IabException(aCall + " failed with response " + response, null);
        }
        return aReply;
    }
}
