/*
 * Requests come in two ways: synchronously through the get(String, ...) overloads on the calling
 * thread, or asynchronously through get(CacheRequest), which first offers the URL to the
 * UrlHandler and otherwise runs fetch on a pool. fetch sends localstorage URLs to local and all
 * others to network, and then decode fills the response's value. deliver posts asynchronous
 * answers to the main thread. The shared pending set decides whether they arrive: cancel and
 * cancelRequests remove a request from it, and deliver only calls a listener whose request it can
 * still remove. The disk files for a URL are named by hash, written by store and read back by
 * load.
 */
package com.ralnotor.troposphere.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.json.JSONException;
import org.jsonmap.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP client with an on-disk cache (one body and one meta JSON file per URL hash, under
 * {@code <data>/webcache}). Honours ETag / Last-Modified revalidation and Cache-Control; request
 * {@code Cache-Control: max-age=N} limits the accepted age, {@code max-stale} takes any cached copy
 * without network. A failed network falls back to the cached copy. Only 200s are stored.
 * {@code http://localstorage/...} URLs are answered from {@link Localstorage}.
 */
public class WebCache {

	private static final String TAG = "webcache";
	/**
	 * Used on both request and response Cache-Control; find takes the first match, so "public,
	 * max-age=60" gives 60 seconds.
	 */
	private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");
	/**
	 * The only headers a 304 may update in the stored meta; the others, such as content-type, are
	 * kept from the stored 200.
	 */
	private static final String[] REVALIDATED = {"etag", "last-modified", "cache-control", "expires", "date"};
	private static WebCache instance;

	public interface AsyncRequestListener {
		void requestFinished(CacheResponse response);

		void requestFailed(CacheResponse response);
	}

	public static class AsyncRequestAdapter implements AsyncRequestListener {
		@Override
		public void requestFinished(CacheResponse response) {}

		@Override
		public void requestFailed(CacheResponse response) {}
	}

	/** Answers URLs that are not fetched (action URLs); set by the navigation layer. */
	public interface UrlHandler {
		/** Returns false to let WebCache fetch the URL; else answers the listener (any thread). */
		boolean handleUrl(String url, AsyncRequestListener listener);
	}

	/**
	 * A sibling of the cache directory inside the app's data directory; BaseApp.getInstance() must
	 * already be set, so the singleton can only be created after Application.onCreate.
	 */
	private final File dir = new File(BaseApp.getInstance().getCacheDir().getParent(), "webcache");
	/**
	 * At most four fetches run at once; further requests wait in the pool's queue.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	/**
	 * Requests started and not yet delivered or cancelled; iterating a synchronizedSet needs its
	 * lock held, as hasUnfinishedRequests and cancelRequests do.
	 */
	private final Set<CacheRequest> pending = Collections.synchronizedSet(new HashSet<CacheRequest>());
	private volatile UrlHandler urlHandler;

	public static synchronized WebCache getInstance() {
		if (instance == null) instance = new WebCache();
		return instance;
	}

	private WebCache() {
	}

	public void setUrlHandler(UrlHandler handler) {
		urlHandler = handler;
	}

	/**
	 * setUseCaches(false) leaves this class's disk cache as the only cache, and redirects are
	 * followed, so network reads the final URL from c.getURL().
	 */
	public static HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		c.setUseCaches(false);
		c.setInstanceFollowRedirects(true);
		return c;
	}

	/**
	 * Runs on the calling thread, which must not be Android's main thread whenever the network is
	 * reached.
	 */
	public CacheResponse get(String url) {
		return fetch(url, null, false);
	}

	/**
	 * @param forceNetwork skip the fresh-cache shortcut: ask the server (revalidating the cached
	 *                     copy) even when it is still fresh; the cached copy still answers a 304
	 *                     or a failed network.
	 */
	public CacheResponse get(String url, boolean forceNetwork) {
		return fetch(url, null, forceNetwork);
	}

	/**
	 * The headers are sent as request properties, and their Cache-Control steers the cache; for
	 * example {"Cache-Control": "max-stale"} returns any cached copy without network.
	 */
	public CacheResponse get(String url, JSONObject requestHeaders) {
		return fetch(url, requestHeaders, false);
	}

	public void get(String url, AsyncRequestListener listener) {
		get(new CacheRequest(url, listener));
	}

	/** Runs the request on the pool; its listener is called on the main thread unless cancelled. */
	public CacheRequest get(final CacheRequest request) {
		// Added first: deliver only calls the listener if it can remove the request from pending,
		// so an unadded request would never be answered.
		pending.add(request);
		UrlHandler handler = urlHandler;
		// Routes the handler's answer through deliver, so it reaches the main thread and honours
		// cancel like a fetched answer.
		if (handler != null && handler.handleUrl(request.getUrl(), new AsyncRequestListener() {
			@Override
			public void requestFinished(CacheResponse response) {
				deliver(request, response, true);
			}

			@Override
			public void requestFailed(CacheResponse response) {
				deliver(request, response, false);
			}
		})) {
			return request;
		}
		request.future = pool.submit(() -> {
			// Covers a cancel that came before future was assigned, when cancel had no future to
			// stop.
			if (!pending.contains(request)) return;
			CacheResponse r = fetch(request.getUrl(), request.headers, false);
			// With allow304 the cached 200 is reported as 304 again, its cached body kept.
			if (r.notModified && request.allow304) r.statusCode = 304;
			int code = r.statusCode;
			// A 304 with no cached copy, e.g. after the caller's own If-None-Match, fails unless
			// allow304; status 0 (network failed, nothing cached) always fails.
			deliver(request, r, code >= 200 && code < 300 || code == 304 && request.allow304);
		});
		return request;
	}

	private void deliver(final CacheRequest request, final CacheResponse response, final boolean ok) {
		TroposphereActivity.handler.post(() -> {
			// A cancelled request was already removed, so it is not delivered.
			if (!pending.remove(request) || request.listener == null) return;
			if (ok) {
				request.listener.requestFinished(response);
			} else {
				request.listener.requestFailed(response);
			}
		});
	}

	void cancel(CacheRequest request) {
		pending.remove(request);
		// cancel(false) only keeps a queued task from starting; a running fetch completes and
		// deliver drops its result.
		if (request.future != null) request.future.cancel(false);
	}

	/**
	 * tag must not be null; requests without a tag never match.
	 */
	public boolean hasUnfinishedRequests(String tag) {
		synchronized (pending) {
			for (CacheRequest r : pending) {
				if (tag.equals(r.getTag())) return true;
			}
		}
		return false;
	}

	public void cancelRequests(String tag) {
		synchronized (pending) {
			for (Iterator<CacheRequest> it = pending.iterator(); it.hasNext(); ) {
				CacheRequest r = it.next();
				if (!tag.equals(r.getTag())) continue;
				it.remove();
				if (r.future != null) r.future.cancel(false);
			}
		}
	}

	/** Drops the cached copy (or the local file for localstorage URLs). */
	public void delete(String url) {
		if (url == null) return;
		if (url.startsWith(Localstorage.PREFIX)) {
			Localstorage.remove(url);
			return;
		}
		String key = hash(url);
		new File(dir, key + ".body").delete();
		new File(dir, key + ".meta").delete();
	}

	private CacheResponse fetch(String url, Map<String, ?> headers, boolean forceNetwork) {
		// decode runs on cached answers too, so value is rebuilt from the bytes on every fetch.
		CacheResponse r = url.startsWith(Localstorage.PREFIX) ? local(url) : network(url, headers, forceNetwork);
		decode(r);
		return r;
	}

	private CacheResponse local(String url) {
		byte[] data = Localstorage.get(url);
		CacheResponse r = new CacheResponse(url, data, data == null ? 404 : 200);
		String name = url.toLowerCase();
		// ".json" is set explicitly; a null guess for an unknown extension becomes "" in
		// setContentType.
		r.setContentType(name.endsWith(".json") ? "application/json" : URLConnection.guessContentTypeFromName(name));
		return r;
	}

	private CacheResponse network(String url, Map<String, ?> headers, boolean forceNetwork) {
		String key = hash(url);
		// Loaded first because the cached copy serves the fresh shortcut, the revalidation headers
		// and the fallback on failure.
		CacheResponse cached = load(url, key);
		String cc = lower(header(headers, "cache-control"));
		long now = System.currentTimeMillis();
		// max-stale returns any cached copy even with forceNetwork; e.g. a copy expiring 60 s from
		// now with no request Cache-Control is returned without network.
		if (cached != null && (cc.contains("max-stale") || !forceNetwork && usable(cached, cc, now))) {
			return cached;
		}
		HttpURLConnection c = null;
		try {
			c = openConnection(new URL(url));
			// Caller headers are set before the validators, so a caller's If-None-Match or
			// If-Modified-Since is not overwritten.
			if (headers != null) {
				for (Map.Entry<String, ?> e : headers.entrySet()) {
					if (e.getValue() != null) c.setRequestProperty(e.getKey(), String.valueOf(e.getValue()));
				}
			}
			if (cached != null) {
				if (header(headers, "if-none-match") == null && cached.getHeader("etag") != null)
					c.setRequestProperty("If-None-Match", cached.getHeader("etag"));
				if (header(headers, "if-modified-since") == null && cached.getHeader("last-modified") != null)
					c.setRequestProperty("If-Modified-Since", cached.getHeader("last-modified"));
			}
			int code = c.getResponseCode();
			Map<String, String> h = readHeaders(c);
			// Only the meta is rewritten: age restarts at now and expiry is recomputed from the
			// merged Cache-Control, so a new one from the 304 applies.
			if (code == 304 && cached != null) {
				for (String name : REVALIDATED) {
					if (h.containsKey(name)) cached.headers.put(name, h.get(name));
				}
				cached.stored = now;
				cached.expires = expiry(c, lower(cached.getHeader("cache-control")), now);
				cached.notModified = true;
				store(key, cached, false);
				return cached;
			}
			// Error bodies come from getErrorStream, which may be null; a 304 here has no cached
			// copy and so no body.
			InputStream in = code >= 400 ? c.getErrorStream() : code == 304 ? null : c.getInputStream();
			CacheResponse r = new CacheResponse(url, in == null ? null : Utils.readDataFromStream(in), code);
			r.headers = h;
			r.setContentType(h.get("content-type"));
			r.location = c.getURL().toString();
			r.stored = now;
			String rcc = lower(h.get("cache-control"));
			r.expires = expiry(c, rcc, now);
			// Only 200s without no-store are written; a no-cache 200 is stored with expires 0, so
			// it is revalidated each time.
			if (code == 200 && !rcc.contains("no-store")) store(key, r, true);
			return r;
		} catch (IOException e) {
			TropoLogger.e(TAG, e, "request failed: %s", url);
			// Any IOException, timeouts included, falls back to the cached copy even when it is
			// stale; with none, status 0.
			return cached != null ? cached : new CacheResponse(url, null, 0);
		} finally {
			if (c != null) c.disconnect();
		}
	}

	/** Whether the cached copy may answer without asking the server. */
	private static boolean usable(CacheResponse r, String requestCc, long now) {
		// Request no-cache always asks the server, still sending the validators.
		if (requestCc.contains("no-cache")) return false;
		Matcher m = MAX_AGE.matcher(requestCc);
		// Example: stored 90 s ago with request max-age=60 gives 90000 > 60000, so not usable; a
		// response no-cache also forbids it.
		if (m.find()) {
			return now - r.stored <= Long.parseLong(m.group(1)) * 1000
					&& !lower(r.getHeader("cache-control")).contains("no-cache");
		}
		// expires 0 (response no-cache, or no max-age and no Expires) never counts as fresh.
		return now < r.expires;
	}

	private static long expiry(HttpURLConnection c, String cc, long now) {
		// A no-cache response can then only be returned without network through max-stale.
		if (cc.contains("no-cache")) return 0;
		Matcher m = MAX_AGE.matcher(cc);
		// max-age=300 gives now + 300000 ms.
		if (m.find()) return now + Long.parseLong(m.group(1)) * 1000;
		// The Expires header in ms, 0 when absent.
		return c.getExpiration();
	}

	/** Sets {@link CacheResponse#value}: JSONObject for JSON, Drawable for images, else text. */
	private static void decode(CacheResponse r) {
		String ct = r.getContentType();
		// Bodiless and octet-stream responses keep value null.
		if (r.getData() == null || ct.contains("octet-stream")) return;
		// isJson also detects a body whose first non-whitespace byte is '{', whatever its label; a
		// body that fails to parse gets a null value.
		if (r.isJson()) {
			r.value = r.getJSONResources();
		} else if (ct.startsWith("image/")) {
			// An undecodable image leaves value null.
			Bitmap b = BitmapFactory.decodeByteArray(r.getData(), 0, r.getData().length);
			r.value = b == null ? null : new BitmapDrawable(BaseApp.getInstance().getResources(), b);
		} else {
			r.value = r.getStringValue();
		}
	}

	private CacheResponse load(String url, String key) {
		File body = new File(dir, key + ".body"), meta = new File(dir, key + ".meta");
		// Both files are needed; with either missing the URL counts as uncached.
		if (!body.isFile() || !meta.isFile()) return null;
		try {
			org.json.JSONObject m = new org.json.JSONObject(new String(Utils.readDataFromStream(new FileInputStream(meta)), StandardCharsets.UTF_8));
			CacheResponse r = new CacheResponse(url, Utils.readDataFromStream(new FileInputStream(body)), m.getInt("status"));
			r.location = m.optString("location", null);
			r.stored = m.optLong("stored");
			r.expires = m.optLong("expires");
			org.json.JSONObject h = m.getJSONObject("headers");
			for (Iterator<String> it = h.keys(); it.hasNext(); ) {
				String name = it.next();
				r.headers.put(name, h.getString(name));
			}
			r.setContentType(r.getHeader("content-type"));
			return r;
		} catch (IOException | JSONException e) {
			TropoLogger.e(TAG, e, "unreadable cache entry for %s", url);
			return null;
		}
	}

	/** Writes the meta file, and the body too unless only the meta changed (after a 304). */
	private void store(String key, CacheResponse r, boolean body) {
		try {
			// A null body is written as an empty file so load still finds both files.
			if (body) writeFile(new File(dir, key + ".body"), r.getData() == null ? new byte[0] : r.getData());
			org.json.JSONObject m = new org.json.JSONObject().put("url", r.getURL())
					.put("status", r.getStatusCode()).put("location", r.getLocation()).put("stored", r.stored)
					.put("expires", r.expires).put("headers", new org.json.JSONObject(r.headers));
			writeFile(new File(dir, key + ".meta"), m.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			TropoLogger.e(TAG, e, "unable to cache %s", r.getURL());
		}
	}

	private static Map<String, String> readHeaders(HttpURLConnection c) {
		Map<String, String> h = new HashMap<>();
		for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
			// The null key (the status line) is skipped; names are lower-cased for getHeader, and
			// repeated headers are joined with ", ".
			if (e.getKey() != null) h.put(e.getKey().toLowerCase(), TextUtils.join(", ", e.getValue()));
		}
		return h;
	}

	/** Case-insensitive lookup in caller-supplied request headers. */
	private static String header(Map<String, ?> headers, String lowerName) {
		if (headers == null) return null;
		for (Map.Entry<String, ?> e : headers.entrySet()) {
			if (e.getKey().equalsIgnoreCase(lowerName) && e.getValue() != null) return String.valueOf(e.getValue());
		}
		return null;
	}

	private static String lower(String s) {
		return s == null ? "" : s.toLowerCase();
	}

	static String hash(String url) {
		try {
			// Positive hex of the SHA-1 digest; BigInteger drops leading zeros, so names may be
			// shorter than 40 characters but stay the same for the same URL.
			return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))).toString(16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes to a temporary file beside the target, then renames it into place. */
	static void writeFile(File f, byte[] data) throws IOException {
		// Creates the webcache or localstorage directory on first write.
		f.getParentFile().mkdirs();
		// The thread id in the temp name keeps two pool threads writing the same key off one temp
		// file.
		File tmp = new File(f.getPath() + ".tmp" + Thread.currentThread().getId());
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(data);
		}
		// On a failed rename the temp file is removed and the IOException is left to the caller,
		// which logs it.
		if (!tmp.renameTo(f)) {
			tmp.delete();
			throw new IOException("unable to write " + f);
		}
	}
}
