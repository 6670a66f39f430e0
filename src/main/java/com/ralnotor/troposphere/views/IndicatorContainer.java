package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A frame that can show a loading spinner centred over its content. */
public class IndicatorContainer extends FrameLayout {

	private ProgressBar indicator;

	public IndicatorContainer(Context context) {
		super(context);
	}

	public IndicatorContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the spinner above every child, views added later included. */
	public void showIndicator() {
		if (indicator == null) {
			indicator = new ProgressBar(getContext());
			indicator.setIndeterminate(true);
			addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		indicator.setVisibility(View.VISIBLE);
		indicator.bringToFront();
	}

	public void hideIndicator() {
		if (indicator != null) {
			indicator.setVisibility(View.GONE);
		}
	}
}
