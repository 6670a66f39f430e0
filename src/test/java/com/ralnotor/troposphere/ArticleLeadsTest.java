/*
 * Opens the leads feed in the running app and checks the articles ListView's rows (titles, badges,
 * thumbnails, the ad slot), pull to refresh, topic filtering, the menu badge and the tablet
 * layouts. open starts the app only if the test has not, waits for the first page, then loads the
 * feed and waits for an adapter; tests that must set the ad handler, environment values or
 * observers first do so before calling open. Environment.env is not renewed here, so tearDown
 * removes the keys these tests set. The tall screen lets every row be laid out, so getChildAt(i)
 * reaches each one.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.articleleads.R;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AdContainer;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The news list of the article leads page, on the sample feed leads/news.leads.json. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ArticleLeadsTest {
	private static final String FEED = "http://127.0.0.1:8642/leads/news.leads.json";
	private AppRun app;
	private final List<NotificationCenter.AppMessage> badges = new ArrayList<>();

	@After
	public void tearDown() {
		NotificationCenter.removeObserver(this);
		// Undoes the topic selection and the personalizing switch tests set, which would otherwise
		// filter later tests' lists.
		Environment.env.remove("topic_groups");
		Environment.env.put("persist.article_leads.disable_personalizing", false);
		if (app != null) app.close();
	}

	public void onBadge(NotificationCenter.AppMessage message) {
		badges.add(message);
	}

	private ListView open() throws Exception {
		// Reuses an app a test started itself, so its setup made before open is kept.
		if (app == null) app = new AppRun(true);
		app.waitForPage(app.content(), "First page");
		app.activity.getManager().handleUrl(FEED);
		AppRun.waitFor(() -> list() != null && list().getAdapter() != null);
		// Lets the rows bind and lay out after the adapter is set.
		AppRun.settle();
		return list();
	}

	private ListView list() {
		return app.content().findViewById(R.id.articles);
	}

	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		// A hidden field gives null, so the asserts tell a hidden field from an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void listShowsEachArticleWithItsBadgeAndOpensItsLink() throws Exception {
		ListView list = open();
		View storm = list.getChildAt(0);
		assertEquals("Storm season opens early", text(storm, R.id.title));
		assertEquals("17 Dec 2026", text(storm, R.id.date));
		assertEquals("A. Rivera", text(storm, R.id.author));
		assertEquals("Weather", text(storm, R.id.category));
		assertEquals("just now", text(storm, R.id.badge));
		ImageView thumbnail = storm.findViewById(R.id.image);
		// The thumbnail loads after the row is bound, so it is waited for.
		AppRun.waitFor(() -> thumbnail.getDrawable() != null);
		assertEquals("30 minutes ago", text(list.getChildAt(1), R.id.badge));
		// The ad slot after two leads stays empty while no store hands out banners.
		assertEquals(0, ((AdContainer) list.getChildAt(2)).getChildCount());
		View clinic = list.getChildAt(3);
		assertEquals("2 hours ago", text(clinic, R.id.badge));
		// A lead with no thumbnail hides the whole image container.
		assertEquals(View.GONE, clinic.findViewById(R.id.image_container).getVisibility());
		View budget = list.getChildAt(4);
		assertEquals("2 days ago", text(budget, R.id.badge));
		assertNull(text(budget, R.id.author));
		View library = list.getChildAt(5);
		assertEquals("Library turns 100", text(library, R.id.title));
		assertNull(text(library, R.id.badge));
		assertNull(text(library, R.id.category));

		storm.performClick();
		// Tapping a row opens its article page in the content container.
		app.waitForPage(app.content(), "<h1>Storm season opens early</h1>");

		// Back on the list, the visit was stored: nothing is newer than it any more.
		app.activity.onBackPressed();
		AppRun.waitFor(() -> list() != null && list().getChildCount() > 0);
		AppRun.settle();
		assertNull(text(list().getChildAt(0), R.id.badge));
	}

	@Test
	public void rowWhoseThumbnailFailedShowsTheThumbnailOfItsNextArticle() throws Exception {
		ListView list = open();
		// Changes the first article's image in the adapter's own data, then rebinds the row to
		// load it.
		JSONObject storm = ((JSONArray) AppRun.field(list.getAdapter(), "articles")).getJSONObject(0);
		ImageView thumbnail = list.getChildAt(0).findViewById(R.id.image);
		storm.put("Image", "missing.png");
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		// A failed image hides the thumbnail.
		AppRun.waitFor(() -> thumbnail.getVisibility() == View.GONE);
		storm.put("Image", "market.png");
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		AppRun.waitFor(() -> thumbnail.getDrawable() != null);
		// A working image shows again in the same ImageView, which the rebind kept.
		assertSame(thumbnail, list.getChildAt(0).findViewById(R.id.image));
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
	}

	@Test
	@Config(qualifiers = "+land")
	public void phoneInLandscapeShowsEachArticleInItsOwnRow() throws Exception {
		ListView list = open();
		// Six rows, one per entry, and the second row holds the second article.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Markets steady after rate decision", text(list.getChildAt(1), R.id.title));
	}

	@Test
	public void adSlotShowsTheBannerTheAdHandlerGivesForItsPosition() throws Exception {
		List<JSONObject> asked = new ArrayList<>();
		app = new AppRun(true);
		AppRun.waitFor(() -> app.activity.getManager() != null);
		// The handler is set once the manager exists but before the feed loads, so the slot asks
		// it.
		app.activity.getManager().setAdHandler(new AdHandler<AdViewWrapper<TextView>>() {
			@Override
			public AdViewWrapper<TextView> getAdView(JSONObject address, AdLoadListener listener, int width) {
				asked.add(address);
				TextView banner = new TextView(app.activity);
				banner.setText("Banner " + width);
				return new AdViewWrapper<>(banner);
			}

			@Override
			public AdViewSize getBigAdSize() {
				return null;
			}
		});
		ListView list = open();
		AdContainer slot = (AdContainer) list.getChildAt(2);
		// The width the slot passed is in the banner's text: 300.
		assertEquals("Banner 300", ((TextView) slot.getChildAt(0)).getText().toString());
		// One slot asks once, with its unit and position.
		assertEquals(1, asked.size());
		assertEquals("news_leads", asked.get(0).get("unit"));
		assertEquals(301, asked.get(0).get("pos"));
	}

	@Test
	public void pullToRefreshRevalidatesKeepsAnUnchangedListAndReportsOffline() throws Exception {
		ListView list = open();
		Object adapter = list.getAdapter();
		SwipeRefreshLayout swipe = app.content().findViewById(R.id.swipe_refresh_layout);
		// The swipe layout's context is the listener, so its refresh is called directly as a pull
		// would.
		SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) swipe.getContext();
		pull.onRefresh();
		assertTrue(swipe.isRefreshing());
		AppRun.waitFor(() -> !swipe.isRefreshing());
		// The refresh revalidates: the feed is asked with its ETag and the top bar template with
		// its date.
		String etag = app.server.lastRequests.get("/leads/news.leads.json").getFirst("If-None-Match");
		assertNotNull(etag);
		assertNotNull(app.server.lastRequests.get("/leads/top_bar.mustache").getFirst("If-Modified-Since"));
		// The same adapter is still in place after the refresh.
		assertSame(adapter, list.getAdapter());

		ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app counts as offline; the refresh ends and the HUD says so.
		shadowOf(cm).setActiveNetworkInfo(null);
		pull.onRefresh();
		assertTrue(swipe.isRefreshing());
		TextView hud = app.activity.findViewById(com.ralnotor.troposphere.R.id.hud);
		AppRun.waitFor(() -> !swipe.isRefreshing() && hud.getVisibility() == View.VISIBLE);
		assertEquals("No internet connection", hud.getText().toString());
	}

	@Test
	public void topBarRendersAndPersonalizingFiltersBySelectedTopicsUnlessDisabled() throws Exception {
		JSONArray selection = new JSONArray();
		selection.add("business");
		// Selecting only "business" leaves the two leads of that topic.
		Environment.env.put("topic_groups", Utils.json("selection_list", selection));
		ListView list = open();
		assertTrue(AppRun.html(app.content().findViewById(R.id.navbar)).contains("<h3>Latest news</h3>"));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Markets steady after rate decision", text(list.getChildAt(0), R.id.title));
		assertEquals("City council approves budget", text(list.getChildAt(1), R.id.title));

		// With personalizing disabled, the reload action lists all six entries again, in the same
		// ListView.
		Environment.env.put("persist.article_leads.disable_personalizing", true);
		app.activity.getManager().handleUrl(Utils.createActionUrl("articleleads", "reload"));
		AppRun.waitFor(() -> list.getAdapter().getCount() == 6);
	}

	@Test
	public void reloadFromASettingsPageOverTheListShowsTheNewSelectionOnceItCloses() throws Exception {
		JSONArray selection = new JSONArray();
		selection.add("business");
		Environment.env.put("topic_groups", Utils.json("selection_list", selection));
		assertEquals(2, open().getAdapter().getCount());
		app.activity.getManager().handleUrl(app.server.base() + "/leads/settings.html?transition="
				+ Utils.encode("{\"animation\":\"cover\",\"direction\":\"bottom\",\"modal\":true}"));
		HtmlView settings = app.waitForPage(app.modal(), "News settings");
		Environment.env.put("persist.article_leads.disable_personalizing", true);
		// The reload link is tapped while the settings page covers the list.
		AppRun.tap(settings, "http://troposphere/action/articleleads/reload");
		AppRun.settle();
		// Closing the settings page shows the list with the new selection.
		app.activity.onBackPressed();
		AppRun.waitFor(() -> list() != null && list().getAdapter() != null && list().getAdapter().getCount() == 6);
	}

	@Test
	public void menuBadgeCountsNewStoriesAndBadgesClearAfterTheTimeout() throws Exception {
		// Registered before the app starts, so the launch's badge message is not missed.
		NotificationCenter.addObserver(this, "basement_menu.set_badge", "onBadge");
		app = new AppRun(true);
		// At launch the menu badge counts four new stories; opening the list clears it and the
		// stored items to badge.
		AppRun.waitFor(() -> hasBadge("4"));
		ListView list = open();
		assertTrue(hasBadge(""));
		assertEquals("", Environment.env.search("persist.article_leads.items_to_badge.news"));
		assertEquals("just now", text(list.getChildAt(0), R.id.badge));

		// 21 seconds of main looper time pass the badges' timeout, so the rows lose them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		AppRun.settle();
		assertNull(text(list().getChildAt(0), R.id.badge));
		assertNull(text(list().getChildAt(1), R.id.badge));
	}

	private boolean hasBadge(String text) {
		for (NotificationCenter.AppMessage m : badges) {
			if ("news".equals(m.extra.get("item_name")) && text.equals(m.extra.get("text"))) return true;
		}
		return false;
	}

	@Test
	@Config(qualifiers = "sw800dp-w800dp-h1600dp-port")
	public void tabletLandscapeSharesRowsRebuiltOnRotation() throws Exception {
		ListView list = open();
		assertEquals("Storm season opens early", text(list.getChildAt(0), R.id.title));
		assertEquals("Forecasters expect a busy winter.", text(list.getChildAt(0), R.id.description));
		assertNull(list.getChildAt(0).findViewById(R.id.second_article));

		// In landscape the rows pair two articles: four rows in all, and the last one's second
		// half stays invisible.
		RuntimeEnvironment.setQualifiers("+land");
		app.controller.configurationChange();
		AppRun.settle();
		assertEquals(4, list.getAdapter().getCount());
		View row = list().getChildAt(0);
		assertEquals("Storm season opens early", text(row, R.id.title));
		assertEquals("Markets steady after rate decision", text(row, R.id.title2));
		assertEquals("Library turns 100", text(list().getChildAt(3), R.id.title));
		assertEquals(View.INVISIBLE, list().getChildAt(3).findViewById(R.id.second_article).getVisibility());
	}
}
