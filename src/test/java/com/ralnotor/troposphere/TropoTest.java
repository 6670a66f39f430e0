/*
 * Runs the app and opens Tropo grid definitions from the served content, checking how a TropoView
 * lays out and fills its named columns, routes target links, refreshes, answers tropo actions and
 * is cached. Helpers open a grid url and wait for its text, reach a column's HtmlView by
 * jump-target name, and send tropo actions through the manager's url handler. Each test uses one
 * AppRun, which tearDown closes.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.tropo.TropoView;

import org.jsonmap.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The Tropo grid (tropo/*.tropo.json in the sample content) in the running app. */
@RunWith(RobolectricTestRunner.class)
public class TropoTest {
	private AppRun app;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	/** Opens the grid page and waits for a column showing text (for any grid, when text is null). */
	private TropoView open(String page, String text) throws Exception {
		// Reuses the running app, so one test can open several grids in turn.
		if (app == null) app = AppRun.onFirstPage();
		app.activity.getManager().handleUrl(app.server.base() + "/tropo/" + page);
		if (text == null) AppRun.waitFor(() -> AppRun.find(app.content(), TropoView.class, v -> true) != null);
		else app.waitForPage(app.content(), text);
		AppRun.settle();
		return AppRun.find(app.content(), TropoView.class, v -> true);
	}

	private static HtmlView col(TropoView grid, String name) {
		return grid.getJumpTarget(name).getHtmlView();
	}

	private void action(String action, Object... params) {
		app.activity.getManager().handleUrl(Utils.createActionUrl("tropo", action, params));
		AppRun.settle();
	}

	@Test
	public void gridLaysOutItsColumnsAndRendersTheirContent() throws Exception {
		TropoView grid = open("grid.tropo.json", "Welcome to the grid");
		assertTrue(AppRun.html(col(grid, "menu")).contains("<h3>Menu</h3>"));
		assertTrue(AppRun.html(col(grid, "news")).contains("<h3>Latest news</h3><ul><li>Rain on Monday</li><li>Sun on Tuesday</li></ul>"));
		assertEquals(app.server.base() + "/tropo/welcome.html", col(grid, "main").getBaseUrl());

		// With 8 dp side padding, 4 dp top padding and 60 dp rows, news starts right of the 100 dp
		// menu and takes the rest of the first row, while main spans the second row and all
		// remaining height.
		int w = grid.getWidth(), h = grid.getHeight(), pl = Utils.dp2px(8), pt = Utils.dp2px(4), row = Utils.dp2px(60);
		View menu = grid.getJumpTarget("menu").getView(), news = grid.getJumpTarget("news").getView(), main = grid.getJumpTarget("main").getView();
		// Robolectric places no WebView, so the bare menu column shows its measured size only.
		assertArrayEquals(new int[] {Utils.dp2px(100), row}, new int[] {menu.getMeasuredWidth(), menu.getMeasuredHeight()});
		assertArrayEquals(new int[] {pl + Utils.dp2px(100), pt, w - 2 * pl - Utils.dp2px(100), row}, new int[] {news.getLeft(), news.getTop(), news.getWidth(), news.getHeight()});
		assertArrayEquals(new int[] {pl, pt + row, w - 2 * pl, h - pt - row}, new int[] {main.getLeft(), main.getTop(), main.getWidth(), main.getHeight()});

		// The main column's loading indicator stays until its page has loaded.
		ProgressBar progress = (ProgressBar) ((FrameLoadingIndicator) main).getChildAt(0);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Robolectric loads no page, so the test fires the finish callback itself.
		shadowOf(col(grid, "main")).getWebViewClient().onPageFinished(col(grid, "main"), "about:blank");
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void targetLinksLoadIntoTheirColumnWhichKeepsItsUrlAndScrollOnReturn() throws Exception {
		TropoView grid = open("grid.tropo.json", "Welcome to the grid");
		// The menu link targets the main column, so the story loads there and the grid stays.
		AppRun.tap(col(grid, "menu"), "story.html");
		app.waitForPage(app.content(), "The story");
		assertSame(col(grid, "main"), app.page(app.content(), "The story"));
		assertEquals(app.server.base() + "/tropo/story.html", col(grid, "main").getBaseUrl());
		col(grid, "main").scrollTo(0, 150);

		app.activity.getManager().handleUrl(app.server.base() + "/pages/second.html");
		app.waitForPage(app.content(), "Second page");
		app.activity.onBackPressed();
		app.waitForPage(app.content(), "The story");
		AppRun.settle();
		TropoView back = AppRun.find(app.content(), TropoView.class, v -> true);
		// Back builds a new grid, but its main column shows the story again and gets the 150 px
		// scroll back once the page finishes.
		assertNotSame(grid, back);
		HtmlView main = col(back, "main");
		assertSame(main, app.page(app.content(), "The story"));
		assertTrue(AppRun.html(col(back, "menu")).contains("Menu"));
		shadowOf(main).getWebViewClient().onPageFinished(main, main.getBaseUrl());
		assertEquals(150, main.getScrollY());
	}

	@Test
	public void pullToRefreshRevalidatesTheColumnOrShowsNoInternet() throws Exception {
		TropoView grid = open("grid.tropo.json", "Welcome to the grid");
		SwipeRefreshLayout pull = (SwipeRefreshLayout) col(grid, "main").getParent();
		// SwipeRefreshLayout has no getter for its listener, so it is read by reflection to
		// trigger a refresh without a gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		SwipeRefreshLayout.OnRefreshListener onRefresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(pull);

		app.server.requests.clear();
		onRefresh.onRefresh();
		assertTrue(pull.isRefreshing());
		AppRun.waitFor(() -> !pull.isRefreshing());
		// The request log shows that the main column was revalidated and answered 304, and its
		// content stays.
		assertTrue(app.server.requests.toString(), app.server.requests.contains("/tropo/welcome.html max-age=30 304"));
		assertTrue(AppRun.html(col(grid, "main")).contains("Welcome to the grid"));

		ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the refresh stops with the HUD message and sends no request.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.server.requests.clear();
		onRefresh.onRefresh();
		assertTrue(pull.isRefreshing());
		TextView hud = app.activity.findViewById(R.id.hud);
		AppRun.waitFor(() -> hud.getVisibility() == View.VISIBLE);
		assertFalse(pull.isRefreshing());
		assertEquals("No internet connection", hud.getText().toString());
		assertTrue(app.server.requests.isEmpty());
	}

	@Test
	public void actionsRerenderColumnsRunScriptAndDropTheCachedGrid() throws Exception {
		TropoView grid = open("grid.tropo.json", "Welcome to the grid");
		col(grid, "menu").loadDataWithBaseUrl(null, "stale");
		col(grid, "news").loadDataWithBaseUrl(null, "stale");
		JSONArray names = new JSONArray();
		names.add("news");
		// Only the named column rerenders; without names, every column does.
		action("refresh_subviews", "names", names);
		assertEquals("stale", AppRun.html(col(grid, "menu")));
		assertTrue(AppRun.html(col(grid, "news")).contains("Rain on Monday"));
		action("refresh_subviews");
		assertTrue(AppRun.html(col(grid, "menu")).contains("Menu"));

		action("main/call_js", "js", "document.title");
		assertEquals("javascript:document.title", shadowOf(col(grid, "main")).getLastLoadedUrl());
		// call_js aimed at a column that doesn't exist changes nothing on main.
		action("nobody/call_js", "js", "x");
		assertEquals("javascript:document.title", shadowOf(col(grid, "main")).getLastLoadedUrl());

		assertCachedUntilInvalidated("cached.tropo.json", "Still here");
	}

	@Test
	public void cachedGridShownAgainRendersWithTheDataItFetched() throws Exception {
		assertCachedUntilInvalidated("crew.tropo.json", "Crew: Morag;Tam;");
	}

	/** A grid with view caching is shown again as it was, until the cache is invalidated. */
	private void assertCachedUntilInvalidated(String page, String text) throws Exception {
		// Leaving for another grid and coming back gives the same TropoView until
		// invalidate_cache, after which a new one is built.
		TropoView cached = open(page, text);
		open("grid.tropo.json", "Welcome");
		assertSame(cached, open(page, text));
		action("invalidate_cache");
		open("grid.tropo.json", "Welcome");
		assertNotSame(cached, open(page, text));
	}

	@Test
	public void gridWithoutRowsIsLaidOutEmpty() throws Exception {
		// A null text waits for any grid, since an empty grid shows no text.
		TropoView grid = open("empty.tropo.json", null);
		assertEquals(app.content().getWidth(), grid.getWidth());
		assertEquals(0, grid.getChildCount());
	}

	@Test
	public void failedColumnsShowTheirErrorAndTheRestRenders() throws Exception {
		TropoView grid = open("cached.tropo.json", "Still here");
		// Both columns show the not-found page while the grid still renders its other text.
		assertTrue(AppRun.html(col(grid, "a")).contains("The page was not found."));
		assertTrue(AppRun.html(col(grid, "b")).contains("The page was not found."));
	}
}
