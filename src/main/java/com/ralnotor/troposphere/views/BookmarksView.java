package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.core.controllers.BookmarksController;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

/**
 * The bookmarks list page: a nav bar (R.id.navbar, whose Done button goes back, closing the
 * modal) over the HtmlView the list is rendered into.
 */
public class BookmarksView extends LinearLayout {

	private final HtmlView htmlView;
	private final View navbar;
	private final View doneButton;
	private Drawable doneNormal, donePressed;

	public BookmarksView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(0xFFFFFFFF);
		inflate(context, R.layout.bookmarks, this);
		htmlView = (HtmlView) findViewById(R.id.html);
		navbar = findViewById(R.id.navbar);
		doneButton = findViewById(R.id.done_button);
	}

	public HtmlView getHtmlView() {
		return htmlView;
	}

	/**
	 * Sets up the nav bar from the page's resources: Done goes back, and the images under
	 * subviews.nav_bar (background_image, done_button_image_normal and _pressed, objects with a
	 * "url" relative to the page) replace the plain look once they arrive.
	 */
	public void setResources(JSONObject resources, final BookmarksController controller) {
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.processUrl(NavigationManager.HISTORY_BACK);
			}
		});
		if (resources == null) {
			return;
		}
		loadImage(resources, "background_image", controller);
		loadImage(resources, "done_button_image_normal", controller);
		loadImage(resources, "done_button_image_pressed", controller);
	}

	private void loadImage(JSONObject resources, final String name, BookmarksController controller) {
		String url = Utils.getAlternativeResourceUrl(resources.searchJSONObject("subviews.nav_bar." + name), "url", controller.getBaseUrl());
		if (url == null) {
			return;
		}
		CacheRequest request = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {
				if (response.value instanceof Drawable) {
					setImage(name, (Drawable) response.value);
				}
			}
		});
		// Cancelled with the controller's own requests when the page goes away.
		request.setTag(controller.getTag());
		WebCache.getInstance().get(request);
	}

	private void setImage(String name, Drawable image) {
		if (name.equals("background_image")) {
			navbar.setBackground(image);
			return;
		}
		if (name.equals("done_button_image_normal")) {
			doneNormal = image;
		} else {
			donePressed = image;
		}
		StateListDrawable states = new StateListDrawable();
		if (donePressed != null) {
			states.addState(new int[] {android.R.attr.state_pressed}, donePressed);
		}
		if (doneNormal != null) {
			states.addState(new int[0], doneNormal);
		}
		doneButton.setBackground(states);
	}
}
