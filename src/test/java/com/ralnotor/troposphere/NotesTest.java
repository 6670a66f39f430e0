package com.ralnotor.troposphere;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.photo.ClickableImageSpan;
import com.ralnotor.troposphere.troponotes.photo.NoteImageSpan;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.HtmlLog;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The notes bar and editor on pages, the notes list and the get_note action, stored by Room. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	private static final String BASE = "http://127.0.0.1:" + AppRun.PORT + "/";
	private static final String PAGE = BASE + "pages/noted.html";
	private AppRun app;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	@Test
	public void noteTypedInTheBarsEditorIsSavedWithItsColourAndShownAgain() throws Exception {
		start();
		open(PAGE);
		assertEquals("tap to add note", text(R.id.textShort));
		assertEquals(View.GONE, bar().findViewById(R.id.bullet).getVisibility());
		tapBar();
		assertEquals(0f, overlay().getTranslationY(), 0);
		((TextView) bar().findViewById(R.id.editText)).append("Buy milk");
		bar().findViewById(R.id.selectColor).performClick();
		bar().findViewById(R.id.c4).performClick();
		tapBar();
		assertTrue(overlay().getTranslationY() > 0);
		AppRun.waitFor(() -> "green".equals(stored("pages/noted.html", "color")));
		assertEquals("Buy milk", stored("pages/noted.html", "content"));
		assertEquals("A page with notes", stored("pages/noted.html", "title"));

		app.activity.getManager().handleUrl(BASE + "pages/first.html");
		AppRun.waitFor(() -> overlay().getChildCount() == 0);
		open(PAGE);
		AppRun.waitFor(() -> "Buy milk".equals(text(R.id.textShort)));
		View bullet = bar().findViewById(R.id.bullet);
		assertEquals(View.VISIBLE, bullet.getVisibility());
		assertEquals(0xFF43A047, ((GradientDrawable) bullet.getBackground()).getColors()[0]);
		assertTrue(overlay().getTranslationY() > 0);

		open(PAGE + "#Note");
		AppRun.settle();
		assertEquals(0f, overlay().getTranslationY(), 0);
	}

	@Test
	public void listSortsByTitleOrDateFiltersByColourAndOpensANoteInItsEditor() throws Exception {
		start();
		TropoNotesController notes = openList();
		sync(notes, "pages/noted.html", "Beta", "red", "On the page", 300);
		sync(notes, "pages/a.html", "Alpha", "green", "<img src='x'/>", 200);
		sync(notes, "pages/c.html", "Gamma", "red", "Third", 100);
		AppRun.waitFor(() -> list().getChildCount() == 3);
		assertEquals("Alpha Beta Gamma", rows(0));
		assertEquals("... On the page Third", rows(1));
		select(1);
		assertEquals("Beta Alpha Gamma", rows(0));
		select(2);
		// A colour keeps the notes in stored order, which sync threads make either way round.
		assertTrue(rows(0).matches("Beta Gamma|Gamma Beta"));
		select(5);
		assertEquals("Alpha", rows(0));
		select(3);
		assertEquals("", rows(0));

		select(0);
		list().getChildAt(1).performClick();
		app.waitForPage(app.content(), "A page with notes");
		AppRun.waitFor(() -> bar() != null);
		AppRun.settle();
		assertEquals(0f, overlay().getTranslationY(), 0);
		assertEquals("On the page", text(R.id.editText));
	}

	@Test
	public void noteSwipedAwayLeavesTheListTheBarAndGetNote() throws Exception {
		start();
		open(PAGE);
		notes().getNotes().addNote("pages/noted.html", "A page with notes", "blue", "Swipe me");
		TropoNotesController notes = openList();
		AppRun.waitFor(() -> list().getChildCount() == 1);
		View row = list().getChildAt(0);
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int i = 1; i <= 10; i++) {
			list().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 30, y, 0));
		}
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
		AppRun.waitFor(() -> list().getChildCount() == 0);
		assertEquals("", rows(0));
		AppRun.waitFor(() -> getNote(PAGE).getStatusCode() == 404);

		open(PAGE);
		assertEquals("tap to add note", text(R.id.textShort));
		// The same text typed again after the delete is a note again.
		tapBar();
		((TextView) bar().findViewById(R.id.editText)).append("Swipe me");
		tapBar();
		AppRun.waitFor(() -> getNote(PAGE).getStatusCode() == 200);
		// A note saved empty is deleted.
		tapBar();
		((TextView) bar().findViewById(R.id.editText)).setText("");
		tapBar();
		AppRun.waitFor(() -> getNote(PAGE).getStatusCode() == 404);
		assertEquals("tap to add note", text(R.id.textShort));
	}

	@Test
	public void getNoteAnswersThePagesNoteAndItsColour() throws Exception {
		start();
		open(PAGE);
		notes().getNotes().addNote("pages/noted.html", "A page with notes", "blue", "For the hierarchy");
		AppRun.waitFor(() -> getNote(PAGE + "#Note").getStatusCode() == 200);
		JSONObject note = getNote(PAGE).getJSONResources();
		assertEquals("For the hierarchy", note.getString("content"));
		assertEquals("blue", note.getString("color"));
		assertEquals(0xFF1E88E5, note.getInt("color_value"));
		assertEquals("#1e88e5", note.getString("color_code"));
		assertEquals(404, getNote(BASE + "pages/first.html").getStatusCode());
		CacheResponse[] other = new CacheResponse[1];
		new CacheRequest(Utils.createActionUrl("troponotes", "delete_note", Utils.json("url", PAGE)), listener(other)).execute();
		AppRun.waitFor(() -> other[0] != null);
		assertEquals(404, other[0].getStatusCode());
	}

	@Test
	public void srcButtonOfAPageSharesItsSource() throws Exception {
		start();
		HtmlView page = app.page(app.content(), "First page");
		HtmlLog.INSTANCE.addLogView(page);
		Button src = (Button) page.getChildAt(page.getChildCount() - 1);
		assertEquals("SRC", src.getText().toString());
		src.performClick();
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("innerHTML"));
		HtmlLog.INSTANCE.onReceiveValue("\"<html><p>\\u00e9t\\u00e9</p>\\n</html>\"");
		Intent chooser = shadowOf(app.activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("<html><p>\u00e9t\u00e9</p>\n</html>", share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("pages/first.html"));
	}

	@Test
	public void photoFromTheCameraIsScaledStoredShownInlineAndOpensFullScreen() throws Exception {
		start();
		open(PAGE + "#Note");
		offerSource(MediaStore.ACTION_IMAGE_CAPTURE, null);
		offerSource(Intent.ACTION_PICK, "image/*");
		bar().findViewById(R.id.addPhoto).performClick();
		AppRun.settle();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.takePhoto).performClick();
		Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File[] temp = imageDir().listFiles();
		assertEquals(1, temp.length);
		// The camera writes a 3000x1500 picture taken with the phone turned (EXIF: rotate 90).
		writePicture(temp[0], 3000, 1500, ExifInterface.ORIENTATION_ROTATE_90);
		shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, null);
		AppRun.waitFor(() -> text(R.id.textShort).startsWith("..."));
		File[] stored = imageDir().listFiles();
		assertEquals(1, stored.length);
		assertTrue(stored[0].getName().matches("[0-9a-f-]{36}"));
		BitmapFactory.Options size = com.ralnotor.troposphere.utils.BitmapsKt.decodeSize(stored[0]);
		assertEquals(512, size.outWidth);
		assertEquals(1024, size.outHeight);
		EditText editText = bar().findViewById(R.id.editText);
		assertEquals(1, editText.getText().getSpans(0, editText.length(), NoteImageSpan.class).length);
		tapBar();
		AppRun.waitFor(() -> ("<img src='" + stored[0].getName() + "'/>").equals(stored("pages/noted.html", "content")));

		open(PAGE + "#Note");
		EditText reopened = bar().findViewById(R.id.editText);
		ClickableImageSpan[] image = reopened.getText().getSpans(0, reopened.length(), ClickableImageSpan.class);
		image[0].onClick(reopened);
		AppRun.settle();
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full.isShowing());
		assertNotNull(((ImageView) full.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void refusedStoragePermissionLeavesTheNoteUnchanged() throws Exception {
		start();
		open(PAGE + "#Note");
		offerSource(Intent.ACTION_PICK, "image/*");
		((TextView) bar().findViewById(R.id.editText)).append("Kept");
		bar().findViewById(R.id.addPhoto).performClick();
		String[] asked = shadowOf(app.activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(1016, shadowOf(app.activity).getNextStartedActivityForResult().requestCode);
		app.activity.onRequestPermissionsResult(1016, asked, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		AppRun.settle();
		assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
		assertEquals("Kept", text(R.id.textShort));

		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		bar().findViewById(R.id.addPhoto).performClick();
		Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		File picture = new File(app.activity.getCacheDir(), "picked.jpg");
		writePicture(picture, 800, 600, ExifInterface.ORIENTATION_NORMAL);
		shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		AppRun.waitFor(() -> imageDir().listFiles().length == 1 && !imageDir().listFiles()[0].getName().endsWith(".jpg"));
		assertEquals(800, com.ralnotor.troposphere.utils.BitmapsKt.decodeSize(imageDir().listFiles()[0]).outWidth);
	}

	/** Makes an app answer intents of action (and type), as a camera or gallery would. */
	private void offerSource(String action, String type) {
		Intent intent = new Intent(action).setType(type);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.photos";
		info.activityInfo.name = "Photos";
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private File imageDir() {
		return new File(app.activity.getFilesDir(), "notes");
	}

	private static void writePicture(File file, int width, int height, int orientation) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
	}

	private TropoNotesController openList() throws InterruptedException {
		app.activity.getManager().handleUrl(BASE + "notes.notes.json");
		AppRun.waitFor(() -> app.activity.findViewById(R.id.notes) != null);
		AppRun.settle();
		return (TropoNotesController) list().getContext();
	}

	/** A note as sync stores it, with its creation date. */
	private static void sync(TropoNotesController notes, String url, String title, String color, String content, int created) {
		notes.getNotes().syncNote(Utils.json("url", url, "title", title, "color", color, "content", content,
				"creation_date", created, "modification_date", created));
	}

	private RecyclerView list() {
		return app.activity.findViewById(R.id.notes);
	}

	/** The title (column 0) or content (column 1) of each listed row, space-separated. */
	private String rows(int column) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list().getChildCount(); i++) {
			int id = column == 0 ? R.id.titleView : R.id.contentView;
			b.append(i == 0 ? "" : " ").append(((TextView) list().getChildAt(i).findViewById(id)).getText());
		}
		return b.toString();
	}

	private void select(int position) {
		((Spinner) app.activity.findViewById(R.id.options)).setSelection(position);
		AppRun.settle();
	}

	/** The get_note answer for url, asked as the hierarchy asks it. */
	private CacheResponse getNote(String url) {
		CacheResponse[] answer = new CacheResponse[1];
		new CacheRequest(Utils.createActionUrl("troponotes", "get_note", Utils.json("url", url)), listener(answer)).execute();
		try {
			AppRun.waitFor(() -> answer[0] != null);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return answer[0];
	}

	private static WebCache.AsyncRequestListener listener(CacheResponse[] answer) {
		return new WebCache.AsyncRequestListener() {
			@Override
			public void requestFinished(CacheResponse response) {
				answer[0] = response;
			}

			@Override
			public void requestFailed(CacheResponse response) {
				answer[0] = response;
			}
		};
	}

	private void start() throws Exception {
		app = new AppRun(true);
		app.waitForPage(app.content(), "First page");
	}

	/** Opens url and waits until its notes bar is shown and laid out. */
	private void open(String url) throws InterruptedException {
		View old = bar();
		app.activity.getManager().handleUrl(url);
		AppRun.waitFor(() -> bar() != null && bar() != old);
		AppRun.settle();
	}

	private ViewGroup overlay() {
		return app.activity.findViewById(R.id.overlay);
	}

	private View bar() {
		return overlay().getChildCount() == 0 ? null : overlay().getChildAt(0);
	}

	private TropoNotesController notes() {
		return (TropoNotesController) bar().getContext();
	}

	private String text(int id) {
		return ((TextView) bar().findViewById(id)).getText().toString();
	}

	/** A tap on the bar's handle, as the finger gives it. */
	private void tapBar() {
		View handle = bar().findViewById(R.id.gestureHandler);
		long t = SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		AppRun.settle();
	}

	/** A column of the stored note for key, or null if there is none. */
	private String stored(String key, String column) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.activity.getDatabasePath("tropo_notes.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT * FROM notes WHERE url = ?", new String[] { key })) {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		} finally {
			db.close();
		}
	}
}
