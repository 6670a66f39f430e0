package com.ralnotor.troposphere.cache;

import java.util.LinkedHashMap;
import java.util.concurrent.Future;

/**
 * One asynchronous WebCache request: URL, extra request headers, a tag for group cancelling and
 * the listener that gets the answer on the main thread.
 */
public class CacheRequest {

	private final String url;
	final WebCache.AsyncRequestListener listener;
	final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
	private Object tag;
	boolean allow304;
	volatile Future<?> future;

	public CacheRequest(String url, WebCache.AsyncRequestListener listener) {
		this.url = url;
		this.listener = listener;
	}

	public String getUrl() {
		return url;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/** Sent with the request; a caller's If-None-Match / If-Modified-Since replace the cache's. */
	public void addRequestHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * When true, a 304 from the server reaches requestFinished with status 304 (still carrying the
	 * cached body when there is one) instead of being turned into the cached 200.
	 */
	public void setAllow304(boolean allow304) {
		this.allow304 = allow304;
	}

	public void execute() {
		WebCache.getInstance().get(this);
	}

	/** The listener is not called after this. */
	public void cancel() {
		WebCache.getInstance().cancel(this);
	}
}
