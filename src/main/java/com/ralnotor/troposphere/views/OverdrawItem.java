package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** An empty spacer row at the bottom of a list, as high as the overdraw below it. */
public class OverdrawItem extends View {

	public OverdrawItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayoutHeight(int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		}
		params.height = height;
		setLayoutParams(params);
	}
}
