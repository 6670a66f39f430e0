package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ralnotor.troposphere.troponotes.database.OnlineNotesKt;
import com.ralnotor.troposphere.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Notes kept under notes/{uid} in the online database while signed in, and on the device only when not. */
@RunWith(RobolectricTestRunner.class)
public class NotesSyncTest {
	private static final String BASE = "http://127.0.0.1:" + AppRun.PORT + "/";
	private static final String PAGE = BASE + "pages/noted.html";
	private AppRun app;

	@Before
	public void setUp() throws Exception {
		app = AppRun.onFirstPage();
	}

	@After
	public void tearDown() {
		FirebaseAuth.getInstance().signOut();
		app.close();
	}

	@Test
	public void signedInNotesAreWrittenArriveAndAreDeletedOnline() throws Exception {
		FirebaseLoginTest.call("start_registration", "email", "eve@example.org", "password", "secret4");
		String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
		app.openWithNotesBar(PAGE);
		type("Buy milk");
		AppRun.waitFor(() -> remote(uid, "pages/noted.html") != null);
		assertEquals("Buy milk", remote(uid, "pages/noted.html").get("content"));
		assertEquals("A page with notes", remote(uid, "pages/noted.html").get("title"));

		// Another device's note arrives and is listed.
		notes(uid).child(OnlineNotesKt.encode("pages/second.html")).setValue(Utils.json("url", "pages/second.html",
				"title", "Second page", "content", "From the tablet", "creation_date", 100, "modification_date", 100));
		AppRun.waitFor(() -> AppRun.getNote(BASE + "pages/second.html").getStatusCode() == 200);
		app.activity.getManager().handleUrl(BASE + "notes.notes.json");
		AppRun.waitFor(() -> list() != null && list().getChildCount() == 2);

		// Emptied on the page, the note is deleted here and marked deleted online.
		app.openWithNotesBar(PAGE);
		type(null);
		AppRun.waitFor(() -> "deleted".equals(remote(uid, "pages/noted.html").get("status")));
		AppRun.waitFor(() -> AppRun.getNote(PAGE).getStatusCode() == 404);
		assertEquals(200, AppRun.getNote(BASE + "pages/second.html").getStatusCode());
	}

	@Test
	public void signedOutNotesStayOnTheDeviceUntilSignIn() throws Exception {
		FirebaseLoginTest.call("start_registration", "email", "fay@example.org", "password", "secret5");
		String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
		FirebaseLoginTest.call("logout");
		// An online note no longer reaches the device, and a note saved here stays here.
		notes(uid).child(OnlineNotesKt.encode("pages/second.html")).setValue(Utils.json("url", "pages/second.html",
				"title", "Second page", "content", "From the tablet", "creation_date", 100, "modification_date", 100));
		app.openWithNotesBar(PAGE);
		type("Local only");
		AppRun.waitFor(() -> AppRun.getNote(PAGE).getStatusCode() == 200);
		AppRun.settle();
		assertNull(remote(uid, "pages/noted.html"));
		assertEquals(404, AppRun.getNote(BASE + "pages/second.html").getStatusCode());

		// Signing in again sends the note kept on the device.
		FirebaseLoginTest.call("start_login", "email", "fay@example.org", "password", "secret5");
		AppRun.waitFor(() -> remote(uid, "pages/noted.html") != null);
		assertEquals("Local only", remote(uid, "pages/noted.html").get("content"));
	}

	private static DatabaseReference notes(String uid) {
		return FirebaseDatabase.getInstance().getReference().child("notes").child(uid);
	}

	/** The online record of the note key, or null. */
	private static Map<?, ?> remote(String uid, String key) {
		Object[] value = new Object[1];
		notes(uid).child(OnlineNotesKt.encode(key)).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
			@Override
			public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
				value[0] = snapshot.getValue();
			}

			@Override
			public void onCancelled(com.google.firebase.database.DatabaseError error) {
			}
		});
		return (Map<?, ?>) value[0];
	}

	/** Opens the bar's editor, types text (or empties it for null) and closes it, which saves. */
	private void type(String text) {
		app.tapNotesBar();
		TextView editText = app.notesBar().findViewById(R.id.editText);
		if (text == null) editText.setText(""); else editText.append(text);
		app.tapNotesBar();
	}

	private RecyclerView list() {
		return app.activity.findViewById(R.id.notes);
	}
}
