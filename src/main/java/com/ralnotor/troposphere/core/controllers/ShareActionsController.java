/*
 * Handles the "share" action by wrapping the params' "url" in a plain-text ACTION_SEND intent,
 * starting it through a chooser and reporting OK to the listener. Every other action is passed on
 * to the base controller.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Intent;
import android.view.View;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

/** Answers shareactions/share {"url"}: offers the URL to other apps through Android's share sheet. */
@TroposphereController
public class ShareActionsController extends BaseController<View> {

	public ShareActionsController(NavigationManager manager) {
		super(manager);
	}

	@Override
	public void handleAction(String action, JSONObject params, Object source, NavigationManager.ActionRequestListener listener) {
		if (!"share".equals(action)) {
			super.handleAction(action, params, source, listener);
			return;
		}
		// When "url" is missing, optString's null fallback becomes the text extra.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, params.optString("url", null));
		getActivity().startActivity(Intent.createChooser(send, null));
		// The listener hears OK as soon as the chooser starts, not when an app is picked.
		Utils.notifyAsyncListener(listener, CacheResponse.OK);
	}
}
