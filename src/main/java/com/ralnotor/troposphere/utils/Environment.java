package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * The app's run-time state, read by dotted path (e.g. "persist.trial_utilized"). Values under
 * "persist" are kept in the SharedPreferences "environment" (key "persist") and come back on the
 * next start; they are loaded once BaseApp exists, at the latest on the first read of "persist".
 */
public class Environment extends JSONObject {

	public static Environment env = new Environment();

	private static final String PERSIST = "persist";
	private boolean loaded;

	public Environment() {
		load();
	}

	@Override
	public Object get(Object key) {
		if (PERSIST.equals(key)) load();
		return super.get(key);
	}

	/** A key "persist.a.b" is persisted as {"a": {"b": value}}; any other key is only set. */
	@Override
	public Object put(String key, Object value) {
		if (key != null && key.startsWith(PERSIST + ".")) {
			Object old = Utils.getFromMap(key, this);
			persist(Utils.createDictFromPath(key.substring(PERSIST.length() + 1), value));
			return old;
		}
		return super.put(key, value);
	}

	/** Whether every criterion holds; see criteriaMet(JSONObject, JSONObject). */
	public boolean criteriaMet(JSONObject criteria) {
		return criteriaMet(criteria, null);
	}

	/**
	 * Criteria map dotted paths to the values they must have, e.g. {"products.pro.is_active": true}.
	 * A path is looked up in context first (e.g. {"meta": page metadata}), then in the environment;
	 * an array of values accepts any of them, and a missing value counts as false.
	 */
	public boolean criteriaMet(JSONObject criteria, JSONObject context) {
		for (Map.Entry<String, Object> criterion : criteria.entrySet()) {
			Object actual = context == null ? null : Utils.getFromMap(criterion.getKey(), context);
			if (actual == null) actual = Utils.getFromMap(criterion.getKey(), this);
			if (actual == null) actual = false;
			Object expected = criterion.getValue();
			List<?> accepted = expected instanceof List ? (List<?>) expected : Collections.singletonList(expected);
			boolean met = false;
			for (Object value : accepted) met |= String.valueOf(value).equals(String.valueOf(actual));
			if (!met) return false;
		}
		return true;
	}

	/** Merges the JSON object text into "persist" and saves it. */
	public void persist(String json) {
		persist(new JSONObject(json));
	}

	/** Merges values (nested objects key by key) into "persist" and saves the whole of it. */
	public synchronized void persist(JSONObject values) {
		load();
		JSONObject persisted = optJSONObject(PERSIST);
		if (persisted == null) {
			persisted = new JSONObject();
			super.put(PERSIST, persisted);
		}
		merge(persisted, values);
		BaseApp app = BaseApp.getInstance();
		if (app != null) {
			preferences(app).edit().putString(PERSIST, persisted.toString()).apply();
		}
	}

	private synchronized void load() {
		if (loaded) return;
		BaseApp app = BaseApp.getInstance();
		if (app == null) return;
		loaded = true;
		String stored = preferences(app).getString(PERSIST, null);
		if (stored == null) return;
		try {
			JSONObject persisted = new JSONObject(stored);
			// Values persisted before the load win over the stored ones.
			Object current = super.get(PERSIST);
			if (current instanceof JSONObject) merge(persisted, (JSONObject) current);
			super.put(PERSIST, persisted);
		} catch (IllegalArgumentException e) {
			TropoLogger.e("environment", e, "stored persist values unreadable");
		}
	}

	private static SharedPreferences preferences(BaseApp app) {
		return app.getSharedPreferences("environment", Context.MODE_PRIVATE);
	}

	private static void merge(JSONObject into, Map<String, Object> from) {
		if (into == from || from == null) return;
		for (Map.Entry<String, Object> e : from.entrySet()) {
			Object mine = into.get(e.getKey());
			if (mine instanceof JSONObject && e.getValue() instanceof JSONObject) {
				merge((JSONObject) mine, (JSONObject) e.getValue());
			} else {
				into.put(e.getKey(), e.getValue());
			}
		}
	}
}
