package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralnotor.troposphere.utils.TropoBindingUtilsKt;

/** An empty spacer row at the end of a list, as tall as the room covered at the bottom. */
public class OverdrawItem extends View {

	public OverdrawItem(Context context) {
		super(context);
	}

	public OverdrawItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the height of its layout params (in pixels) and lays it out again. */
	public void setLayoutHeight(int height) {
		TropoBindingUtilsKt.setLayoutHeight(this, height);
	}
}
