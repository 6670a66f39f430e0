package com.ralnotor.troposphere.utils.html;

import android.text.Spanned;

/** The app's HTML-to-text conversion for labels and titles. */
public final class Html {

	private Html() {
	}

	/** The styled text of an HTML fragment; null gives empty text. */
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String source) {
		return android.text.Html.fromHtml(source == null ? "" : source);
	}
}
