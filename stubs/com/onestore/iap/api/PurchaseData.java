// Stand-in for the ONE store IAP SDK, API version 5 (not served by a registry; billing is not
// rebuilt here). As in the SDK, a purchase is read from the store's JSON and signature.
package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    private final String purchaseData;
    private final String signature;
    private final JSONObject parsedJson;

    PurchaseData(String purchaseData, String signature) throws JSONException {
        this.purchaseData = purchaseData;
        this.signature = signature;
        this.parsedJson = new JSONObject(purchaseData);
    }

    public String getProductId() {
        return parsedJson.optString("productId");
    }

    public String getDeveloperPayload() {
        return parsedJson.optString("developerPayload");
    }

    public String getPurchaseId() {
        return parsedJson.optString("purchaseId");
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return purchaseData;
    }
}
