package com.ralnotor.troposphere.ads;

import org.jsonmap.JSONObject;

/**
 * Supplies the ad views that pages place in their ad slots; registered with
 * NavigationManager.setAdHandler.
 */
public interface AdHandler<T extends AdViewWrapper<?>> {
	T getAdView(JSONObject address, AdLoadListener listener, int width);

	/** The size of a large ad, or null when there is none. */
	AdViewSize getBigAdSize();
}
