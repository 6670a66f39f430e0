package com.ralnotor.troposphere.interfaces;

/** A page view that keeps room at its bottom for something drawn over it (the notes bar). */
public interface OverdrawView {

	/** The height in pixels covered at the bottom; 0 when nothing is. */
	void setBottomOverdraw(int pixels);
}
