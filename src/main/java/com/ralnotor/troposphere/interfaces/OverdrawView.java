package com.ralnotor.troposphere.interfaces;

/** A page view that keeps room at its bottom for what the layout draws over it. */
public interface OverdrawView {
	/** The height, in pixels, to leave free below the content. */
	void setBottomOverdraw(int pixels);
}
