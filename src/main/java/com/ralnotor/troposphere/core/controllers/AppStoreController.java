/*
 * Loads a product catalogue (a "products" object mapping each group key to a list of entries with
 * a product_id) and registers its group keys with ProductManager. It sends the catalogue's SKUs to
 * a Store and, when the store returns their details, merges them with the catalogue to render an
 * HTML store page and to pick discounted offers for a popup or a banner ad. Purchases arrive
 * through onRefreshPurchases and onPurchase, are saved in preferences, and are pushed to
 * ProductManager as the best subscription per group. The first time each discount is shown is
 * saved as epoch seconds in one JSON preference, which the validity and popup rules then read.
 * storeResources must be set before addStore or requestStoreProducts run, and store exists only
 * between app launch and exit.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.appstore.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.ProductManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.iab.PurchaseItem;
import com.ralnotor.troposphere.utils.iab.Store;
import com.ralnotor.troposphere.utils.iab.StoreFactory;
import com.ralnotor.troposphere.utils.iab.StoreListener;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeSet;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController(mimeType = "application/x-appstore+json", preferences = "appstore")
public class AppStoreController extends BaseController<FrameLoadingIndicator> implements StoreListener,
    AdHandler<AdViewWrapper<HtmlView>> {

  /**
   * Preference key for the JSON array of purchased items. restoreSavedSubscriptions reads it and
   * saveSubscriptions rewrites it.
   */
  public static final String SUBSCRIPTIONS = "subscriptions";

  /**
   * Preference key for a JSON object that maps product_id to the first time it was shown, in epoch
   * seconds. saveFirstImpressionDate writes each id once.
   */
  private static final String FIRST_IMPRESSION_DATES = "appstore_discounts_first_impression_date";
  /**
   * Created on each app launch and closed and nulled on exit. While it is null,
   * requestStoreProducts does nothing and purchase actions answer BAD_REQUEST.
   */
  private Store store;
  /**
   * Set by onNewJump. showPopupUrl only opens the popup after it is true.
   */
  private boolean firstJumpDone;
  /**
   * SKUs of one-time purchases made since this controller was created. setSkuDetails drops their
   * details so they are not offered again.
   */
  private TreeSet<String> ownedDiscounts = new TreeSet<>();

  /**
   * Banner height and the two discount URLs are re-read from the catalogue on every
   * requestStoreProducts. The URLs are resolved against the catalogue URL.
   */
  private int discountBannerHeight;
  private String discountPopupUrl;
  private String discountBannerTemplateUrl;
  /**
   * Details of the valid discounts, rebuilt on each setSkuDetails. The popup, the banner and the
   * notification payloads draw from it.
   */
  private ArrayList<JSONObject> discountedProducts;
  /**
   * Set on every app launch and cleared once a popup is actually opened, so at most one popup
   * opens per launch.
   */
  private boolean showPopup;

  /**
   * Catalogue URL. init reads it from cache, and requestStoreResources and purchase checks fetch
   * it fresh.
   */
  @ConfigString(path = "products_url")
  private String productsUrl;
  private JSONObject storeResources;
  /**
   * Per group key, the subscription JSON last chosen by bestSubscription.
   */
  private JSONObject bestSubscriptions;
  /**
   * Group key to array of merged detail objects. It stays null until the first setSkuDetails,
   * which rebuilds it from scratch each time.
   */
  private JSONObject skuDetails;
  /**
   * Used only as a flag: null means the page has not yet been rendered with the current details.
   */
  private JSONObject renderingDetails;
  /**
   * Listeners waiting for store details, keyed by group key or "*". They are answered and cleared
   * after the next setSkuDetails.
   */
  private HashMap<String, ArrayList<NavigationManager.ActionRequestListener>> mStoreDetailsListeners;
  /**
   * Held in a TreeSet, so order and duplicate detection follow PurchaseItem's comparison.
   */
  private TreeSet<PurchaseItem> mPurchasedItems;
  /**
   * Group keys registered with ProductManager. Null means addStore has not run yet, and several
   * paths check for that.
   */
  private ArrayList<String> productList;
  private HtmlView htmlView;

  /**
   * SKU to the "source" parameter of its latest purchase request, reported in the purchase
   * notification.
   */
  private HashMap<String, String> purchaseSources;
  /**
   * Last store error description, rendered into the page. It is cleared on app launch and exit.
   */
  private String error;

  public AppStoreController(NavigationManager manager) {
    super(manager);
  }

  @Override
  protected void init() {
    // Runs first so that addStore below pushes the persisted purchases rather than an empty set.
    restoreSavedSubscriptions();
    bestSubscriptions = new JSONObject();
    purchaseSources = new HashMap<>(1);
    discountedProducts = new ArrayList<>();
    mStoreDetailsListeners = new HashMap<>(1);

    // The controller becomes the banner ad handler only when the config flag at this controller's
    // handle_banner_ads address is true (default false).
    boolean enableAds = Config.opt(getAddress("handle_banner_ads"), false);
    if (enableAds) {
      manager.setAdHandler(this);
    }

    // use cached store resources, even stale ones
    CacheResponse response = WebCache.getInstance().get(productsUrl, Utils.json("Cache-Control", "max-stale"));

    // A cached catalogue is used only on status 200. Otherwise addStore waits until a catalogue is
    // downloaded.
    if (response.getStatusCode() == 200) {
      storeResources = response.getJSONResources();

      addStore();
    }
  }

  /**
   * A missing preference defaults to "[]", so a first run yields an empty purchase set.
   */
  private void restoreSavedSubscriptions() {
    String serializedPurchases = prefs().getString(SUBSCRIPTIONS, "[]");
    JSONArray array = new JSONArray(serializedPurchases);
    List<JSONObject> purchases = array.toJSONList();
    mPurchasedItems = new TreeSet<>();

    for (JSONObject j : purchases) {
      mPurchasedItems.add(new PurchaseItem(j));
    }
  }

  /**
   * Registers every catalogue group key with ProductManager, then pushes the current purchase
   * state. storeResources must be non-null.
   */
  private void addStore() {
    JSONObject products = storeResources.getJSONObject("products");
    productList = new ArrayList<>(products.keySet());
    ProductManager products1 = ProductManager.getInstance(getActivity());
    products1.addStore(this, productList);

    // refreshSubscriptions copies productList, so it must be assigned above first.
    refreshSubscriptions();
  }

  @Override
  protected void onNewJump(CacheResponse response) {
    // A popup deferred by showPopupUrl because no page had been shown yet is opened here.
    firstJumpDone = true;
    if (showPopup) {
      showPopupUrl();
    }
  }

  @Override
  protected void createView() {
    view = inflate(R.layout.app_store);
    htmlView = view.findViewById(R.id.html);
  }

  @Override
  protected void handleResources() {
    // Cleared so that the next setSkuDetails renders the page again with fresh details.
    renderingDetails = null;
    String templateUrl = Utils.realUrl(mResources.optString("template_url"), baseUrl);
    // The async names "html" and "products" are the ones onReload and resourcesDownloaded read
    // back.
    addAsynchronousRequest(templateUrl, "html");
    addAsynchronousRequest(productsUrl, "products");
    downloadAdditionalResources();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void resourcesDownloaded() {
    super.resourcesDownloaded();
    // Replaces the catalogue with the freshly downloaded one. addStore runs only if the keys were
    // never registered and a catalogue exists.
    storeResources = (JSONObject) getAsyncState("products").value();
    if (productList == null && storeResources != null) addStore();
    // The page's own "products" array limits which groups are requested. setSkuDetails later
    // receives it as requestedSkus.
    JSONArray skuNames = mResources.getJSONArray("products");

    requestStoreProducts(productsUrl, skuNames);

    // If details were already merged earlier, render now; otherwise setSkuDetails performs the
    // first render.
    if (renderingDetails != null) {
      onReload();
    }
  }

  @NotificationMethod(messages = { "app.launch_from_background", "app.launch" })
  public void onAppLaunch (NotificationCenter.AppMessage message) {
    error = null;
    // A new store is created on every launch. A full launch refetches the catalogue, while a
    // return from background only retries the popup with current discounts.
    store = createStore();
    showPopup = true;

    if (message.name.equals("app.launch")) {
      // we force fresh fetch of resources if application was completely restarted
      requestStoreResources();
    } else {
      showPopupUrl();
    }
  }

  protected Store createStore() {
    // Protected hook that passes this controller as the store's listener.
    return StoreFactory.createStore(this, null);
  }

  @NotificationMethod(messages = { "app.exit", "app.exit_to_background" })
  public void onAppExit() {
    error = null;
    // Closing and nulling the store makes later requestStoreProducts calls return early until the
    // next launch.
    if (store != null) store.close();
    store = null;
  }

  @SuppressWarnings("unchecked")
  @NotificationMethod(messages = {"appstore.reload", "subscription.changed"})
  public void onReload() {
    // Does nothing until the view exists and the "html" template has been downloaded.
    if (htmlView == null) return;

    Controller.AsyncState asyncState = getAsyncState("html");
    if(asyncState != null && asyncState.value != null) {
      String resources = (String) asyncState.value;

      // The stored value is in seconds, hence the multiplication by 1000. A missing value (-1) or
      // 0 leaves dateString null.
      long contentLastUpdate = Environment.env.search("persist.background_update.last_update_date", -1).longValue();
      String dateString = null;
      if (contentLastUpdate > 0) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy hh:mm:ss", Locale.ENGLISH);
        dateString = dateFormat.format(new Date(contentLastUpdate * 1000));
      }
        // The template receives the grouped merged details, the last store error and the formatted
        // update date.
        resources = renderTemplate(resources, Utils.mapFromArray("products", skuDetails, "error", error, "content_last_updated", dateString));
        htmlView.loadDataWithBaseUrl(baseLocation, resources);
    }
  }

  @Override
  public synchronized void setSkuDetails(JSONArray skuDetails, Object requestedSkus) {

    // Rebuilds everything in three passes over the catalogue. The first merges catalogue entries
    // into store details, the second picks valid discounts and maps replaced products, and the
    // third groups visible details by key.
    this.skuDetails = new JSONObject();
    discountedProducts.clear();
    // Store details indexed by product_id. Discounts bought since the controller was created are
    // left out, so none of the passes below sees them.
    final HashMap<String, JSONObject> detailsMap = new HashMap<>(skuDetails.size());

    for (JSONObject e : skuDetails.toJSONList()) {
      String productId = e.getString("product_id");

      if (ownedDiscounts.contains(productId)) {
        // this is one of discounts we already own
        continue;
      }

      detailsMap.put(productId, e);
    }

    // The keys array given to store.setSkus comes back here. Null means every group is processed.
    JSONArray keyFilter = (JSONArray) requestedSkus;

    JSONObject products = storeResources.getJSONObject("products");

    // first merge catalogue info into the store details
    for (String key : products.keySet()) {

      if (keyFilter != null && !keyFilter.contains(key)) {
        continue;
      }

      JSONArray list = products.getJSONArray(key);
      for (JSONObject i : list.toJSONList()) {
      String productId = i.getString("product_id");
      JSONObject product = detailsMap.get(productId);

      if (product == null) {
        // the store has no details for this product
        continue;
      }

      // Copies the catalogue entry's fields into the store's detail object, so the page sees both
      // store data and catalogue settings.
      product.putAll(i);

      // Discounts get their campaign (default "NOT SET") and days since first shown. "Not
      // Applicable" means the discount was never shown (daysFromFirstImpression returned -1) or
      // the product is not a discount.
      if (i.optBoolean("is_discount", false)) {
        product.put("campaign", i.optString("campaign", "NOT SET"));

        product.put("is_discount", true);
        int daysFromFirstImpression = daysFromFirstImpression(productId);
        if (daysFromFirstImpression >= 0) {
          product.put("days_since_first_discount_impression", daysFromFirstImpression);
        } else {
          product.put("days_since_first_discount_impression", "Not Applicable");
        }
        } else {
          product.put("is_discount", false);
          product.put("days_since_first_discount_impression", "Not Applicable");
      }
    }
    }

    // then collect valid discounts and map replaced products to their replacements
    for (String key : products.keySet()) {

      if (keyFilter != null && !keyFilter.contains(key)) {
        continue;
      }

      // The group's live subscription state is looked up in the environment under
      // "products.<key>".
      String subscriptionEnv = Utils.format("%s.%s", "products", key);
      JSONObject subscription = Environment.env.searchJSONObject(subscriptionEnv);
      boolean hadActive = subscription != null && subscription.optBoolean("is_active");
      long end = subscription != null ? subscription.optLong("end_date", -1) : -1;

      JSONArray list = products.getJSONArray(key);
      for (JSONObject product : list.toJSONList()) {
        JSONObject details = detailsMap.get(product.getString("product_id"));
        if (details == null) continue;

        // Days left count only for an active subscription with an end date; otherwise 0, which
        // fails any positive discount_end_days in isProductValid.
        int daysToEndOfSubscription = end > 0 && hadActive ? getDaysToEndOfSubscription(subscription) : 0;
        if (!isProductValid(product, daysToEndOfSubscription)) continue;

        if (product.optBoolean("is_discount")) {
          discountedProducts.add(details);
        }

        // Example: A has replaces_product B and passes here. Then detailsMap[B] points to A's
        // details. In the third pass, B's catalogue slot shows A (if B passes validity), and A's
        // own entry is skipped.
        String productIdToReplace = product.optString("replaces_product", null);
        if (productIdToReplace == null) continue;
        details.put("replaces_product", productIdToReplace);
        detailsMap.put(productIdToReplace, details);
      }
    }

    // Third pass: only valid, non-replacing entries are added, each under its group key in
    // catalogue order.
    for (String key : products.keySet()) {
      if (keyFilter != null && !keyFilter.contains(key)) {
        continue;
      }

      JSONArray list = products.getJSONArray(key);
      String subscriptionEnv = Utils.format("%s.%s", "products", key);
      JSONObject subscription = Environment.env.searchJSONObject(subscriptionEnv);

      int daysToEndOfSubscription = getDaysToEndOfSubscription(subscription);
      for (JSONObject product : list.toJSONList()) {
        JSONObject skuDetail = detailsMap.get(product.getString("product_id"));
        if (skuDetail == null) continue;

        if (!isProductValid(product, daysToEndOfSubscription)) continue;
        if (product.optString("replaces_product", null) != null) continue;

        addDetails(key, skuDetail);
      }
    }

    // The rebuilt discount list may now allow the launch popup.
    showPopupUrl();

    // First render after handleResources. Later calls only update skuDetails until something
    // triggers onReload.
    if (renderingDetails == null) {
      renderingDetails = this.skuDetails;
      onReload();
    }

    // Pending detail requests are answered in a posted task, after the merge above has finished.
    post(() -> notifyStoreProductsListeners() );
  }

  private void notifyStoreProductsListeners() {
    // "*" listeners receive the whole grouped object. A group listener receives that group's
    // array, or "[]" if the group has no visible details.
    for (String key : mStoreDetailsListeners.keySet()) {
      CacheResponse response;
      if (key.equals("*")) {
        response = CacheResponse.jsonResponse("store_details", skuDetails.getBytes());
      } else {
        response = CacheResponse.jsonResponse("store_details", skuDetails.optJSONArray(key) == null ? "[]".getBytes() : skuDetails.optJSONArray(key).getBytes());
      }
      List<NavigationManager.ActionRequestListener> list = mStoreDetailsListeners.get(key);
      for (NavigationManager.ActionRequestListener l : list) {
        Utils.notifyAsyncListener(l, response);
      }
    }

    // Cleared so each listener is answered exactly once. New requests register again through
    // addProductDetailsListener.
    mStoreDetailsListeners.clear();
  }

  private void addDetails(String key, JSONObject skuDetail) {
    JSONArray array = skuDetails.optJSONArray(key);
    if (array == null) {
      array = new JSONArray();
      skuDetails.put(key, array);
    }

    array.add(skuDetail);
  }

  /**
   * end_date is compared with currentTimeMillis, so it is in milliseconds. Example: 1.5 days left
   * gives ceil(1.5) = 2, and an end already past is clamped to 0. Inactive, null or missing end
   * dates give 0.
   */
  private int getDaysToEndOfSubscription(JSONObject subscription) {
    boolean hadActive = subscription != null && subscription.optBoolean("is_active");
    if (!hadActive) return 0;

    long end = subscription.optLong("end_date", -1);

    if (end > 0) {
      return Math.max(0, (int)Math.ceil((end - System.currentTimeMillis()) / (24 * 3600 * 1000f)));
    }

    return 0;
  }

  private void showPopupUrl() {
    // Needs both a pending launch popup and a popup URL from the catalogue.
    if (!showPopup || discountPopupUrl == null) return;

    final JSONObject discountedProduct = getRandomDiscountedProduct(true);

    if (discountedProduct != null) {
      // The impression date and the environment value are set even while the popup waits for the
      // first jump. onNewJump later re-picks at random, which may choose another product.
      saveFirstImpressionDate(discountedProduct);
      Environment.env.put("appstore_discount_product", discountedProduct);

      if (firstJumpDone) {
        post(() -> manager.handleUrl(discountPopupUrl));
        showPopup = false;
        onDiscountPopupShow(discountedProduct);
      }
    }
  }

  /**
   * Picks uniformly at random. The popup picks only from discounts inside their impression-day
   * window, while the banner picks from all valid discounts. Returns null when the list is empty.
   */
  protected JSONObject getRandomDiscountedProduct(boolean forPopup) {
    ArrayList<JSONObject> list = discountedProducts;
    if (forPopup) {
      list = filterPopupDiscounts(discountedProducts);
    }
    if (list.isEmpty()) return null;

    Random r = new Random();
    return list.get(r.nextInt(list.size()));
  }

  private ArrayList<JSONObject> filterPopupDiscounts(ArrayList<JSONObject> products) {
    if (products.isEmpty()) return products;

    SharedPreferences savedFirstImpressions = prefs();
    String savedImpressions = savedFirstImpressions.getString(FIRST_IMPRESSION_DATES, "{}");
    final JSONObject impressionDates = new JSONObject(savedImpressions);
    ArrayList<JSONObject> filtered = new ArrayList<>(products.size());

    for (JSONObject product : products) {
      String productId = product.getString("product_id");

      // Saved seconds are converted to milliseconds. A product never shown counts as day 0, and
      // whole days are truncated.
      long firstImpression = impressionDates.optInt(productId)  * 1000L;
      int daysFromFirstImpression = firstImpression == 0 ? 0 : (int) ((System.currentTimeMillis() - firstImpression) / (24 * 3600 * 1000L));

      // Example: start 3 and end 7 let a product shown 5 days ago through and drop one shown 8
      // days ago. A never-shown product is day 0 and is dropped, because 3 > 0. The -1 defaults
      // remove both bounds.
      int appearFrom = product.optInt("popup_start_impression_days", -1);
      if (appearFrom > daysFromFirstImpression) {
        continue;
      }

      int appearTo = product.optInt("popup_end_impression_days", -1);
      if (appearTo > 0 && appearTo < daysFromFirstImpression) {
        continue;
      }

      filtered.add(product);
    }

    return filtered;
  }

  /**
   * Writes only when no date exists, so the first impression is never overwritten. The value is in
   * epoch seconds.
   */
  private void saveFirstImpressionDate(final JSONObject discountedProduct) {
    if (discountedProduct == null) return;

    String productId = discountedProduct.getString("product_id");
    SharedPreferences savedFirstImpressions = prefs();
    JSONObject impressionDates = new JSONObject(savedFirstImpressions.getString(FIRST_IMPRESSION_DATES, "{}"));

    Object impressionDate = impressionDates.get(productId);
    if (impressionDate == null) {
      impressionDates.put(productId, System.currentTimeMillis() / 1000L);
      SharedPreferences.Editor editor = savedFirstImpressions.edit();
      editor.putString(FIRST_IMPRESSION_DATES, impressionDates.toString());
      editor.apply();
    }
  }

  protected boolean isProductValid(JSONObject product, int daysToEnd) {
    // available_from and available_to are epoch seconds, and the -1 defaults disable each bound.
    int nowSeconds = (int) (System.currentTimeMillis() / 1000);
    int availableFrom = product.optInt("available_from", -1);
    int availableTo = product.optInt("available_to", -1);

    if (nowSeconds < availableFrom) return false;
    if (availableTo > 0 && availableTo < nowSeconds) return false;

    // A discount is valid only while the days left on the subscription lie between
    // discount_end_days and discount_start_days. Example: start 10 and end 3 allow 3 to 10 days
    // left.
    int discountStart = product.optInt("discount_start_days", -1);
    if (discountStart > 0 && daysToEnd > discountStart) return false;
    int discountEnd = product.optInt("discount_end_days", -1);
    if (discountEnd > 0 && daysToEnd < discountEnd) return false;

    // discount_days limits an offer to that many whole days after its first impression. A
    // never-shown product (-1) passes.
    int discountDays = product.optInt("discount_days");
    if (discountDays > 0) {
      String productName = product.getString("product_id");
      int daysFromFirstImpression = daysFromFirstImpression(productName);
      if (daysFromFirstImpression > discountDays) return false;
    }

    JSONObject criteria = product.optJSONObject("availability_criteria");
    // Optional availability_criteria object is checked against the environment by criteriaMet.
    if (criteria != null && !Environment.env.criteriaMet(criteria)) return false;

    return true;
  }

  /**
   * Returns whole days (floored) since the saved first impression, or -1 when none is saved.
   * filterPopupDiscounts instead treats a never-shown product as day 0.
   */
  private int daysFromFirstImpression(String productName) {
    SharedPreferences savedFirstImpressions = prefs();
    JSONObject impressionDates = new JSONObject(savedFirstImpressions.getString(FIRST_IMPRESSION_DATES, "{}"));

    long firstImpression = impressionDates.optInt(productName)  * 1000L;

    if (firstImpression > 0) {
      int daysFromFirstImpression = (int) Math.floor((System.currentTimeMillis() - firstImpression) / (24 * 3600 * 1000f));
      return daysFromFirstImpression;
    }

    return -1;
  }

  @Override
  public void onRefreshPurchases(final ArrayList<PurchaseItem> list) {
    // The list always replaces the set. Without a catalogue the purchases are neither saved nor
    // pushed here; a later addStore pushes them through refreshSubscriptions.
    mPurchasedItems = new TreeSet<>(list);

    if (storeResources == null) {
      return;
    }

    saveSubscriptions();
    refreshSubscriptions();
  }

  /**
   * Saves every purchase's product JSON. SKUs marked is_trial_enabled in the catalogue are added
   * to the environment's persisted trial_utilized object, which is written only when non-empty.
   * Requires storeResources.
   */
  private void saveSubscriptions() {
    JSONArray array = new JSONArray();
    JSONObject persisted = Environment.env.searchJSONObject("persist.trial_utilized");
    if (persisted == null) {
      persisted = new JSONObject();
    }
    for (PurchaseItem item : mPurchasedItems) {
      array.add(item.product);

        // remember every product that was purchased as a trial
        if (isTrialSubscription(item.sku)) {
          persisted.put(item.sku.replace('.', '-'), true); // '.' is replaced in the persisted key
        }

    }

    if (!persisted.isEmpty()) {
      Environment.env.persist(Utils.json("trial_utilized", persisted));
    }

    SharedPreferences prefs = prefs();
    prefs.edit().putString(SUBSCRIPTIONS, array.toString()).apply();
  }

  /**
   * Uses the first catalogue entry with this product_id. An SKU absent from the catalogue counts
   * as not a trial.
   */
  private boolean isTrialSubscription(String skuName) {
    JSONObject products = storeResources.getJSONObject("products");
    for (String key : products.keySet()) {
      JSONArray list = products.getJSONArray(key);
      for (JSONObject product : list.toJSONList()) {
        String product_id = product.getString("product_id");
        if (skuName.equals(product_id)) {
          return product.optBoolean("is_trial_enabled");
        }
      }
    }
    return false;
  }

  /**
   * Pushes the best subscription for each purchased item's group. Every registered group without a
   * purchase is pushed as inactive. Example: groups [a, b] with one purchase in a leave b marked
   * is_active false.
   */
  private void refreshSubscriptions() {
    ArrayList<String> missingList = new ArrayList<>(productList);
    for (PurchaseItem item : mPurchasedItems) {
      String key = getProductForId(item.sku);
      if (key == null) continue;

      updateSubscription(item, key);
      missingList.remove(key);
    }

    ProductManager products = ProductManager.getInstance(getActivity());
    for (String k : missingList) {
      products.updateSubscription(this, k, Utils.json("is_active", false));
    }
  }

  @Override
  public void onPurchase(final PurchaseItem item) {
    TropoLogger.d(TAG, "new purchase: %s", item);
    if (!isItemValid(item)) return;

    if (!item.isSubscription) {
      ownedDiscounts.add(item.sku);
    }

    mPurchasedItems.add(item);
    saveSubscriptions();

    String key = getProductForId(item.sku);
    if (key == null) {
      TropoLogger.e(TAG, "unable to find product for subscription %s in %s", item.product, storeResources);
      return;
    }

    // Read before updateSubscription, so had_active and is_active describe the state before this
    // purchase.
    JSONObject env = getEnvSubscriptionForProduct(key);
    NotificationCenter.postNotification("subscription.had_active", "product", key);

    if (env == null) env = new JSONObject();

    String notificationName = "subscription.start";
    Object days = null;
    JSONObject details = null;
    String productTitle = null;
    String price = null;
    boolean isDiscount = false;

    if (skuDetails != null) {
      details = getSkuDetails(item.sku);
      if (details != null) {
        productTitle = details.optString("store_title");
        price = details.optString("price");
        isDiscount = details.optBoolean("is_discount");
        days = details.get("days_since_first_discount_impression");
      }
    }

    // Prior subscription: "extend" if it is still active, "renew" if it lapsed. With no prior
    // subscription it stays "start".
    if (env.optBoolean("had_active")) {
      boolean isActive = env.optBoolean("is_active");
      notificationName = isActive ? "subscription.extend" : "subscription.renew";
    }

    Long autoSubscriptionEndDate = getAutoSubscriptionDays();

    int discountPopupViews = prefs().getInt("discount_popup_views", 0);
    int discountBannerViews = prefs().getInt("discount_banner_views", 0);

    NotificationCenter.postNotification(notificationName,
        "price", price,
        "product_title", productTitle,
        "product_id", item.sku,
        "is_discount", isDiscount,
        "days_since_first_discount_impression", days,
        "discount_popup_views", discountPopupViews,
        "discount_banner_views", discountBannerViews,
        "source", purchaseSources.get(item.sku),
        "discount_offer_views", discountPopupViews + discountBannerViews,
        "abandoned_purchase_count", prefs().getInt("abandoned_purchase_count", 0),
        "auto_subscription_days", autoSubscriptionEndDate);

    updateSubscription(item, key);
  }

  /**
   * Only for an active auto subscription in the "subscription" group whose end (milliseconds) is
   * in the future. Days are truncated plus one, so 36 hours left gives 2. Otherwise null.
   */
  private Long getAutoSubscriptionDays() {
    JSONObject subscriptionEnv = getEnvSubscriptionForProduct("subscription");
    if (subscriptionEnv != null && subscriptionEnv.optBoolean("is_auto_subscription") && subscriptionEnv.optBoolean("is_active")) {
      long currentTime = System.currentTimeMillis();
      long subscriptionEndDate =  subscriptionEnv.optLong("end_date", 0);
      if (subscriptionEndDate > 0 && subscriptionEndDate > currentTime) {
        return (subscriptionEndDate - currentTime) / (24 * 3600 * 1000L) + 1;
      }
    }

    return null;
  }

  /**
   * Pushes the subscription chosen by bestSubscription to ProductManager. One-time "days" items
   * are then checked against a server date on a background thread.
   */
  private void updateSubscription(final PurchaseItem item, String key) {
    NotificationCenter.postNotification("subscription.had_active", "product", key);

    JSONObject best = bestSubscription(key, item.product);
    logf("best subscription for product %s was %s (%s given)", key, best, item.product);

    ProductManager products = ProductManager.getInstance(getActivity());
    products.updateSubscription(this, key, best);

    if (!item.isSubscription && item.sku.endsWith("days")) {
      checkServerDate(item.product, key);
    }
  }

  /**
   * Subscriptions always pass. One-time items pass only if their SKU ends in "lifetime" or "days"
   * and the item reports itself active.
   */
  private boolean isItemValid(PurchaseItem item) {
    if (item.isSubscription) return true;

    return (item.sku.endsWith("lifetime") || item.sku.endsWith("days")) && item.isActive();
  }

  private JSONObject getEnvSubscriptionForProduct(String key) {
    String name = Utils.format("%s.%s", "products", key);
    JSONObject env = Environment.env.searchJSONObject(name);
    return env;
  }

  /**
   * The new subscription replaces the stored one if none is stored, the stored one is inactive, or
   * the new one is active and auto-renewing. Example: a stored active item beats a new active
   * non-renewing one.
   */
  private JSONObject bestSubscription(String key, JSONObject subscription) {
    JSONObject b = bestSubscriptions.optJSONObject(key);

    if (b == null || !b.optBoolean("is_active") || (subscription.optBoolean("is_active") && subscription.optBoolean("is_autorenew"))) {
      bestSubscriptions.put(key, subscription);
    } else {
      subscription = b;
    }

    return subscription;
  }

  /**
   * Searches the merged details across all groups and returns the first match or null. skuDetails
   * must already be set.
   */
  private JSONObject getSkuDetails(String productId) {
    for (String key : skuDetails.keySet()) {
      JSONArray array = skuDetails.optJSONArray(key);
      if (array == null || array.isEmpty()) continue;

      for (JSONObject details : array.toJSONList()) {
        if (productId.equals(details.getString("product_id"))) {
          return details;
        }
      }
    }

    return null;
  }

  /**
   * Returns the first group key whose list contains the id. Returns null for a null or unknown id.
   */
  private String getProductForId(String productId) {
    if (productId == null) return null;

    JSONObject products = storeResources.getJSONObject("products");
    for (String key : products.keySet()) {
      JSONArray array = products.getJSONArray(key);
      for (JSONObject product : array.toJSONList()) {
        if (productId.equals(product.getString("product_id"))) {
          return key;
        }
      }
    }

    return null;
  }

  private void checkServerDate(final JSONObject subscription, final String product) {
    // Sends a HEAD request and compares the HTTP Date header (milliseconds) with the item's
    // end_date. Past the end, the item is marked inactive and pushed again. Any exception leaves
    // it as already pushed.
    new Thread() {

      @Override
      public void run() {
        try {
          URL url = new URL("https://google.com");
          HttpURLConnection connection = WebCache.openConnection(url);
          connection.setRequestMethod("HEAD");
          int responseCode = connection.getResponseCode();
          if (responseCode == 200) {
            long endDate = subscription.getLong("end_date");
            boolean active = connection.getDate() < endDate;
            if (!active) {
              TropoLogger.e(TAG, "Disabled subscription %s because serwer date was %d", subscription, connection.getDate());
              subscription.put("is_active", false);
              ProductManager products = ProductManager.getInstance(getActivity());
              products.updateSubscription(AppStoreController.this, product, subscription);
            }
          }
        } catch (Exception ex) {
        }
      }

    }.start();
  }

  @Override
  public void setError(int code, String description) {
    // The description is kept so that onReload renders it into the page.
    this.error = description;
    TropoLogger.e(TAG, "Store error(%d): %s" , code, description);
    NotificationCenter.postNotification("appstore.error", "code", code, "description",description);
    onReload();
  }

  @Override
  public void setPurchaseError(String description) {
    TropoLogger.e(TAG, "Purchase error: %s", description);
  }

  @Override
  public void onConsumeSuccess() {
    logf("Product consumed");
  }

  @Override
  public void onConsumeFail(String productId) {
    TropoLogger.e(TAG, "Unable to consume product %s", productId);
  }

  @Override
  public synchronized void cancelDownloadingResources() {
    super.cancelDownloadingResources();
    if (view == null) return;

    // After this, onReload returns early until createView sets htmlView again.
    destroyView(view);
    view = null;
    htmlView = null;
    mResources = null;
  }

  @Override
  public AdViewWrapper<HtmlView> getAdView(JSONObject address, AdLoadListener listener, int width) {
    // A banner is offered only when valid discounts and a banner template URL exist.
    if (discountedProducts == null || discountedProducts.isEmpty() || discountBannerTemplateUrl == null) return null;

    final JSONObject discountedProduct = getRandomDiscountedProduct(false);
    if (discountedProduct == null) return null;

    // The view stays hidden until the template loads. On failure it stays hidden, and the
    // impression date is saved only after a successful load.
    final HtmlView view = new HtmlView(this);
    view.setVisibility(View.GONE);
    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, discountBannerHeight));

    CacheRequest request = new CacheRequest(discountBannerTemplateUrl, new WebCache.AsyncRequestAdapter() {

      @Override
      public void requestFinished(CacheResponse response) {
        String resource = response.getStringValue();
        if (resource == null) {
          view.setVisibility(View.GONE);
          return;
        }

        saveFirstImpressionDate(discountedProduct);
        final String resources = renderTemplate(resource, new JSONObject("appstore_discount_product", discountedProduct));
        view.loadDataWithBaseUrl(discountBannerTemplateUrl, resources);
        view.setVisibility(View.VISIBLE);
      }

    });

    request.setTag(TAG);
    WebCache.getInstance().get(request);

    // The banner view counter is incremented as soon as the view is handed out, before its
    // template has loaded.
    onDiscountBannerShow(discountedProduct);
    return new AdViewWrapper<>(view);
  }

  @Override
  public AdViewSize getBigAdSize() {
    return null;
  }

  private void requestStoreResources() {
    // Fetches the catalogue. A failure reports a config error only if no catalogue was ever
    // loaded, so an earlier copy keeps working.
    CacheRequest request = new CacheRequest(productsUrl, new WebCache.AsyncRequestAdapter() {

      @Override
      public void requestFinished(CacheResponse response) {
        onStoreResourcesDownloaded(response);
      }

      @Override
      public void requestFailed(CacheResponse response) {
        TropoLogger.e(TAG, "Request for product list failed: %d (%s)", response.getStatusCode(),
                response.getStringValue());
        if (storeResources == null) showConfigError(response);
      }

    });

    WebCache.getInstance().get(request);
  }

  protected void onStoreResourcesDownloaded(CacheResponse response) {
    logf("list of products retrieved");
    boolean needToAddStore = this.storeResources == null;
    this.storeResources = response.getJSONResources();

    // An unparsable catalogue is removed from the cache so the next request fetches it again.
    if (this.storeResources == null) {
      WebCache.getInstance().delete(response.getURL());
      showConfigError(response);
      return;
    }
    if (needToAddStore) {
      addStore();
    }
    // Requests details for every group (null filter).
    requestStoreProducts(productsUrl, null);
  }

  private void showConfigError(CacheResponse response) {
    String msg = Utils.format("%s [%d] %s", response.getURL(), response.getStatusCode(),
      response.getData() == null ? "" : new String(response.getData()));
    Config.showConfigError(new Exception(msg));
  }

  /**
   * Collects the unique product_ids of the selected groups; TreeSet sorts them and drops
   * duplicates. The same keys filter goes to the store and returns in setSkuDetails.
   */
  private void requestStoreProducts(String resourcesUrl, JSONArray keys) {
    if (store == null) return;
    if (storeResources == null) return;

    discountBannerHeight = storeResources.searchDpx("discount_banner_height");
    discountBannerTemplateUrl = Utils.realUrl(storeResources.searchString("discount_banner_template_url"), resourcesUrl);
    discountPopupUrl = Utils.realUrl(storeResources.searchString("discount_popup_url"), resourcesUrl);

    JSONObject products = storeResources.getJSONObject("products");
    TreeSet<String> skus = new TreeSet<>();

    for (String key : products.keySet()) {
      if (keys != null && !keys.contains(key)) {
        continue;
      }

      JSONArray array = products.getJSONArray(key);
      for (JSONObject product : array.toJSONList()) {
        String skuName = product.getString("product_id");
        skus.add(skuName);
      }
    }
    store.setSkus(new ArrayList<>(skus), keys);

    // Purchases are pushed again against the catalogue just loaded.
    if (mPurchasedItems.size() > 0) {
      refreshSubscriptions();
    }
  }

  @NotificationMethod(messages = {"store.purchase_abandoned"})
  public void onPurchaseAbandoned() {
    logf("Purchase abandoned");
    SharedPreferences prefs = prefs();
    int abandonedCount = prefs.getInt("abandoned_purchase_count", 0);
    // Counter reported as abandoned_purchase_count in the next purchase notification.
    prefs.edit().putInt("abandoned_purchase_count", abandonedCount + 1).apply();
  }

  private void onDiscountPopupShow(final JSONObject discountedProduct) {
    SharedPreferences prefs = prefs();
    int discountPopupViews = prefs.getInt("discount_popup_views", 0);
    // Counter feeds discount_popup_views and discount_offer_views in onPurchase.
    prefs.edit().putInt("discount_popup_views", discountPopupViews + 1).apply();

    sendNotification("appstore.discount_popup.view", discountedProduct);
  }

  private void onDiscountBannerShow(final JSONObject discountedProduct) {
    SharedPreferences prefs = prefs();
    int discountBannerViews = prefs.getInt("discount_banner_views", 0);
    prefs.edit().putInt("discount_banner_views", discountBannerViews + 1).apply();

    sendNotification("appstore.discount_banner.view", discountedProduct);
  }

  private void sendNotification(String message, JSONObject discountedProduct) {
    // Payload lists all current discount ids joined by commas, the shown product's campaign, and
    // the days left on its group's subscription.
    ArrayList<Object> list = new ArrayList<>(discountedProducts.size());
    for (JSONObject p : discountedProducts) {
      list.add(p.getString("product_id"));
    }

    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
    JSONObject env = getEnvSubscriptionForProduct(getProductForId(discountedProduct.getString("product_id")));

    NotificationCenter.postNotification(message, new JSONObject(
        "product_id", discountedProduct.getString("product_id"),
        "discount_products_ids", Utils.join(list, ","),
        "campaign", discountedProduct.optString("campaign", null),
        "days_until_subscription_ends", getDaysToEndOfSubscription(env),
        "date", sdf.format(new Date(System.currentTimeMillis()))
    ));
  }

  @Override
  public void handleAction(String action, JSONObject params, final Object source, final NavigationManager.ActionRequestListener listener) {
    logf("Store action: %s with params %s", action, params);
    switch (action) {
      case "do_in_app_purchase":
        final String sku = params.getString("product_id");
        // The source is kept so that onPurchase can report where the purchase started.
        purchaseSources.put(sku, params.optString("source", null));
        CacheRequest request = new CacheRequest(productsUrl, new WebCache.AsyncRequestAdapter() {

          @Override
          public void requestFailed(CacheResponse response) {
            Utils.notifyAsyncListener(listener, response);
          }

          @Override
          public void requestFinished(CacheResponse response) {
            // The store is checked when the response arrives, since it may have closed during the
            // request.
            if (AppStoreController.this.store == null) {
              Utils.notifyAsyncListener(listener, CacheResponse.BAD_REQUEST);
              return ;
            }
            AppStoreController.this.storeResources = response.getJSONResources();
            if (productList == null) addStore();
            // check the latest state from server
            JSONObject products = AppStoreController.this.storeResources.getJSONObject("products");
            boolean productAvailable = false;
            for (String key : products.keySet()) {
              JSONArray array = products.getJSONArray(key);
              for (JSONObject product : array.toJSONList()) {
                String skuName = product.getString("product_id");
                if (sku.equals(skuName)) {
                  // break leaves only the inner loop, so a later group listing the same id decides
                  // availability.
                  productAvailable = !product.optBoolean("is_disabled", false);
                  break;
                }
              }
            }
            if (productAvailable) {
              postAppstorePurchaseBegin(sku);
              JSONObject skuDetail = getSkuDetails(sku);
              // The purchase type comes from the merged store details, or null when none are
              // known.
              AppStoreController.this.store.buy(sku, skuDetail == null ? null : skuDetail.getString("type"));
            }
            Utils.notifyAsyncListener(listener, productAvailable ? CacheResponse.OK : CacheResponse.NOT_FOUND);
          }
        });
        // max-age=0 forces a fresh catalogue, so a product disabled on the server is not bought.
        request.addRequestHeader("Cache-Control", "max-age=0");
        request.execute();
        break;
      case "get_store_details_for_product":
        final String product = params.getString("product");
        post(() -> {
          // The listener is answered after requestStoreResources leads to the next setSkuDetails,
          // with only this group's details.
          addProductDetailsListener(product, listener);
          requestStoreResources();
        });
        break;
      case "get_store_details_for_all_products":
        post(() -> {
          addProductDetailsListener("*", listener);
          requestStoreResources();
        });
    }
  }

  private void postAppstorePurchaseBegin(String sku) {
    JSONObject details = getSkuDetails(sku);
    // Uses the merged store title when known, plus the remaining auto subscription days.
    NotificationCenter.postNotification("appstore.purchase_begin", "product_title", details == null ? null : details.getString("store_title"),
      "product_id", sku, "auto_subscription_days", getAutoSubscriptionDays());
  }

  /**
   * Several listeners can wait on the same key. All of them are answered together by
   * notifyStoreProductsListeners.
   */
  private void addProductDetailsListener(final String key, final NavigationManager.ActionRequestListener listener) {
    ArrayList<NavigationManager.ActionRequestListener> list = mStoreDetailsListeners.get(key);
    if (list == null) {
      list = new ArrayList<>();
      mStoreDetailsListeners.put(key, list);
    }

      list.add(listener);
  }
}
