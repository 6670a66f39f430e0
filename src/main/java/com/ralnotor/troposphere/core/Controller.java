package com.ralnotor.troposphere.core;

import android.view.ContextThemeWrapper;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

import java.util.Map;

/**
 * A page controller. It is a Context around the activity (with the activity's theme), so the
 * views it builds get the controller itself as their Context and can cast it back.
 */
public abstract class Controller<T extends View> extends ContextThemeWrapper {

	/**
	 * The result of one asynchronous request: the downloaded value (a String, a JSONObject, a
	 * Drawable), the response, and the parameters the request was queued with.
	 */
	public static class AsyncState {
		public Object value;
		public CacheResponse response;
		public Map<String, Object> params;

		@SuppressWarnings("unchecked")
		public <V> V value() {
			return (V) value;
		}
	}

	/** Config path of this controller, ending with '.', e.g. "controllers[3]." */
	protected String basePath = "";
	protected String baseLocation;
	/** URL of the error template, the config's root "error_template_url". */
	protected String errorTemplateURL;
	protected static String errorTemplate;

	protected Controller(TroposphereActivity activity) {
		super(activity, activity.getTheme());
	}

	public String getAddress(String relativePath) {
		return basePath + relativePath;
	}

	public String getBasePath() {
		return basePath;
	}

	public String getBaseLocation() {
		return baseLocation;
	}

	public String getErrorBaseUrl() {
		return errorTemplateURL;
	}

	/**
	 * The error template rendered with the response's status code, URL and message. Without a
	 * template the message alone is returned.
	 */
	public String getErrorString(CacheResponse response, boolean isModal) {
		int code = response == null ? 0 : response.getStatusCode();
		String message = code == 0 ? "The page could not be loaded." : code == 404 ? "The page was not found." : "The server answered with an error.";
		JSONObject data = Utils.json("status_code", code, "url", response == null ? null : response.getURL(), "message", message, "is_modal", isModal);
		return errorTemplate == null ? message : renderTemplate(errorTemplate, data);
	}

	public abstract String renderTemplate(String template, JSONObject data);
}
