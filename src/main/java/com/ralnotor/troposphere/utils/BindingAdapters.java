package com.ralnotor.troposphere.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.core.BaseController;

/**
 * Setters the generated bindings call for config- and download-driven attributes. Config keys
 * are relative to the controller the view was built by (its Context).
 */
public final class BindingAdapters {

	private BindingAdapters() {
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
		Drawable drawable = view.getContext() instanceof BaseController ? ((BaseController<?>) view.getContext()).getDrawable(friendlyName) : null;
		if (drawable != null) {
			view.setBackground(drawable);
		} else if (hideIfMissing) {
			view.setVisibility(View.GONE);
		}
	}

	private static String address(View view, String configKey) {
		return view.getContext() instanceof BaseController ? ((BaseController<?>) view.getContext()).getAddress(configKey) : configKey;
	}
}
