/*
 * Exercises the drug monograph view in the running app. open loads a monograph page by URL and
 * waits until its view shows a given text. The tests then find rows by text or id, tap them, and
 * check visibility, rotation, started intents and the pages loaded. Notifications a test watches
 * reach the on observer and collect in messages, and tearDown unregisters the test before closing
 * the app. back returns from a linked page and waits until the same view has rebuilt its rows.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotor.troposphere.drugmonograph.R;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.views.DrugMonographView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The drug monograph page (drugs/*.monograph.json on the content stand-in) in the running app. */
@RunWith(RobolectricTestRunner.class)
public class DrugMonographTest {
	/**
	 * Created by the first open call and reused by later open calls in the same test.
	 */
	private AppRun app;
	/**
	 * Filled by on in arrival order; tests read index 0 for the first notification they watch.
	 */
	private final List<NotificationCenter.AppMessage> messages = new ArrayList<>();

	@After
	public void tearDown() {
		// Removes this test as an observer before the app closes, since some tests register it.
		NotificationCenter.removeObserver(this);
		if (app != null) app.close();
	}

	@Test
	public void phoneShowsEveryFieldAndATapExpandsOrCollapsesAllDescriptions() throws Exception {
		DrugMonographView view = open("examplazine.monograph.json", "Uses");
		NotificationCenter.addObserver(this, "hierarchy.expand_monograph_fields", "on");
		// An image view with a background but no id is the heading image.
		assertNotNull(AppRun.find(view, ImageView.class, v -> v.getBackground() != null && v.getId() == View.NO_ID));
		for (String text : new String[] {"Examplazine", "Rx only", "Dosage", "Manufacturer", "Example Pharma Inc.", "Drug class overview", "Prices"}) {
			assertNotNull(text, text(view, text));
		}
		List<View> areas = all(view, R.id.expand_area);
		// This monograph has five description areas, all collapsed on a phone before any tap.
		assertEquals(5, areas.size());
		for (View area : areas) assertEquals(View.GONE, area.getVisibility());

		// Tapping one field opens every area at once, and the tapped row's expand arrow turns to
		// 180 degrees.
		text(view, "Uses").performClick();
		AppRun.settle();
		for (View area : areas) assertEquals(View.VISIBLE, area.getVisibility());
		assertEquals(180f, ((View) text(view, "Uses").getParent()).findViewById(R.id.expand).getRotation(), 0);
		// The field tapped is named, though the heading image before it has no row.
		assertEquals("Uses", messages.get(0).extra.get("field_label"));

		// A tap on any field while all are open collapses all of them.
		text(view, "Dosage").performClick();
		AppRun.settle();
		for (View area : areas) assertEquals(View.GONE, area.getVisibility());

		// A heading without a description keeps it hidden as the fields open.
		DrugMonographView plain = open("nopricezine.monograph.json", "Has no price list.");
		text(plain, "Uses").performClick();
		AppRun.settle();
		assertEquals(View.VISIBLE, plain.findViewById(R.id.expand_area).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.description).getVisibility());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletShowsAllOpenAndTheInteractionsButtonOpensItsUrl() throws Exception {
		DrugMonographView view = open("examplazine.monograph.json", "Uses");
		// With the sw600dp qualifier every area starts open without a tap, and the price text
		// loads by itself.
		for (View area : all(view, R.id.expand_area)) assertEquals(View.VISIBLE, area.getVisibility());
		assertNotNull(text(view, "Relieves example pain. See the drug class."));
		TextView price = view.findViewById(R.id.price);
		AppRun.waitFor(() -> price.getText().toString().contains("Corner Pharmacy: $12.50"));

		View interactions = view.findViewById(R.id.interactions);
		assertEquals(View.VISIBLE, interactions.getVisibility());
		interactions.performClick();
		// The interactions URL carries the drug name as its drug query parameter.
		assertEquals(app.server.base() + "/drugs/interactions.html?drug=Examplazine", app.waitForPage(app.content(), "Examplazine interactions").getBaseUrl());
	}

	@Test
	public void manufacturerButtonsRelatedResourcesAndLinksDoTheirJobs() throws Exception {
		DrugMonographView view = open("examplazine.monograph.json", "Uses");
		NotificationCenter.addObserver(this, "monograph.dose_link", "on");
		TextView phone = view.findViewById(R.id.manufacturer_phone);
		TextView site = view.findViewById(R.id.manufacturer_url);
		// Each button has its own font: the phone button's is the larger in the config.
		assertTrue(phone.getTextSize() > site.getTextSize());

		phone.performClick();
		// getNextStartedActivity returns the intent the click started: a dial intent whose data is
		// the phone digits after the tel: scheme.
		Intent dial = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:18005550100", dial.getDataString());

		site.performClick();
		app.waitForPage(app.content(), "Example Pharma Inc.");
		// Each page opened from the monograph is left with back before the next button is tried,
		// so later lookups find the rebuilt rows.
		back(view);
		view.findViewById(R.id.resource_link).performClick();
		app.waitForPage(app.content(), "Drug class overview");
		back(view);

		text(view, "Dosage").performClick();
		AppRun.settle();
		// Dosage is expanded first because its description holds the link; tapping the link posts
		// monograph.dose_link with the dose and opens the interactions page.
		tapLink(text(view, "One tablet a day; mind the interactions"));
		assertEquals("10mg", messages.get(0).extra.get("dose"));
		assertEquals(app.server.base() + "/drugs/interactions.html", app.waitForPage(app.content(), "Examplazine interactions").getBaseUrl());
	}

	@Test
	public void headingShowsItsDataAndATapJumpsToItsUrl() throws Exception {
		DrugMonographView view = open("examplazine.monograph.json", "Uses");
		TextView name = text(view, "Examplazine");
		assertEquals("Oral tablet, 10 mg", ((TextView) view.findViewById(R.id.description)).getText().toString());
		// Three parents up from the name text is the heading row, whose background is a plain
		// colour.
		View row = (View) name.getParent().getParent().getParent();
		assertEquals(0xFFF3F6FA, ((ColorDrawable) row.getBackground()).getColor());
		// With a url the interactions icon is part of the heading's tap area.
		assertFalse(view.findViewById(R.id.interactions).isClickable());
		name.performClick();
		assertEquals(app.server.base() + "/drugs/class.html", app.waitForPage(app.content(), "Drug class overview").getBaseUrl());
	}

	@Test
	public void priceFieldShowsPricesWithWorkingButtonsAndRetriesAfterAnError() throws Exception {
		DrugMonographView view = open("examplazine.monograph.json", "Uses");
		TextView price = view.findViewById(R.id.price);
		AppRun.settle();
		// On a phone the prices are not fetched until the Prices field is tapped, so the text is
		// still empty after settling.
		assertEquals("", price.getText().toString());
		text(view, "Prices").performClick();
		AppRun.waitFor(() -> price.getText().toString().contains("Corner"));
		// The drug name comes first, then one pharmacy per line, with amounts written using
		// thousands separators.
		assertEquals("Examplazine\nCorner Pharmacy: $12.50\nMain Street Drugs: $1,234.00", price.getText().toString().trim());

		View share = view.findViewById(R.id.share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		AppRun.settle();
		// Sharing starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent; its text is
		// the coupons URL.
		Intent chooser = shadowOf(app.activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String coupons = app.server.base() + "/goodrx/coupons/Examplazine.html";
		assertEquals(coupons, send.getStringExtra(Intent.EXTRA_TEXT));
		view.findViewById(R.id.view_coupons).performClick();
		assertEquals(coupons, app.waitForPage(app.content(), "Examplazine coupons").getBaseUrl());

		// This monograph's price request fails: an error text shows and the share button stays
		// hidden.
		DrugMonographView failing = open("nopricezine.monograph.json", "Has no price list.");
		TextView error = failing.findViewById(R.id.price);
		text(failing, "Prices").performClick();
		AppRun.waitFor(() -> error.getText().toString().contains("not available"));
		assertEquals(View.GONE, failing.findViewById(R.id.share).getVisibility());
		// A second tap collapses the field; after the error text is cleared, a third tap must show
		// the error again, so a failed request is retried.
		text(failing, "Prices").performClick();
		AppRun.settle();
		error.setText("");
		text(failing, "Prices").performClick();
		AppRun.waitFor(() -> error.getText().toString().contains("not available"));
	}

	@Test
	public void scrollAndExpandedStateComeBackAfterBack() throws Exception {
		DrugMonographView view = open("examplazine.monograph.json", "Uses");
		text(view, "Uses").performClick();
		AppRun.settle();
		// A finger drags the page up (in touch mode, where no focus moves the page).
		inTouchMode(view);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 150, 0));
		// scrollTo sets the offset directly after the drag, and the value read back is what must
		// return after back.
		view.scrollTo(0, 150);
		int scroll = view.getScrollY();
		assertTrue(scroll > 0);
		// Leaving for a linked page and coming back must restore the scroll offset, the open areas
		// and exactly one Uses row.
		view.findViewById(R.id.resource_link).performClick();
		app.waitForPage(app.content(), "Drug class overview");
		back(view);
		assertEquals(1, all(view, R.id.drug_field_name).stream().filter(v -> ((TextView) v).getText().toString().equals("Uses")).count());
		for (View area : all(view, R.id.expand_area)) assertEquals(View.VISIBLE, area.getVisibility());
		assertEquals(scroll, view.getScrollY());
	}

	/** Puts the window in touch mode, as a finger on the screen does on a device. */
	private static void inTouchMode(View view) throws Exception {
		// Reflection sets the private mInTouchMode flag on the view's attach info; if the view is
		// not attached, info is null and getClass throws.
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(view);
		Field touchMode = info.getClass().getDeclaredField("mInTouchMode");
		touchMode.setAccessible(true);
		touchMode.setBoolean(info, true);
	}

	/** Observer of the notifications a test watches. */
	void on(NotificationCenter.AppMessage message) {
		// Named on because the addObserver calls look the method up by that name.
		messages.add(message);
	}

	private DrugMonographView open(String page, String text) throws Exception {
		if (app == null) app = AppRun.onFirstPage();
		app.activity.getManager().handleUrl(app.server.base() + "/drugs/" + page);
		// Waits until a monograph view exists and shows the text, so its rows are built and not
		// just the view itself.
		AppRun.waitFor(() -> {
			DrugMonographView view = AppRun.find(app.content(), DrugMonographView.class, v -> true);
			return view != null && text(view, text) != null;
		});
		AppRun.settle();
		// Looks the view up again, since the one found inside the lambda cannot be returned from
		// it.
		return AppRun.find(app.content(), DrugMonographView.class, v -> true);
	}

	/** Back to the monograph view, once it has its rows anew. */
	private void back(DrugMonographView view) throws Exception {
		// The Uses text view from before going back lets the wait tell rebuilt rows from the old
		// ones.
		TextView before = text(view, "Uses");
		app.activity.onBackPressed();
		// Requires the same view instance, now holding a different Uses text view.
		AppRun.waitFor(() -> AppRun.find(app.content(), DrugMonographView.class, v -> true) == view && text(view, "Uses") != null && text(view, "Uses") != before);
		AppRun.settle();
	}

	/** A finger lifted over the text view's first link. */
	private static void tapLink(TextView view) {
		Spannable text = (Spannable) view.getText();
		// Only the first URLSpan in the text is tapped.
		URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(text.getSpanStart(link));
		// Moves x right one pixel at a time until the offset under x lies inside the link's span;
		// for a link starting at offset 12, x grows until getOffsetForHorizontal returns 12 or
		// more, and the assertion fails once x reaches the view's width.
		int x = 0;
		for (int offset = 0; offset < text.getSpanStart(link) || offset > text.getSpanEnd(link); offset = layout.getOffsetForHorizontal(line, ++x)) {
			assertTrue(x < view.getWidth());
		}
		// Layout coordinates exclude padding, so y, the middle of the link's line, is shifted by
		// the top padding and x by the left padding.
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
		// Only ACTION_UP is sent, which is the event on which a link movement method opens a link.
		view.getMovementMethod().onTouchEvent(view, text, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + view.getTotalPaddingLeft(), y, 0));
	}

	private static TextView text(View root, String text) {
		// Returns the text view whose whole text equals text, or null when none does.
		return AppRun.find(root, TextView.class, v -> v.getText().toString().equals(text));
	}

	/**
	 * Depth-first, parent before children, so views come back in layout order.
	 */
	private static List<View> all(View root, int id) {
		List<View> found = new ArrayList<>();
		if (root.getId() == id) found.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), id));
		}
		return found;
	}
}
