/*
 * Stand-in for the Google Play in-app billing client (IabHelper and its classes): the purchases
 * and sku details one inventory query returned.
 */
package com.ralnotor.troposphere.utils.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> details = new HashMap<>();
	private final Map<String, Purchase> purchases = new HashMap<>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(purchases.values());
	}

	public boolean hasDetails(String sku) {
		return details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		details.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}
}
