// Stand-in for Google Play's in-app billing inventory: the purchases owned, by item.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = new LinkedHashMap<String, Purchase>(purchases);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases.values());
	}
}
