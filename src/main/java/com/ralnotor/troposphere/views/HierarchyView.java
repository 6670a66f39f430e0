/*
 * Shows a one- or two-column navigation list whose columns are filled from JSON arrays, with
 * sticky section headers, per-row note bullets and an optional HTML page in place of the second
 * column. Data arrives through setColumnData, which posts to the view's handler, loads a Model
 * adapter, then reapplies any scroll and selection saved by saveState in the shared historyState
 * object. Taps in the first column of a two-column layout ask the controller to load the second
 * column; other taps hand the URL to the controller. Column widths are set by layout weights that
 * depend on singleLevel and, on tablets, on screen orientation.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.HierarchyController;
import com.ralnotor.troposphere.hierarchy.R;
import com.ralnotor.troposphere.interfaces.OverdrawView;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class HierarchyView extends IndicatorContainer implements OverdrawView {

	public static enum ColumnType {LEFT, RIGHT};
	
	/**
	 * The hosting Context itself, cast in the constructor, so the view can only be created by a
	 * context that implements HierarchyController.
	 */
	private final HierarchyController controller;
	private final PinnedHeaderListView leftList;
	private final PinnedHeaderListView rightList;
	private final ViewGroup leftView;
	private final IndicatorContainer rightView;
	private final View verticalDivider;
	private final Model leftModel;
	private final Model rightModel;
	private final int headerPadding;
	private final TextView titleView;
	/**
	 * True when only the first column is used; it blocks row highlighting, fixes the weights at
	 * 10:0 and routes every tap to processUrl.
	 */
	private boolean singleLevel;
	/**
	 * Shared state object; saveState writes and restoreState, loadHtml and getSelectedId read its
	 * "hierarchy" entry.
	 */
	private JSONObject historyState;
	
	private HtmlView htmlView;
	private final Handler handler;
	/**
	 * Height in pixels of the blank spacer row each adapter appends after its items; 0 means no
	 * spacer row.
	 */
	private int overdraw = 0;
	
	/**
	 * Both adapters get the same fonts and colors, but only the first column's Model gets
	 * saveState true, and only on tablets, so only it can show a selected row. Each list gets its
	 * own pinned header view, styled like the in-list headers, and uses its Model as scroll
	 * listener so the header follows scrolling.
	 */
	public HierarchyView(Context context) {
		super(context);
		controller = (HierarchyController) context;
		handler = new Handler();
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.hierarchy, this);
		
		leftList = (PinnedHeaderListView) findViewById(R.id.left_list);
		rightList = (PinnedHeaderListView) findViewById(R.id.right_list);
		
		leftView = (ViewGroup) findViewById(R.id.left);
		rightView = (IndicatorContainer) findViewById(R.id.right);

		setBackgroundColor(Utils.string2color(Config.opt(controller.getAddress("background_color"), "#e6e6e6")));

		int dividerColor = Config.getColor(controller.getAddress("item.separator_color"));
		leftList.setDivider(new ColorDrawable(dividerColor));
		leftList.setDividerHeight(Utils.dp2px(1));
		
		rightList.setDivider(new ColorDrawable(dividerColor));
		rightList.setDividerHeight(Utils.dp2px(1));
		
		int splitColor = Utils.string2color(Config.opt(controller.getAddress("separator_color"), "#d1d1d1"));
		verticalDivider = findViewById(R.id.vertical_divider);
		verticalDivider.setBackgroundColor(splitColor);
		
		JSONObject labelFontConfig = Config.opt(controller.getAddress("item.label.android_font"), null);
		Font labelFont = new Font(labelFontConfig, false);

		JSONObject headerFontConfig = Config.opt(controller.getAddress("section_header.android_font"), null);
		Font headerFont = new Font(headerFontConfig, false);
		
		int selectionColor = Config.getColor(controller.getAddress("item.selection_color")); 
		int headerBackgroundColor = Config.getColor(controller.getAddress("section_header.background_color"));
		
		headerPadding = Config.optSize(controller.getAddress("section_header.vertical_padding"), 5);
		
		leftModel = new Model(labelFont, selectionColor, headerFont, headerBackgroundColor, Utils.isTablet());
		rightModel = new Model(labelFont, selectionColor, headerFont, headerBackgroundColor, false);
		leftList.setAdapter(leftModel);
		rightList.setAdapter(rightModel);

		View sectionHeaderView = null;
		TextView sectionHeaderTextView = null;
		
		sectionHeaderView = inflater.inflate(R.layout.hierarchy_item_header, leftList, false);
		sectionHeaderView.setBackgroundColor(headerBackgroundColor);
		sectionHeaderTextView = (TextView) sectionHeaderView.findViewById(R.id.header_title);
		sectionHeaderTextView.setPadding(sectionHeaderTextView.getPaddingLeft(), headerPadding, 
									 sectionHeaderTextView.getPaddingRight(), headerPadding);
		headerFont.setFont(sectionHeaderTextView);
		leftList.setPinnedHeaderView(sectionHeaderView, R.id.header_title);
		leftList.setOnScrollListener(leftModel);
		
		sectionHeaderView = inflater.inflate(R.layout.hierarchy_item_header, rightList, false);
		sectionHeaderView.setBackgroundColor(headerBackgroundColor);
		sectionHeaderTextView = (TextView) sectionHeaderView.findViewById(R.id.header_title);
		sectionHeaderTextView.setPadding(sectionHeaderTextView.getPaddingLeft(), headerPadding,
									 sectionHeaderTextView.getPaddingRight(), headerPadding);
		headerFont.setFont(sectionHeaderTextView);
		rightList.setPinnedHeaderView(sectionHeaderView, R.id.header_title);
		rightList.setOnScrollListener(rightModel);
		
		leftList.setOnItemClickListener(new HierarchyItemClickListener(ColumnType.LEFT));
		rightList.setOnItemClickListener(new HierarchyItemClickListener(ColumnType.RIGHT));

		titleView = (TextView)findViewById(R.id.left_title);
		titleView.setBackgroundColor(Config.getColor(controller.getAddress("content_title.background_color")));
		JSONObject titleTextFontConfig = Config.opt(controller.getAddress("content_title.android_font"), null);
		Font titleFont = new Font(titleTextFontConfig, false);
		titleFont.setFont(titleView);
	}

	/**
	 * Drops cached notes in each column's rows so the next getView fetches them again; the second
	 * column is skipped in single-level mode.
	 */
	public void refreshNotes() {
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				leftList.requestFocus();
				if (leftModel != null)
					leftModel.removeNotes();
				if (singleLevel) return;
				rightList.requestFocus();
				if (rightModel != null)
					rightModel.removeNotes();
			}
		});
	}

	/**
	 * singleLevel is set at once, while the visibility and weight changes are posted to the
	 * handler.
	 */
	public 	void setIsTwoLevel(boolean twoLevel) {
		singleLevel = !twoLevel;
		handler.post(new Runnable() {
			public void run() {
				int v = twoLevel ? View.VISIBLE : View.GONE;
				leftView.setVisibility(View.VISIBLE);
				rightView.setVisibility(v);
				verticalDivider.setVisibility(v);
				orientationChanged();
			}
		});
	}
	
	public void setColumnData(JSONArray data, ColumnType type, String url) {
		setColumnData(data, type, url, null);
	}
	
	/**
	 * All work runs inside a Runnable posted to the handler. For the first column the list tag is
	 * set before setSelectedTargetUrl, because that method reads the tag as the base URL for
	 * matching targets. restoreState runs last so a saved scroll position is applied to the
	 * freshly loaded rows.
	 */
	public void setColumnData(final JSONArray data, final ColumnType type, final String url, final String target) {
		handler.post(new Runnable() { public void run() {
		switch (type) {
			case LEFT:
				// In two-column mode a new first column starts with its first row selected.
				if (!singleLevel) leftModel.selectedId = 0;
				leftModel.setItems(data, url);
				leftList.setTag(url);
				if (target != null) {
					leftModel.setSelectedTargetUrl(target);
				}
				break;
			case RIGHT:
				// Loading list data into the second column brings the list back and hides any HTML
				// page shown there.
				rightList.setVisibility(View.VISIBLE);
				if (htmlView != null) htmlView.setVisibility(View.GONE);
				rightList.setTag(url);
				rightModel.setItems(data, url);
				break;
		}
		restoreState(type);
		}});
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only tablets listen for orientation changes; elsewhere the weights are left as they are.
		if (!Utils.isTablet()) return;
		try {
			// The observer is found by reflection on the method name, so renaming
			// orientationChanged silently stops updates because the exception is ignored.
			NotificationCenter.addObserver(this,
					getClass().getDeclaredMethod("orientationChanged", NotificationCenter.EMPTY_PARAM),
					"app.orientation_changed");
		} catch (NoSuchMethodException e) {}
	    orientationChanged();
	}

	/**
	 * Weights: single level 10:0, landscape 4:6, portrait 5:5. Single level also stops all
	 * notifications to this view, since orientation no longer matters.
	 */
	public void orientationChanged() {
		int weightLeft, weightRight;
        LinearLayout.LayoutParams lpLeft = (LinearLayout.LayoutParams) leftView.getLayoutParams();
        LinearLayout.LayoutParams lpRight = (LinearLayout.LayoutParams) rightView.getLayoutParams();
        if (singleLevel) {
			lpLeft.weight = 10;
			lpRight.weight = 0;
			NotificationCenter.removeObserver(this);
        } else {
	        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	        if (landscape) {
	        	weightLeft  = 4;
	        	weightRight = 6;
	        } else {
	        	weightLeft  = 5;
	        	weightRight = 5;
	        }
	        lpLeft.weight  = weightLeft;
	        lpRight.weight = weightRight;
        }
        // The params objects are changed in place, and setLayoutParams is called so the layout is
        // requested again with the new weights.
        leftView.setLayoutParams(lpLeft);
        rightView.setLayoutParams(lpRight);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (!Utils.isTablet()) return;
		NotificationCenter.removeObserver(this, "app.orientation_changed");
	}
	
	/**
	 * Returns null when the item has no "target_url"; otherwise the value and the column's URL go
	 * to Utils.getAlternativeResourceUrl.
	 */
	private String getUrlFromItem(JSONObject item, String url) {
		Object targetUrl = item.opt("target_url");
		if (targetUrl == null) return null;
		return Utils.getAlternativeResourceUrl(targetUrl, url);
	}

	/**
	 * The HTML view is destroyed and dropped, so the next loadHtml builds a new one.
	 */
	private void clearRightView() {
		if (htmlView != null) {
			htmlView.destroy();
			rightView.removeView(htmlView);
			htmlView = null;
		}
		rightModel.clear();
	}
	
	public void setTitle(final String string) {
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				// An empty or null title hides the title bar instead of showing a blank one.
				if (TextUtils.isEmpty(string)) {
					titleView.setVisibility(View.GONE);
				} else {
					titleView.setText(Html.fromHtml(string));
					titleView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	public void setHistoryState(JSONObject state) {
		historyState = state;
	}
	
	/**
	 * Does nothing until setHistoryState has supplied an object. Saves both lists' scroll states
	 * and selected rows plus the HTML scroll offset, which is 0 when no page is shown, under
	 * "hierarchy".
	 */
	public void saveState() {
		if (historyState == null) return;
		JSONObject states = (JSONObject) historyState.get("hierarchy");
		if (states == null) {
			states = new JSONObject();
		}
		Parcelable left = leftList.onSaveInstanceState();
		Parcelable right = rightList.onSaveInstanceState();
		states.put("left", left);
		states.put("right", right);
		states.put("left_selected_id", leftModel.selectedId);
		states.put("right_selected_id", rightModel.selectedId);
		if (htmlView != null)
			states.put("html_scroll", htmlView.getScrollY());
		else
			states.put("html_scroll", 0);
		historyState.put("hierarchy", states);
	}
	
	/**
	 * Each list's saved state is removed after use, so it is applied once, to the first data
	 * loaded into that column after the save. A missing selected id becomes -1, meaning no row is
	 * highlighted.
	 */
	private void restoreState(ColumnType type) {
		if (historyState == null) return;
		JSONObject states = (JSONObject) historyState.get("hierarchy");
		if (states == null) return;
		switch (type) {
		case LEFT:
			Parcelable left = (Parcelable) states.get("left");
			if (left != null) {
				leftList.onRestoreInstanceState(left);
				leftModel.selectedId = states.optInt("left_selected_id", -1);
				states.remove("left");
				leftModel.notifyDataSetChanged();
			}
			break;
		case RIGHT:
			Parcelable right = (Parcelable) states.get("right");
			if (right != null) {
				rightList.onRestoreInstanceState(right);
				rightModel.selectedId = states.optInt("right_selected_id", -1);
				states.remove("right");
				rightModel.notifyDataSetChanged();
			}
			break;
		}
	}
	
	/**
	 * Reads the saved first-column selection; with no history or no saved value it returns 0.
	 */
	public int getSelectedId() {
		// Convert null to default value
		Integer id = (Integer) Utils.getFromMap("hierarchy.left_selected_id", historyState);
		return id == null ? 0 : id.intValue();
	}
	
	/**
	 * Reuses one HtmlView per page load and creates it on demand inside the second column.
	 */
	public void loadHtml(String url, String html) {
		if (htmlView == null) {
			htmlView = new HtmlView(getContext());
			htmlView.setLayerType(View.LAYER_TYPE_NONE);
			rightView.addView(htmlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// A saved scroll offset is handed to the view and then deleted, so later pages start at
		// the top.
		Integer scroll = (Integer) Utils.getFromMap("hierarchy.html_scroll", historyState);
		if (scroll != null) { // restore saved scroll position
			htmlView.setScrollToRestore(scroll);
			JSONObject map = (JSONObject) historyState.get("hierarchy");
			map.remove("html_scroll"); // null means there is no saved state
		}
		htmlView.loadDataWithBaseUrl(url, html);
		htmlView.setVisibility(View.VISIBLE);
		rightList.setVisibility(View.GONE);
		
		// In single-level mode the page takes the whole width: the first column is hidden and the
		// weights become 0:10.
		if (singleLevel) {
			leftView.setVisibility(View.GONE);
			rightView.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lpLeft = (LinearLayout.LayoutParams) leftView.getLayoutParams();
	        LinearLayout.LayoutParams lpRight = (LinearLayout.LayoutParams) rightView.getLayoutParams();
	        lpLeft.weight = 0;
	        lpRight.weight = 10;
	        leftView.setLayoutParams(lpLeft);
	        rightView.setLayoutParams(lpRight);
		}
	}

	public IndicatorContainer getRightView() {
		return rightView;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnotor.troposphere.views.IndicatorContainer#hideIndicator()
	 */
	@Override
	public void hideIndicator() {
		// The second column has its own indicator, which is hidden together with this view's.
		super.hideIndicator();
		rightView.hideIndicator();
	}
	
	/**
	 * Both adapters are refreshed so their counts gain or lose the trailing spacer row.
	 */
	@Override
	public void setBottomOverdraw(int pixels) {
		overdraw = pixels;
		if (leftModel != null) leftModel.notifyDataSetChanged();
		if (rightModel != null) rightModel.notifyDataSetChanged();
	}
	
	/**
	 * Adapter for one column. It also works as section indexer, pinned-header source and scroll
	 * listener. Rows are JSON objects; those with "is_section" true are headers.
	 */
	private class Model extends BaseAdapter implements SectionIndexer, 
							AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
		
		/**
		 * Row position drawn as selected; -1 means none.
		 */
		private   int selectedId = -1;
		private JSONArray items;
		/**
		 * Header items in list order, each tagged with its "position"; null when the data has no
		 * headers.
		 */
		private JSONObject[] headers;
		private String baseUrl;
		private final Font labelFont;
		private final int selectionColor;
		private final Font headerFont;
		private final int headerBackgroundColor;
		private final boolean saveState;
		private final LayoutInflater inflater;
		private final int backgroundColor;
		private int count;
		/**
		 * Section last shown in the pinned header; -1 forces the next configurePinnedHeader to
		 * update the text.
		 */
		private int currentSection = -1;

		Model(Font font, int color, Font headerFont, int headerBackgroundColor, boolean saveState) {
			labelFont = font;
			selectionColor = color;
			this.headerFont = headerFont;
			this.headerBackgroundColor = headerBackgroundColor;
			this.saveState = saveState;
			inflater = LayoutInflater.from(getContext());
			this.backgroundColor = Config.getColor(controller.getAddress("item.background_color"));
		}

		/**
		 * Ignored for the second column's adapter, for the first column on non-tablets and in
		 * single-level mode, so those never highlight a row.
		 */
		void setSelectedId(int which) {
			if (!saveState || singleLevel) return;
			selectedId = which;
			notifyDataSetChanged();
		}
		
		public void clear() {
			items = null;
			count = 0;
			notifyDataSetChanged();
		}
		
		/**
		 * Stores each header's index in the item itself under "position", which changes the given
		 * JSON array's objects. Example: sections at rows 0 and 4 of 9 items give headers with
		 * positions 0 and 4.
		 */
		void setItems(JSONArray items, String url) {
			baseUrl = url;
			this.items = items;
			count = 0;
			headers = null;
			currentSection = -1;
			if (items != null) {
				count = items.size();
				JSONArray headersList = new JSONArray();
				// find headers
				for (int i=0; i<count; i++) {
					JSONObject item = items.getJSONObject(i);
					boolean header = item.optBoolean("is_section", false);
					if (!header) continue;
					item.put("position", i);
					headersList.add(item);
				}
				if (!headersList.isEmpty()) {
					headers = new JSONObject[headersList.size()];
					for (int i=0; i<headers.length; i++) {
						headers[i] = headersList.getJSONObject(i);
					}
				}
				count = items.size();
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Adds one row for the spacer only when there are items and overdraw is set: 10 items
			// with overdraw 48 give 11 rows, row 10 being the spacer.
			return (count > 0 && overdraw > 0) ? count + 1 : count;
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Ignore null observers
			if (observer == null) return;
			super.unregisterDataSetObserver(observer);
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Types 0 header, 1 item, 2 spacer; getViewTypeCount must stay 3 so the list recycles each
		 * kind only into rows of the same kind.
		 */
		@Override
		public int getItemViewType(int position) {
			if (isOverdrawView(position)) {
				return 2;
			} else
				return isHeader(position) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// The spacer row has no backing item, so it must be handled before items is indexed.
			if (isOverdrawView(position)) {
				return getOverdrawView(v, parent);
			}
			ViewHolder holder = null;
			boolean header = isHeader(position);
			// A holder is made only for a fresh view; recycled views keep theirs, which is valid
			// because view types keep headers and items apart.
			if (v == null) {
				int resId = header ? R.layout.hierarchy_item_header : R.layout.hierarchy_item;
				v = inflater.inflate(resId, parent, false);
				holder = new HierarchyView.ViewHolder((ViewGroup) v, this.labelFont, backgroundColor, selectionColor, headerFont, headerBackgroundColor, header);
				v.setTag(holder);
			}
			holder = (ViewHolder) v.getTag();
			holder.setSelected(position == selectedId);

			JSONObject item = items.getJSONObject(position);
			String label = item.optString("label", "");
			if (header)
				holder.headerTitle.setText(Html.fromHtml(label.toUpperCase()));
			else {
				checkTropoNote(holder, item);
				holder.title.setText(Html.fromHtml(label));
			}
			return v;
		}

		/**
		 * The spacer's height is set on every bind so a changed overdraw applies to recycled
		 * spacers.
		 */
		private View getOverdrawView(View convertView, ViewGroup parent) {
			OverdrawItem view;
			if (convertView == null) {
				view = (OverdrawItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.overdraw_item, parent, false);
			} else
				view = (OverdrawItem) convertView;
			view.setLayoutHeight(overdraw);
			return view;
		}

		/**
		 * When no note is cached, a fetch starts and the bullet is hidden meanwhile, since
		 * setNoteInfo gets null.
		 */
		private void checkTropoNote(HierarchyView.ViewHolder holder, JSONObject item) {
			JSONObject note = item.optJSONObject("troponote");
			if (note == null)
				getTropoNote(holder, item);
			setNoteInfo(holder, note);
		}

		/**
		 * holder.url records which item the row now shows. The callback updates the row only if it
		 * still shows the same URL, but stores the note in the item either way. A failure stores
		 * an empty object so the item is not fetched again.
		 */
		private void getTropoNote(final HierarchyView.ViewHolder holder, final JSONObject item) {
			String url = getUrlFromItem(item, baseUrl);
			if (url == null) return;
			holder.url = url;
			String noteUrl = Utils.createActionUrl("troponotes", "get_note", "url", holder.url);
			CacheRequest r = new CacheRequest(noteUrl, new WebCache.AsyncRequestListener() {
				public void requestFinished(CacheResponse response) {
					if (url.equals(holder.url)) {
						JSONObject info = response.getJSONResources();
						item.put("troponote", info);
						setNoteInfo(holder, response.getJSONResources());
					}
				}
				public void requestFailed(CacheResponse response) {
					item.put("troponote", new JSONObject());
				}
			});
			r.execute();
		}

		private void setNoteInfo(final HierarchyView.ViewHolder holder, JSONObject note) {
			// An empty note content hides the bullet. Both gradient stops share one color, so the
			// bullet is solid; color 0 gets a light gray outline so it still shows.
			int color = note == null ? 0 :  note.optInt("color_value", 0);
			String text = note == null ? null : note.optString("content");
			if (TextUtils.isEmpty(text)) {
				holder.bullet.setVisibility(View.INVISIBLE);
			} else {
				holder.bullet.setVisibility(View.VISIBLE);
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {color, color});
				gd.setCornerRadius(Utils.dp2px(10));
				if (color == 0) gd.setStroke(Utils.dp2px(1), Color.LTGRAY);
				holder.bullet.setBackground(gd);
			}
		}

		void removeNotes() {
			if (items == null) return;
			for (JSONObject item: items.toJSONList()) {
				item.remove("troponote");
			}
			notifyDataSetChanged();
		}

		@Override
		public boolean isEnabled(int position) {
			// Spacer rows, headers and positions past the end cannot be tapped.
			if (position >= getCount() || isOverdrawView(position)) return false;
			return !isHeader(position);
		}
		
		private boolean isHeader(int position) {
			if (isOverdrawView(position)) return false;
			return items.getJSONObject(position).optBoolean("is_section", false);
		}

		private boolean isOverdrawView(int position) {
			// The spacer is the last row, and it exists only while overdraw is positive.
			return overdraw > 0 && position == (getCount() - 1);
		}

		@Override
		public PinnedHeaderState getPinnedHeaderState(int position) {
        	// No headers, a negative position, or a row above the first header hides the pinned
        	// header.
        	if (headers == null) return PinnedHeaderState.PINNED_HEADER_GONE; // no headers
            if (position < 0) return PinnedHeaderState.PINNED_HEADER_GONE;

            int section = getSectionForPosition(position);
            if (section < 0) return PinnedHeaderState.PINNED_HEADER_GONE;
            // The last row of a section pushes the header up. Example: headers at 0 and 5;
            // position 4 is 5 - 1, so PUSHED_UP.
            int nextSectionPosition = getPositionForSection(section + 1);
            if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
                return PinnedHeaderState.PINNED_HEADER_PUSHED_UP;
            }
            return PinnedHeaderState.PINNED_HEADER_VISIBLE;
		}

		@Override
		public boolean configurePinnedHeader(TextView pinnedHeaderView,
				int position) {
			// Text is set only when the section changes, so scrolling within a section does no
			// work; a layout of the first list is then posted.
			int section = getSectionForPosition(position);
			if (currentSection == section) return false;
            currentSection = section;
            JSONObject item = (JSONObject) getSections()[section];
            String label = item.getString("label").toUpperCase();
            pinnedHeaderView.setText(Html.fromHtml(label));
            leftList.post(new Runnable() {public void run() {
            	  leftList.requestLayout();
            }});
            return currentSection > section;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(view instanceof PinnedHeaderListView)
		    	((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
		}
		
		@Override
		public int getPositionForSection(int which) {
			// Past the last section this returns -1, which getPinnedHeaderState treats as no next
			// section.
			if (which < headers.length)
				return headers[which].getInt("position");
			else
				return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			for (int i = headers.length-1; i>=0; i--) {
				int pos = headers[i].getInt("position");
				if (position >= pos) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public Object[] getSections() {
			return headers;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Each "target_url" is resolved against the first list's tag and compared with the given
		 * URL; the first matching row is selected.
		 */
		void setSelectedTargetUrl(String url) {
            int count = items == null ? 0 : items.size();
            String base = (String) leftList.getTag();
            for (int i=0; i<count; i++) {
            	String target = items.getJSONObject(i).optString("target_url");
            	target = Utils.realUrl(target, base);
            	if (url.equals(target)) {
            		setSelectedId(i);
            		break;
            	}
            }
		}
	}
	
	/**
	 * Caches a row's child views and styling. Header rows set only headerTitle, item rows only
	 * title, bullet and background.
	 */
	private class ViewHolder {
		private final boolean isHeader;
		private final ViewGroup view;
		private View bullet;
		TextView title;
        TextView headerTitle;
        private StateListDrawable background;
        private Font labelFont;
        private int selectedColor;
        String url;
		
        ViewHolder(ViewGroup view, Font labelFont, int backColor, int selectionColor, Font headerFont, int headerBackgroundColor, boolean isHeader) {
        	this.isHeader = isHeader;
        	this.view = view;
	        if (isHeader) {
	            headerTitle = (TextView) view.findViewById(R.id.header_title);
    	        headerTitle.setPadding(headerTitle.getPaddingLeft(), headerPadding,
    	        		headerTitle.getPaddingRight(), headerPadding);
	        	view.setBackgroundColor(headerBackgroundColor);
    	        headerFont.setFont(headerTitle);
            	title = null;
	        } else {
	            bullet = view.findViewById(R.id.bullet);
	        	title = (TextView) view.findViewById(R.id.title);
	        	headerTitle = null;
	        	this.labelFont = labelFont;
	        	labelFont.setFont(title);
	        	this.selectedColor = selectionColor;
	        	// Item rows show the selection color while pressed and the plain background
	        	// otherwise.
	        	background = new StateListDrawable();
	    		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(selectedColor));
	    		background.addState(StateSet.WILD_CARD, new ColorDrawable(backColor));
	        }
        }

		/**
		 * A selected row keeps a solid selection color; deselecting puts the pressed-state
		 * drawable back. The label color follows the state.
		 */
		void setSelected(boolean selected) {
			if (isHeader) return;
			labelFont.setFontColor(title, selected);
			if (selected)
				view.setBackgroundColor(selectedColor);
			else
				Utils.setBackground(view, background);
		}
    }
	
    private class HierarchyItemClickListener implements AdapterView.OnItemClickListener {

    		private final ColumnType columnType;
    		
    		HierarchyItemClickListener(ColumnType type) {
    			columnType = type;
    		}

    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// The row is highlighted first, even when it has no target.
    			Model model = (Model) parent.getAdapter();
    			model.setSelectedId(position);
    			JSONObject item = (JSONObject) model.getItem(position);
    			String url = getUrlFromItem(item, (String)parent.getTag());
    			if (url == null) return;
			// Single-level and second-column taps go to processUrl. A first-column tap asks the
			// controller to load the target into the second column, then clears that column.
			if (singleLevel || columnType == ColumnType.RIGHT) {
				controller.processUrl(url);
			} else {
    				controller.getResource(url, ColumnType.RIGHT, true, true);
				clearRightView();
			}
    		}
    	};
}
