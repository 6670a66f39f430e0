package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.html.Html;

/**
 * Setters the generated bindings call for config- and download-driven attributes. Config keys
 * are relative to the controller the view was built by (its Context).
 */
public final class BindingAdapters {

	private BindingAdapters() {
	}

	/**
	 * Sets the text of the config string at path: relative to the controller whose views the text
	 * view belongs to, unless isPathAbsolute; read as HTML if isHtml. A missing string gives
	 * defaultText (null leaves the text as it is).
	 */
	public static void setConfigText(TextView view, String path, boolean isPathAbsolute, boolean isHtml, String defaultText) {
		String key = isPathAbsolute ? path : address(view, path);
		Object value = Config.opt(key);
		String text = value == null ? defaultText : value.toString();
		if (text != null) view.setText(isHtml ? Html.fromHtml(text) : text);
	}

	/** The controller a context stands for, looking through context wrappers; null if none. */
	private static Controller<?> controllerOf(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Controller) return (Controller<?>) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/** The colour given (a "#rrggbb" string), else the controller's colour at configKey, if any. */
	public static void setBackgroundColor(View view, String configKey, String color) {
		if (color == null) {
			color = Config.opt(address(view, configKey), null);
		}
		if (color != null) {
			view.setBackgroundColor(Utils.string2color(color));
		}
	}

	/** Sets the top margin to the controller's size at configKey (dp or "Ndpx"), when configured. */
	public static void setConfigTopMargin(View view, String configKey) {
		String key = address(view, configKey);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (Config.opt(key, null) != null && params instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) params).topMargin = Config.optSize(key);
			view.setLayoutParams(params);
		}
	}

	/**
	 * Sets the background to the drawable the controller downloaded under friendlyName. Without
	 * one the view keeps its background, and is hidden if hideIfMissing.
	 */
	public static void setBackgroundFromFriendlyName(View view, String friendlyName, boolean hideIfMissing) {
		Controller<?> controller = controllerOf(view.getContext());
		Drawable drawable = controller instanceof BaseController ? ((BaseController<?>) controller).getDrawable(friendlyName) : null;
		if (drawable != null) {
			view.setBackground(drawable);
		} else if (hideIfMissing) {
			view.setVisibility(View.GONE);
		}
	}

	private static String address(View view, String configKey) {
		Controller<?> controller = controllerOf(view.getContext());
		return controller == null ? configKey : controller.getAddress(configKey);
	}
}
