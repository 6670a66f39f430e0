/*
 * Finds the URLSpan under a tap's finger-up and hands its URL to the listener; taps off a link and
 * all other touch events keep the platform behaviour.
 */
package com.ralnotor.troposphere.utils.html;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/** Link taps in a text view go to a listener with the link's URL instead of opening it. */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

	/** Told of each tapped link. */
	public interface TextViewLinkListener {
		void linkClicked(String url);
	}

	private final TextViewLinkListener listener;

	public LinkMovementMethod(TextViewLinkListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return super.onTouchEvent(widget, buffer, event);
		}
		// Touch coordinates are relative to the view, so padding is removed and scroll added to
		// get coordinates in the text layout.
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		Layout layout = widget.getLayout();
		int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
		URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
		if (links.length == 0) {
			return super.onTouchEvent(widget, buffer, event);
		}
		// Only the first span at the offset is reported, and returning true marks the tap as
		// handled.
		listener.linkClicked(links[0].getURL());
		return true;
	}
}
