package com.ralnotor.troposphere.utils.iab;

import org.jsonmap.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One purchase as the store reports it and the "subscriptions" preferences keep it. A one-time
 * sku ending in "lifetime" is active for good; one ending in "<n>days" is active for n days from
 * its start_date (ms), its end_date. A subscription is active as the store says (is_active).
 */
public class PurchaseItem implements Comparable<PurchaseItem> {
	private static final Pattern DAYS = Pattern.compile("(\\d+)days$");

	public final JSONObject product;
	public final String sku;
	public final boolean isSubscription;

	public PurchaseItem(JSONObject product) {
		this.product = product;
		sku = product.getString("product_id");
		isSubscription = product.optBoolean("is_subscription");
		if (isSubscription) return;
		Matcher days = DAYS.matcher(sku);
		if (days.find() && !product.has("end_date")) {
			product.put("end_date", product.optLong("start_date", 0) + Long.parseLong(days.group(1)) * 24 * 3600 * 1000L);
		}
		product.put("is_active", sku.endsWith("lifetime") || (product.has("end_date") && System.currentTimeMillis() < product.optLong("end_date", 0)));
	}

	public boolean isActive() {
		return product.optBoolean("is_active");
	}

	/** By sku, then start date, then transaction, so one purchase reported twice is kept once. */
	@Override
	public int compareTo(PurchaseItem other) {
		int c = sku.compareTo(other.sku);
		if (c == 0) c = Long.compare(product.optLong("start_date", 0), other.product.optLong("start_date", 0));
		if (c == 0) c = product.optString("transaction_id", "").compareTo(other.product.optString("transaction_id", ""));
		return c;
	}

	@Override
	public String toString() {
		return product.toString();
	}
}
