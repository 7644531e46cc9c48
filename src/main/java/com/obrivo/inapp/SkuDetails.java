/*
 * Wraps one product's details JSON, keeping the raw text for toString and a parsed object for the
 * getters; malformed text throws JSONException, and absent fields read as an empty string or 0.
 */
package com.obrivo.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them.
 */
public class SkuDetails {
	String mJson;
	JSONObject mDetails;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		mDetails = new JSONObject(jsonSkuDetails);
	}

	public String getSku() { return mDetails.optString("productId"); }
	public String getType() { return mDetails.optString("type"); }
	public String getPrice() { return mDetails.optString("price"); }
	public String getTitle() { return mDetails.optString("title"); }
	/**
	 * Price in millionths of the currency unit: 1.99 reads as 1990000.
	 */
	public long getPriceMicro() { return mDetails.optLong("price_amount_micros"); }
	public String getCurrencyCode() { return mDetails.optString("price_currency_code"); }

	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
