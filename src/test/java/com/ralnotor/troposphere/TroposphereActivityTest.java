/*
 * Starts the activity with or without the content server and checks startup and navigation: the
 * config fetch, the error dialog with retry and exit, a config signed with another key, page
 * links, back with scroll restore, the 404 template and modal jumps. AppRun(true) starts with the
 * server running and AppRun(false) without it, so a test can start one later.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import com.ralnotor.troposphere.views.HtmlView;

import com.ralnotor.troposphere.stubs.ContentServer;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app as it starts: config from the content server's stand-in, then its pages. */
@RunWith(RobolectricTestRunner.class)
public class TroposphereActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppRun app;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	@Test
	public void startShowsTheFirstPage() throws Exception {
		app = new AppRun(true);
		HtmlView first = app.waitForPage(app.content(), "First page");
		assertEquals(app.server.base() + "/pages/first.html", first.getBaseUrl());
		assertNotNull(app.activity.getManager());
	}

	@Test
	public void configReadBeforeTheActivityStartsStillLoadsWithIt() throws Exception {
		// No config is loaded before the activity starts.
		assertNull(Config.opt("start_url"));
		app = new AppRun(true);
		app.waitForPage(app.content(), "First page");
	}

	@Test
	public void configThatCannotBeFetchedShowsErrorThenReloads() throws Exception {
		app = new AppRun(false);
		AlertDialog dialog = AppRun.waitForDialog();
		assertEquals("Application configuration error.", shadowOf(dialog).getMessage().toString());
		// Now that the server is up, the retry button fetches again.
		app.startServer();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitForPage(app.content(), "First page");
	}

	@Test
	public void configSignedWithAnotherKeyIsRefused() throws Exception {
		File content = tmp.newFolder();
		// The sample config is served next to a newly generated RSA private key as the signing
		// key, which is a key the app does not know.
		Files.copy(new File("../stubs/content/config.json").toPath(), new File(content, "config.json").toPath());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Files.write(new File(content, "stand-in-signing-key.der").toPath(), generator.generateKeyPair().getPrivate().getEncoded());
		app = new AppRun(false);
		app.server = new ContentServer(content, AppRun.PORT, Utils.getShortName(), Utils.getProjectVersion()).start();
		// The first fetch may have failed before the server was up; either way the dialog comes.
		AppRun.waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The refused config brings the dialog back and leaves no manager built.
		assertNull(app.activity.getManager());
	}

	@Test
	public void configErrorExitFinishes() throws Exception {
		app = new AppRun(false);
		AppRun.waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.settle();
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void linkReplacesPageAndBackRestoresScroll() throws Exception {
		app = new AppRun(true);
		HtmlView first = app.waitForPage(app.content(), "First page");
		first.scrollTo(0, 300);
		View firstFrame = (View) first.getParent();
		AppRun.tap(first, "second.html");
		app.waitForPage(app.content(), "Second page");
		AppRun.settle();
		// The old page's frame stays shifted left by the content width, and only one page remains
		// in the content view.
		assertEquals("the default transition pushes the first page out to the left", -app.content().getWidth(), firstFrame.getTranslationX(), 0.5f);
		assertEquals(1, ((android.view.ViewGroup) app.content()).getChildCount());

		app.activity.onBackPressed();
		HtmlView back = app.waitForPage(app.content(), "First page");
		// The scroll comes back when the page finishes loading, a callback the test has to fire
		// itself under Robolectric.
		shadowOf(back).getWebViewClient().onPageFinished(back, back.getBaseUrl());
		assertEquals(300, back.getScrollY());
		AppRun.settle();
		assertNull(app.page(app.content(), "Second page"));
	}

	@Test
	public void missingPageShowsErrorTemplate() throws Exception {
		app = new AppRun(true);
		AppRun.tap(app.waitForPage(app.content(), "First page"), "missing.html");
		HtmlView error = app.waitForPage(app.content(), "Error 404");
		assertTrue(AppRun.html(error).contains("/pages/missing.html"));
	}

	@Test
	public void modalJumpShowsOverContentAndBackCloses() throws Exception {
		app = new AppRun(true);
		HtmlView first = app.waitForPage(app.content(), "First page");
		// The transition parameter is URL-encoded JSON: a cover animation from the bottom, shown
		// as a modal.
		AppRun.tap(first, "second.html?transition=%7B%22animation%22%3A%22cover%22%2C%22direction%22%3A%22bottom%22%2C%22modal%22%3Atrue%7D");
		app.waitForPage(app.modal(), "Second page");
		assertEquals(View.VISIBLE, app.modal().getVisibility());
		assertNotNull(app.page(app.content(), "First page"));

		// Back closes the modal, and the first page under it is still there.
		app.activity.onBackPressed();
		AppRun.waitFor(() -> app.modal().getVisibility() == View.GONE);
		assertNull(app.page(app.modal(), "Second page"));
		HtmlView shownAgain = app.waitForPage(app.content(), "First page");

		// activity_out over no page of its own: the modal page scales in.
		AppRun.tap(shownAgain, "second.html?transition=" + Utils.encode("{\"animation\":\"activity_out\",\"modal\":true}"));
		app.waitForPage(app.modal(), "Second page");
		assertEquals(View.VISIBLE, app.modal().getVisibility());
	}
}
