package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.TextView;

import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.html.Html;

/** Binding adapters that take a view's text or look from the config. */
public class BindingAdapters {

	private BindingAdapters() {
	}

	/**
	 * Sets the text of the config string at path: relative to the controller whose views the text
	 * view belongs to, unless isPathAbsolute; read as HTML if isHtml. A missing string gives
	 * defaultText (null leaves the text as it is).
	 */
	public static void setConfigText(TextView view, String path, boolean isPathAbsolute, boolean isHtml, String defaultText) {
		Controller<?> controller = controllerOf(view.getContext());
		String key = isPathAbsolute || controller == null ? path : controller.getAddress(path);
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
}
