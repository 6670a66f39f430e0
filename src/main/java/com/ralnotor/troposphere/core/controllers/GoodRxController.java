package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

/**
 * Answers goodrx/get_drug_prices {"drug_name"} with the GoodRx price service's answer for that
 * drug. The service URL is the config template price_url, in which {{drug_name}} stands for the
 * URL-encoded name.
 */
@TroposphereController
public class GoodRxController extends BaseController<View> {

	@ConfigString(path = "price_url")
	private String priceUrl;

	public GoodRxController(NavigationManager manager) {
		super(manager);
	}

	@Override
	public void handleAction(String action, JSONObject params, Object source, NavigationManager.ActionRequestListener listener) {
		if (!"get_drug_prices".equals(action)) {
			super.handleAction(action, params, source, listener);
			return;
		}
		String name = Utils.encode(params.optString("drug_name", "")).replace("+", "%20");
		WebCache.getInstance().get(renderTemplate(priceUrl, Utils.json("drug_name", name)), listener);
	}
}
