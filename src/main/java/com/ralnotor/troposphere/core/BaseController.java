package com.ralnotor.troposphere.core;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;
import com.samskivert.mustache.Mustache;

import org.jsonmap.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every page controller. NavigationManager creates one instance per configured
 * controller, fills its config fields, runs init(), and then offers it each response through
 * handleJump: shouldHandleResources → createView (or the cached view) → handleResources → the
 * asynchronous requests it queues → resourcesDownloaded, where the page is rendered.
 */
public abstract class BaseController<T extends View> extends Controller<T> implements WebCache.AsyncRequestListener {

	protected final String TAG = getClass().getSimpleName();
	public final NavigationManager manager;
	protected T view;
	protected T cachedView;
	protected JSONObject mResources;
	protected JSONObject metadata;
	protected String baseUrl;
	/** The history state of the current jump; views save and restore their position in it. */
	protected JSONObject mJumpState;
	/** The content type this controller takes, as it is or as a regular expression ("a[+]json"). */
	protected String mSupportedMimetype;
	protected Map<String, AsyncState> asyncStates = new LinkedHashMap<>();
	protected HashMap<String, ArrayList<String>> urlToFriendlyNames = new HashMap<>();
	protected int finishedTasksCount;
	protected int totalTasksCount;
	private final ArrayList<String> pendingUrls = new ArrayList<>();
	private final TroposphereController annotation = getClass().getAnnotation(TroposphereController.class);

	public BaseController(NavigationManager manager) {
		super(manager.getActivity());
		this.manager = manager;
		mSupportedMimetype = annotation == null ? "" : annotation.mimeType();
	}

	/** Called once after the config fields are filled; may block, it runs off the UI thread. */
	protected void init() throws Exception {
	}

	/** Builds the page's view; a controller that shows pages overrides it. */
	protected void createView() {
	}

	protected void checkView() {
		if (view == null) {
			createView();
		}
	}

	@SuppressWarnings("unchecked")
	protected <V extends View> V inflate(int layoutRes) {
		return (V) getLayoutInflater().inflate(layoutRes, null, false);
	}

	public LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(this);
	}

	/**
	 * Takes the response when its content type is this controller's: keeps its resources,
	 * metadata and history state, builds (or reuses) the view and hands on to handleResources.
	 */
	public boolean handleJump(CacheResponse response) {
		if (!shouldHandleResources(response)) {
			return false;
		}
		baseUrl = response.getURL();
		baseLocation = response.getLocation();
		mResources = response.getJSONResources();
		metadata = response.getMetadata();
		mJumpState = response.state;
		if (isViewCacheEnabled() && cachedView != null) {
			view = cachedView;
			onUseCachedView();
		} else {
			checkView();
			if (isViewCacheEnabled()) {
				cachedView = view;
			}
		}
		handleResources(response);
		return true;
	}

	/** The content type matches mSupportedMimetype as a regular expression, or equals it ignoring case. */
	protected boolean shouldHandleResources(CacheResponse response) {
		String type = response.getContentType();
		return !isErrorResponse(response) && mSupportedMimetype.length() > 0
				&& (type.matches(mSupportedMimetype) || type.equalsIgnoreCase(mSupportedMimetype));
	}

	protected void handleResources(CacheResponse response) {
		handleResources();
	}

	/** Queues the page's additional requests; by default there are none. */
	protected void handleResources() {
		downloadAdditionalResources();
	}

	protected void onUseCachedView() {
	}

	/** Told of every jump, whichever controller takes it. */
	protected void onNewJump(CacheResponse response) {
	}

	public void addAsynchronousRequest(String url, String name) {
		addAsynchronousRequest(url, name, null);
	}

	public void addAsynchronousRequest(String url, String name, HashMap<String, Object> params) {
		if (url == null) {
			return;
		}
		if (asyncStates == null) asyncStates = new LinkedHashMap<>();
		if (urlToFriendlyNames == null) urlToFriendlyNames = new HashMap<>();
		AsyncState state = new AsyncState();
		state.params = params;
		asyncStates.put(name, state);
		ArrayList<String> names = urlToFriendlyNames.get(url);
		if (names == null) {
			names = new ArrayList<>();
			urlToFriendlyNames.put(url, names);
			pendingUrls.add(url);
		}
		names.add(name);
		totalTasksCount++;
	}

	/** Starts the queued requests; with none queued the resources count as downloaded at once. */
	protected void downloadAdditionalResources() {
		if (totalTasksCount == finishedTasksCount) {
			resourcesDownloaded();
			return;
		}
		ArrayList<String> urls = new ArrayList<>(pendingUrls);
		pendingUrls.clear();
		for (String url : urls) {
			AsyncState state = asyncStates.get(urlToFriendlyNames.get(url).get(0));
			WebCache.getInstance().get(createRequest(url, state == null ? null : (HashMap<String, Object>) state.params));
		}
	}

	protected CacheRequest createRequest(String url, HashMap<String, Object> params) {
		CacheRequest request = new CacheRequest(url, this);
		request.setTag(TAG);
		return request;
	}

	@Override
	public void requestFinished(CacheResponse response) {
		resourceDownloaded(response);
	}

	@Override
	public void requestFailed(CacheResponse response) {
		finishTasks(response, null);
	}

	/** Keeps the response and its value (JSON, image or text, as WebCache decoded it) in its states. */
	protected synchronized void resourceDownloaded(CacheResponse cr) {
		finishTasks(cr, cr.value);
	}

	private void finishTasks(CacheResponse cr, Object value) {
		ArrayList<String> names = urlToFriendlyNames == null ? null : urlToFriendlyNames.get(cr.getURL());
		if (names == null) {
			return; // cancelled meanwhile
		}
		for (String name : names) {
			AsyncState state = asyncStates.get(name);
			if (state != null) {
				state.response = cr;
				state.value = value;
			}
			finishedTasksCount++;
		}
		if (finishedTasksCount == totalTasksCount) {
			resourcesDownloaded();
		}
	}

	/** Every queued request has ended; subclasses render here. */
	protected void resourcesDownloaded() {
	}

	public AsyncState getAsyncState(String name) {
		return asyncStates == null ? null : asyncStates.get(name);
	}

	/** The image the request queued as asyncName downloaded; null if it brought none. */
	public Drawable getDrawable(String asyncName) {
		AsyncState state = getAsyncState(asyncName);
		return state != null && state.value instanceof Drawable ? (Drawable) state.value : null;
	}

	@Override
	public String renderTemplate(String template, JSONObject data) {
		if (template == null) {
			return null;
		}
		return Mustache.compiler().defaultValue("").compile(template).execute(data == null ? new JSONObject() : data);
	}

	public void processUrl(String url) {
		manager.handleUrl(url);
	}

	/** Stops the pending requests and forgets their states; the view is left to subclasses. */
	public synchronized void cancelDownloadingResources() {
		WebCache.getInstance().cancelRequests(TAG);
		asyncStates = new LinkedHashMap<>();
		urlToFriendlyNames = new HashMap<>();
		pendingUrls.clear();
		finishedTasksCount = 0;
		totalTasksCount = 0;
	}

	/** A view that leaves the screen stops loading; LayoutManager detaches it after its transition. */
	protected void destroyView(View v) {
		if (v instanceof HtmlView && v != cachedView) {
			((HtmlView) v).stopLoading();
		}
	}

	protected void destroyCachedView(T view) {
		destroyView(view);
	}

	protected boolean isViewCacheEnabled() {
		return annotation != null && annotation.cacheEnabled();
	}

	public void invalidateViewCaches() {
		if (cachedView != null) {
			T old = cachedView;
			cachedView = null;
			destroyCachedView(old);
		}
	}

	/** Actions this controller doesn't know are answered NOT_FOUND. */
	public void handleAction(String action, JSONObject params, Object source, NavigationManager.ActionRequestListener listener) {
		Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
	}

	/** Every controller is told the metadata of each page shown. */
	public void handleMetadata(JSONObject metadata, String url) {
	}

	protected boolean isErrorResponse(CacheResponse response) {
		return response == null || response.getStatusCode() < 200 || response.getStatusCode() >= 400;
	}

	protected String getErrorString(CacheResponse response) {
		return getErrorString(response, false);
	}

	protected Field[] getConfigFields() {
		return getClass().getDeclaredFields();
	}

	public TroposphereActivity getActivity() {
		return manager.getActivity();
	}

	public NavigationManager getManager() {
		return manager;
	}

	public JSONObject getJumpState() {
		return mJumpState;
	}

	public JSONObject getMetadata() {
		return metadata;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getTag() {
		return TAG;
	}

	public SharedPreferences prefs() {
		String name = annotation == null || annotation.preferences().isEmpty() ? TAG : annotation.preferences();
		return getSharedPreferences(name, MODE_PRIVATE);
	}

	public void post(Runnable r) {
		TroposphereActivity.handler.post(r);
	}

	public void postDelayed(Runnable r, long delayMillis) {
		TroposphereActivity.handler.postDelayed(r, delayMillis);
	}

	public void logf(String format, Object... args) {
		TropoLogger.d(TAG, format, args);
	}

	/**
	 * Queues the image the controller's config names at configPath (a URL or an object with a
	 * "url") under the friendly name; nothing when the config has none.
	 */
	protected void createDrawableRequest(String configPath, String name) {
		addAsynchronousRequest(Utils.getAlternativeResourceUrl(Config.opt(getAddress(configPath))), name);
	}

	/** Shows html in target, its relative links resolved against baseUrl. */
	protected void loadData(String baseUrl, HtmlView target, String html) {
		target.loadDataWithBaseUrl(baseUrl, html);
	}

	/** The resources (page JSON) of the jump this controller shows, or null. */
	public JSONObject getJumpResources() {
		return mResources;
	}
}
