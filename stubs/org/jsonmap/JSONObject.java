/*
 * Stand-in for org.jsonmap.JSONObject, from the org.jsonmap JSON library that no registry serves.
 * Written from the project's callers: a String-keyed map (insertion ordered) with org.json-style
 * accessors and dotted-path lookups ("a.b[0].c"). Parsing hands on to Android's org.json.
 */
package org.jsonmap;

import com.ralnotor.troposphere.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONObject extends LinkedHashMap<String, Object> {

	public JSONObject() {
	}

	public JSONObject(String json) {
		try {
			copy(new org.json.JSONObject(json));
		} catch (org.json.JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public JSONObject(byte[] json) {
		this(new String(json, StandardCharsets.UTF_8));
	}

	/** Shallow copy of any map; keys become strings. */
	public JSONObject(Map<?, ?> map) {
		for (Map.Entry<?, ?> e : map.entrySet()) {
			put(String.valueOf(e.getKey()), e.getValue());
		}
	}

	/** Alternating keys and values; values may be null. */
	public JSONObject(Object... keyValues) {
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			put(String.valueOf(keyValues[i]), keyValues[i + 1]);
		}
	}

	private void copy(org.json.JSONObject o) {
		Iterator<String> keys = o.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			put(k, wrap(o.opt(k)));
		}
	}

	/** Turns a value parsed by org.json into the org.jsonmap form. */
	static Object wrap(Object v) {
		if (v == null || v == org.json.JSONObject.NULL) return null;
		if (v instanceof org.json.JSONObject) {
			JSONObject r = new JSONObject();
			r.copy((org.json.JSONObject) v);
			return r;
		}
		if (v instanceof org.json.JSONArray) {
			org.json.JSONArray a = (org.json.JSONArray) v;
			JSONArray r = new JSONArray();
			for (int i = 0; i < a.length(); i++) r.add(wrap(a.opt(i)));
			return r;
		}
		return v;
	}

	static Number num(Object v) {
		if (v instanceof Number) return (Number) v;
		if (v instanceof String) {
			try {
				return Double.valueOf((String) v);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	static Number getNum(Object v, Object where) {
		Number n = num(v);
		if (n == null) throw new IllegalStateException("JSON value at " + where + " is not a number: " + v);
		return n;
	}


	public Object opt(String key) {
		return get(key);
	}

	public boolean has(String key) {
		return containsKey(key);
	}

	public String getString(String key) {
		return optString(key);
	}

	/** Null when missing. */
	public String optString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public String optString(String key, String def) {
		Object v = get(key);
		return v == null ? def : v.toString();
	}

	public boolean optBoolean(String key) {
		return optBoolean(key, false);
	}

	public boolean optBoolean(String key, boolean def) {
		Object v = get(key);
		if (v instanceof Boolean) return (Boolean) v;
		if (v instanceof String && ("true".equals(v) || "false".equals(v))) return "true".equals(v);
		return def;
	}

	public int getInt(String key) {
		return getNum(get(key), key).intValue();
	}

	public int optInt(String key) {
		return optInt(key, 0);
	}

	public int optInt(String key, int def) {
		Number n = num(get(key));
		return n == null ? def : n.intValue();
	}

	public long getLong(String key) {
		return getNum(get(key), key).longValue();
	}

	public long optLong(String key) {
		return optLong(key, 0);
	}

	public long optLong(String key, long def) {
		Number n = num(get(key));
		return n == null ? def : n.longValue();
	}

	public JSONObject getJSONObject(String key) {
		return optJSONObject(key);
	}

	public JSONObject optJSONObject(String key) {
		Object v = get(key);
		return v instanceof JSONObject ? (JSONObject) v : null;
	}

	public JSONArray getJSONArray(String key) {
		return optJSONArray(key);
	}

	public JSONArray optJSONArray(String key) {
		Object v = get(key);
		return v instanceof JSONArray ? (JSONArray) v : null;
	}


	public Object search(String path) {
		return Utils.getFromMap(path, this);
	}

	@SuppressWarnings("unchecked")
	public <T> T search(String path, T def) {
		Object v = search(path);
		return v == null ? def : (T) v;
	}

	public String searchString(String path) {
		Object v = search(path);
		return v == null || v instanceof Map || v instanceof List ? null : v.toString();
	}

	public String searchString(String path, String def) {
		String s = searchString(path);
		return s == null ? def : s;
	}

	public Integer searchInt(String path) {
		Number n = num(search(path));
		return n == null ? null : n.intValue();
	}

	public int searchInt(String path, int def) {
		Integer i = searchInt(path);
		return i == null ? def : i;
	}

	public Boolean searchBoolean(String path) {
		Object v = search(path);
		return v instanceof Boolean ? (Boolean) v : null;
	}

	/** An Integer is taken as dp, a string like "40dpx" goes to Utils.dpxString2px; 0 when absent. */
	public int searchDpx(String path) {
		return searchDpx(path, null);
	}

	public int searchDpx(String path, String defDpx) {
		Object v = search(path);
		if (v instanceof Number) return Utils.dp2px(((Number) v).floatValue());
		if (v instanceof String) return Utils.dpxString2px((String) v);
		return defDpx == null ? 0 : Utils.dpxString2px(defDpx);
	}

	public JSONObject searchJSONObject(String path) {
		Object v = search(path);
		return v instanceof JSONObject ? (JSONObject) v : null;
	}

	public JSONArray searchJSONArray(String path) {
		Object v = search(path);
		return v instanceof JSONArray ? (JSONArray) v : null;
	}

	/** The value at the path (a string or an alternative-resource object) resolved against baseUrl; null if absent. */
	public String getUrl(String path, String baseUrl) {
		Object v = search(path);
		return v == null ? null : Utils.getAlternativeResourceUrl(v, baseUrl);
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, this);
		return sb.toString();
	}

	public byte[] getBytes() {
		return toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Writes any value as JSON: maps, lists, arrays of objects, numbers, booleans, null; anything else as its string. */
	static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				sb.append(org.json.JSONObject.quote(String.valueOf(e.getKey()))).append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Iterable || v instanceof Object[]) {
			Iterable<?> it = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (Iterable<?>) v;
			sb.append('[');
			boolean first = true;
			for (Object o : it) {
				if (!first) sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Boolean || (v instanceof Number && Double.isFinite(((Number) v).doubleValue()))) {
			sb.append(v);
		} else {
			sb.append(org.json.JSONObject.quote(v.toString()));
		}
	}
}
