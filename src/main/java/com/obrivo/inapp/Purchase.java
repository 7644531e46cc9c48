/*
 * Keeps the store's purchase JSON text as received, next to its signature, and parses it once.
 * Malformed JSON makes the constructor throw JSONException. A field missing from the JSON gives an
 * empty string, or 0 for purchaseState, from the opt getters.
 */
package com.obrivo.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store hands it: its JSON and the store's signature of it.
 */
public class Purchase {
	String mOriginalJson;
	String mSignature;
	JSONObject mJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getSku() { return mJson.optString("productId"); }
	public String getPackageName() { return mJson.optString("packageName"); }
	public int getPurchaseState() { return mJson.optInt("purchaseState"); }
	public String getDeveloperPayload() { return mJson.optString("developerPayload"); }
	public String getToken() { return mJson.optString("purchaseToken"); }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
