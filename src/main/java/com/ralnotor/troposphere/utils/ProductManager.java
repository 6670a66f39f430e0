package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.iab.StoreListener;

import org.jsonmap.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the catalogue's products, kept in the environment as "products.&lt;key&gt;" (is_active,
 * end_date ... as the store reports them, and had_active, which stays true once the key was
 * active), where pages, gaters and availability criteria read it. Each key is sold by the store
 * that registered it last; reports of any other store are ignored. A change posts
 * "subscription.changed".
 */
public class ProductManager {
	private static ProductManager instance;

	private final Map<String, StoreListener> sellers = new HashMap<>();

	/** The app's one manager; the activity is not kept. */
	public static synchronized ProductManager getInstance(TroposphereActivity activity) {
		if (instance == null) {
			instance = new ProductManager();
		}
		return instance;
	}

	/** Registers store as the seller of productKeys. */
	public synchronized void addStore(StoreListener store, List<String> productKeys) {
		for (String key : productKeys) {
			sellers.put(key, store);
		}
	}

	/** Sets "products.&lt;productKey&gt;" to the subscription its seller reports. */
	public synchronized void updateSubscription(StoreListener store, String productKey, JSONObject subscription) {
		if (sellers.get(productKey) != store) return;

		JSONObject products = Environment.env.optJSONObject("products");
		if (products == null) {
			products = new JSONObject();
			Environment.env.put("products", products);
		}
		JSONObject old = products.optJSONObject(productKey);
		JSONObject state = new JSONObject(subscription);
		state.put("had_active", subscription.optBoolean("is_active") || (old != null && old.optBoolean("had_active")));
		if (state.equals(old)) return;
		products.put(productKey, state);
		NotificationCenter.postNotification("subscription.changed", "product", productKey);
	}
}
