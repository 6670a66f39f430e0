package com.ralnotor.troposphere.ads;

import android.view.View;

/** An ad view as an AdHandler hands it out. */
public class AdViewWrapper<V extends View> {
	private final V adView;

	public AdViewWrapper(V adView) {
		this.adView = adView;
	}

	public V getAdView() {
		return adView;
	}
}
