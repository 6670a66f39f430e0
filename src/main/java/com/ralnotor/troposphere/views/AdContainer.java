package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.core.NavigationManager;

import org.jsonmap.JSONObject;

/**
 * An ad slot. Once it is on screen and has ad metadata, it asks the app's AdHandler for an ad at
 * its position and shows it with the saved padding; without a handler, metadata or ad it stays
 * empty.
 */
public class AdContainer extends FrameLayout {
	private AdHandler<?> handler;
	private JSONObject metadata;
	private AdViewSize smallAdSize;
	private AdViewSize bigAdSize;
	private int[] padding = new int[4];
	private boolean loaded;

	public AdContainer(Context context) {
		super(context);
	}

	public AdContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdContainer(Context context, AdHandler<?> handler, JSONObject metadata) {
		super(context);
		this.handler = handler;
		this.metadata = metadata;
	}

	public JSONObject getMetadata() {
		return metadata;
	}

	public void setMetadata(JSONObject metadata) {
		this.metadata = metadata;
		if (metadata == null) {
			removeAllViews();
			loaded = false;
		}
	}

	public void setSmallAdSize(AdViewSize size) {
		smallAdSize = size;
	}

	public void setBigAdSize(AdViewSize size) {
		bigAdSize = size;
	}

	public void savePadding(int l, int t, int r, int b) {
		padding = new int[]{l, t, r, b};
	}

	/** Places the slot at an x-axis position (given to the handler as the metadata's "pos") and loads its ad. */
	public void setPos(Object pos, boolean fromConfig) {
		if (metadata != null) metadata.put("pos", pos);
		loaded = false;
		if (isAttachedToWindow()) load();
	}

	/** A recycled slot: the same as a new position. */
	public void reset(Object pos, boolean fromConfig) {
		setPos(pos, fromConfig);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!loaded) load();
	}

	private void load() {
		loaded = true;
		removeAllViews();
		setPadding(0, 0, 0, 0);
		AdHandler<?> adHandler = handler != null ? handler : NavigationManager.getInstance() != null ? NavigationManager.getInstance().getAdHandler() : null;
		if (adHandler == null || metadata == null) return;
		AdViewSize size = bigAdSize != null ? bigAdSize : smallAdSize;
		AdViewWrapper<?> ad = adHandler.getAdView(metadata, null, size == null ? 0 : size.width);
		View adView = ad == null ? null : ad.getAdView();
		if (adView == null) return;
		if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
		addView(adView);
		setPadding(padding[0], padding[1], padding[2], padding[3]);
	}
}
