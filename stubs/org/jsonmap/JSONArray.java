/*
 * Stand-in for org.jsonmap.JSONArray, from the org.jsonmap JSON library that no registry serves.
 * Written from the project's callers: a list with org.json-style accessors. Parsing hands on to
 * Android's org.json; nested values come back as org.jsonmap objects.
 */
package org.jsonmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class JSONArray extends ArrayList<Object> {

	public JSONArray() {
	}

	public JSONArray(String json) {
		try {
			org.json.JSONArray a = new org.json.JSONArray(json);
			for (int i = 0; i < a.length(); i++) add(JSONObject.wrap(a.opt(i)));
		} catch (org.json.JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public int length() {
		return size();
	}

	public JSONObject getJSONObject(int index) {
		return (JSONObject) get(index);
	}

	/** Null when out of range or not an object. */
	public JSONObject optJSONObject(int index) {
		Object v = index >= 0 && index < size() ? get(index) : null;
		return v instanceof JSONObject ? (JSONObject) v : null;
	}

	public String getString(int index) {
		Object v = get(index);
		return v == null ? null : v.toString();
	}

	/** The JSONObject elements themselves (same instances), in order. */
	public List<JSONObject> toJSONList() {
		List<JSONObject> list = new ArrayList<>();
		for (Object o : this) {
			if (o instanceof JSONObject) list.add((JSONObject) o);
		}
		return list;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		JSONObject.write(sb, this);
		return sb.toString();
	}

	public byte[] getBytes() {
		return toString().getBytes(StandardCharsets.UTF_8);
	}
}
