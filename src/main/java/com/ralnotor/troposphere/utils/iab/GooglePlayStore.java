/*
 * Implements Store on top of IabHelper for Google Play in-app billing. The constructor starts
 * setup, and a successful setup sets initialized and queries owned purchases.
 * mGotInventoryListener turns those purchases into PurchaseItem objects for storeListener, and
 * when skus are set it starts refreshDetails, which queries SKU details on a background thread and
 * posts them back through mHandler. buy starts a purchase flow under RC_REQUEST, the activity
 * routes its result through onActivityResult into mHelper, and it ends in
 * mPurchaseFinishedListener. close disposes the helper and nulls mHelper, which the setup,
 * inventory and purchase callbacks check before acting.
 */
package com.ralnotor.troposphere.utils.iab;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

class GooglePlayStore implements Store, ActivityResultHandler {
	private static final String TAG = "iab_ralnotor";
	/**
	 * Registered with the activity in the constructor and passed to launchPurchaseFlow, so
	 * purchase results come back to onActivityResult.
	 */
	private static final int RC_REQUEST = 10285;
	private IabHelper mHelper;
	private BaseController mBaseController;
	private Handler mHandler;
	private List<String> skus;
	private StoreListener storeListener;
	/**
	 * Set only by a successful setup callback; until then setSkus returns false and
	 * refreshInventory does nothing.
	 */
	private boolean initialized;

	/**
	 * The cb object passes unchanged into refreshDetails and on to setSkuDetails, so callers can
	 * match details to their setSkus call.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory, Object cb) {
			// A null helper means close already ran, so the late result is dropped.
			if (mHelper == null) {
				return;
			}
			if (result.isFailure()) {
				if (storeListener != null) {
					storeListener.setError(result.getResponse(), "Inventory: " + result.getMessage());
				}
				complain("Failed to query inventory: " + result);
			} else {
				ArrayList<PurchaseItem> purchases = new ArrayList<>();

					// restored is true for purchases found by a query, unlike purchases completed
					// through buy.
					for (Purchase p : inventory.getAllPurchases()) {
						purchases.add(convertPurchaseToJSON(p, true));
					}

				if (storeListener != null) {
					storeListener.onRefreshPurchases(purchases);
				}
				if (skus != null) {
					refreshDetails(cb);
				}
			}
		}
	};
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			PurchaseItem purchaseItem;
			TropoLogger.d(TAG, "Purchase finished: %s, purchase: %s", result, purchase);
			if (mHelper == null) return;
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				// These two response codes also post "store.purchase_abandoned" before the error
				// reaches the listener.
				if (result.getResponse() == 1 || result.getResponse() == -1005) {
					NotificationCenter.postNotification("store.purchase_abandoned");
				}
				if (storeListener != null) {
					storeListener.setError(result.getResponse(), "Purchase: " + result.getMessage());
					storeListener.setPurchaseError(result.getMessage());
				}
				return;
			}
			// Passes only when the payload equals the empty string that buy sends.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}
				if (storeListener != null) {
					purchaseItem = convertPurchaseToJSON(purchase, false);
					storeListener.onPurchase(purchaseItem);
				}
		}
	};
	GooglePlayStore(BaseController baseController) {
		String base64EncodedPublicKey = Utils.rand();
		mHandler = new Handler();

		mBaseController = baseController;
		mHelper = new IabHelper(mBaseController.getActivity(), base64EncodedPublicKey);
		mHelper.enableDebugLogging(Utils.isLoggingEnabled());
		mHelper.startSetup(result -> {
				// On failure initialized stays false, so later inventory and detail requests are
				// refused.
				if (!result.isSuccess()) {
					TropoLogger.d(TAG, "Problem setting up in-app billing: %s", result);
					if (storeListener != null) {
						storeListener.setError(result.getResponse(), "Setup: " + result.getMessage());
					}
					return;
				}
				if (mHelper == null) {
					return;
				}
			initialized = true;
				// First query fetches purchases only, with no sku list and no cb.
				mHelper.queryInventoryAsync(false, null, mGotInventoryListener, null);
			});
		mBaseController.getActivity().addActivityResultHandler(RC_REQUEST, this);
	}

	@Override
	public void close() {
			mHelper.dispose();
		mHelper = null;
		mHandler = null;
	}

	@Override
	public void consume(Object oProduct) {
		Purchase purchase = (Purchase) oProduct;
		// Once the helper is closed or disposed the consume is skipped and no listener callback
		// fires.
		if (mHelper != null && !mHelper.mDisposed) {
			mHelper.consumeAsync(purchase, (purchase1, result) -> {
				if (storeListener != null) {
					if (result.isSuccess()) {
						storeListener.onConsumeSuccess();
					} else {
						storeListener.onConsumeFail(result.getMessage());
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void setStoreListener(StoreListener listener) {
		storeListener = listener;
	}

	private PurchaseItem convertPurchaseToJSON(Purchase purchase, boolean restored) {
		PurchaseItem ret;
		// The "subs" item type drives every subscription flag below.
		boolean isSubs = purchase.getItemType().equals("subs");
		JSONObject obj = new JSONObject("product_id", purchase.getSku(),
				"is_subscription", isSubs,
				"purchase_date", (int) (purchase.getPurchaseTime() / 1000),
				"transaction_id", purchase.getOrderId(),
				"start_date", purchase.getPurchaseTime(),
				"restored", restored,
				"token", purchase.getToken(),
				"is_inapp", true,
				"is_autorenew", isSubs,
				"is_nonrenewing", !isSubs,
				"is_lifetime", purchase.getSku().endsWith("lifetime"));
		// An empty order ID is replaced by the token's first 40 characters, so the token must hold
		// at least 40 characters or substring throws.
		if (TextUtils.isEmpty(obj.optString("transaction_id"))) {
			obj.put("transaction_id", purchase.getToken().substring(0, 40));
		}
		// Only subscriptions receive is_active true and is_external false.
		if (purchase.getItemType().equals("subs")) {
			obj.put("is_active", true);
			obj.put("is_external", false);
		}

		ret = new PurchaseItem(obj);
		return ret;
	}

	private static boolean verifyDeveloperPayload(Purchase p) {
		return p.getDeveloperPayload().equals("");
}

	private static void complain(String s) {
		TropoLogger.e(TAG, "Error: %s", s);
	}

	@Override
	public void buy(String sku, String itemType) {
		// Silently ignored after close or while another asynchronous helper operation is running.
		if (mHelper != null && !mHelper.mAsyncInProgress) {
			mHelper.launchPurchaseFlow(mBaseController.getActivity(), sku, itemType,
					RC_REQUEST, mPurchaseFinishedListener, "");
		}
    }

	@Override
	public boolean setSkus(List<String> skus, Object cb) {
		// The list is stored even when false is returned, so a later inventory callback still
		// fetches details for it; true means a detail query started.
		this.skus = skus;
		if (initialized && skus != null) {
			if (!mHelper.mDisposed && !mHelper.mAsyncInProgress) {
				mHelper.queryInventoryAsync(true, skus, mGotInventoryListener, cb);
				return true;
			}
		}
		return false;
	}

	@Override
	public void refreshInventory() {
		if (mHelper == null) {
			return;
		}
		if (initialized) {
			// Refreshes purchases only; if skus are set, the inventory listener then calls
			// refreshDetails.
			mHelper.queryInventoryAsync(false, mGotInventoryListener);
		}
	}
	private void refreshDetails(final Object cb) {
		// Runs the blocking queryInventory off the calling thread; results return through
		// mHandler.
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Reads mHelper once, so a concurrent close cannot null it partway through the
				// run.
				IabHelper helper = mHelper;
				if (skus != null && helper != null) {
					try {
						Inventory inventory = helper.queryInventory(true, skus, skus);
						JSONArray arr = new JSONArray();
						SkuDetails details;

						for (String sku : skus) {
							// Skus without details are left out, so the array can be shorter than
							// skus.
							if (inventory.hasDetails(sku)) {
								details = inventory.getSkuDetails(sku);
								arr.add(new JSONObject(
										"store_product_id", details.getSku(),
										"product_id", details.getSku(),
										"store_description", details.getDescription(),
										"price", details.getPrice(),
										"store_title", details.getTitle(),
										"price_currency_code", details.getPriceCurrencyCode(),
										"introductory_price", details.getIntroductoryPrice(),
										"type", details.getType()
								));
							}
						}
						// Delivered on the thread whose looper created mHandler in the
						// constructor.
						mHandler.post(() -> storeListener.setSkuDetails(arr, cb));
					} catch (Exception e) {
						// Errors are reported with code -1 directly from the background thread,
						// not through mHandler.
						if (storeListener != null) {
							storeListener.setError(-1, "Details: " + e.toString());
						}
					}
				}
			}
		};
		thread.start();
	}

	@Override
	public boolean isInitialized() {
		return this.initialized;
	}

}
