/*
 * Supplies rows for a search suggestion list from an index held in one CacheResponse, read through
 * two FastVectors: jsons, whose entries are JSON strings with label "l", URL "u" and optional type
 * "t", and words, which SuggestionFilter searches. Filtering an empty query loads the recently
 * viewed list from WebCache, and any other query yields an int array of positions in jsons.
 * setResults stores whichever result arrived and sets count, after which getView, getLabel and
 * getUrl read rows from that source. Recently viewed items appear under a header row, and a search
 * with no matches can show a single no-results row.
 */
package com.ralnotor.troposphere.indexsearchprovider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class ActionBarSuggestionsModel extends BaseAdapter implements Filterable {
    private static final int VIEW_TYPE_ITEM   = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    private final FastVector jsons;
    private final FastVector words;
    private final SparseArray<Drawable> itemTypes;
    private final TroposphereActivity context;
    private final int defaultType;
    private final JSONObject rowData;

    private SuggestionFilter filter;
    private boolean showNoResults ;
    private String noResultsLabel;
    /**
     * Positions in jsons for the current search results: row i shows jsons entry table[i]. It is
     * null while recently viewed items or nothing are shown.
     */
    private int[] table;
    private int count;
    private String recentlyViewedText;
    /**
     * When non-null, row 0 is a header and row i shows element i - 1 of this array.
     */
    private JSONArray recentlyViewed;
    private String mLastQuery;

    public ActionBarSuggestionsModel(TroposphereActivity context,
                                     CacheResponse response,
                                     SparseArray<Drawable> itemTypes,
                                     int defaultType, JSONObject rowData,
                                     String noResultsLabel) {
        jsons = new FastVector(response, 0);
        
        // words is built from the same response with jsons.getLength() as its second argument, and
        // its int size is computed from the number of jsons entries.
        words = new FastVector(response, jsons.getLength());
        words.calculateIntSize(jsons.getCount());
        
        count = 0;
        this.itemTypes = itemTypes;
        this.defaultType = defaultType;
        this.rowData = rowData;
        this.context = context;
        this.noResultsLabel = noResultsLabel;
        
        this.recentlyViewedText = Config.getString(Config.getPath("IndexSearchProvider", "lang.label.last_viewed"));
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            return Html.fromHtml(getLabel(position));
        } else {
            return null;
        }
    }
    
    public String getUrl(int i) {
        // Header rows have no URL. Selecting an item also posts a notification naming it before
        // its URL is returned; search results use keys "l" and "u", recently viewed items "title"
        // and "url".
        if (getItemViewType(i) != VIEW_TYPE_ITEM) {
            return null;
        }
        
        if (recentlyViewed == null) {
            JSONObject json = Utils.jsonString2map(jsons.getString(table[i]));
            
            NotificationCenter.postNotification("search.select_item", "item_name", Html.fromHtml(json.getString("l")).toString());
            
            return json.getString("u");
        } else {
            JSONObject jd = recentlyViewed.getJSONObject(i - 1);
            
            NotificationCenter.postNotification("search.recently_viewed.select_item", "item_name", jd.getString("title"));
            
            return jd.getString("url");
        }
    }

    public String getLabel(int i) {
        // While the no-results row is active, every position reports the no-results label.
        if (showNoResults) {
            return noResultsLabel;
        }
        
        if (recentlyViewed == null) {
            return Utils.jsonString2map(jsons.getString(table[i])).getString("l");
        } else {
            return recentlyViewed.getJSONObject(i - 1).getString("title");
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False while the recently viewed header or the no-results row is present, since isEnabled
        // rejects both.
        return recentlyViewed == null && !showNoResults;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEW_TYPE_ITEM && !showNoResults;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 of a recently viewed list is a header; with the no-results row active
        // every row counts as an item.
        return (recentlyViewed != null && position <= 0 && !showNoResults)
                ? VIEW_TYPE_HEADER
                : VIEW_TYPE_ITEM;
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public View getView(int i, View view, ViewGroup parent) {
        TextView text;
        ViewHolder tag;

        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.index_suggestion_item, parent, false);
            // Touching any row hides the soft keyboard; returning false lets the list still handle
            // the touch as a click.
            view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);			
					return false;
				}
			});

            // The holder caches the title view so recycled rows skip the findViewById lookup.
            tag = new ViewHolder(view);
            view.setTag(tag);
            
            text = tag.title;
            
            int padding = Utils.dp2px(5);
            text.setCompoundDrawablePadding(Utils.dp2px(5));
            text.setPadding(padding, padding, padding, padding);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setSingleLine(false);
            
            // Styling is applied only when a row is inflated, using that first position's type.
            // Recycled views keep the styling they were created with. Headers get a fixed height,
            // while items use item_height only as a minimum.
            Font font;
            int background;
            if (getItemViewType(i) == VIEW_TYPE_HEADER) {
                text.getLayoutParams().height = (Integer)rowData.get("header_height");
                font = (Font)rowData.get("header_font");
                background = rowData.getInt("header_background");
            } else {
                text.setMinHeight((Integer)rowData.get("item_height"));
                font = (Font)rowData.get("item_font");
                background = rowData.getInt("item_background");
            }
            
            font.setFont(text);
            view.setBackgroundColor(background);
        } else {
            tag = (ViewHolder)view.getTag();
            text = tag.title;
        }
        
        if (showNoResults) {
            // The label is formatted with the last query, so an empty search for "xyz" shows
            // noResultsLabel filled in with "xyz", without an icon.
            text.setText(Html.fromHtml(Utils.format(this.noResultsLabel, mLastQuery)));
            text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (recentlyViewed == null) {
            JSONObject json = new JSONObject(jsons.getString(table[i]));

            text.setText(Html.fromHtml(json.getString("l")));

            // Entries without "t" use defaultType, and a type with no drawable in itemTypes leaves
            // the row without an icon.
            int typeIndex = json.optInt("t", defaultType);
            Drawable drawable = itemTypes.get(typeIndex);

            text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            return view;
        } else {
            // Row 0 shows the last-viewed header text read from the IndexSearchProvider config;
            // later rows shift back by one into recentlyViewed.
            if (i == 0) {
                text.setText(recentlyViewedText);
            } else {
                text.setText(Html.fromHtml(recentlyViewed.getJSONObject(i - 1).getString("title")));
            }

            text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        
        return view;
    }

    private void setResults(CharSequence constraint, Object results) {
        // Each call resets both sources first, so at most one of table and recentlyViewed is set.
        // A recently viewed array of 3 gives count 4 (header plus 3 rows); an int array gives one
        // row per entry.
        count = 0;
        
        table = null;
        recentlyViewed = null;
        mLastQuery = constraint == null ? "" : constraint.toString();
        
        if (results != null) {
            if (results instanceof JSONArray) {
                recentlyViewed = (JSONArray)results;
                count = recentlyViewed.length() + 1;
            } else if (results instanceof int[]) {
                table = (int[])results;
                
                count = table.length;
            }
        }
        
        showNoResults = false;

        // When nothing matched a non-empty query and a label exists, one no-results row is shown;
        // an empty query with no recently viewed items leaves the list empty.
        if (count == 0 && !TextUtils.isEmpty(constraint) && noResultsLabel != null) {
            showNoResults = true;
            
            count = 1;
        }
        
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every filtering run searches the same words vector.
        if (filter == null) {
            filter = new SuggestionFilter(words);
        }
        
        return filter;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class SuggestionFilter extends Filter {
        private final FastVector wordsVector;

        public SuggestionFilter(FastVector wordsVector) {
            this.wordsVector = wordsVector;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Android runs performFiltering on a worker thread, so the WebCache read and the index
            // search stay off the UI thread. A recently viewed response other than 200 leaves
            // values null, which setResults treats as no results.
            if (constraint == null || constraint.toString().length() == 0) {
                CacheResponse response = WebCache.getInstance().get(NavigationManager.RECENTLY_VIEWED);
                
                if (response.getStatusCode() == 200) {
                    JSONArray items = Utils.json2list(response.getStringValue());
                    
                    results.values = items;
                    results.count = items.length();
                }
            } else {
                // The returned positions become table in setResults and index into jsons.
                int[] t = wordsVector.findInIndex(constraint.toString());
                
                results.values = t;
                results.count = t.length;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            setResults(constraint, results.values);
        }
    }

    private static class ViewHolder {
        public TextView title;

        public ViewHolder(View view) {
			title = (TextView)view.findViewById(R.id.title);
        }
    }
}
