// Stand-in for Google Play's in-app billing helper, which no registry serves. Billing is not
// rebuilt: setup succeeds as on a device with the store, it never sells (an item that is not
// owned comes back cancelled by the user), and nothing is owned unless a test's own call says so.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	/** For tests alone: the items owned from now on, in place of those owned before. */
	public static void setOwnedForTest(String... skus) {
		owned.clear();
		for (String sku : skus) {
			owned.put(sku, new Purchase(sku));
		}
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * Reports success at once; the real helper binds to the billing service and reports when that
	 * connection is made.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	/**
	 * Answers at once without the Play purchase screen the real helper launches, whose result
	 * comes later through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (owned.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(7, "Item already owned."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(owned));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		owned.values().remove(purchase);
		listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume."));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
