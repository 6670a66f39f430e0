package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A frame that can show a spinning activity indicator, centred over its content, while the
 * content loads: the name the hierarchy and article leads views give FrameLoadingIndicator.
 */
public class IndicatorContainer extends FrameLoadingIndicator {

	public IndicatorContainer(Context context) {
		super(context);
	}

	public IndicatorContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
