/*
 * Keeps the user's bookmarks as a JSON array in local storage under a fixed key, with relative
 * URLs, and caches an absolute-URL copy in a field that is also published to the shared
 * environment as "bookmarks.list". Page metadata sets the current URL and title, which the add,
 * delete and toggle actions and the bookmark notifications use. Each add or delete reads the
 * stored list, changes it, writes it back, clears the cached field and reloads it through
 * getBookmarks. On app launch, if the version saved in preferences differs from the project
 * version, a conversion map is fetched and stored URLs are rewritten. The list can also be
 * mirrored to the device data manager.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.BookmarksView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController(mimeType="application/x-bookmarks-list+json", preferences="bookmarks")
public class BookmarksController extends BaseController<BookmarksView> {
	/**
	 * Preferences key for the project version the stored bookmarks were last converted to; a
	 * missing value reads as "0.0".
	 */
	private final static String PREFERENCES_KEY = "bookmarks_version";
	private String bookmarksBaseUrl;
	private String currentUrl;
	private String currentTitle;
	private String defaultTitle;
	/**
	 * Cached list with absolute URLs; null means the next getBookmarks call reloads it from
	 * storage.
	 */
	private JSONArray bookmarks;
	private boolean sendToDeviceData;

	/**
	 * Parses "major.minor" strings: anything other than exactly two dot-separated integers throws
	 * IllegalStateException, so "1.2.3" and "1.x" both fail.
	 */
	private static class MajorMinor {
		private int major,minor;

		MajorMinor(String s) {
			String[] pieces = s.split("\\.");
			if (pieces.length != 2) {
				throw new IllegalStateException("Incorrect version: "+ s);
			}
			try {
				major = Integer.parseInt(pieces[0]);
				minor = Integer.parseInt(pieces[1]);
			} catch (NumberFormatException e) {
				throw new IllegalStateException("Incorrect version: "+ s);
			}
		}
		boolean isGreater(MajorMinor other) {
			// Parts compare as integers, so "1.10" is greater than "1.9" and "2.0" is greater than
			// "1.9".
			return major > other.major || (major == other.major && minor > other.minor);
		}
		boolean isEqual(MajorMinor other) {
			return major == other.major && minor == other.minor;
		}
	}

	public BookmarksController(NavigationManager manager) {
		super(manager);
	}

	@Override
	protected void init() throws Exception {
		// Config values are read before getBookmarks because it resolves stored URLs against
		// bookmarksBaseUrl.
		sendToDeviceData = Config.opt(getAddress("send_to_device_data"), false);
		defaultTitle = Config.getString(getAddress("lang.unnamed_bookmark_title"));
		bookmarksBaseUrl = Config.getURL(getAddress("base_url"));
		getBookmarks();
		if (sendToDeviceData) {
			// Sends null for "bookmarked_urls", then the list; the null argument makes
			// updateDeviceDataManager read the list from storage.
			DeviceDataManager.getInstance().send(new JSONObject("bookmarked_urls", null));
			updateDeviceDataManager(null);
		}
	}

	@Override
	protected void createView() {
		view = new BookmarksView(this);
		// The nav bar is shown and skinned only for a modal transition, matching handleResources,
		// which requests nav bar images only in that case.
		if (LayoutManager.isTransitionModal(mJumpState)) {
			view.findViewById(R.id.navbar).setVisibility(View.VISIBLE);
			view.setResources(mResources,this);
		}
		else {
			view.findViewById(R.id.navbar).setVisibility(View.GONE);
		}
	}

	@Override
	protected void handleResources() {
		JSONArray bookmarks = getBookmarks();

		// Each bookmark with a "data_url" gets a request named "bookmark_data_" plus the resolved
		// URL; renderHtml rebuilds the same name to find the result, so both formats must match.
		for (int i = 0; i < bookmarks.size(); i++) {
			String url = bookmarks.getJSONObject(i).optString("data_url", null);
			if (url != null) {
				url = Utils.realUrl(url, baseUrl);
				String name = String.format("bookmark_data_%s", url);
				addAsynchronousRequest(url, name);
			}
		}

		String templateUrl = Utils.realUrl(mResources.searchString("subviews.list_view.template_url"), baseUrl);
		// Stored under the name "template", which renderHtml reads back.
		addAsynchronousRequest(templateUrl, "template", null);

		if (LayoutManager.isTransitionModal(mJumpState)) {
			JSONObject resource = mResources.searchJSONObject("subviews.nav_bar.background_image");
			String url = Utils.getAlternativeResourceUrl(resource, "url", baseUrl);
			if (url != null) {
				addAsynchronousRequest(url, "subviews.nav_bar.background_image", resource);
			}

			resource = mResources.searchJSONObject("subviews.nav_bar.done_button_image_normal");
			url = Utils.getAlternativeResourceUrl(resource, "url", baseUrl);
			if (url != null) {
				addAsynchronousRequest(url, "subviews.nav_bar.done_button_image_normal", resource);
			}

			resource = mResources.searchJSONObject("subviews.nav_bar.done_button_image_pressed");
			url = Utils.getAlternativeResourceUrl(resource, "url", baseUrl);
			if (url != null) {
				addAsynchronousRequest(url, "subviews.nav_bar.done_button_image_pressed", resource);
			}
		}

		downloadAdditionalResources();
	}

	@Override
	public void handleMetadata(JSONObject metadata, String url) {
		// the current url is not tracked while the view is in "modal" mode
		if (!manager.getLayoutManager().isModalMode()) {
			// update strips the base URL, recomputes is_bookmarked and picks the title.
			update(url, metadata);
		}
	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		if (view != null) view.setNavBarImages(this);
		renderHtml();
	}

	private void renderHtml() {
		if (view == null) {
			return;
		}

		// Needs the "template" state to exist. Downloaded data objects are merged into the cached
		// bookmark objects, so the merged fields remain in this.bookmarks until it is cleared;
		// missing or non-object results leave a bookmark unchanged.
		Controller.AsyncState as = getAsyncState("template");
		String template = (String)as.value;
		JSONArray bookmarks = getBookmarks();
		int size = bookmarks.size();
		for (int i = 0; i < size; i++) {
			JSONObject bookmark = bookmarks.getJSONObject(i);
			String url = bookmark.optString("data_url", null);
			if (url != null) {
				String name = String.format("bookmark_data_%s", Utils.realUrl(url, baseUrl));
				Controller.AsyncState st = getAsyncState(name);
				if (st == null || !(st.value instanceof JSONObject)) {
					continue;
				}
				bookmark.putAll((JSONObject)st.value);
			}
		}

		String html = renderTemplate(template, new JSONObject("bookmarks", bookmarks));
		// The template response URL is the base, so relative links in the template resolve against
		// it.
		view.getHtmlView().loadDataWithBaseUrl(as.response.getURL(), html);
	}

	@NotificationMethod(messages="bookmark.add")
	public void addBookmark() {
		// Uses the URL and title recorded from the last metadata or change_url message.
		addBookmark(currentUrl, currentTitle, null);
	}

	private void addBookmark(String url, String title, JSONObject options) {
		JSONArray bookmarks = getStoredBookmarks();
		// The URL is resolved and then the base prefix is removed: if resolution gives the base
		// followed by "news/1", the stored value is "news/1".
		String relativeUrl = Utils.realUrl(url, bookmarksBaseUrl);
		
		// bookmarks are stored relative to the bookmarks base url
		relativeUrl = relativeUrl.replace(bookmarksBaseUrl, "");
		
		// Duplicates are detected by comparing relative URLs. A duplicate add leaves the list
		// unchanged, but the list is still written to storage and sent to device data.
		boolean unique = true;
        for (JSONObject bookmark : bookmarks.toJSONList()) {
            String bookmarkUrl = bookmark.optString("url", null);
            if (bookmarkUrl != null && bookmarkUrl.equals(relativeUrl)) {
                unique = false;
                break;
            }
        }

        boolean silent = false;
		if (unique) {
			JSONObject bookmark;
			// The caller's options become extra bookmark fields; "source" and "silent" are
			// stripped so they are not stored. "silent" suppresses the JS callback, the
			// notification and the HUD.
			if (options == null) {
				bookmark = new JSONObject();
			} else {
				bookmark = new JSONObject(options);
				silent = bookmark.optBoolean("silent", false);
				bookmark.remove("source");
				bookmark.remove("silent");
			}
			bookmark.put("url", relativeUrl);
			bookmark.put("title", title);
			bookmark.put("version", Utils.getProjectVersion());
			// Inserted at index 0, so the stored list is newest first.
			bookmarks.add(0, bookmark);
            Environment.env.put("is_bookmarked", true);
            if (!silent) {
                JSONObject extra;
                if (options == null)
                    extra = new JSONObject();
                else
                    extra = new JSONObject(options);

                extra.put("url", url);
                extra.put("title", title);

                // Javascript callback
                if (view != null && Utils.isUiThread())
                    view.getHtmlView().loadUrl(String.format("javascript:bookmark_added(%s)", extra.toString()));

                NotificationCenter.postNotification("bookmark.added", extra);

                String showAction = Utils.createActionUrl("hud", "show", new JSONObject(
                        "text", Config.getString(getAddress("lang.label.bookmark_added_message")),
                        "image", "add_bookmark"
                ));
                manager.handleUrl(showAction);
            }
            invalidateViewCaches();
            // Cleared here so that the getBookmarks call at the end reloads from the just-stored
            // list.
            this.bookmarks = null;
        }

		updateDeviceDataManager(bookmarks);
		storeBookmarks(bookmarks);

		// this is to make sure this.bookmarks is up to date
		getBookmarks();
	}

	private JSONArray getStoredBookmarks() {
		// Missing or empty storage yields a new empty array.
		byte[] b = Localstorage.get("http://localstorage/user/bookmarks");
		JSONArray bookmarks;
		if (b == null || b.length == 0) {
			bookmarks = new JSONArray();
		}
		else {
			bookmarks = new JSONArray(new String(b));
		}
		return bookmarks;
	}

	private void storeBookmarks(JSONArray bookmarks) {
		Localstorage.put("http://localstorage/user/bookmarks", bookmarks.getBytes());
	}

	private void updateDeviceDataManager(JSONArray bookmarks) {
		// A null argument means reading from storage. An empty list is sent as null, and so is an
		// empty storage when the argument is null.
		if (!sendToDeviceData) {
			return;
		}

		byte[] b = Localstorage.get("http://localstorage/user/bookmarks");
		if (bookmarks == null) {
			if (b != null && b.length > 0) {
				bookmarks = new JSONArray(new String(b));
			}
		}
		else if (bookmarks.length() == 0) {
			bookmarks = null;
		}
		DeviceDataManager.getInstance().send(new JSONObject("bookmarks", bookmarks));
	}

	@NotificationMethod(messages="bookmark.delete")
	public void deleteBookmark() {
		deleteBookmark(currentUrl, true, false);
	}

	
	/**
	 * Matches the target against each stored URL resolved against the base, and removes only the
	 * first match. The event payload is the removed entry with its relative URL encoded.
	 */
	public void deleteBookmark(String url, boolean updateHtml, boolean isSilent) {
		JSONObject bookmark = new JSONObject();
		JSONArray bookmarks = getStoredBookmarks();
		
		url = Utils.realUrl(url, bookmarksBaseUrl);
		
		for (JSONObject obj: bookmarks.toJSONList()) {
			String bookmarkUrl = obj.getUrl("url", bookmarksBaseUrl);
			if (bookmarkUrl != null && bookmarkUrl.equals(url)) {
				bookmark.putAll(obj);
				bookmark.put("url", Utils.encode(obj.getString("url")));
                bookmarks.remove(obj);
                if (!isSilent && (view != null && Utils.isUiThread()))
                	view.getHtmlView().loadUrl(String.format("javascript:bookmark_deleted(%s)", bookmark.toString()));
                break;
            }
        }

        // Also removes the entry from the cached list, whose URLs are already absolute, before the
        // cache is cleared below.
        JSONArray allBookmarks = getBookmarks();
		for (JSONObject obj: allBookmarks.toJSONList()) {
			String bookmarkUrl = obj.optString("url");
			if (bookmarkUrl.equals(url)) {
                allBookmarks.remove(obj);
                break;
            }
        }

		updateDeviceDataManager(bookmarks);
		this.bookmarks = null;

		// store new list of bookmarks here before view is regenerated
		Localstorage.put("http://localstorage/user/bookmarks", bookmarks.getBytes());
		
		// isBookmarked reloads the cache from storage here, since the field was just cleared.
		Environment.env.put("is_bookmarked", isBookmarked());

		if(!isSilent){
			NotificationCenter.postNotification("bookmark.deleted", bookmark);

			String showAction = Utils.createActionUrl("hud", "show", new JSONObject(
	                "text", Config.getString(getAddress("lang.label.bookmark_deleted_message")),
	                "image", "delete_bookmark"
	        ));
	        manager.handleUrl(showAction);
		}    

        // Only the notification path passes true; the "delete" and "toggle" actions skip
        // re-rendering.
        if (updateHtml)
        	renderHtml();

        invalidateViewCaches();
        
		// this is to make sure this.bookmarks is up to date
		getBookmarks();
	}

	
	private boolean isBookmarked() {
		JSONArray bookmarks = getBookmarks();
		if(bookmarks == null) {
			return false;
		}

		// currentUrl holds a relative URL; resolving it makes it comparable with the absolute URLs
		// in the cache.
		String url = Utils.realUrl(currentUrl, bookmarksBaseUrl);

		for (JSONObject bookmark: bookmarks.toJSONList()) {
            String bookmarkUrl = bookmark.optString("url", null);
            if (bookmarkUrl != null && bookmarkUrl.equals(url)) {
            	return true;
            }
        }
		return false;
	}
	
	@NotificationMethod(messages={"app.launch", "app.launch_from_background"})
	public void convertBookmarks() {
		// The saved version defaults to "0.0", so the first launch always continues.
		String lastVersion = getCurrentVersion();
		String currentVersion = Utils.getProjectVersion();

		if (lastVersion.equals(currentVersion)) {
			return;
		}

		// With no map configured, the saved version is not updated, so this check repeats on every
		// launch.
		final String conversionMapUrl = (String) Config.opt(getAddress("conversion_map_url"));
		if (conversionMapUrl == null) {
			return;
		}
		// Conversion runs asynchronously in the request callback.
		CacheRequest request = new CacheRequest(conversionMapUrl, new WebCache.AsyncRequestAdapter(){
			@Override
			public void requestFinished(CacheResponse response) {
				convertBookmarks(response);
			}
		});
		WebCache.getInstance().get(request);
	}

	/**
	 * Every bookmark is stamped with the current version even when no map applies. A missing
	 * version counts as "0.0", and a URL is replaced only when the chosen map gives a non-null
	 * entry for it.
	 */
	private void convertBookmarks(CacheResponse response) {
		String currentVersion = Utils.getProjectVersion();
		JSONArray bookmarks = getStoredBookmarks();
		JSONObject map = response.getJSONResources();
		for (int i = 0; i < bookmarks.length(); i++) {
			JSONObject bookmark = bookmarks.getJSONObject(i);
			String url = bookmark.optString("url");
			if (url == null) {
				continue;
			}
			String version = bookmark.optString("version", "0.0");
			JSONObject conversions = getConversionMap(version, map);
			bookmark.put("version", currentVersion);
			if (conversions == null) {
				continue;
			}
			String newUrl = conversions.optString(url);
			if (newUrl != null) {
				bookmark.put("url", newUrl);
			}
		}
		storeBookmarks(bookmarks);
		saveCurrentVersion(currentVersion);

		// this is to make sure this.bookmarks, is_bookmarked and the list page are up to date
		this.bookmarks = null;
		getBookmarks();
		Environment.env.put("is_bookmarked", isBookmarked());
		invalidateViewCaches();
	}

	/**
	 * An exact key match wins; otherwise the smallest key greater than the version is used. For
	 * version "1.2" with keys "1.0", "1.5" and "2.0" the result is "1.5"; with only "1.0" it is
	 * null. Every key must parse or MajorMinor throws.
	 */
	private JSONObject getConversionMap(String version, JSONObject map) {
		String bestKey = null;
		MajorMinor bestVersion = null;
		MajorMinor v = new MajorMinor(version);
		for (String target: map.keySet()) {
			MajorMinor target_v = new MajorMinor(target);
			if(target_v.isEqual(v)) {
				bestKey = target;
				break;
			}
			if(target_v.isGreater(v) && (bestVersion == null || bestVersion.isGreater(target_v))) {
				bestKey = target;
				bestVersion = target_v;
			}
		}
		if (bestKey == null) {
			return null;
		}
		return map.getJSONObject(bestKey);
	}

	private String getCurrentVersion() {
		return prefs().getString(PREFERENCES_KEY, "0.0");
	}

	private void saveCurrentVersion(String version) {
		prefs().edit().putString(PREFERENCES_KEY, version).apply();
	}

	/**
	 * Loads lazily: stored relative URLs are resolved to absolute ones, and a missing URL is
	 * resolved from "". The environment entry is refreshed only on a reload, not when the cache is
	 * returned.
	 */
	private JSONArray getBookmarks() {
		if(this.bookmarks != null) {
			return this.bookmarks;
		}

		byte[] cachedBookmarks = Localstorage.get("http://localstorage/user/bookmarks");
		if (cachedBookmarks != null && cachedBookmarks.length > 0) {
			this.bookmarks = new JSONArray(new String(cachedBookmarks));
			int size = this.bookmarks.length();
			for (int i = 0; i < size; i++) {
				JSONObject bookmark = this.bookmarks.getJSONObject(i);
				String url = bookmark.optString("url", "");
				bookmark.put("url", Utils.realUrl(url, bookmarksBaseUrl));
			}
		} else {
			this.bookmarks = new JSONArray();
		}
		
		
		JSONObject bookmarksObj = Environment.env.optJSONObject("bookmarks");
        if(bookmarksObj == null){
        	bookmarksObj = new JSONObject();
            Environment.env.put("bookmarks", bookmarksObj);
        }
        bookmarksObj.put("list", this.bookmarks);

        return this.bookmarks;
	}

	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		if (view != null) {
			view = null;
			bookmarks = null;
		}
	}

	private void update(String url, JSONObject metadata) {
		// The base prefix is stripped here, and isBookmarked resolves it back. The title falls
		// back from "bookmark_name" to "title" to the default title.
		currentUrl = url.replace(bookmarksBaseUrl, "");
        Environment.env.put("is_bookmarked", isBookmarked());

        currentTitle = null;
		currentTitle = metadata.optString("bookmark_name", null);
		if (currentTitle == null) {
			currentTitle = metadata.optString("title", null);
		}
		if (currentTitle == null) {
			currentTitle = defaultTitle;
		}		
	}

	@NotificationMethod(messages="bookmark.change_url")
	public void onChangeUrl(NotificationCenter.AppMessage message) {
		// The extra map must hold a String under "bookmark_url" and a JSONObject under "meta", or
		// the casts fail.
		update((String)message.extra.get("bookmark_url"), (JSONObject)message.extra.get("meta"));
	}

	@Override
	public void handleAction(String action, JSONObject extra, Object source, NavigationManager.ActionRequestListener listener) {

		// Unknown actions are ignored. For "add", the whole extra map is passed as options, so its
		// other fields are stored on the bookmark.
		switch (action) {

			case "add":
				addBookmark(
						extra.optString("url", currentUrl),
						extra.optString("title", currentTitle),
						extra
				);
				break;

			case "delete":
				String delUrl = extra.optString("url", currentUrl);
				boolean delSilent = extra.optBoolean("silent", false);
				deleteBookmark(delUrl, false, delSilent);
				break;

			case "toggle":
				if (isBookmarked())
					deleteBookmark(currentUrl, false, false);
				else
					addBookmark();
				break;
		}

		
	}

}
