/*
 * Runs the app on the content server and drives the appstore controller through its action URLs,
 * checking the store page's HTML, the messages it posts, its "appstore" preferences and the
 * products values in Environment.env. pay swaps the store's private mHelper for PaidHelper so the
 * purchase flow ends with a purchase; without it a purchase ends canceled and counts as abandoned.
 * Every test starts and ends with a fresh Environment, and tearDown drops this test's observers,
 * so product state and messages do not carry from one test to the next.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.stubs.ContentServer;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.iab.IabHelper;
import com.ralnotor.troposphere.utils.iab.Purchase;
import com.ralnotor.troposphere.views.AdContainer;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** The store page, purchases through the billing stand-in, subscriptions and discounts, in the running app. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
	/**
	 * The host and port AppRun's server listens on, so page URLs built from it are served by that
	 * server.
	 */
	static final String BASE = "http://127.0.0.1:" + AppRun.PORT;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppRun app;
	/**
	 * Messages kept by onMessage for the names given to listen, in the order they arrive.
	 */
	private final List<NotificationCenter.AppMessage> posted = new ArrayList<>();

	/** The billing stand-in set to paid: the purchase flow ends with the user's purchase. */
	static class PaidHelper extends IabHelper {
		PaidHelper(Context context) {
			super(context, "");
		}

		@Override
		protected Purchase purchaseFlowResult(String sku, String itemType, String developerPayload) {
			// Order id and token are made from the sku and the current time, and the developer
			// payload goes back as the store passed it in.
			long now = System.currentTimeMillis();
			return new Purchase(itemType, Utils.json("orderId", "GPA." + sku + now, "productId", sku, "purchaseTime", now,
					"developerPayload", developerPayload, "purchaseToken", "token." + sku + now).toString(), "");
		}
	}

	@Before
	public void setUp() {
		// Runs before the test body, so a test may still put values into the environment before it
		// starts the app.
		Environment.env = new Environment();
	}

	@After
	public void tearDown() throws Exception {
		NotificationCenter.removeObserver(this);
		close(app);
	}

	/** Closes the app (its controllers hear no more messages), and the environment starts anew. */
	static void close(AppRun app) throws Exception {
		if (app != null) app.close();
		Environment.env = new Environment();
	}

	/** Keeps the messages of these names that the app posts. */
	void listen(String... names) throws Exception {
		// onMessage is given as a string, so it is the method the center is asked to call.
		for (String name : names) NotificationCenter.addObserver(this, name, "onMessage");
	}

	void onMessage(NotificationCenter.AppMessage message) {
		posted.add(message);
	}

	List<String> posted(String name) {
		List<String> products = new ArrayList<>();
		// Product ids of the kept messages of that name, in order; a message without product_id
		// gives "null", through String.valueOf.
		for (NotificationCenter.AppMessage m : posted) if (m.name.equals(name)) products.add(String.valueOf(m.extra.get("product_id")));
		return products;
	}

	/** Sets the store's billing client to paid. */
	static void pay(AppRun app) throws Exception {
		// Reaches the appstore controller's private store, then its mHelper, by reflection; it
		// needs the app's controllers to exist and must run before the purchase it should pay.
		Object store = AppRun.field(app.controllers().get("appstore"), "store");
		Field helper = store.getClass().getDeclaredField("mHelper");
		helper.setAccessible(true);
		helper.set(store, new PaidHelper(app.activity));
	}

	/** The answer to the store's action, as a page's script gets it. */
	static CacheResponse action(String name, Object... params) throws Exception {
		// Names and values alternate in params; answer waits for a failed answer as well, so a 404
		// comes back here too.
		return AppRun.answer(Utils.createActionUrl("appstore", name, params));
	}

	SharedPreferences prefs() {
		return app.activity.getSharedPreferences("appstore", Context.MODE_PRIVATE);
	}

	String openStore() throws Exception {
		app.waitForPage(app.content(), "First page");
		app.activity.getManager().handleUrl(BASE + "/store/store.appstore.json");
		// The product label shows only once the catalogue is rendered, so waiting on it waits for
		// the whole store page.
		return AppRun.html(app.waitForPage(app.content(), "Pro for a year"));
	}

	@Test
	public void storePageShowsTheCatalogueWithTheStoreDetails() throws Exception {
		app = new AppRun(true);
		// The date is persisted in seconds; the page shows 1800000000 as the instant 1800000000000
		// ms, which is why the expected text multiplies by 1000.
		Environment.env.persist(Utils.json("background_update", Utils.json("last_update_date", 1800000000)));
		String html = openStore();
		assertTrue(html, html.contains("Pro for a year (pro.yearly, $0.99)"));
		assertTrue(html, html.contains("Atlas for good (atlas.lifetime, $0.99)"));
		// The winter price is only for those whose pro has lapsed.
		assertFalse(html, html.contains("winter"));
		// Formatted in the JVM's default zone, as the page's date is, so the expectation holds
		// wherever the test runs.
		String date = new SimpleDateFormat("MMM dd yyyy hh:mm:ss", Locale.ENGLISH).format(new Date(1800000000000L));
		assertTrue(html, html.contains("Content updated " + date));
		assertFalse(html, html.contains("Store error"));
	}

	@Test
	public void purchaseLeftUnpaidIsCountedAsAbandonedAndUnknownOrDisabledProductsAreNotSold() throws Exception {
		app = new AppRun(true);
		listen("appstore.purchase_begin");
		openStore();
		// The action answers 200 at once; the unpaid flow ends later, so the count and the error
		// page are waited for.
		assertEquals(200, action("do_in_app_purchase", "product_id", "pro.yearly", "source", "store").getStatusCode());
		AppRun.waitFor(() -> prefs().getInt("abandoned_purchase_count", 0) == 1);
		app.waitForPage(app.content(), "Store error: Purchase: User canceled.");
		assertEquals(List.of("pro.yearly"), posted("appstore.purchase_begin"));
		assertEquals("[]", prefs().getString("subscriptions", "[]"));
		assertEquals(false, Environment.env.search("products.pro.is_active"));

		// A disabled and an unknown product both answer 404 before any purchase begins, so neither
		// posts purchase_begin nor raises the abandoned count.
		assertEquals(404, action("do_in_app_purchase", "product_id", "atlas.old.lifetime").getStatusCode());
		assertEquals(404, action("do_in_app_purchase", "product_id", "no.such.product").getStatusCode());
		// Gives any late message time to arrive before the counts are checked.
		AppRun.settle();
		assertEquals(1, posted("appstore.purchase_begin").size());
		assertEquals(1, prefs().getInt("abandoned_purchase_count", 0));
	}

	@Test
	public void storeDetailsAnswerForOneProductOrAll() throws Exception {
		app = AppRun.onFirstPage();
		JSONArray atlas = new JSONArray(action("get_store_details_for_product", "product", "atlas").getStringValue());
		assertEquals(2, atlas.size());
		assertEquals("atlas.lifetime", atlas.getJSONObject(0).getString("store_title"));
		assertEquals("Atlas for good", atlas.getJSONObject(0).getString("label"));
		assertEquals("inapp", atlas.getJSONObject(0).getString("type"));

		JSONObject all = new JSONObject(action("get_store_details_for_all_products").getStringValue());
		assertEquals("subs", all.getJSONArray("pro").getJSONObject(0).getString("type"));
		assertEquals(2, all.getJSONArray("atlas").size());
		// An unknown product answers an empty array rather than failing.
		assertEquals("[]", action("get_store_details_for_product", "product", "nothing").getStringValue());
	}

	@Test
	public void paidPurchasesStartSubscriptionsAndActivateTheirProducts() throws Exception {
		app = new AppRun(true);
		listen("subscription.start", "subscription.extend", "subscription.renew");
		openStore();
		assertEquals(false, Environment.env.search("products.pro.is_active"));
		assertEquals(false, Environment.env.search("products.atlas.is_active"));

		pay(app);
		action("do_in_app_purchase", "product_id", "pro.yearly", "source", "store");
		// The paid purchase ends on other threads, so the product's activation is waited for.
		AppRun.waitFor(() -> Boolean.TRUE.equals(Environment.env.search("products.pro.is_active")));
		assertEquals(List.of("pro.yearly"), posted("subscription.start"));
		assertTrue(prefs().getString("subscriptions", "").contains("\"product_id\":\"pro.yearly\""));

		// Bought again while active, the subscription is extended.
		action("do_in_app_purchase", "product_id", "pro.yearly", "source", "banner");
		// A second purchase of an active subscription posts extend, not start: the starts checked
		// below hold pro.yearly only once.
		AppRun.waitFor(() -> posted("subscription.extend").size() == 1);

		// A one-time product is active once owned, and leaves the store's list.
		action("do_in_app_purchase", "product_id", "atlas.lifetime");
		AppRun.waitFor(() -> Boolean.TRUE.equals(Environment.env.search("products.atlas.is_active")));
		// Once atlas.lifetime is owned, only atlas.old.lifetime stays in the product's details.
		JSONArray atlas = new JSONArray(action("get_store_details_for_product", "product", "atlas").getStringValue());
		assertEquals(1, atlas.size());
		assertEquals("atlas.old.lifetime", atlas.getJSONObject(0).getString("product_id"));
		// The inventory queried again still holds both purchases.
		assertEquals(true, Environment.env.search("products.pro.is_active"));
		assertEquals(true, Environment.env.search("products.atlas.is_active"));
		assertEquals(List.of("pro.yearly", "atlas.lifetime"), posted("subscription.start"));
		assertTrue(posted("subscription.renew").isEmpty());
	}

	@Test
	public void catalogueMissingAtLaunchIsTakenFromTheStorePageAndSellsItsProducts() throws Exception {
		// The content without the catalogue, which comes only after the launch asked for it.
		Path source = new File("../stubs/content").toPath(), content = tmp.newFolder().toPath();
		// Files.walk gives each folder before its files, so folders exist when their files are
		// copied; REPLACE_EXISTING lets the root folder be copied onto the temporary folder that
		// already exists.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!p.endsWith("store/products.json")) Files.copy(p, content.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The app starts with no server, so the launch fails and its dialog is dismissed with the
		// positive button once the server is up.
		app = new AppRun(false);
		app.server = new ContentServer(content.toFile(), AppRun.PORT, Utils.getShortName(), Utils.getProjectVersion()).start();
		AppRun.waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitForPage(app.content(), "First page");
		AppRun.settle();
		// The catalogue appears only after the first page has settled, so the launch could not
		// have read it and the store page must fetch it.
		Files.copy(source.resolve("store/products.json"), content.resolve("store/products.json"));

		openStore();
		pay(app);
		action("do_in_app_purchase", "product_id", "pro.yearly");
		AppRun.waitFor(() -> Boolean.TRUE.equals(Environment.env.search("products.pro.is_active")));
	}

	@Test
	@Config(qualifiers = "h1600dp")
	public void discountShowsInAdSlotsAndItsPopupOncePerLaunch() throws Exception {
		// A user whose pro has lapsed is offered the winter price.
		Environment.env.put("products", Utils.json("pro", Utils.json("had_active", true, "is_active", false)));
		// The lapsed pro is put before the app starts, so the launch already offers the discount.
		app = new AppRun(true);
		listen("appstore.discount_banner.view");
		app.waitForPage(app.modal(), "Winter offer");
		assertEquals("pro.yearly.winter", Environment.env.search("appstore_discount_product.product_id"));
		assertEquals(1, prefs().getInt("discount_popup_views", 0));
		// Back closes the popup shown in the modal frame.
		app.activity.onBackPressed();
		AppRun.waitFor(() -> app.page(app.modal(), "Winter offer") == null);

		// The ad slot of the article leads page gets the banner from the store, the app's ad handler.
		assertSame(app.controllers().get("appstore"), app.activity.getManager().getAdHandler());
		app.activity.getManager().handleUrl(BASE + "/leads/news.leads.json");
		AppRun.waitFor(() -> adSlot() != null);
		app.waitForPage(adSlot(), "Pro for a year, winter price: $0.99");
		AppRun.settle();
		// The slot opens to the catalogue's discount_banner_height and the config's 5dpx paddings.
		assertEquals(Utils.dp2px(70), adSlot().getHeight());
		assertEquals(List.of("pro.yearly.winter"), posted("appstore.discount_banner.view"));
		assertEquals(1, prefs().getInt("discount_banner_views", 0));

		// New details in the same launch open no second popup; the next launch opens it again.
		action("get_store_details_for_all_products");
		AppRun.settle();
		assertNull(app.page(app.modal(), "Winter offer"));
		// Stopping and restarting the activity counts as a new launch, so the popup opens again
		// and its view count reaches 2.
		app.controller.pause().stop();
		app.controller.restart().start().resume();
		app.waitForPage(app.modal(), "Winter offer");
		assertEquals(2, prefs().getInt("discount_popup_views", 0));
	}

	/** The ad slot shown in the article leads list, or null. */
	private AdContainer adSlot() {
		// Only rows currently laid out are children, so this is null until the list exists and
		// while the ad row is off screen.
		ListView list = app.content().findViewById(com.ralnotor.troposphere.articleleads.R.id.articles);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof AdContainer) return (AdContainer) list.getChildAt(i);
		}
		return null;
	}
}
