/*
 * Checks the index search in the running app. search opens the app on its first page and focuses
 * the search field; the app then adds an IndexSuggestionView to search_container, and its list
 * shows the suggestions. type sets the field's text and waits for the list adapter to report a
 * data change before reading the laid-out rows, so each check sees the rows for that query. The
 * field and container fields are set by focusSearch, and the assertions that the search ended read
 * them again.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.*;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnotor.troposphere.indexsearchprovider.CustomListView;
import com.ralnotor.troposphere.indexsearchprovider.IndexSuggestionView;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The index search: suggestions as the user types, recently viewed pages, opening a result. */
@RunWith(RobolectricTestRunner.class)
public class IndexSearchTest {
	private AppRun app;
	/**
	 * Set by focusSearch; every test must call search or focusSearch before type.
	 */
	private EditText field;
	private ViewGroup container;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	@Test
	public void typingListsMatchingEntriesWithTypeIconsOrTheNoResultsLabel() throws Exception {
		CustomListView list = search();
		List<TextView> rows = type(list, "asp");
		assertEquals(Arrays.asList("Aspirin tablets", "Page about aspirin"), labels(rows));
		assertNotNull(icon(rows.get(0)));
		assertNotNull(icon(rows.get(1)));
		// An identity check: entries of different types must get different drawables, not just any
		// icon.
		assertNotSame(icon(rows.get(0)), icon(rows.get(1)));

		rows = type(list, "zzz");
		assertEquals(Arrays.asList("No results for zzz"), labels(rows));
		// The no-results row carries no left drawable.
		assertNull(icon(rows.get(0)));
	}

	@Test
	public void tappingASuggestionOpensItsPageAndEndsTheSearch() throws Exception {
		CustomListView list = search();
		type(list, "tablets");
		// Position 0 is the single row that "tablets" matches.
		list.performItemClick(list.getChildAt(0), 0, 0);
		app.waitForPage(app.content(), "Second page");
		// Ending the search hides the container, removes the suggestion view and empties the
		// field.
		assertEquals(View.GONE, container.getVisibility());
		assertEquals(0, container.getChildCount());
		assertEquals("", field.getText().toString());
	}

	@Test
	public void anEmptyQueryListsRecentlyViewedPagesAndTappingOneOpensIt() throws Exception {
		CustomListView list = search();
		// Opened before the empty query, so the recently viewed list holds Second page above First
		// page.
		open("second.html", "Second page");
		List<TextView> rows = type(list, "");
		assertEquals(Arrays.asList("Last viewed", "Second page", "First page"), labels(rows));
		// Index 2, because the "Last viewed" header takes index 0.
		list.performItemClick(rows.get(2), 2, 2);
		waitForTopPage("First page");
		assertEquals(View.GONE, container.getVisibility());
	}

	/** Matching rules, defaults and row styles the suggestions rest on. */
	@Test
	public void everyQueryWordMustBeginAWordOfTheEntryAndRowsTakeTheConfiguredStyles() throws Exception {
		CustomListView list = search();
		List<TextView> rows = type(list, "PAGE");
		// The uppercase query still matches lowercase words, so matching ignores case.
		assertEquals(Arrays.asList("First page", "Second page", "Page about aspirin"), labels(rows));
		// The entry without a type shows the default type's icon.
		assertSame(icon(rows.get(0)), icon(rows.get(2)));
		assertEquals(Utils.dpxString2px("50dpx"), rows.get(0).getMinHeight());
		// Each query word only has to begin some word of the entry, in any order: "sec" begins
		// "Second" and "pa" begins "page".
		assertEquals(Arrays.asList("Second page"), labels(type(list, "sec pa")));
		// "age" lies inside "page" but begins no word, so nothing matches.
		assertEquals(Arrays.asList("No results for age"), labels(type(list, "age")));

		rows = type(list, "");
		// Only the first page has been viewed at this point.
		assertEquals(Arrays.asList("Last viewed", "First page"), labels(rows));
		assertEquals(Utils.dpxString2px("30dpx"), rows.get(0).getLayoutParams().height);
		// Revisited pages move to the top once; error pages are not recorded.
		open("second.html", "Second page");
		open("first.html", "First page");
		open("missing.html", "Error 404");
		// After second, first and missing, First page moves to the top and is listed only once;
		// the 404 page is not recorded.
		assertEquals(Arrays.asList("Last viewed", "First page", "Second page"), labels(type(list, "")));

		// A tap beside the suggestions ends the search.
		type(list, "second");
		long now = SystemClock.uptimeMillis();
		// "second" leaves a single row at the top, so a touch 2 px above the list's bottom edge
		// lands on empty space below it.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 2, 0));
		assertEquals(View.GONE, container.getVisibility());
	}

	@Test
	public void anIndexThatFailsToDownloadFindsNothing() throws Exception {
		app = AppRun.onFirstPage();
		// Stopped before the field is focused, so the index download fails and every query finds
		// nothing.
		app.server.stop();
		CustomListView list = focusSearch();
		assertEquals(Arrays.asList("No results for page"), labels(type(list, "page")));
	}

	/** The app on its first page, with the search field focused and the index downloaded. */
	private CustomListView search() throws Exception {
		app = AppRun.onFirstPage();
		return focusSearch();
	}

	private CustomListView focusSearch() throws Exception {
		field = app.activity.findViewById(R.id.search);
		container = app.activity.findViewById(R.id.search_container);
		field.requestFocus();
		// The suggestion view is added asynchronously once the field has focus.
		AppRun.waitFor(() -> container.getChildCount() > 0);
		assertEquals(View.VISIBLE, container.getVisibility());
		// Assumes the container's first child is the suggestion view.
		return ((IndexSuggestionView) container.getChildAt(0)).getListView();
	}

	private void open(String page, String text) throws Exception {
		app.activity.getManager().handleUrl(app.server.base() + "/pages/" + page);
		waitForTopPage(text);
	}

	/** Waits until the topmost page in the content holds text. */
	private void waitForTopPage(String text) throws Exception {
		AppRun.waitFor(() -> {
			List<HtmlView> pages = AppRun.htmlViews(app.content());
			return !pages.isEmpty() && AppRun.html(pages.get(pages.size() - 1)).contains(text);
		});
	}

	/** Types text into the search field; the rows the list then shows. */
	private List<TextView> type(CustomListView list, String text) throws Exception {
		// A one-element array, so the anonymous observer can change the count the lambda reads.
		int[] changes = {0};
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		};
		// Registered before setText, so a change reported straight from setText is not missed.
		list.getAdapter().registerDataSetObserver(observer);
		field.setText(text);
		AppRun.waitFor(() -> changes[0] > 0);
		// Unregistered once the change is seen, so later queries do not count into this one.
		// settle then lets the list lay out the new rows.
		list.getAdapter().unregisterDataSetObserver(observer);
		AppRun.settle();
		List<TextView> rows = new ArrayList<>();
		// Assumes each laid-out row is a TextView, headers included.
		for (int i = 0; i < list.getChildCount(); i++) rows.add((TextView) list.getChildAt(i));
		return rows;
	}

	private static List<String> labels(List<TextView> rows) {
		List<String> labels = new ArrayList<>();
		for (TextView row : rows) labels.add(row.getText().toString());
		return labels;
	}

	private static Drawable icon(TextView row) {
		// Index 0 of getCompoundDrawables is the left drawable; it is null when the row has none.
		return row.getCompoundDrawables()[0];
	}
}
