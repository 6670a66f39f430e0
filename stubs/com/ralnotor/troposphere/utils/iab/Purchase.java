/*
 * Stand-in for the Google Play in-app billing client (IabHelper and its classes): a purchase as
 * the billing service reports it, its type ("inapp", "subs") and its purchase data JSON
 * (orderId, productId, purchaseTime, developerPayload, purchaseToken).
 */
package com.ralnotor.troposphere.utils.iab;

import org.jsonmap.JSONObject;

public class Purchase {
	private final String itemType;
	private final JSONObject data;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) {
		this.itemType = itemType;
		this.data = new JSONObject(jsonPurchaseInfo);
	}

	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return data.optString("orderId", "");
	}

	public String getSku() {
		return data.optString("productId", null);
	}

	public long getPurchaseTime() {
		return data.optLong("purchaseTime", 0);
	}

	public String getDeveloperPayload() {
		return data.optString("developerPayload", "");
	}

	public String getToken() {
		return data.optString("purchaseToken", "");
	}

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "): " + data;
	}
}
