package com.ralnotor.troposphere.core;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.ConfigUtils;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Turns URLs into pages. It creates one instance of every controller the config names, offers
 * each response to them in config order (the error handler last), keeps the history, and routes
 * action URLs (Utils.createActionUrl) to the named controller's handleAction.
 */
public class NavigationManager {

	/** Answers an action request; it receives the action's CacheResponse. */
	public interface ActionRequestListener extends WebCache.AsyncRequestListener {
	}

	public static final String HISTORY_BACK = "http://troposphere/history/back";
	public static final String HISTORY_CURRENT = "http://troposphere/history/current";
	public static final String ACTION_PREFIX = "http://troposphere/action/";
	/** The pages shown, latest first, as {title, url}: what the search lists for an empty query. */
	public static final String RECENTLY_VIEWED = "http://localstorage/user/history/recently_viewed.json";
	private static final JSONObject DEFAULT_TRANSITION = Utils.json("animation", "push", "direction", "left");

	private static NavigationManager instance;
	private final TroposphereActivity activity;
	private final LayoutManager layoutManager;
	private final ArrayList<BaseController<?>> controllers = new ArrayList<>();
	private final HashMap<String, BaseController<?>> controllersByName = new HashMap<>();
	private final ArrayList<Entry> history = new ArrayList<>();
	private ErrorHandler errorHandler;
	private AdHandler<?> adHandler;
	private BaseController<?> current;
	private BaseController<?> modalController;
	private int jumpId;

	/** One history entry: its URL, the transition that brought it, and the state its views keep. */
	private static class Entry {
		String url;
		JSONObject state = new JSONObject();
		View view;

		JSONObject transition() {
			return state.optJSONObject("transition");
		}
	}

	public NavigationManager(TroposphereActivity activity, LayoutManager layoutManager) {
		this.activity = activity;
		this.layoutManager = layoutManager;
		instance = this;
		WebCache.getInstance().setUrlHandler(new WebCache.UrlHandler() {
			@Override
			public boolean handleUrl(String url, final WebCache.AsyncRequestListener listener) {
				if (!url.startsWith(ACTION_PREFIX)) {
					return false;
				}
				handleAction(url, new ActionRequestListener() {
					@Override
					public void requestFinished(CacheResponse response) {
						listener.requestFinished(response);
					}

					@Override
					public void requestFailed(CacheResponse response) {
						listener.requestFailed(response);
					}
				});
				return true;
			}
		});
	}

	public static NavigationManager getInstance() {
		return instance;
	}

	/** Takes the controllers off the notifications they were bound to. */
	public void unbindControllers() {
		for (BaseController<?> controller : controllers) NotificationCenter.removeObserver(controller);
	}

	/**
	 * Creates the controllers named by the config's controllers[].class_name ("Html" is
	 * core.controllers.HtmlController, "TropoNotes" is troponotes.TropoNotesController), binds
	 * their notification methods, fills their config fields and runs init().
	 */
	public void createControllers() throws Exception {
		JSONArray list = Config.getArray("controllers");
		for (int i = 0; list != null && i < list.size(); i++) {
			String name = list.getJSONObject(i).getString("class_name");
			BaseController<?> controller = (BaseController<?>) findControllerClass(name).getConstructor(NavigationManager.class).newInstance(this);
			controller.basePath = Config.getPath(name, "");
			controller.errorTemplateURL = Utils.getAlternativeResourceUrl(Config.opt("error_template_url"));
			NotificationCenter.bind(controller);
			ConfigUtils.initConfigValues(controller, controller, controller.getConfigFields());
			controller.init();
			controllers.add(controller);
			controllersByName.put(name.toLowerCase(Locale.US), controller);
		}
	}

	private static Class<?> findControllerClass(String name) throws ClassNotFoundException {
		try {
			return Class.forName("com.ralnotor.troposphere.core.controllers." + name + "Controller");
		} catch (ClassNotFoundException e) {
			return Class.forName("com.ralnotor.troposphere." + name.toLowerCase(Locale.US) + "." + name + "Controller");
		}
	}

	public void handleUrl(String url) {
		handleUrl(url, false);
	}

	/**
	 * @param replace the page takes the place of the current history entry instead of adding one
	 */
	public void handleUrl(final String url, final boolean replace) {
		if (url == null) {
			return;
		}
		if (!Utils.isUiThread()) {
			TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					handleUrl(url, replace);
				}
			});
			return;
		}
		if (url.equals(HISTORY_BACK)) {
			goBack();
		} else if (url.equals(HISTORY_CURRENT)) {
			if (layoutManager.isModalMode()) {
				closeModal();
			} else if (!history.isEmpty()) {
				load(history.get(history.size() - 1), null, true, false);
			}
		} else if (url.startsWith(ACTION_PREFIX)) {
			handleAction(url, null);
		} else {
			Entry entry = new Entry();
			Uri uri = Uri.parse(url);
			String transition = uri.getQueryParameter("transition");
			entry.url = transition == null ? url : url.replaceFirst("[?&]transition=[^&#]*", "").replaceFirst("^([^?#]*)&", "$1?");
			entry.state.put("transition", transition == null ? new JSONObject(DEFAULT_TRANSITION) : new JSONObject(transition));
			load(entry, entry.transition(), false, replace);
		}
	}

	/**
	 * Runs an action URL, http://troposphere/action/&lt;controller&gt;/&lt;action&gt;?params=&lt;JSON&gt;, on the
	 * named controller (the action is the rest of the path, as "left/call_js"); an unknown
	 * controller answers NOT_FOUND. "hud/show" shows a HUD message (title, text and the drawable
	 * named image).
	 */
	public void handleAction(final String url, final ActionRequestListener listener) {
		if (!Utils.isUiThread()) {
			TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					handleAction(url, listener);
				}
			});
			return;
		}
		Uri uri = Uri.parse(url);
		String name = uri.getPathSegments().get(1);
		String action = TextUtils.join("/", uri.getPathSegments().subList(2, uri.getPathSegments().size()));
		String json = uri.getQueryParameter("params");
		JSONObject params = json == null ? new JSONObject() : new JSONObject(json);
		if (name.equals("hud") && action.equals("show")) {
			layoutManager.showHudMessage(params.optString("title", null), params.optString("text", null), params.optString("image", null));
			Utils.notifyAsyncListener(listener, CacheResponse.OK);
			return;
		}
		BaseController<?> controller = controllersByName.get(name);
		if (controller == null) {
			Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
		} else {
			controller.handleAction(action, params, url, listener);
		}
	}

	private void load(final Entry entry, final JSONObject transition, final boolean isBack, final boolean replace) {
		final int id = ++jumpId;
		WebCache.getInstance().get(entry.url, new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {
				if (id == jumpId) show(entry, response, transition, isBack, replace);
			}

			@Override
			public void requestFailed(CacheResponse response) {
				if (id == jumpId) show(entry, response, transition, isBack, replace);
			}
		});
	}

	/**
	 * Offers the response to the controllers; the first that takes it has its view shown, in
	 * the modal when the transition says so. A response nobody takes goes to the error handler.
	 */
	private void show(Entry entry, CacheResponse response, JSONObject transition, boolean isBack, boolean replace) {
		response.state = entry.state;
		boolean modal = !isBack && LayoutManager.isTransitionModal(entry.state);
		if (!modal && layoutManager.isModalMode()) {
			closeModal();
		}
		// A modal page may be taken by the controller of the page under it, so that one lets go
		// of its view too; it shows it again when the modal closes.
		if (modal && modalController != null) {
			modalController.cancelDownloadingResources();
		}
		if (current != null) {
			current.cancelDownloadingResources();
		}
		for (BaseController<?> controller : controllers) {
			controller.onNewJump(response);
		}
		BaseController<?> taker = null;
		for (BaseController<?> controller : controllers) {
			if (controller != errorHandler && controller.handleJump(response)) {
				taker = controller;
				break;
			}
		}
		if (taker == null) {
			showError(response, modal);
			return;
		}
		activity.setBackHandler(null);
		entry.view = taker.view;
		JSONObject metadata = response.getMetadata();
		if (!isBack) {
			recordRecentlyViewed(metadata, response.getURL());
		}
		if (modal) {
			// A modal page that replaces the current page takes its history entry, so closing it
			// goes back past that page; the first page stays, to have a page to return to.
			if (replace && history.size() > 1) {
				history.remove(history.size() - 1);
			}
			modalController = taker;
			layoutManager.showModal(taker.view, transition);
		} else {
			if (!isBack) {
				if (replace && !history.isEmpty()) {
					history.remove(history.size() - 1);
				}
				history.add(entry);
			}
			current = taker;
			layoutManager.showMainView(taker.view, transition, isBack);
		}
		handleMetadata(metadata, response.getURL());
	}

	private void showError(CacheResponse response, boolean modal) {
		if (errorHandler instanceof BaseController) {
			((BaseController<?>) errorHandler).handleJump(response);
		} else if (errorHandler != null) {
			errorHandler.showError(response, modal);
		}
	}

	/**
	 * Closes the modal, or shows the previous history entry again with the transition that
	 * brought the current one, played backwards. Returns false when there is nothing to go back to.
	 */
	public boolean goBack() {
		if (layoutManager.isModalMode()) {
			closeModal();
			return true;
		}
		if (history.isEmpty()) {
			return false;
		}
		Entry top = history.get(history.size() - 1);
		if (layoutManager.getContent() != top.view) {
			// Something else (an error page) stands over the current entry.
			load(top, top.transition(), true, false);
			return true;
		}
		if (history.size() < 2) {
			return false;
		}
		history.remove(history.size() - 1);
		load(history.get(history.size() - 1), top.transition(), true, false);
		return true;
	}

	/** Removes the modal and shows the current entry again, in the state it left. */
	private void closeModal() {
		if (modalController != null) {
			modalController.cancelDownloadingResources();
			modalController = null;
		}
		layoutManager.removeModal();
		if (!history.isEmpty()) {
			load(history.get(history.size() - 1), null, true, false);
		}
	}

	/** Puts the page first in RECENTLY_VIEWED, titled by its metadata (else its URL): each URL once, ten at most. */
	private static void recordRecentlyViewed(JSONObject meta, String url) {
		JSONArray pages = new JSONArray();
		pages.add(Utils.json("title", meta == null ? url : meta.optString("title", url), "url", url));
		byte[] old = Localstorage.get(RECENTLY_VIEWED);
		for (Object page : old == null ? new JSONArray() : Utils.json2list(new String(old, StandardCharsets.UTF_8))) {
			if (pages.size() < 10 && !url.equals(((JSONObject) page).getString("url"))) pages.add(page);
		}
		Localstorage.put(RECENTLY_VIEWED, pages.getBytes());
	}

	/** Tells every controller the metadata of the page shown ({} when the page has none). */
	public void handleMetadata(JSONObject metadata, String url) {
		for (BaseController<?> controller : controllers) {
			controller.handleMetadata(metadata == null ? new JSONObject() : metadata, url);
		}
	}

	public TroposphereActivity getActivity() {
		return activity;
	}

	public LayoutManager getLayoutManager() {
		return layoutManager;
	}

	public void setErrorHandler(ErrorHandler handler) {
		errorHandler = handler;
	}

	public void setAdHandler(AdHandler<?> handler) {
		adHandler = handler;
	}

	public AdHandler<?> getAdHandler() {
		return adHandler;
	}
}
