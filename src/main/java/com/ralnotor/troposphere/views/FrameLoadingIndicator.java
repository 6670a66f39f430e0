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
	private ProgressBar progress;

	public FrameLoadingIndicator(Context context) {
		super(context);
	}

	public FrameLoadingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showIndicator() {
		if (progress == null) {
			progress = new ProgressBar(getContext());
			progress.setIndeterminate(true);
			// Drawn above the views added after it.
			progress.setTranslationZ(1);
			addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		progress.setVisibility(VISIBLE);
	}

	public void hideIndicator() {
		if (progress != null) {
			progress.setVisibility(GONE);
		}
	}
}
