package com.ralnotor.troposphere.utils.iab;

import java.util.List;

/**
 * An app store that sells the catalogue's products. It reports to its StoreListener: the
 * purchases it holds, the details of the skus it was given, new purchases and errors.
 */
public interface Store {
	/** Releases the billing service; the store is not used afterwards. */
	void close();

	void consume(Object product);

	void setStoreListener(StoreListener listener);

	/** Starts the purchase flow of sku; itemType is the store's type of it ("subs", "inapp") or null. */
	void buy(String sku, String itemType);

	/**
	 * Sets the skus whose details the listener gets (with cb as requestedSkus); returns whether
	 * the query started now rather than after the store is set up.
	 */
	boolean setSkus(List<String> skus, Object cb);

	void refreshInventory();

	boolean isInitialized();
}
