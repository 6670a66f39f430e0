package com.ralnotor.troposphere.utils.iab;

import com.ralnotor.troposphere.core.BaseController;

/** Creates the app's store: Google Play's in-app billing. */
public class StoreFactory {

	/**
	 * The store for controller, which also gets its reports when it is a StoreListener.
	 *
	 * @param options store options; the Google Play store takes none
	 */
	public static Store createStore(BaseController<?> controller, Object options) {
		Store store = new GooglePlayStore(controller);
		if (controller instanceof StoreListener) {
			store.setStoreListener((StoreListener) controller);
		}
		return store;
	}
}
