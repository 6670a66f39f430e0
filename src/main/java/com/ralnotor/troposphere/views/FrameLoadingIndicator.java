package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The frame a page's views are laid out in (root of simple_html and app_store). */
public class FrameLoadingIndicator extends FrameLayout {

	public FrameLoadingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
