package com.ralnotor.troposphere.utils.html;

import android.text.Spanned;
import android.text.SpannedString;

/** HTML text for text views, read as Android's Html reads it. */
public class Html {

	private Html() {
	}

	/** The styled text of source; null gives empty text. */
	public static Spanned fromHtml(String source) {
		if (source == null) return new SpannedString("");
		return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY);
	}
}
