/*
 * Holds one billing purchase as its type, raw JSON and signature, and reads purchaseTime from the
 * JSON once, at construction.
 */
package com.quanetix.android.billing;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UBPurchase
{
    private String type;
    private String purchaseData;
    private String signature;
    private long purchaseTime = -1;

    public UBPurchase(String type, String json, String signature)
    {
        this.type = type;
        purchaseData = json;
        this.signature = signature;
        try {
            JSONObject jsonObj = new JSONObject(json);
            // Yields -1 when the key is missing; invalid JSON leaves the field's initial -1, so
            // callers must treat -1 as unknown.
            purchaseTime = jsonObj.optLong("purchaseTime", -1);
        } catch (JSONException je) {
            Log.e("ub-bi3", "Purchase object invalid json, je: " + je.toString());
        }
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public long getPurchaseTime()
    {
        return purchaseTime;
    }

    public String getSignature() {
        return signature;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Purchase: [" + type + ",\n\n" + purchaseData + ",\n\n" + signature + "]";
    }
}
