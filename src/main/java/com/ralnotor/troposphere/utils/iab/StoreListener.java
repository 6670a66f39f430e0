package com.ralnotor.troposphere.utils.iab;

import org.jsonmap.JSONArray;

import java.util.ArrayList;

/** What a Store reports; AppStoreController listens. */
public interface StoreListener {
	/** Details of the requested skus, one JSON object each (product_id, price, store_title, type ...). */
	void setSkuDetails(JSONArray skuDetails, Object requestedSkus);

	/** Every purchase the store holds, restored at its start. */
	void onRefreshPurchases(ArrayList<PurchaseItem> list);

	void onPurchase(PurchaseItem item);

	void setError(int code, String description);

	void setPurchaseError(String description);

	void onConsumeSuccess();

	void onConsumeFail(String productId);
}
