/*
 * Drives the running app under Robolectric through the notes feature: the notes bar over a page,
 * its editor and colour picker, the sortable and filterable notes list, swipe deletion, the
 * get_note action, photos from camera or gallery, and the page source share button. Each test
 * starts an AppRun on the first page, and tearDown closes it. Helpers reach views of the notes bar
 * or list through the activity and read the saved row straight from the app's SQLite file, so
 * assertions check what was stored and not only what is shown. Saves and loads finish
 * asynchronously, so the tests wait for them with AppRun.waitFor before asserting.
 */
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

import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.photo.ClickableImageSpan;
import com.ralnotor.troposphere.troponotes.photo.NoteImageSpan;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.HtmlLog;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The notes bar and editor on pages, the notes list and the get_note action, stored by Room. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	/**
	 * Pages are served on the loopback address at AppRun.PORT, and note rows are keyed by the path
	 * after BASE, so PAGE is stored under "pages/noted.html".
	 */
	private static final String BASE = "http://127.0.0.1:" + AppRun.PORT + "/";
	private static final String PAGE = BASE + "pages/noted.html";
	/**
	 * Set by each test and closed after it, so no server or activity outlives the test.
	 */
	private AppRun app;

	@After
	public void tearDown() {
		// A test that failed before starting the app leaves app null, and this check keeps
		// tearDown from throwing on top of the real failure.
		if (app != null) app.close();
	}

	@Test
	public void noteTypedInTheBarsEditorIsSavedWithItsColourAndShownAgain() throws Exception {
		app = AppRun.onFirstPage();
		app.openWithNotesBar(PAGE);
		// A page without a note shows the placeholder as short text and hides the colour bullet.
		assertEquals("tap to add note", text(R.id.textShort));
		assertEquals(View.GONE, app.notesBar().findViewById(R.id.bullet).getVisibility());
		// Tapping the bar opens the editor, which puts the overlay at translation 0; a later tap
		// closes it and pushes the overlay down to a positive translation.
		app.tapNotesBar();
		assertEquals(0f, overlay().getTranslationY(), 0);
		((TextView) app.notesBar().findViewById(R.id.editText)).append("Buy milk");
		app.notesBar().findViewById(R.id.selectColor).performClick();
		// Colour c4 is stored as "green", as the wait below checks.
		app.notesBar().findViewById(R.id.c4).performClick();
		// Closing the editor saves asynchronously, so the test waits on the colour column before
		// reading the others; stored() returns null until the row exists, and "green".equals copes
		// with that.
		app.tapNotesBar();
		assertTrue(overlay().getTranslationY() > 0);
		AppRun.waitFor(() -> "green".equals(stored("pages/noted.html", "color")));
		assertEquals("Buy milk", stored("pages/noted.html", "content"));
		assertEquals("A page with notes", stored("pages/noted.html", "title"));

		// Navigating away empties the overlay, so reopening the page builds a new bar that has to
		// read the note back from storage.
		app.activity.getManager().handleUrl(BASE + "pages/first.html");
		AppRun.waitFor(() -> overlay().getChildCount() == 0);
		app.openWithNotesBar(PAGE);
		AppRun.waitFor(() -> "Buy milk".equals(text(R.id.textShort)));
		View bullet = app.notesBar().findViewById(R.id.bullet);
		assertEquals(View.VISIBLE, bullet.getVisibility());
		// The bullet's first gradient colour is the opaque ARGB value shown for green.
		assertEquals(0xFF43A047, ((GradientDrawable) bullet.getBackground()).getColors()[0]);
		assertTrue(overlay().getTranslationY() > 0);

		// The #Note fragment opens the page with the editor already expanded.
		app.openWithNotesBar(PAGE + "#Note");
		AppRun.settle();
		assertEquals(0f, overlay().getTranslationY(), 0);
	}

	@Test
	public void listSortsByTitleOrDateFiltersByColourAndOpensANoteInItsEditor() throws Exception {
		app = AppRun.onFirstPage();
		TropoNotesController notes = openList();
		// Notes are synced with distinct creation dates: Beta 300, Alpha 200 and Gamma 100.
		sync(notes, "pages/noted.html", "Beta", "red", "On the page", 300);
		sync(notes, "pages/a.html", "Alpha", "green", "<img src='x'/>", 200);
		sync(notes, "pages/c.html", "Gamma", "red", "Third", 100);
		AppRun.waitFor(() -> list().getChildCount() == 3);
		// Spinner position 0 sorts by title, and the content column shows "..." for Alpha, whose
		// content is only an image.
		assertEquals("Alpha Beta Gamma", rows(0));
		assertEquals("... On the page Third", rows(1));
		// Position 1 sorts by date, newest first, so 300, 200, 100 gives Beta Alpha Gamma.
		select(1);
		assertEquals("Beta Alpha Gamma", rows(0));
		select(2);
		// A colour keeps the notes in stored order, which sync threads make either way round.
		assertTrue(rows(0).matches("Beta Gamma|Gamma Beta"));
		// Position 5 keeps only the green note, and position 3 selects a colour no note has, which
		// leaves the list empty.
		select(5);
		assertEquals("Alpha", rows(0));
		select(3);
		assertEquals("", rows(0));

		select(0);
		// With title order back, row 1 is Beta, the note of the noted page; clicking it loads that
		// page and opens its editor holding the note's content.
		list().getChildAt(1).performClick();
		app.waitForPage(app.content(), "A page with notes");
		AppRun.waitFor(() -> app.notesBar() != null);
		AppRun.settle();
		assertEquals(0f, overlay().getTranslationY(), 0);
		assertEquals("On the page", text(R.id.editText));
	}

	@Test
	public void noteSwipedAwayLeavesTheListTheBarAndGetNote() throws Exception {
		app = AppRun.onFirstPage();
		app.openWithNotesBar(PAGE);
		// The note goes straight into the controller's store, so the list has exactly one row to
		// swipe.
		notes().getNotes().addNote("pages/noted.html", "A page with notes", "blue", "Swipe me");
		TropoNotesController notes = openList();
		AppRun.waitFor(() -> list().getChildCount() == 1);
		View row = list().getChildAt(0);
		// A synthetic left swipe across the row's middle: down at x=300, then ten moves of 30 px
		// each, 10 ms apart, ending at x=0, then up at 110 ms.
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int i = 1; i <= 10; i++) {
			list().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 30, y, 0));
		}
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
		AppRun.waitFor(() -> list().getChildCount() == 0);
		assertEquals("", rows(0));
		// The deleted note is also gone for get_note, which then answers 404.
		AppRun.waitFor(() -> AppRun.getNote(PAGE).getStatusCode() == 404);

		app.openWithNotesBar(PAGE);
		assertEquals("tap to add note", text(R.id.textShort));
		// The same text typed again after the delete is a note again.
		app.tapNotesBar();
		((TextView) app.notesBar().findViewById(R.id.editText)).append("Swipe me");
		app.tapNotesBar();
		// Retyping the deleted text saves it as a note again, so get_note answers 200.
		AppRun.waitFor(() -> AppRun.getNote(PAGE).getStatusCode() == 200);
		// A note saved empty is deleted.
		app.tapNotesBar();
		((TextView) app.notesBar().findViewById(R.id.editText)).setText("");
		app.tapNotesBar();
		AppRun.waitFor(() -> AppRun.getNote(PAGE).getStatusCode() == 404);
		assertEquals("tap to add note", text(R.id.textShort));
	}

	@Test
	public void getNoteAnswersThePagesNoteAndItsColour() throws Exception {
		app = AppRun.onFirstPage();
		app.openWithNotesBar(PAGE);
		notes().getNotes().addNote("pages/noted.html", "A page with notes", "blue", "For the hierarchy");
		// Waiting on the #Note form of the url shows that get_note finds the note with the
		// fragment present.
		AppRun.waitFor(() -> AppRun.getNote(PAGE + "#Note").getStatusCode() == 200);
		JSONObject note = AppRun.getNote(PAGE).getJSONResources();
		assertEquals("For the hierarchy", note.getString("content"));
		assertEquals("blue", note.getString("color"));
		// color_value is the opaque ARGB int and color_code its lowercase hex without alpha, both
		// for blue.
		assertEquals(0xFF1E88E5, note.getInt("color_value"));
		assertEquals("#1e88e5", note.getString("color_code"));
		// A page without a note answers 404.
		assertEquals(404, AppRun.getNote(BASE + "pages/first.html").getStatusCode());
		assertEquals(404, AppRun.answer(Utils.createActionUrl("troponotes", "delete_note", Utils.json("url", PAGE))).getStatusCode());
	}

	@Test
	public void srcButtonOfAPageSharesItsSource() throws Exception {
		app = AppRun.onFirstPage();
		HtmlView page = app.page(app.content(), "First page");
		// addLogView adds the SRC button as the page's last child, which the next line relies on.
		HtmlLog.INSTANCE.addLogView(page);
		Button src = (Button) page.getChildAt(page.getChildCount() - 1);
		assertEquals("SRC", src.getText().toString());
		src.performClick();
		// The click asks the page for its markup through JavaScript; Robolectric runs none, so the
		// test passes the result to onReceiveValue itself.
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("innerHTML"));
		HtmlLog.INSTANCE.onReceiveValue("\"<html><p>\\u00e9t\\u00e9</p>\\n</html>\"");
		// The share is wrapped in a chooser, so the ACTION_SEND intent is the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(app.activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("<html><p>\u00e9t\u00e9</p>\n</html>", share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("pages/first.html"));
	}

	@Test
	public void photoFromTheCameraIsScaledStoredShownInlineAndOpensFullScreen() throws Exception {
		app = AppRun.onFirstPage();
		app.openWithNotesBar(PAGE + "#Note");
		// Registers a camera and a gallery so that intents for both resolve in Robolectric's
		// package manager.
		offerSource(MediaStore.ACTION_IMAGE_CAPTURE, null);
		offerSource(Intent.ACTION_PICK, "image/*");
		app.notesBar().findViewById(R.id.addPhoto).performClick();
		AppRun.settle();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.takePhoto).performClick();
		Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The one file already in the image folder is where the test writes the camera's picture.
		File[] temp = imageDir().listFiles();
		assertEquals(1, temp.length);
		// The camera writes a 3000x1500 picture taken with the phone turned (EXIF: rotate 90).
		writePicture(temp[0], 3000, 1500, ExifInterface.ORIENTATION_ROTATE_90);
		// The result carries no data, so the picture can only come from that file.
		shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, null);
		// A note holding only an image shows "..." as short text, so this waits for the photo to
		// be inserted.
		AppRun.waitFor(() -> text(R.id.textShort).startsWith("..."));
		File[] stored = imageDir().listFiles();
		// The temporary file is replaced by one stored file named by a 36-character UUID.
		assertEquals(1, stored.length);
		assertTrue(stored[0].getName().matches("[0-9a-f-]{36}"));
		BitmapFactory.Options size = com.ralnotor.troposphere.utils.BitmapsKt.decodeSize(stored[0]);
		// The EXIF rotation turns 3000x1500 into 1500x3000, and the stored 512x1024 keeps that 1:2
		// portrait shape at a smaller size.
		assertEquals(512, size.outWidth);
		assertEquals(1024, size.outHeight);
		EditText editText = app.notesBar().findViewById(R.id.editText);
		assertEquals(1, editText.getText().getSpans(0, editText.length(), NoteImageSpan.class).length);
		app.tapNotesBar();
		// The saved content refers to the image by its stored file name in an img tag.
		AppRun.waitFor(() -> ("<img src='" + stored[0].getName() + "'/>").equals(stored("pages/noted.html", "content")));

		app.openWithNotesBar(PAGE + "#Note");
		EditText reopened = app.notesBar().findViewById(R.id.editText);
		ClickableImageSpan[] image = reopened.getText().getSpans(0, reopened.length(), ClickableImageSpan.class);
		// Clicking the image span in the reopened editor shows a dialog with the image loaded.
		image[0].onClick(reopened);
		AppRun.settle();
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full.isShowing());
		assertNotNull(((ImageView) full.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void refusedStoragePermissionLeavesTheNoteUnchanged() throws Exception {
		app = AppRun.onFirstPage();
		app.openWithNotesBar(PAGE + "#Note");
		offerSource(Intent.ACTION_PICK, "image/*");
		((TextView) app.notesBar().findViewById(R.id.editText)).append("Kept");
		app.notesBar().findViewById(R.id.addPhoto).performClick();
		String[] asked = shadowOf(app.activity).getLastRequestedPermission().requestedPermissions;
		// The first click asks for permissions; the started request is taken off the queue so the
		// later null check sees only new starts.
		assertEquals(1016, shadowOf(app.activity).getNextStartedActivityForResult().requestCode);
		// Both requested permissions are refused: nothing new starts, and the typed text stays.
		app.activity.onRequestPermissionsResult(1016, asked, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		AppRun.settle();
		assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
		assertEquals("Kept", text(R.id.textShort));

		// With storage permission granted, the click goes straight to the gallery pick.
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.notesBar().findViewById(R.id.addPhoto).performClick();
		Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		File picture = new File(app.activity.getCacheDir(), "picked.jpg");
		writePicture(picture, 800, 600, ExifInterface.ORIENTATION_NORMAL);
		shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The picked file is copied under a new name without .jpg, and the 800x600 picture keeps
		// its width of 800.
		AppRun.waitFor(() -> imageDir().listFiles().length == 1 && !imageDir().listFiles()[0].getName().endsWith(".jpg"));
		assertEquals(800, com.ralnotor.troposphere.utils.BitmapsKt.decodeSize(imageDir().listFiles()[0]).outWidth);
	}

	@Test
	public void pictureTheGalleryCannotOpenLeavesTheAppRunningForTheNextPick() throws Exception {
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected instead of ending the run, so a crash
		// on another thread fails the final assert.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			app = AppRun.onFirstPage();
			app.openWithNotesBar(PAGE + "#Note");
			offerSource(Intent.ACTION_PICK, "image/*");
			shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			File picture = new File(app.activity.getCacheDir(), "picked.jpg");
			writePicture(picture, 800, 600, ExifInterface.ORIENTATION_NORMAL);
			// The first picked picture is gone before it is read; the second is there.
			for (File picked : new File[] { new File(app.activity.getCacheDir(), "gone.jpg"), picture }) {
				app.notesBar().findViewById(R.id.addPhoto).performClick();
				Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
				shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			}
			// The readable second pick still gets inserted, as the "..." short text shows.
			AppRun.waitFor(() -> text(R.id.textShort).startsWith("..."));
			assertEquals(List.of(), crashes);
		} finally {
			// Restores the previous handler so that later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void newlineDeletedAfterAnImageDropsTheImage() throws Exception {
		app = AppRun.onFirstPage();
		app.openWithNotesBar(PAGE);
		notes().getNotes().addNote("pages/noted.html", "A page with notes", "blue", "Before<img src='x'/>After");
		AppRun.waitFor(() -> AppRun.getNote(PAGE).getStatusCode() == 200);
		app.openWithNotesBar(PAGE + "#Note");
		EditText editText = app.notesBar().findViewById(R.id.editText);
		// The img between two text runs becomes the object replacement character on its own line:
		// indexes 6 and 8 are newlines and 7 is the image.
		assertEquals("Before\n\ufffc\nAfter", editText.getText().toString());
		// Backspace at the start of the line after the image.
		editText.getText().delete(8, 9);
		assertEquals("Before\n\ufffcAfter", editText.getText().toString());
		// delete(8, 9) removed the newline after the image; the character at 7 stays, but its
		// NoteImageSpan is gone.
		assertEquals(0, editText.getText().getSpans(0, editText.length(), NoteImageSpan.class).length);
	}

	/** Makes an app answer intents of action (and type), as a camera or gallery would. */
	private void offerSource(String action, String type) {
		// setType(null) leaves the intent untyped, so the camera entry matches a plain capture
		// intent.
		Intent intent = new Intent(action).setType(type);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.photos";
		info.activityInfo.name = "Photos";
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private File imageDir() {
		// Note images live in a "notes" folder under the app's private files.
		return new File(app.activity.getFilesDir(), "notes");
	}

	/**
	 * Compresses a blank bitmap to JPEG first and writes the orientation afterwards, because
	 * ExifInterface edits an existing JPEG file.
	 */
	private static void writePicture(File file, int width, int height, int orientation) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
	}

	private TropoNotesController openList() throws InterruptedException {
		// Opening notes.notes.json shows the list, and the RecyclerView's context is the
		// controller, which the cast relies on to reach the note store.
		app.activity.getManager().handleUrl(BASE + "notes.notes.json");
		AppRun.waitFor(() -> app.activity.findViewById(R.id.notes) != null);
		AppRun.settle();
		return (TropoNotesController) list().getContext();
	}

	/** A note as sync stores it, with its creation date. */
	private static void sync(TropoNotesController notes, String url, String title, String color, String content, int created) {
		// Creation and modification dates are equal, so date order follows the created value.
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
		// Settle lets the list rebind before its rows are read.
		AppRun.settle();
	}

	private ViewGroup overlay() {
		return app.activity.findViewById(R.id.overlay);
	}

	private TropoNotesController notes() {
		// The notes bar's context is the controller, which the cast relies on.
		return (TropoNotesController) app.notesBar().getContext();
	}

	private String text(int id) {
		return ((TextView) app.notesBar().findViewById(id)).getText().toString();
	}

	/** A column of the stored note for key, or null if there is none. */
	private String stored(String key, String column) {
		// Opens the database file read-only on each call and closes it in finally, so the test
		// never writes to the app's data; returns null when no row has that url.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.activity.getDatabasePath("tropo_notes.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT * FROM notes WHERE url = ?", new String[] { key })) {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		} finally {
			db.close();
		}
	}
}
