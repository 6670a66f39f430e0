package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Static helpers shared by the framework, the controllers and the views.
 */
public final class Utils {

	/** A shortfall in height, in pixels, beyond which the soft keyboard is taken to be shown. */
	public static final int KEYBOARD_VISIBILITY_THRESHOLD = dp2px(100);

	private Utils() {
	}


	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** The app's "short_name" string resource. */
	public static String getShortName() {
		return BaseApp.getInstance().getString(R.string.short_name);
	}

	/** The package versionName ("" if unknown). */
	public static String getProjectVersion() {
		Context app = BaseApp.getInstance();
		try {
			String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** True for a debuggable build. */
	public static boolean isDebugEnabled() {
		Context app = BaseApp.getInstance();
		return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isLoggingEnabled() {
		return isDebugEnabled();
	}

	/** True when the active network is connected, or when there is no connectivity service. */
	public static boolean isInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return true;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Smallest screen width of at least 600dp. */
	public static boolean isTablet() {
		return resources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	private static Resources resources() {
		Context app = BaseApp.getInstance();
		return app != null ? app.getResources() : Resources.getSystem();
	}


	public static int dp2px(float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources().getDisplayMetrics()));
	}

	/** "40dpx" (or a plain "40") in dp to pixels; null or unparsable gives 0. */
	public static int dpxString2px(String dpx) {
		if (dpx == null) return 0;
		String s = dpx.trim();
		if (s.endsWith("dpx")) s = s.substring(0, s.length() - 3).trim();
		try {
			return dp2px(Float.parseFloat(s));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** "#RGB", "#RRGGBB" or "#AARRGGBB" (or a colour name) to a colour int; null or invalid gives 0. */
	public static int string2color(String color) {
		if (color == null) return 0;
		String s = color.trim();
		if (s.length() == 4 && s.charAt(0) == '#') {
			StringBuilder sb = new StringBuilder("#");
			for (int i = 1; i < 4; i++) sb.append(s.charAt(i)).append(s.charAt(i));
			s = sb.toString();
		}
		try {
			return Color.parseColor(s);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}


	public static String format(String fmt, Object... args) {
		return String.format(Locale.US, fmt, args);
	}

	/** URL-encodes s as UTF-8; null stays null. */
	public static String encode(String s) {
		if (s == null) return null;
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** url resolved against base; null url gives null, and an unresolvable pair gives url as it is. */
	public static String realUrl(String url, String base) {
		if (url == null) return null;
		if (base == null || base.isEmpty()) return url;
		try {
			return new URL(new URL(base), url).toString();
		} catch (Exception e) {
			try {
				return new URI(base).resolve(url).toString();
			} catch (Exception e2) {
				return url;
			}
		}
	}

	/**
	 * The URL of a resource: a URL string itself, or the "url" value of a resource object. Null
	 * if there is none.
	 */
	public static String getAlternativeResourceUrl(Object resource) {
		return getAlternativeResourceUrl(resource, "url", null);
	}

	/** As getAlternativeResourceUrl(resource), resolved against baseUrl. */
	public static String getAlternativeResourceUrl(Object resource, String baseUrl) {
		return getAlternativeResourceUrl(resource, "url", baseUrl);
	}

	/** As getAlternativeResourceUrl(resource, baseUrl), with the URL of a resource object under key. */
	public static String getAlternativeResourceUrl(Object resource, String key, String baseUrl) {
		Object url = resource instanceof Map ? ((Map<?, ?>) resource).get(key) : resource;
		if (url == null || url instanceof Map || url instanceof List) return null;
		return baseUrl == null ? url.toString() : realUrl(url.toString(), baseUrl);
	}

	/** "http://troposphere/action/<controller>/<action>?params=<URL-encoded params JSON>". */
	public static String createActionUrl(String controller, String action, JSONObject params) {
		return "http://troposphere/action/" + controller + "/" + action
				+ "?params=" + encode((params == null ? new JSONObject() : params).toString());
	}

	/** As createActionUrl(controller, action, params) with params built from alternating keys and values. */
	public static String createActionUrl(String controller, String action, Object... keyValues) {
		return createActionUrl(controller, action, json(keyValues));
	}


	/** A JSONObject from alternating keys and values (values may be null); no args give {}. */
	public static JSONObject json(Object... keyValues) {
		return keyValues == null ? new JSONObject() : new JSONObject(keyValues);
	}

	/** Same as json(keyValues). */
	public static JSONObject mapFromArray(Object... keyValues) {
		return json(keyValues);
	}

	/**
	 * The value at a dotted path such as "controllers[3].url": segments split on '.', and
	 * "name[i]" indexes a list (several "[i]" may follow). Empty segments are skipped, so
	 * "controllers[3]." is the object itself. Missing (or a null map) gives null.
	 */
	public static Object getFromMap(String path, Map<String, ?> map) {
		if (path == null || map == null) return null;
		Object cur = map;
		for (String seg : path.split("\\.")) {
			if (seg.isEmpty()) continue;
			int b = seg.indexOf('[');
			String key = b < 0 ? seg : seg.substring(0, b);
			if (!key.isEmpty()) {
				if (!(cur instanceof Map)) return null;
				cur = ((Map<?, ?>) cur).get(key);
			}
			while (b >= 0) {
				int e = seg.indexOf(']', b);
				if (e < 0 || !(cur instanceof List)) return null;
				List<?> list = (List<?>) cur;
				int i;
				try {
					i = Integer.parseInt(seg.substring(b + 1, e).trim());
				} catch (NumberFormatException x) {
					return null;
				}
				if (i < 0 || i >= list.size()) return null;
				cur = list.get(i);
				b = seg.indexOf('[', e);
			}
			if (cur == null) return null;
		}
		return cur;
	}


	/** Reads the stream to its end and closes it. */
	public static byte[] readDataFromStream(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16 * 1024];
			int n;
			while ((n = is.read(buffer)) >= 0) out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			is.close();
		}
	}

	/** Hands response to listener; a null listener or response does nothing. */
	public static void notifyAsyncListener(NavigationManager.ActionRequestListener listener, CacheResponse response) {
		if (listener != null && response != null) response.notifyListener(listener);
	}

	/** The SHA-256 digest of the text's UTF-8 bytes, as lower-case hex. */
	public static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Copies the entries of src (which may be null) into target, replacing those of the same key. */
	public static void merge(Map<String, Object> target, Map<String, ?> src) {
		if (src != null) target.putAll(src);
	}

	/**
	 * The ImageView scale type for a config scale mode: "aspect_fill" (crop to fill),
	 * "aspect_fit" (fit inside), "fill" (stretch), or an ImageView.ScaleType name such as
	 * "center_crop". Null or unknown gives FIT_CENTER, the ImageView default.
	 */
	public static ImageView.ScaleType getScaleType(String mode) {
		if (mode == null) return ImageView.ScaleType.FIT_CENTER;
		switch (mode.toLowerCase(Locale.US)) {
			case "aspect_fill":
				return ImageView.ScaleType.CENTER_CROP;
			case "aspect_fit":
				return ImageView.ScaleType.FIT_CENTER;
			case "fill":
				return ImageView.ScaleType.FIT_XY;
			default:
				try {
					return ImageView.ScaleType.valueOf(mode.toUpperCase(Locale.US));
				} catch (IllegalArgumentException e) {
					return ImageView.ScaleType.FIT_CENTER;
				}
		}
	}

	/** Nested objects along a dotted path holding value: "a.b", 1 gives {"a": {"b": 1}}. */
	public static JSONObject createDictFromPath(String path, Object value) {
		String[] keys = path.split("\\.");
		Object nested = value;
		for (int i = keys.length - 1; i >= 0; i--) nested = json(keys[i], nested);
		return (JSONObject) nested;
	}

	/** Sets (or, with null, removes) the background of view; a null view is ignored. */
	public static void setBackground(View view, Drawable background) {
		if (view != null) view.setBackground(background);
	}

	/** A rounded rectangle of the colour, with the corner radius in pixels, behind a badge text. */
	public static Drawable getBadgeDrawable(int color, int radius) {
		GradientDrawable badge = new GradientDrawable();
		badge.setColor(color);
		badge.setCornerRadius(radius);
		return badge;
	}

	/** A copy of json that shares no nested objects or arrays with it. */
	public static JSONObject deepCopy(JSONObject json) {
		return json == null ? null : new JSONObject(json.toString());
	}

	/** Pixels to dp, rounded. */
	public static int px2dpx(int px) {
		return Math.round(px / resources().getDisplayMetrics().density);
	}

	/** A JSON object text parsed. */
	public static JSONObject jsonString2map(String json) {
		return new JSONObject(json);
	}

	/** A JSON array text parsed. */
	public static JSONArray json2list(String json) {
		return new JSONArray(json);
	}

	/** The items' strings separated by separator. */
	public static String join(Iterable<?> items, String separator) {
		return TextUtils.join(separator, items);
	}

	/**
	 * Stands where the store's public key is hidden. No key is kept here: it returns an empty
	 * string, and the billing stand-in needs no key.
	 */
	public static String rand() {
		return "";
	}

	/** The fragment of url without its '#', or null if it has none. */
	public static String getFragment(String url) {
		int i = url == null ? -1 : url.indexOf('#');
		return i < 0 ? null : url.substring(i + 1);
	}

	/** url without its fragment; null stays null. */
	public static String removeFragment(String url) {
		int i = url == null ? -1 : url.indexOf('#');
		return i < 0 ? url : url.substring(0, i);
	}

	/** url resolved against the config's URL, so a relative URL names the content server's file. */
	public static String realUrl(String url) {
		return realUrl(url, Config.getInitialUrl());
	}

	/**
	 * Restyles the links in text (the link font's typeface, underlined or not) and, when it has
	 * links and indent is positive, indents the whole text by indent dp. True if it has links.
	 */
	public static boolean styleUrls(Spannable text, int indent, final Font linkFont, final boolean underline) {
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		for (URLSpan link : links) {
			int start = text.getSpanStart(link);
			int end = text.getSpanEnd(link);
			text.removeSpan(link);
			text.setSpan(new URLSpan(link.getURL()) {
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(underline);
					ds.setTypeface(linkFont.getTypeface());
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (links.length > 0 && indent > 0) {
			text.setSpan(new LeadingMarginSpan.Standard(dp2px(indent)), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return links.length > 0;
	}

	/** The fragment up to its parameters ("notification" of "#notification?app_message=x"). */
	public static String getFragmentWithoutParams(String url) {
		String fragment = getFragment(url);
		return fragment == null ? null : fragment.split("[?&]", 2)[0];
	}

	/** The URL-decoded key=value pairs after the '?' of s (all of s without one); null gives none. */
	public static Map<String, String> decodeParameters(String s) {
		Map<String, String> params = new HashMap<>();
		if (s == null) return params;
		String query = s.substring(s.indexOf('?') + 1);
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			try {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return params;
	}
}
