// Stand-in for the Play billing service that IabHelper queries: it answers unpaid, owning nothing and
// knowing no SKU, until a test's own call puts a purchase or a SKU's details into OWNED or DETAILS.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IInAppBillingService {
    /** Purchase JSON of what the user owns, and SKU details JSON by SKU. */
    public static final ArrayList<String> OWNED = new ArrayList<String>();
    public static final Map<String, String> DETAILS = new HashMap<String, String>();

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException {
        // Play also returns item and signature lists; this stub returns only data.
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(OWNED));
        return reply;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException {
        ArrayList<String> found = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (DETAILS.containsKey(sku)) {
                found.add(DETAILS.get(sku));
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", found);
        return reply;
    }
}
