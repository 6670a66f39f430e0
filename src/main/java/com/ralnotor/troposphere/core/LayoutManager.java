package com.ralnotor.troposphere.core;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.interfaces.OverdrawView;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

/**
 * The activity's layout: the main view in the content container, one modal page over it, an
 * overlay (which holds the notes bar), and a HUD message. Page changes animate through
 * LayoutAnimator.
 */
public class LayoutManager implements LayoutAnimator.LayoutAnimatorListener {

	private static final long HUD_TIME = 2000;

	final FrameLayout contentContainer;
	final View mainFrame;
	/** The modal container, and the page shown in it (null without a modal). */
	final ViewGroup modalView;
	View modalContent;
	/** The main view being shown. */
	View content;
	boolean animating;
	/** Whether the content under a modal is hidden once the modal is shown (phones). */
	boolean hideContent;
	boolean clearAds;
	boolean removingModal;

	private final ViewGroup overlayLayout;
	private final TextView hud;
	private final LayoutAnimator animator;
	private View notes;
	private int bottomOverdraw;
	private float lastXPos, lastYPos;
	private final Runnable hideHud = new Runnable() {
		@Override
		public void run() {
			hud.setVisibility(View.GONE);
		}
	};

	public LayoutManager(TroposphereActivity activity) {
		mainFrame = activity.findViewById(R.id.main_frame);
		contentContainer = activity.findViewById(R.id.content_container);
		modalView = activity.findViewById(R.id.modal);
		overlayLayout = activity.findViewById(R.id.overlay);
		hud = activity.findViewById(R.id.hud);
		animator = new LayoutAnimator(this, this);
	}

	/**
	 * Shows view as the main view. Going forward it is put over the current one; going back under
	 * it, so the leaving view animates away on top.
	 */
	public void showMainView(View view, JSONObject transition, boolean isBack) {
		View old = content;
		if (old == view) {
			return;
		}
		clearParentView(view);
		contentContainer.addView(view, isBack ? 0 : contentContainer.getChildCount());
		content = view;
		if (old != null && transition != null) {
			if (isBack) {
				animator.animateTransition(transition, old, view, true);
			} else {
				animator.animateTransition(transition, view, old, false);
			}
		}
		if (!animating) {
			setMainView(view);
		}
	}

	/** Makes view the only view of the content container. */
	public void setMainView(View view) {
		content = view;
		if (view.getParent() != contentContainer) {
			clearParentView(view);
			contentContainer.addView(view);
		}
		for (int i = contentContainer.getChildCount() - 1; i >= 0; i--) {
			if (contentContainer.getChildAt(i) != view) {
				contentContainer.removeViewAt(i);
			}
		}
		view.setVisibility(View.VISIBLE);
		setBottomOverdraw(bottomOverdraw);
	}

	public void showModal(View view, JSONObject transition) {
		if (modalContent != null) {
			replaceModal(view);
			return;
		}
		clearParentView(view);
		modalContent = view;
		modalView.addView(view);
		modalView.setVisibility(View.VISIBLE);
		hideContent = !Utils.isTablet();
		animator.animateModalView(transition);
		animator.startModalTransition();
		NotificationCenter.postNotification("app.modal_show");
	}

	/** Puts view in place of the modal page, without a transition. */
	public void replaceModal(View view) {
		if (modalContent == null) {
			showModal(view, new JSONObject());
			return;
		}
		animator.cancelModalTransition();
		modalView.removeAllViews();
		clearParentView(view);
		modalContent = view;
		modalView.addView(view);
	}

	/** Animates the modal away; clearModal runs at its end. */
	public void removeModal() {
		if (modalContent != null && !removingModal) {
			animator.removeModal(Utils.json("animation", "fade_out"));
		}
	}

	public void clearModal() {
		if (modalContent == null) {
			return;
		}
		modalContent.animate().setListener(null);
		modalView.removeAllViews();
		modalView.setVisibility(View.GONE);
		modalContent = null;
		removingModal = false;
		contentContainer.setVisibility(View.VISIBLE);
		NotificationCenter.postNotification("app.modal_hide");
	}

	public boolean isModalMode() {
		return modalContent != null;
	}

	public static boolean isTransitionModal(JSONObject jumpState) {
		return jumpState != null && jumpState.searchBoolean("transition.modal") == Boolean.TRUE;
	}

	void hideContent() {
		contentContainer.setVisibility(View.INVISIBLE);
	}

	/** Docked views (the notes bar) are dropped with the ads when a transition asks for it. */
	void clearDockableViews() {
		clearNotes();
	}

	public ViewGroup getOverlayLayout() {
		return overlayLayout;
	}

	public void setNotes(View view) {
		if (notes != null) {
			overlayLayout.removeView(notes);
		}
		notes = view;
		clearParentView(view);
		overlayLayout.addView(view);
	}

	public void clearNotes() {
		if (notes != null) {
			overlayLayout.removeView(notes);
			notes = null;
		}
		setBottomOverdraw(0);
	}

	public int getBottomOverdraw() {
		return bottomOverdraw;
	}

	/**
	 * Room the overlay takes at the bottom: a main view that is an OverdrawView keeps it free
	 * itself (it scrolls under the overlay); else it is kept free below the content.
	 */
	public void setBottomOverdraw(int pixels) {
		bottomOverdraw = pixels;
		boolean overdrawView = content instanceof OverdrawView;
		if (overdrawView) ((OverdrawView) content).setBottomOverdraw(pixels);
		contentContainer.setPadding(0, 0, 0, overdrawView ? 0 : pixels);
	}

	public void showHudMessage(String title, String text) {
		showHudMessage(title, text, null);
	}

	/** image: the name of a drawable shown above the text, or null for none. */
	public void showHudMessage(String title, String text, String image) {
		hud.setText(title == null ? text : text == null ? title : title + "\n" + text);
		int imageId = image == null ? 0
				: hud.getResources().getIdentifier(image, "drawable", hud.getContext().getPackageName());
		hud.setCompoundDrawablesWithIntrinsicBounds(0, imageId, 0, 0);
		hud.setVisibility(View.VISIBLE);
		hud.removeCallbacks(hideHud);
		hud.postDelayed(hideHud, HUD_TIME);
	}

	/** Remembered for the zoom_in transition, which starts at the last touch. */
	public void onTouch(MotionEvent event) {
		lastXPos = event.getX();
		lastYPos = event.getY();
	}

	float getLastXPos() {
		return lastXPos;
	}

	float getLastYPos() {
		return lastYPos;
	}

	public View getContent() {
		return content;
	}

	@Override
	public void onAnimationEnd() {
		animating = false;
	}

	public static void clearParentView(View view) {
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
