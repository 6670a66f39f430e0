/*
 * Drives the bookmarks feature of the running app under Robolectric. Each test opens the app on
 * its first page through start, then sends bookmark notifications with post or bookmarks action
 * URLs with action. It then checks the HUD text and icon, the is_bookmarked environment flag and
 * the JSON array kept under STORE in local storage. stored and urls read that array back raw, so
 * assertions compare exact JSON text, including key order and newest-first entry order.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Bookmarking pages, the bookmarks list page and the bookmark URL conversion, in the running app. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
	/**
	 * Local storage key holding all bookmarks as one JSON array; versionChangeConvertsTheSavedUrls
	 * seeds it before the app starts, and stored reads it back.
	 */
	private static final String STORE = "http://localstorage/user/bookmarks";
	/**
	 * Set by start; it stays null when a test fails before starting, which tearDown checks for.
	 */
	private AppRun app;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	@Test
	public void addsTheCurrentPageOnceWithItsTitle() throws Exception {
		start();
		// The first add bookmarks the page the app opened on, so the HUD, its icon and the
		// is_bookmarked flag all change.
		post("bookmark.add", new JSONObject());
		assertEquals("Bookmark added", hud());
		assertEquals(R.drawable.add_bookmark, hudImage());
		assertEquals(Boolean.TRUE, Environment.env.get("is_bookmarked"));
		// A second add of the same page must leave one entry in the store and queue a single
		// bookmark for sending.
		post("bookmark.add", new JSONObject());
		assertEquals("[{\"url\":\"first.html\",\"title\":\"First page\",\"version\":\"2.4\"}]", stored().toString());
		assertEquals(1, ((List<?>) DeviceDataManager.getInstance().getToSend().get("bookmarks")).size());

		// bookmark_name goes before title; without either the config's default title is used.
		String pages = app.server.base() + "/pages/";
		// change_url retargets the current bookmark URL and meta, and is_bookmarked is recomputed
		// for it: false here, since second.html is not saved yet.
		post("bookmark.change_url", Utils.json("bookmark_url", pages + "second.html", "meta", Utils.json("title", "T", "bookmark_name", "Named")));
		assertEquals(Boolean.FALSE, Environment.env.get("is_bookmarked"));
		action("add");
		post("bookmark.change_url", Utils.json("bookmark_url", pages + "third.html", "meta", new JSONObject()));
		// The HUD text is cleared first, so the empty check below can tell a silent add from the
		// text left by the earlier add.
		hudView().setText("");
		action("add", "silent", true, "source", "menu", "data_url", "third.json");
		assertEquals("", hud());
		// New entries go to the front, URLs are stored relative to the pages folder, and the extra
		// data_url param is kept on its entry while silent and source are not.
		assertEquals("[{\"data_url\":\"third.json\",\"url\":\"third.html\",\"title\":\"Untitled page\",\"version\":\"2.4\"},"
				+ "{\"url\":\"second.html\",\"title\":\"Named\",\"version\":\"2.4\"},"
				+ "{\"url\":\"first.html\",\"title\":\"First page\",\"version\":\"2.4\"}]", stored().toString());

		// Coming back to a bookmarked page sets is_bookmarked again.
		app.activity.getManager().handleUrl(pages + "second.html");
		app.waitForPage(app.content(), "Second page");
		assertEquals(Boolean.TRUE, Environment.env.get("is_bookmarked"));
	}

	@Test
	public void deletesAndTogglesTheCurrentPage() throws Exception {
		start();
		action("add");
		action("add", "url", "second.html", "title", "Second page");
		// A delete with no params removes the current page, first.html, and leaves the separately
		// added second.html.
		post("bookmark.delete", new JSONObject());
		assertEquals("Bookmark removed", hud());
		assertEquals(R.drawable.delete_bookmark, hudImage());
		assertEquals(Boolean.FALSE, Environment.env.get("is_bookmarked"));
		assertEquals("[\"second.html\"]", urls());

		// toggle adds the current page when it is absent and removes it when present; the re-added
		// entry goes to the front again.
		action("toggle");
		assertEquals("Bookmark added", hud());
		assertEquals("[\"first.html\",\"second.html\"]", urls());
		assertEquals(Boolean.TRUE, Environment.env.get("is_bookmarked"));
		action("toggle");
		assertEquals("[\"second.html\"]", urls());
		assertEquals(Boolean.FALSE, Environment.env.get("is_bookmarked"));

		// A silent delete of another page: no HUD, and the current page stays as it was.
		action("add");
		hudView().setText("");
		action("delete", "url", "second.html", "silent", true);
		assertEquals("", hud());
		assertEquals("[\"first.html\"]", urls());
		assertEquals(Boolean.TRUE, Environment.env.get("is_bookmarked"));
	}

	@Test
	public void listPageRendersTheSavedBookmarks() throws Exception {
		start();
		String list = app.server.base() + "/bookmarks/list.bookmarks.json";
		// With an empty store the list page shows its empty text, and in the main content its
		// navbar is hidden.
		app.activity.getManager().handleUrl(list);
		app.waitForPage(app.content(), "No bookmarks yet");
		assertEquals(View.GONE, app.content().findViewById(R.id.navbar).getVisibility());

		// Back returns to the first page, so the add actions below bookmark it as the current
		// page.
		app.activity.onBackPressed();
		app.waitForPage(app.content(), "First page");
		action("add", "data_url", "first-summary.json");
		action("add", "url", "second.html", "title", "Second page");
		// The transition JSON is URL-encoded into one query parameter and opens the same list as a
		// modal sliding in from the bottom.
		app.activity.getManager().handleUrl(list + "?transition=" + Utils.encode("{\"animation\":\"cover\",\"direction\":\"bottom\",\"modal\":true}"));
		String html = AppRun.html(app.waitForPage(app.modal(), "Where the sample starts"));
		// Links are absolute, built from the server base and the stored relative URL.
		assertTrue(html, html.contains("<a href=\"" + app.server.base() + "/pages/second.html\">Second page</a>"));
		assertFalse(html.contains("No bookmarks yet"));
		View navbar = app.modal().findViewById(R.id.navbar);
		assertEquals(View.VISIBLE, navbar.getVisibility());
		// The navbar background image arrives later, so the test polls until it is a bitmap.
		AppRun.waitFor(() -> navbar.getBackground() instanceof BitmapDrawable);

		// Deleting through the notification while the list shows renders it again.
		post("bookmark.change_url", Utils.json("bookmark_url", app.server.base() + "/pages/second.html", "meta", new JSONObject()));
		post("bookmark.delete", new JSONObject());
		assertFalse(AppRun.html(app.page(app.modal(), "Where the sample starts")).contains("Second page"));

		// Done dismisses the modal; settle lets the close finish before modal mode is checked.
		app.modal().findViewById(R.id.done_button).performClick();
		AppRun.settle();
		assertFalse(app.activity.getManager().getLayoutManager().isModalMode());
	}

	@Test
	public void versionChangeConvertsTheSavedUrls() throws Exception {
		// Seeds four entries before start: versions 1.9 and 1.2, one with no version, and 2.0, so
		// the startup conversion meets each case.
		Localstorage.put(STORE, ("[{\"url\":\"old.html\",\"version\":\"1.9\"},{\"url\":\"b.html\",\"version\":\"1.2\"},"
				+ "{\"url\":\"c.html\"},{\"url\":\"old.html\",\"version\":\"2.0\"}]").getBytes());
		start();
		// The conversion runs after start with no signal, so the test polls until the store holds
		// the current version.
		AppRun.waitFor(() -> stored().toString().contains("2.4"));
		// An exact version key wins, else the nearest higher one (1.9 is below 1.10); no key above
		// 2.0 leaves that URL as it was.
		assertEquals("[\"second.html\",\"first.html\",\"c.html\",\"old.html\"]", urls());
		assertFalse(stored().toString().contains("\"1."));
		// The version converted to is recorded under bookmarks_version in the bookmarks shared
		// preferences.
		assertEquals("2.4", app.activity.getSharedPreferences("bookmarks", 0).getString("bookmarks_version", null));

		// The list page in the same run lists the converted URLs.
		app.activity.getManager().handleUrl(app.server.base() + "/bookmarks/list.bookmarks.json");
		String html = AppRun.html(app.waitForPage(app.content(), "id=\"bookmarks\""));
		assertTrue(html, html.contains("href=\"" + app.server.base() + "/pages/second.html\""));
		// b.html was rewritten by the conversion, so the list must not link it.
		assertFalse(html, html.contains("/pages/b.html"));
	}

	private void start() throws Exception {
		app = AppRun.onFirstPage();
		AppRun.settle();
	}

	/** Posts a notification, as the app's pages and controllers do. */
	private void post(String name, JSONObject extra) {
		NotificationCenter.postNotification(name, extra);
	}

	private void action(String action, Object... params) {
		// Builds a bookmarks action URL from alternating key and value params and hands it to the
		// URL handler.
		app.activity.getManager().handleUrl(Utils.createActionUrl("bookmarks", action, Utils.json(params)));
	}

	private TextView hudView() {
		return app.activity.findViewById(R.id.hud);
	}

	private String hud() {
		// A hidden HUD reads as empty, so stale text on an invisible HUD cannot satisfy an
		// assertion.
		return hudView().getVisibility() == View.VISIBLE ? hudView().getText().toString() : "";
	}

	/** The drawable shown above the HUD's text, by its resource id (0 for none). */
	private int hudImage() {
		// Index 1 of the compound drawables is the one drawn above the text.
		Drawable image = hudView().getCompoundDrawables()[1];
		return image == null ? 0 : shadowOf(image).getCreatedFromResId();
	}

	private static JSONArray stored() {
		byte[] b = Localstorage.get(STORE);
		// A missing entry reads as an empty array.
		return b == null ? new JSONArray() : new JSONArray(new String(b));
	}

	private static String urls() {
		JSONArray urls = new JSONArray();
		// Keeps only each entry's url, in stored order.
		for (JSONObject bookmark : stored().toJSONList()) urls.add(bookmark.get("url"));
		return urls.toString();
	}
}
