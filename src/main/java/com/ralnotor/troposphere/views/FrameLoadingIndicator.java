package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The frame a page's views are laid out in (root of simple_html and app_store). It can show an
 * indeterminate progress view over them while they load.
 */
public class FrameLoadingIndicator extends FrameLayout {
	private ProgressBar indicator;

	public FrameLoadingIndicator(Context context) {
		super(context);
	}

	public FrameLoadingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A ProgressBar the layout put inside is the spinner, shown until hideIndicator(). */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ProgressBar) {
				indicator = (ProgressBar) getChildAt(i);
			}
		}
	}

	public void showIndicator() {
		if (indicator == null) {
			indicator = new ProgressBar(getContext());
			indicator.setIndeterminate(true);
			// Drawn above the views added after it.
			indicator.setTranslationZ(1);
			addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		indicator.setVisibility(VISIBLE);
	}

	public void hideIndicator() {
		if (indicator != null) {
			indicator.setVisibility(GONE);
		}
	}
}
