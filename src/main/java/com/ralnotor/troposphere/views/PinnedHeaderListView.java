package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that keeps the header of the section at its top pinned while it scrolls; the next
 * section's header pushes it up. Its adapter says, per first visible row, whether and how the
 * header shows (PinnedHeaderAdapter); the adapter's scroll listener calls configureHeaderView.
 */
public class PinnedHeaderListView extends ListView {

	/** What a list adapter tells about the pinned header. */
	public interface PinnedHeaderAdapter {

		enum PinnedHeaderState {
			/** No header above this row. */
			PINNED_HEADER_GONE,
			/** The header stands at the top. */
			PINNED_HEADER_VISIBLE,
			/** The row is the last of its section: the next header pushes the pinned one up. */
			PINNED_HEADER_PUSHED_UP
		}

		PinnedHeaderState getPinnedHeaderState(int position);

		/**
		 * Puts the title of the row's section in the header; true when the header changed. The
		 * header is measured again in the list's next layout.
		 */
		boolean configurePinnedHeader(TextView pinnedHeaderView, int position);
	}

	private View headerView;
	private TextView headerTitle;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The view drawn as the pinned header, and the id of its title inside it. */
	public void setPinnedHeaderView(View header, int titleTextViewId) {
		headerView = header;
		headerTitle = (TextView) header.findViewById(titleTextViewId);
		setFadingEdgeLength(0);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/** Shows, moves or hides the pinned header for the first visible row. */
	public void configureHeaderView(int firstVisibleItem) {
		ListAdapter adapter = getAdapter();
		if (headerView == null || !(adapter instanceof PinnedHeaderAdapter)) {
			return;
		}
		PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) adapter;
		switch (pinned.getPinnedHeaderState(firstVisibleItem)) {
		case PINNED_HEADER_GONE:
			headerVisible = false;
			break;
		case PINNED_HEADER_VISIBLE:
			pinned.configurePinnedHeader(headerTitle, firstVisibleItem);
			placeHeader(0);
			break;
		case PINNED_HEADER_PUSHED_UP:
			pinned.configurePinnedHeader(headerTitle, firstVisibleItem);
			View first = getChildAt(0);
			int bottom = first == null ? headerHeight : first.getBottom();
			placeHeader(bottom < headerHeight ? bottom - headerHeight : 0);
			break;
		}
		invalidate();
	}

	private void placeHeader(int top) {
		if (headerView.getTop() != top || headerView.getHeight() != headerHeight) {
			headerView.layout(0, top, headerWidth, top + headerHeight);
		}
		headerVisible = true;
	}

	/** The pinned header while it is drawn, else null. */
	public View getPinnedHeader() {
		return headerVisible ? headerView : null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible && headerView != null) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
