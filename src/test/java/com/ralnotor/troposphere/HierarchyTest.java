/*
 * Drives the running app under Robolectric through the hierarchy screens. Each test calls start,
 * loads a hierarchy resource by URL or by tapping a link, waits until the wanted rows are laid
 * out, then inspects the views. The helpers find the HierarchyView in the content and read row
 * labels from their title or header_title text. They judge selection by a row's background colour
 * and tap a row by sending a down and an up event at its centre. Messages posted under the two
 * observed names are gathered by record into posted. After each test the observer is removed and
 * the app closed. Tests with sw600dp qualifiers check the tablet layout, where a right column
 * holds a child list or HTML next to the left list.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.hierarchy.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.anim.NoteAnimatorKt;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HierarchyView;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.OverdrawItem;
import com.ralnotor.troposphere.views.PinnedHeaderListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The hierarchy (table of contents) screens, on the content stand-in's sample lists. */
@RunWith(RobolectricTestRunner.class)
public class HierarchyTest {
	/**
	 * Set by start; it stays null when a test fails before that, which is why tearDown checks it.
	 */
	private AppRun app;
	/**
	 * Filled by record in the order the messages arrive; a test clears it between steps so each
	 * assertion sees only that step's posts.
	 */
	private final List<NotificationCenter.AppMessage> posted = new ArrayList<>();

	@After
	public void tearDown() {
		// Drops the registrations made by addObserver, so no message from a later test lands in
		// this instance's list.
		NotificationCenter.removeObserver(this);
		// Null when start never ran.
		if (app != null) app.close();
	}

	/**
	 * Phone layout: a single column, a pinned section header, and the scroll position kept across
	 * opening a page and going back.
	 */
	@Test
	public void oneLevelListOpensItemsAndBackRestoresItsScroll() throws Exception {
		start();
		AppRun.tap(app.waitForPage(app.content(), "First page"), "../hierarchy/contents.hierarchy.json");
		PinnedHeaderListView list = waitForRow(R.id.left_list, "Second page");
		// rows only reads rows that are laid out, so only the top six are compared; the section
		// titles GUIDES and INDEX count as rows.
		assertEquals(List.of("GUIDES", "Second page", "Cardiology", "Dosage table", "About this list", "INDEX"), rows(list).subList(0, 6));
		assertEquals("GUIDES", pinnedHeader(list));
		// On a phone the right column stays GONE even for this list.
		assertEquals(View.GONE, hierarchy().findViewById(R.id.right).getVisibility());

		// Makes position 20 the first visible row. settle lets the layout run before the pinned
		// header is read.
		list.setSelection(20);
		AppRun.settle();
		assertEquals("INDEX", pinnedHeader(list));
		tapRow(list, "Entry 15");
		app.waitForPage(app.content(), "Second page");
		app.activity.onBackPressed();
		// The list is fetched again after back rather than reusing the old reference, and position
		// 20 must be first once more.
		list = waitForRow(R.id.left_list, "Entry 15");
		assertEquals(20, list.getFirstVisiblePosition());

		// Scrolls back to the top so that the Cardiology row is laid out; row throws when the
		// label is not on screen.
		list.setSelection(0);
		AppRun.settle();
		tapRow(list, "Cardiology");
		// A child list, one column on a phone though the resource is two-level.
		list = waitForRow(R.id.left_list, "Beta blockers");
		assertEquals(View.GONE, hierarchy().findViewById(R.id.right).getVisibility());
		// The child's rows replace the parent's rather than being shown beside them.
		assertFalse(rows(list).contains("Second page"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void twoLevelOnTabletLoadsChildrenAndPagesIntoTheRightColumn() throws Exception {
		start();
		// The first item's children fill the right column, and that item is marked selected on the
		// left.
		app.activity.getManager().handleUrl(app.server.base() + "/hierarchy/library.hierarchy.json");
		PinnedHeaderListView right = waitForRow(R.id.right_list, "Beta blockers");
		PinnedHeaderListView left = (PinnedHeaderListView) hierarchy().findViewById(R.id.left_list);
		assertEquals(List.of("Cardiology", "Summary", "Dosage table", "Second page"), rows(left));
		// Selected means a ColorDrawable background of exactly #3b7dd8; see isSelected.
		assertTrue(isSelected(left, "Cardiology"));
		assertEquals(View.VISIBLE, hierarchy().findViewById(R.id.right).getVisibility());
		// Scrolls the right list far enough for its DRUGS section header to be the pinned one.
		right.setSelection(5);
		AppRun.settle();
		// Pinned like the header rows, with the section_header.vertical_padding of the config.
		assertEquals("DRUGS", pinnedHeader(right));
		// A padding of 4 dp, converted to pixels with the same helper the app uses, so the check
		// holds at any screen density.
		assertEquals(Utils.dp2px(4), right.getPinnedHeader().findViewById(R.id.header_title).getPaddingTop());

		tapRow(left, "Summary");
		// The mustache template is fetched and rendered asynchronously, so the test waits for its
		// text before checking the list markup.
		AppRun.waitFor(() -> AppRun.html(rightHtml()).contains("Summary of Library"));
		assertTrue(AppRun.html(rightHtml()).contains("<li>Cardiology</li><li>Dosage</li>"));
		// Once HTML fills the right column, the right list is hidden rather than removed; the same
		// reference is still checked.
		assertEquals(View.GONE, right.getVisibility());
		assertTrue(isSelected(left, "Summary"));
		assertFalse(isSelected(left, "Cardiology"));

		// Away and back: the cached view is reused with its selection and right column.
		app.activity.getManager().handleUrl(app.server.base() + "/pages/second.html");
		app.waitForPage(app.content(), "Second page");
		app.activity.onBackPressed();
		// hierarchy() can be null while back is being handled, so both conditions sit in one wait.
		AppRun.waitFor(() -> hierarchy() != null && AppRun.html(rightHtml()).contains("Summary of Library"));
		AppRun.settle();
		// Looks up the left list from the current hierarchy view and requires Summary, not
		// Cardiology, to still be selected.
		assertTrue(isSelected((ListView) hierarchy().findViewById(R.id.left_list), "Summary"));

		// A child with parent_url: its parent on the left with the child selected.
		app.activity.getManager().handleUrl(app.server.base() + "/hierarchy/cardiology.hierarchy.json");
		// Waits for both columns: the right one for the child's own rows and the left one for the
		// parent's rows.
		waitForRow(R.id.right_list, "Beta blockers");
		left = waitForRow(R.id.left_list, "Dosage table");
		AppRun.settle();
		// The parent list comes back with the child's item selected, and the earlier Summary
		// selection is gone.
		assertTrue(isSelected(left, "Cardiology"));
		assertFalse(isSelected(left, "Summary"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void hierarchyHtmlAndMustacheRenderTheirTemplatesIntoTheRightColumn() throws Exception {
		start();
		app.activity.getManager().handleUrl(app.server.base() + "/hierarchy/library.hierarchy.json");
		// Both lists must be filled before the tap, or the row lookup could find nothing.
		PinnedHeaderListView left = waitForRow(R.id.left_list, "Dosage table");
		waitForRow(R.id.right_list, "Beta blockers");
		tapRow(left, "Dosage table");
		AppRun.waitFor(() -> AppRun.html(rightHtml()).contains("Dosage of Aspirin"));
		assertTrue(AppRun.html(rightHtml()).contains("<p>Adults: 300 mg</p>"));
		// In the two-level layout the left list stays visible beside the rendered template.
		assertEquals(View.VISIBLE, hierarchy().findViewById(R.id.left).getVisibility());

		// On its own (single level) the page takes the whole width; back shows the list again.
		app.activity.getManager().handleUrl(app.server.base() + "/hierarchy/contents.hierarchy.json");
		waitForRow(R.id.left_list, "GUIDES");
		tapRow((ListView) hierarchy().findViewById(R.id.left_list), "Dosage table");
		// With a single-level list the left column goes GONE and the right column takes the page.
		AppRun.waitFor(() -> hierarchy().findViewById(R.id.left).getVisibility() == View.GONE);
		assertTrue(AppRun.html(rightHtml()).contains("Dosage of Aspirin"));
		assertEquals(View.VISIBLE, hierarchy().findViewById(R.id.right).getVisibility());
		app.activity.onBackPressed();
		// Back restores the left list and hides the right column again, as in the one-level phone
		// layout.
		AppRun.waitFor(() -> hierarchy().findViewById(R.id.left).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, hierarchy().findViewById(R.id.right).getVisibility());
		waitForRow(R.id.left_list, "Second page");
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void twoLevelItemsOpenTheirPageOrErrorAndBackShowsTheListWithTheItemSelected() throws Exception {
		// Landscape tablet: page items open in the content, an unknown target opens the error
		// page, and an HTML item stays inside the hierarchy.
		start();
		app.activity.getManager().handleUrl(app.server.base() + "/hierarchy/tablet.hierarchy.json");
		waitForRow(R.id.right_list, "Rounds");
		tapRow((ListView) hierarchy().findViewById(R.id.left_list), "Second page");
		app.waitForPage(app.content(), "Paragraph 1 of the second page");
		// Each back must bring the list back with the tapped item selected; see backToTheListWith.
		backToTheListWith("Second page");
		tapRow((ListView) hierarchy().findViewById(R.id.left_list), "Missing");
		// The Missing item's target answers 404, so the content shows the error page instead of a
		// page.
		app.waitForPage(app.content(), "Error 404");
		backToTheListWith("Missing");

		tapRow((ListView) hierarchy().findViewById(R.id.left_list), "Dosage table");
		AppRun.waitFor(() -> AppRun.html(rightHtml()).contains("Dosage of Aspirin"));
		// Unlike the page items, this item leaves the hierarchy view in the content.
		assertNotNull(hierarchy());
	}

	/** Back to the two-level list: it shows the item selected, and doesn't open the item again. */
	private void backToTheListWith(String item) throws Exception {
		app.activity.onBackPressed();
		// Read through reflection right after back, before the right column reloads, so the later
		// comparison spans that reload.
		Object jump = AppRun.field(app.activity.getManager(), "jumpId");
		ListView left = waitForRow(R.id.left_list, item);
		// The right column has fetched the selected item's target once its spinner is gone.
		AppRun.waitFor(() -> AppRun.find(hierarchy().findViewById(R.id.right), ProgressBar.class, p -> p.getVisibility() == View.VISIBLE) == null);
		AppRun.settle();
		// The value must be unchanged once the right column has settled.
		assertEquals(jump, AppRun.field(app.activity.getManager(), "jumpId"));
		assertTrue(isSelected(left, item));
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void htmlRightColumnShowsAgainAfterTheRightColumnShowedAList() throws Exception {
		start();
		String base = app.server.base() + "/hierarchy/";
		app.activity.getManager().handleUrl(base + "tablet.hierarchy.json");
		waitForRow(R.id.right_list, "Rounds");
		tapRow((ListView) hierarchy().findViewById(R.id.left_list), "Summary");
		// Shows an HTML right column first, so the later step can check it comes back after a list
		// has replaced it.
		AppRun.waitFor(() -> AppRun.html(rightHtml()).contains("Summary of the ward"));
		// The child with its parent on the left: the right column shows its list.
		app.activity.getManager().handleUrl(base + "ward.hierarchy.json");
		ListView right = waitForRow(R.id.right_list, "Handover");
		app.activity.onBackPressed();
		// Waits on the list instance taken before back, so that very view must be hidden; a
		// replaced view would keep the wait running.
		AppRun.waitFor(() -> right.getVisibility() == View.GONE);
		// The HTML view is shown again, still holding the earlier summary, without a new tap.
		assertEquals(View.VISIBLE, rightHtml().getVisibility());
		assertTrue(AppRun.html(rightHtml()).contains("Summary of the ward"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void titleBookmarkAndAdNotifications() throws Exception {
		// Registered before start so that posts made while the first list loads are also caught;
		// record is named by string.
		NotificationCenter.addObserver(this, "bookmark.change_url", "record");
		NotificationCenter.addObserver(this, "google_ads.load", "record");
		start();
		String base = app.server.base() + "/hierarchy/";
		app.activity.getManager().handleUrl(base + "contents.hierarchy.json");
		waitForRow(R.id.left_list, "Second page");
		AppRun.settle();
		TextView title = (TextView) hierarchy().findViewById(R.id.left_title);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("Contents", title.getText().toString());
		// A single-level list posts neither an ad load nor a bookmark change.
		assertTrue(posted.isEmpty());

		app.activity.getManager().handleUrl(base + "library.hierarchy.json");
		waitForRow(R.id.right_list, "Beta blockers");
		AppRun.settle();
		// The left title shows on a single-level list and is hidden on the two-level one.
		assertEquals(View.GONE, title.getVisibility());
		// Exactly two posts, the ad load before the bookmark change. Both concern the selected
		// child cardiology, not the library resource that was opened.
		assertEquals(2, posted.size());
		assertEquals("google_ads.load", posted.get(0).name);
		assertEquals("cardiology", posted.get(0).extra.getString("unit"));
		assertEquals("bookmark.change_url", posted.get(1).name);
		assertEquals(base + "cardiology.hierarchy.json", posted.get(1).extra.getString("bookmark_url"));
		assertEquals("Cardiology", posted.get(1).extra.getJSONObject("meta").getString("title"));

		posted.clear();
		tapRow((ListView) hierarchy().findViewById(R.id.left_list), "Summary");
		// Tapping an item posts asynchronously, so the test waits for the first message before
		// reading it.
		AppRun.waitFor(() -> !posted.isEmpty());
		// The bookmark follows the item's target, here the mustache template rather than a
		// hierarchy resource.
		assertEquals(base + "summary.mustache", posted.get(0).extra.getString("bookmark_url"));

		// A hierarchy-html page posts no bookmark change.
		posted.clear();
		app.activity.getManager().handleUrl(base + "dosage.hierarchy-html.json");
		AppRun.waitFor(() -> AppRun.html(rightHtml()).contains("Dosage of Aspirin"));
		AppRun.settle();
		assertTrue(posted.isEmpty());
	}

	@Test
	public void rowsAboveTheFirstHeaderAndTheBottomSpacer() throws Exception {
		start();
		app.activity.getManager().handleUrl(app.server.base() + "/hierarchy/contents.hierarchy.json");
		assertEquals("GUIDES", pinnedHeader(waitForRow(R.id.left_list, "Second page")));
		// The next list starts with a row outside any section, then its own first section.
		app.activity.getManager().handleUrl(app.server.base() + "/hierarchy/cardiology.hierarchy.json");
		// Heart failure is the row above the list's first section header, so it must be laid out
		// for the check that follows.
		PinnedHeaderListView list = waitForRow(R.id.left_list, "Heart failure");
		AppRun.settle();
		// No header is pinned while the top row belongs to no section.
		assertNull(list.getPinnedHeader());
		list.setSelection(5);
		AppRun.settle();
		assertEquals("DRUGS", pinnedHeader(list));

		// The bottom overdraw is set through the activity's layoutManager field, read by
		// reflection; the spacer must take this height.
		int height = 120;
		((LayoutManager) AppRun.field(app.activity, "layoutManager")).setBottomOverdraw(height);
		// Scrolls to the last position so the spacer is laid out as the last child.
		list.setSelection(list.getCount() - 1);
		AppRun.settle();
		View spacer = list.getChildAt(list.getChildCount() - 1);
		assertTrue(spacer instanceof OverdrawItem);
		assertEquals(height, spacer.getHeight());
		// Tapping the spacer must not navigate; the same left list is still in the hierarchy
		// afterwards.
		tap(list, spacer);
		AppRun.settle();
		assertSame(list, hierarchy().findViewById(R.id.left_list));
		// Real rows next to the spacer still open their pages.
		tapRow(list, "Drug 12");
		app.waitForPage(app.content(), "Second page");
	}

	@Test
	public void itemWhosePageHasANoteShowsItsColourBulletUntilTheNoteIsDeleted() throws Exception {
		start();
		String page = app.server.base() + "/pages/noted.html";
		TropoNotesController notes = (TropoNotesController) app.controllers().get("troponotes");
		// The note is keyed by the path relative to the server base, and the page is then served
		// by its full URL.
		notes.getNotes().addNote("pages/noted.html", "A page with notes", "blue", "Check the dose");
		// Waits until the note can be fetched before loading the list, so the row can find it.
		AppRun.waitFor(() -> AppRun.getNote(page).getStatusCode() == 200);
		app.activity.getManager().handleUrl(app.server.base() + "/hierarchy/noted.hierarchy.json");
		ListView list = waitForRow(R.id.left_list, "A page with notes");
		View bullet = row(list, "A page with notes").findViewById(R.id.bullet);
		AppRun.waitFor(() -> bullet.getVisibility() == View.VISIBLE);
		// The first gradient colour of the bullet; the note was stored with colour "blue".
		assertEquals(0xFF1E88E5, ((GradientDrawable) bullet.getBackground()).getColors()[0]);
		// A page without a note keeps its bullet INVISIBLE, so it keeps its space but is not
		// drawn.
		assertEquals(View.INVISIBLE, row(list, "Second page").findViewById(R.id.bullet).getVisibility());

		notes.getNotes().deleteNote("pages/noted.html", true);
		// Waits for the deletion to take effect before the list is rebuilt by opening the page and
		// going back.
		AppRun.waitFor(() -> AppRun.getNote(page).getStatusCode() == 404);
		app.activity.getManager().handleUrl(page);
		app.waitForPage(app.content(), "A page with notes");
		app.activity.onBackPressed();
		ListView back = waitForRow(R.id.left_list, "A page with notes");
		AppRun.settle();
		// The rebuilt row shows no bullet once its note is gone.
		assertEquals(View.INVISIBLE, row(back, "A page with notes").findViewById(R.id.bullet).getVisibility());
	}

	@Test
	public void listUnderTheNotesBarEndsInASpacerAsTallAsTheBar() throws Exception {
		start();
		app.activity.getManager().handleUrl(app.server.base() + "/hierarchy/noted.hierarchy.json");
		ListView list = waitForRow(R.id.left_list, "Second page");
		// The spacer is appended after the first layout, so the test waits for it before
		// measuring.
		AppRun.waitFor(() -> list.getChildAt(list.getChildCount() - 1) instanceof OverdrawItem);
		AppRun.settle();
		// The spacer's height equals the notes bar's minimum height, as defined in the note
		// animator.
		assertEquals(NoteAnimatorKt.getMIN_HEIGHT(), list.getChildAt(list.getChildCount() - 1).getHeight());
		// The list runs on under the bar, so the content keeps no room of its own below it.
		assertEquals(0, app.content().getPaddingBottom());
	}

	/** The app on its first page, used by touch as on a phone or tablet. */
	private void start() throws Exception {
		// Touch mode is switched on before the app starts, so its views are created in that mode.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		app = AppRun.onFirstPage();
	}

	/**
	 * Named as "record" in the addObserver calls, so renaming it or changing its parameter breaks
	 * those registrations.
	 */
	public void record(NotificationCenter.AppMessage message) {
		posted.add(message);
	}

	private HierarchyView hierarchy() {
		// The first HierarchyView in the content, or null while none is shown; the predicate
		// accepts any.
		return AppRun.find(app.content(), HierarchyView.class, v -> true);
	}

	private HtmlView rightHtml() {
		// Empty when the right column holds no HtmlView, for instance while it shows a list.
		List<HtmlView> views = AppRun.htmlViews(hierarchy().findViewById(R.id.right));
		// Callers pass the result to AppRun.html inside waitFor, so a null here is checked again
		// on the next poll.
		return views.isEmpty() ? null : views.get(0);
	}

	/** Waits until the list with this id shows a row labelled label. */
	private PinnedHeaderListView waitForRow(int listId, String label) throws InterruptedException {
		// Both the hierarchy and the list are looked up again on every poll, because back can
		// replace the view.
		AppRun.waitFor(() -> hierarchy() != null && rows((ListView) hierarchy().findViewById(listId)).contains(label));
		return (PinnedHeaderListView) hierarchy().findViewById(listId);
	}

	/** The labels of the rows shown, section titles included. */
	private static List<String> rows(ListView list) {
		// Only rows that are laid out count, not the adapter's items, so scrolled-off rows are
		// missing from the result.
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = label(list.getChildAt(i));
			// Children with neither text view, such as the bottom spacer, are skipped.
			if (text != null) labels.add(text.getText().toString());
		}
		return labels;
	}

	private static TextView label(View row) {
		// Item rows carry title, and section header rows carry header_title.
		TextView text = row.findViewById(R.id.title);
		return text != null ? text : row.findViewById(R.id.header_title);
	}

	private static View row(ListView list, String label) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = label(list.getChildAt(i));
			if (text != null && text.getText().toString().equals(label)) return list.getChildAt(i);
		}
		// The message lists the labels that were laid out, so a failing test shows what was on
		// screen.
		throw new AssertionError("no row " + label + " in " + rows(list));
	}

	private static boolean isSelected(ListView list, String label) {
		View row = row(list, label);
		// Any other background, including null or a non-colour drawable, counts as not selected.
		return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == Color.parseColor("#3b7dd8");
	}

	private static String pinnedHeader(PinnedHeaderListView list) {
		View header = list.getPinnedHeader();
		// Null when no header is pinned, as when the top row lies above the first section.
		return header == null ? null : ((TextView) header.findViewById(R.id.header_title)).getText().toString();
	}

	private static void tapRow(ListView list, String label) {
		tap(list, row(list, label));
	}

	/** A finger down and up on the middle of the row. */
	private static void tap(ListView list, View row) {
		// getLeft and getTop are relative to the list, and so are the event coordinates. For a row
		// at top 96 with height 48, y is 96 + 24 = 120.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// The up event comes 50 ms after the down at the same point, well under the long-press
		// timeout, so the list handles it as a click.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Lets the click handler and the navigation it starts run before the caller checks the
		// result.
		AppRun.settle();
	}
}
