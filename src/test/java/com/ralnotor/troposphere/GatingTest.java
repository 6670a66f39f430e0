package com.ralnotor.troposphere;

import static org.junit.Assert.*;

import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pages behind gaters, the gating modal and the gater check, in the running app. */
@RunWith(RobolectricTestRunner.class)
public class GatingTest {
	private static final String ADDONS = AppStoreTest.BASE + "/store/addons.appstore.json";
	private AppRun app;

	@Before
	public void setUp() {
		Environment.env = new Environment();
	}

	@After
	public void tearDown() throws Exception {
		AppStoreTest.close(app);
	}

	/** Pays for a year of pro on the store page the fail page links to, the billing client set to paid. */
	private void buyPro() throws Exception {
		// The store answers each page's details request on a thread of its own, and a late answer for the add-ons
		// page would replace the store page's: all are in before the store page asks.
		AppRun.settle();
		AppRun.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith("com.ralnotor.troposphere.utils.iab.GooglePlayStore$")));
		AppRun.settle();
		AppRun.tap(app.waitForPage(app.modal(), "For Pro subscribers"), "../store/store.appstore.json");
		app.waitForPage(app.content(), "Pro for a year");
		AppStoreTest.pay(app);
		AppStoreTest.action("do_in_app_purchase", "product_id", "pro.yearly");
		AppRun.waitFor(() -> Boolean.TRUE.equals(Environment.env.search("products.pro.is_active")));
	}

	@Test
	public void gatedPageGoesToTheFailPageUnlessTheCriteriaAreMet() throws Exception {
		app = AppRun.onFirstPage();
		// A page without metadata names no gater.
		app.activity.getManager().handleUrl(AppStoreTest.BASE + "/store/store.appstore.json");
		app.waitForPage(app.content(), "Pro for a year");

		app.activity.getManager().handleUrl(ADDONS);
		app.waitForPage(app.modal(), "For Pro subscribers");

		buyPro();
		app.activity.getManager().handleUrl(ADDONS);
		app.waitForPage(app.content(), "Atlas for good");
		AppRun.settle();
		assertNull(app.page(app.modal(), "For Pro subscribers"));
	}

	@Test
	public void failPageShowsItsTemplateInTheModalAndBackLeavesIt() throws Exception {
		app = AppRun.onFirstPage();
		app.activity.getManager().handleUrl(ADDONS);
		app.waitForPage(app.modal(), "This page comes with Pro.");
		app.activity.onBackPressed();
		AppRun.settle();
		assertNull(app.page(app.modal(), "For Pro subscribers"));
		// The gated page is gone from the history: back shows the page before it.
		app.waitForPage(app.content(), "First page");
		assertNull(app.page(app.content(), "Atlas for good"));
	}

	@Test
	public void gaterCheckAnswersAsTheCriteriaSay() throws Exception {
		app = AppRun.onFirstPage();
		String check = Utils.createActionUrl("gating", "gater_check");
		// Before any page that names a gater, and on the first page, which names none.
		assertEquals(200, AppRun.answer(check).getStatusCode());

		app.activity.getManager().handleUrl(ADDONS);
		app.waitForPage(app.modal(), "For Pro subscribers");
		assertEquals(403, AppRun.answer(check).getStatusCode());
		buyPro();
		app.activity.getManager().handleUrl(ADDONS);
		app.waitForPage(app.content(), "Atlas for good");
		assertEquals(200, AppRun.answer(check).getStatusCode());
	}
}
