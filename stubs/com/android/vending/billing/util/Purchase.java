// Stand-in for Google Play's in-app billing purchase: its order data as JSON, and an empty
// signature, since the stand-in signs nothing.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String originalJson;

	Purchase(String sku) {
		try {
			originalJson = new JSONObject().put("productId", sku).put("purchaseState", 0).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		// Always empty, where the sample's Purchase returns the signature it was built with.
		return "";
	}
}
