package com.ralnotor.troposphere;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.stubs.ContentServer;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Test helper: the content server's stand-in on the port defines.json names, and
 * TroposphereActivity started as the app starts, with the views it shows.
 */
class AppRun {
	static final int PORT = 8642;
	ContentServer server;
	ActivityController<TroposphereActivity> controller;
	TroposphereActivity activity;

	AppRun(boolean serverUp) throws Exception {
		// The JDK knows AES/CBC/PKCS5Padding only; Android's name for it, PKCS7Padding, comes with BouncyCastle.
		if (Security.getProvider("BC") == null) Security.insertProviderAt(new BouncyCastleProvider(), 1);
		// WebCache keeps the cache folder of the app that made it; each test has a new app.
		Field instance = WebCache.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field dialog = Config.class.getDeclaredField("dialog");
		dialog.setAccessible(true);
		dialog.set(null, false);
		try {
			if (serverUp) startServer();
			controller = Robolectric.buildActivity(TroposphereActivity.class).setup();
			activity = controller.get();
		} catch (Exception | Error e) {
			close();
			throw e;
		}
	}

	void startServer() {
		server = new ContentServer(new File("../stubs/content"), PORT, Utils.getShortName(), Utils.getProjectVersion()).start();
	}

	void close() {
		if (controller != null) controller.pause().stop().destroy();
		if (server != null) server.stop();
		Config.close();
	}

	/** Runs the main looper until the condition holds (the app works on other threads too). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The alert dialog the app shows (the config error's), once it is showing. */
	static AlertDialog waitForDialog() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
	}

	/** The HTML views under root, in drawing order. */
	static List<HtmlView> htmlViews(View root) {
		List<HtmlView> views = new ArrayList<>();
		if (root instanceof HtmlView) views.add((HtmlView) root);
		else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(htmlViews(((ViewGroup) root).getChildAt(i)));
		}
		return views;
	}

	static String html(WebView view) {
		return view == null || shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	View content() {
		return activity.findViewById(R.id.content_container);
	}

	View modal() {
		return activity.findViewById(R.id.modal);
	}

	/** The page in the content container whose HTML holds text. */
	HtmlView page(View root, String text) {
		for (HtmlView view : htmlViews(root)) if (html(view).contains(text)) return view;
		return null;
	}

	HtmlView waitForPage(View root, String text) throws InterruptedException {
		waitFor(() -> page(root, text) != null);
		return page(root, text);
	}

	/** A link tap, as the WebView reports it to its client. */
	static void tap(HtmlView view, String href) {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, Utils.realUrl(href, view.getBaseUrl()));
	}

	/** The answer to an action URL, or any request, once it comes. */
	static CacheResponse answer(String actionUrl) throws InterruptedException {
		CacheResponse[] answer = new CacheResponse[1];
		new CacheRequest(actionUrl, new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {
				answer[0] = response;
			}

			@Override
			public void requestFailed(CacheResponse response) {
				answer[0] = response;
			}
		}).execute();
		AppRun.waitFor(() -> answer[0] != null);
		return answer[0];
	}

	/** The app started on the content stand-in, showing its first page. */
	static AppRun onFirstPage() throws Exception {
		AppRun app = new AppRun(true);
		try {
			app.waitForPage(app.content(), "First page");
		} catch (Exception | Error e) {
			app.close();
			throw e;
		}
		return app;
	}

	/** The first view under root (root included, depth first) of the type that passes the test. */
	static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
		if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The value of a private field of target's class. */
	static Object field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** The app's controllers by name. */
	@SuppressWarnings("unchecked")
	Map<String, BaseController<?>> controllers() throws Exception {
		return (Map<String, BaseController<?>>) field(activity.getManager(), "controllersByName");
	}

	/** The notes bar over the page, or null. */
	View notesBar() {
		ViewGroup overlay = activity.findViewById(R.id.overlay);
		return overlay.getChildCount() == 0 ? null : overlay.getChildAt(0);
	}

	/** Opens url and waits until its notes bar is shown and laid out. */
	void openWithNotesBar(String url) throws InterruptedException {
		View old = notesBar();
		activity.getManager().handleUrl(url);
		waitFor(() -> notesBar() != null && notesBar() != old);
		settle();
	}

	/** A tap on the notes bar's handle, as the finger gives it. */
	void tapNotesBar() {
		View handle = notesBar().findViewById(R.id.gestureHandler);
		long t = SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		settle();
	}

	/** The notes controller's get_note answer for url, asked as the hierarchy asks it. */
	static CacheResponse getNote(String url) {
		try {
			return answer(Utils.createActionUrl("troponotes", "get_note", "url", url));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
