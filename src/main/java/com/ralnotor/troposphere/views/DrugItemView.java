package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A tablet monograph row: its first child is the left pane (the field name), leftPaneWidth per
 * cent of the row wide, and the other children share the rest. The row's horizontal padding is
 * contentPaddingLandscape or contentPaddingPortrait (pixels) by orientation; a negative value
 * keeps the layout's padding.
 */
public class DrugItemView extends LinearLayout {

	private int leftPaneWidth = 33;
	private int contentPaddingLandscape = -1;
	private int contentPaddingPortrait = -1;

	public DrugItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public int getLeftPaneWidth() {
		return leftPaneWidth;
	}

	public void setLeftPaneWidth(int percent) {
		leftPaneWidth = percent;
		requestLayout();
	}

	public int getContentPaddingLandscape() {
		return contentPaddingLandscape;
	}

	public void setContentPaddingLandscape(int pixels) {
		contentPaddingLandscape = pixels;
		requestLayout();
	}

	public int getContentPaddingPortrait() {
		return contentPaddingPortrait;
	}

	public void setContentPaddingPortrait(int pixels) {
		contentPaddingPortrait = pixels;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int padding = landscape ? contentPaddingLandscape : contentPaddingPortrait;
		if (padding >= 0) {
			setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
		}
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			params.width = i == 0 ? width * leftPaneWidth / 100 : 0;
			params.weight = i == 0 ? 0 : 1;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
