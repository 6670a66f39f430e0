package com.ralnotor.troposphere.cache;

import org.jsonmap.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answer to a URL: status code, body, headers (lower-case names) and, for navigation, a
 * per-history-entry {@link #state} map. Status 0 means the network failed with nothing cached.
 */
public class CacheResponse {

	public static final CacheResponse OK = new CacheResponse(200);
	public static final CacheResponse BAD_REQUEST = new CacheResponse(400);
	public static final CacheResponse UNAUTHORIZED = new CacheResponse(401);
	public static final CacheResponse FORBIDDEN = new CacheResponse(403);
	public static final CacheResponse NOT_FOUND = new CacheResponse(404);

	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern META = Pattern.compile(
			"<meta\\s+name\\s*=\\s*[\"']([^\"']*)[\"']\\s+content\\s*=\\s*[\"']([^\"']*)[\"']",
			Pattern.CASE_INSENSITIVE);

	/** History state of the page this response was shown as. */
	public JSONObject state = new JSONObject();
	/** Decoded body set by WebCache: JSONObject for JSON, Drawable for images, else String. */
	public Object value;

	private String url;
	private final byte[] data;
	int statusCode;
	String location;
	String contentType = "";
	Map<String, String> headers = new HashMap<>();
	/** Cache bookkeeping (ms): when the body was fetched or revalidated, and when it goes stale. */
	long stored, expires;
	/** Set by WebCache when the server answered 304 and the cached copy was used. */
	boolean notModified;

	private JSONObject resources;
	private boolean parsed;

	public CacheResponse(int statusCode) {
		this(null, null, statusCode);
	}

	public CacheResponse(String url, byte[] data, int statusCode) {
		this.url = url;
		this.data = data;
		this.statusCode = statusCode;
	}

	public static CacheResponse jsonResponse(String name, byte[] json) {
		CacheResponse r = new CacheResponse(name, json, 200);
		r.contentType = "application/json";
		r.value = r.getJSONResources();
		return r;
	}

	public static CacheResponse jsonResponse(JSONObject json) {
		return jsonResponse("json", json.getBytes());
	}

	public int getStatusCode() {
		return statusCode;
	}

	public byte[] getData() {
		return data;
	}

	/** The body as UTF-8 text, or null when there is no body. */
	public String getStringValue() {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	boolean isJson() {
		if (contentType.contains("json")) return true;
		if (data == null) return false;
		for (byte b : data) {
			if (!Character.isWhitespace(b)) return b == '{';
		}
		return false;
	}

	/** The body parsed as a JSON object (once), or null when it is not JSON or does not parse. */
	public synchronized JSONObject getJSONResources() {
		if (!parsed) {
			parsed = true;
			if (data != null && isJson()) {
				try {
					resources = new JSONObject(data);
				} catch (RuntimeException e) {
					resources = null;
				}
			}
		}
		return resources;
	}

	/**
	 * Page metadata: the "meta" object of JSON resources, or for HTML the title and the
	 * {@code <meta name content>} pairs, a dotted name as nested objects and "true"/"false" as
	 * booleans ({@code <meta name="notes.enabled" content="true">} gives {"notes": {"enabled": true}}).
	 * Null when there is none.
	 */
	public JSONObject getMetadata() {
		JSONObject json = getJSONResources();
		if (json != null) return json.optJSONObject("meta");
		if (data == null || !contentType.contains("html")) return null;
		String html = getStringValue();
		JSONObject meta = new JSONObject();
		Matcher m = TITLE.matcher(html);
		if (m.find()) meta.put("title", m.group(1).trim());
		m = META.matcher(html);
		while (m.find()) putMeta(meta, m.group(1), m.group(2));
		return meta;
	}

	private static void putMeta(JSONObject meta, String name, String content) {
		String[] path = name.split("\\.");
		JSONObject parent = meta;
		for (int i = 0; i < path.length - 1; i++) {
			JSONObject child = parent.optJSONObject(path[i]);
			if (child == null) {
				child = new JSONObject();
				parent.put(path[i], child);
			}
			parent = child;
		}
		boolean flag = "true".equals(content) || "false".equals(content);
		parent.put(path[path.length - 1], flag ? (Object) Boolean.valueOf(content) : content);
	}

	public String getURL() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The final URL after redirects; the requested URL when there were none. */
	public String getLocation() {
		return location != null ? location : url;
	}

	/** The media type without parameters (e.g. "text/html"), "" when unknown. */
	public String getContentType() {
		return contentType;
	}

	void setContentType(String header) {
		if (header == null) header = "";
		int i = header.indexOf(';');
		contentType = (i < 0 ? header : header.substring(0, i)).trim();
	}

	public String getHeader(String lowerCaseName) {
		return headers.get(lowerCaseName);
	}

	/** Calls requestFinished for 2xx and 304, else requestFailed, on the calling thread. */
	public void notifyListener(WebCache.AsyncRequestListener l) {
		if (l == null) return;
		if (statusCode >= 200 && statusCode < 300 || statusCode == 304) {
			l.requestFinished(this);
		} else {
			l.requestFailed(this);
		}
	}

	@Override
	public String toString() {
		return "CacheResponse[" + statusCode + " " + url + " " + contentType + " "
				+ (data == null ? 0 : data.length) + " bytes]";
	}
}
