/*
 * Stand-in for the Google Play in-app billing client (IabHelper and its classes), which talks to
 * the billing service of the device. No service is bound and no key is used (the one given is
 * ignored). It answers unpaid: setup succeeds, the inventory holds no purchases, and a purchase
 * flow ends as when the user leaves the purchase screen without paying
 * (IABHELPER_USER_CANCELLED), for purchaseFlowResult gives no purchase. Only a subclass among the
 * tests makes it give one, which is then owned and listed in later inventories.
 * Details are answered for every sku asked: its title is the sku and its price a fixed one; a sku
 * ending in "lifetime" or "days" is a one-time product ("inapp"), any other a subscription
 * ("subs"), as the app names them. Results come on the main thread after the call returns, as the
 * real client posts them.
 */
package com.ralnotor.troposphere.utils.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	boolean mDisposed;
	boolean mAsyncInProgress;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The purchases the purchase flow completed. */
	private final List<Purchase> owned = new CopyOnWriteArrayList<>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory, Object cb);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener, null);
	}

	/** The inventory (with the details of moreSkus when querySkuDetails) goes to listener along with cb. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener, final Object cb) {
		mAsyncInProgress = true;
		handler.post(() -> {
			mAsyncInProgress = false;
			if (mDisposed) return;
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
					queryInventory(querySkuDetails, moreSkus, moreSkus), cb);
		});
	}

	/** The owned purchases; with querySkuDetails, the details of every sku in either list. */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
		Inventory inventory = new Inventory();
		for (Purchase purchase : owned) inventory.addPurchase(purchase);
		if (!querySkuDetails) return inventory;
		Set<String> skus = new LinkedHashSet<>();
		if (moreItemSkus != null) skus.addAll(moreItemSkus);
		if (moreSubsSkus != null) skus.addAll(moreSubsSkus);
		for (String sku : skus) {
			String type = sku.endsWith("lifetime") || sku.endsWith("days") ? "inapp" : "subs";
			inventory.addSkuDetails(new SkuDetails(type, sku, sku, "", "$0.99", "USD", ""));
		}
		return inventory;
	}

	/** The listener hears the purchase purchaseFlowResult gives, or that the user cancelled. */
	public void launchPurchaseFlow(Activity activity, final String sku, final String itemType, int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData) {
		mAsyncInProgress = true;
		handler.post(() -> {
			mAsyncInProgress = false;
			if (mDisposed) return;
			Purchase purchase = purchaseFlowResult(sku, itemType, extraData);
			if (purchase == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
				return;
			}
			owned.add(purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		});
	}

	/** The purchase the user's visit to the purchase screen ends with: none, the user does not pay. */
	protected Purchase purchaseFlowResult(String sku, String itemType, String developerPayload) {
		return null;
	}

	/** An owned purchase is consumed (owned no more); any other is not owned. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final boolean consumed = owned.remove(purchase);
		handler.post(() -> listener.onConsumeFinished(purchase, consumed ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume.")
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.")));
	}

	/** No purchase screen is started here, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
	}
}
