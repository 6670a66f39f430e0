/*
 * A width and height, as AdHandler.getBigAdSize returns them.
 */
package com.ralnotor.troposphere.ads;

public class AdViewSize {
	public final int width;
	public final int height;

	public AdViewSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
