package com.ralnotor.troposphere.utils.html;

import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;

/** The app's HTML-to-text conversion: Android's, with a result that can take further spans. */
public final class Html {

	/** Gives the drawable for an img tag's source. */
	public interface ImageGetter {
		Drawable getDrawable(String source);
	}

	/** Handles tags Android's conversion does not know. */
	public interface TagHandler extends android.text.Html.TagHandler {
	}

	private Html() {
	}

	/** The text of source as a SpannableStringBuilder; either helper may be null. */
	public static Spanned fromHtml(String source, ImageGetter imageGetter, TagHandler tagHandler) {
		android.text.Html.ImageGetter images = imageGetter == null ? null : imageGetter::getDrawable;
		return new SpannableStringBuilder(android.text.Html.fromHtml(source == null ? "" : source,
				android.text.Html.FROM_HTML_MODE_LEGACY, images, tagHandler));
	}
}
