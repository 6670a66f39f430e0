package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.core.controllers.BookmarksController;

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
		setBackgroundColor(Color.WHITE);
		inflate(context, R.layout.bookmarks, this);
		htmlView = (HtmlView) findViewById(R.id.html);
		navbar = findViewById(R.id.navbar);
		doneButton = findViewById(R.id.done_button);
	}

	public HtmlView getHtmlView() {
		return htmlView;
	}

	/** Sets up the nav bar: Done goes back. */
	public void setResources(JSONObject resources, final BookmarksController controller) {
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.processUrl(NavigationManager.HISTORY_BACK);
			}
		});
	}

	/**
	 * Replaces the plain nav bar look with the images the controller downloaded under
	 * subviews.nav_bar (background_image, done_button_image_normal and _pressed), where it has them.
	 */
	public void setNavBarImages(BookmarksController controller) {
		for (String name : new String[] {"background_image", "done_button_image_normal", "done_button_image_pressed"}) {
			Drawable image = controller.getDrawable("subviews.nav_bar." + name);
			if (image != null) {
				setImage(name, image);
			}
		}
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
