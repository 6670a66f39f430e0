/*
 * Runs the app under Robolectric and checks back navigation, the cache fallback when the server
 * stops, action URLs and localstorage URLs. Each test starts the app with AppRun.onFirstPage or
 * new AppRun(true) and checks the result through the activity, the content's HTML pages or
 * WebCache; tearDown closes the app when one was started.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** History, action URLs and the cache rules the pages rest on, in the running app. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	private AppRun app;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	@Test
	public void backOnTheFirstPageLeavesTheApp() throws Exception {
		app = AppRun.onFirstPage();
		app.activity.onBackPressed();
		// Nothing lies under the first page in the history, so back finishes the activity.
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void backFromTheErrorPageShowsThePageUnderIt() throws Exception {
		app = new AppRun(true);
		AppRun.tap(app.waitForPage(app.content(), "First page"), "missing.html");
		app.waitForPage(app.content(), "Error 404");
		app.activity.onBackPressed();
		app.waitForPage(app.content(), "First page");
		// The error page sits in the history like a page, so back returns to First page and the
		// app stays open.
		assertFalse(app.activity.isFinishing());
	}

	@Test
	public void pageSeenBeforeIsServedFromTheCacheWhenTheServerIsGone() throws Exception {
		app = new AppRun(true);
		HtmlView first = app.waitForPage(app.content(), "First page");
		// Stopped only after First page has loaded, so second.html cannot be fetched and the error
		// text appears.
		app.server.stop();
		AppRun.tap(first, "second.html");
		app.waitForPage(app.content(), "could not be loaded");
		app.activity.onBackPressed();
		// First page still shows after back, although the server is gone.
		app.waitForPage(app.content(), "First page");
	}

	@Test
	public void actionUrlsReachTheNamedControllerOrAnswerNotFound() throws Exception {
		app = AppRun.onFirstPage();
		List<CacheResponse> failed = new ArrayList<>();
		WebCache.AsyncRequestAdapter listener = new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFailed(CacheResponse response) {
				failed.add(response);
			}
		};
		// An unknown action on a known controller and an unknown controller both fail with 404 and
		// reach requestFailed.
		new CacheRequest(Utils.createActionUrl("html", "no_such_action"), listener).execute();
		new CacheRequest(Utils.createActionUrl("nobody", "anything"), listener).execute();
		// The two requests run asynchronously, so the test waits for both failures before reading
		// the codes.
		AppRun.waitFor(() -> failed.size() == 2);
		assertEquals(404, failed.get(0).getStatusCode());
		assertEquals(404, failed.get(1).getStatusCode());

		// Parameters after the controller and action names are passed as key and value pairs; here
		// the HUD text is "Saved".
		app.activity.getManager().handleUrl(Utils.createActionUrl("hud", "show", "text", "Saved"));
		TextView hud = app.activity.findViewById(R.id.hud);
		AppRun.waitFor(() -> hud.getVisibility() == View.VISIBLE);
		assertEquals("Saved", hud.getText().toString());
	}

	@Test
	public void localstorageUrlsAreKeptInAppStorage() throws Exception {
		app = new AppRun(true);
		String url = "http://localstorage/user/notes.json";
		// Answers 404 before anything is stored under the URL.
		assertEquals(404, WebCache.getInstance().get(url).getStatusCode());
		Localstorage.put(url, "{\"a\": 1}".getBytes(StandardCharsets.UTF_8));
		CacheResponse response = WebCache.getInstance().get(url);
		assertEquals(200, response.getStatusCode());
		// The stored bytes come back as a JSON object with the same value.
		assertEquals(1, response.getJSONResources().optInt("a"));
	}
}
