/*
 * Checks the sign-in actions of the firebaselogin controller. Each action URL is sent through a
 * CacheRequest, and call collects the single answer, whose status code and JSON body are then
 * checked. The tests register, sign in and out, and check the login values in the app environment,
 * the notification posted on sign-in, the mails recorded and the per-user info. The app is started
 * before each test and closed after it, once the user is signed out.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The sign-in actions of FirebaseLoginController, on the device-kept accounts of the auth stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseLoginTest {
	private AppRun app;
	/**
	 * Notification names, appended by onLogin.
	 */
	private final List<String> posted = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = AppRun.onFirstPage();
	}

	@After
	public void tearDown() {
		FirebaseAuth.getInstance().signOut();
		app.close();
	}

	/** Calls an action of the login controller, checks it answers once, and gives the answer. */
	static CacheResponse call(String action, Object... params) throws Exception {
		// Both finished and failed answers are collected, so error statuses such as 400 are
		// returned and not lost.
		List<CacheResponse> answers = new ArrayList<>();
		new CacheRequest(Utils.createActionUrl("firebaselogin", action, params), new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {
				answers.add(response);
			}

			@Override
			public void requestFailed(CacheResponse response) {
				answers.add(response);
			}
		}).execute();
		// Polls for the first answer, then settles so that any second answer would also arrive
		// before the count is checked.
		AppRun.waitFor(() -> !answers.isEmpty());
		AppRun.settle();
		assertEquals(1, answers.size());
		return answers.get(0);
	}

	/**
	 * Registered by name as the firebase.login observer.
	 */
	public void onLogin() {
		posted.add("firebase.login");
	}

	@Test
	public void registerThenSignInWithThePasswordAndOut() throws Exception {
		com.ralnotor.troposphere.utils.NotificationCenter.addObserver(this, "firebase.login", "onLogin");
		// Registration signs the new user in, so logout is needed before the sign-in checks.
		assertEquals(200, call("start_registration", "email", "ann@example.org", "password", "secret1", "name", "Ann").getStatusCode());
		assertEquals(200, call("logout").getStatusCode());
		assertFalse(Environment.env.optBoolean("is_logged_in"));

		// A wrong password gives 400 with a description field and leaves the user signed out.
		CacheResponse wrong = call("start_login", "email", "ann@example.org", "password", "nope");
		assertEquals(400, wrong.getStatusCode());
		assertTrue(new JSONObject(wrong.getStringValue()).containsKey("description"));
		assertFalse(Environment.env.optBoolean("is_logged_in"));
		// An unknown email gets 400 as well, with the auth error message passed through as its
		// description.
		CacheResponse unknown = call("start_login", "email", "bob@example.org", "password", "secret1");
		assertEquals("There is no existing user record corresponding to the provided identifier.",
				new JSONObject(unknown.getStringValue()).getString("description"));

		assertEquals(200, call("start_login", "email", "ann@example.org", "password", "secret1").getStatusCode());
		assertTrue(Environment.env.optBoolean("is_logged_in"));
		assertEquals("ann@example.org", Environment.env.get("user_email"));
		assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), Environment.env.get("user_id"));
		// Only the successful sign-in posted firebase.login; registration and the failed attempts
		// did not.
		assertEquals(List.of("firebase.login"), posted);
		// Registration kept the profile without the password.
		assertEquals("Ann", new JSONObject(call("user_info/get").getStringValue()).getString("name"));
		assertFalse(new JSONObject(call("user_info/get").getStringValue()).containsKey("password"));

		assertEquals(200, call("logout").getStatusCode());
		assertFalse(Environment.env.optBoolean("is_logged_in"));
		assertNull(Environment.env.get("user_id"));
	}

	@Test
	public void verificationAndResetMails() throws Exception {
		// With no signed-in user the status is 400; once signed in but unverified it is 403.
		assertEquals(400, call("verification_status").getStatusCode());
		call("start_registration", "email", "cy@example.org", "password", "secret2");
		assertEquals(403, call("verification_status").getStatusCode());
		assertEquals(200, call("send_verification_email").getStatusCode());
		assertEquals(200, call("send_reset_password_email", "email", "cy@example.org").getStatusCode());
		assertEquals(400, call("send_reset_password_email", "email", "nobody@example.org").getStatusCode());
		// sentMails is read by reflection from the auth instance; the reset for an unknown email
		// was refused and not recorded.
		assertEquals(List.of("verification:cy@example.org", "reset:cy@example.org"), AppRun.field(FirebaseAuth.getInstance(), "sentMails"));

		// The link in the mail verifies the account.
		Object account = ((Map<?, ?>) AppRun.field(FirebaseAuth.getInstance(), "accounts")).get("cy@example.org");
		// The verified flag is private, so it is set through reflection.
		Field verified = account.getClass().getDeclaredField("verified");
		verified.setAccessible(true);
		verified.set(account, true);
		assertEquals(200, call("verification_status").getStatusCode());
	}

	@Test
	public void userInfoIsStoredPerSignedInUser() throws Exception {
		// Updating gives 401 while no user is signed in.
		assertEquals(401, call("user_info/update", "city", "Oslo").getStatusCode());
		call("start_registration", "email", "di@example.org", "password", "secret3");
		assertEquals(200, call("user_info/update", "city", "Oslo", "age", 30).getStatusCode());
		JSONObject info = new JSONObject(call("user_info/get").getStringValue());
		assertEquals("Oslo", info.getString("city"));
		// The number keeps its type through update and get.
		assertEquals(30, info.getInt("age"));
	}

}
