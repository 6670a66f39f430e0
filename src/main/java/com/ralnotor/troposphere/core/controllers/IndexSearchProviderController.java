/*
 * Gives the search bar suggestions from a downloaded index, registering itself as the "index"
 * search provider when it is built. startSearch attaches the view to the given container and calls
 * handleResources. That method queues the index data and item-type icons when no model exists yet.
 * resourcesDownloaded then builds the suggestions model from the index response and recreates the
 * view. textChanged filters that model, and tapping a row navigates to its URL. A background
 * update success or invalidateViewCaches drops the model so the index is downloaded again.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.indexsearchprovider.ActionBarSuggestionsModel;
import com.ralnotor.troposphere.indexsearchprovider.IndexSuggestionView;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController
public class IndexSearchProviderController extends BaseController<IndexSuggestionView> implements SearchManager.SearchProvider {
    private static final String PROVIDER_TYPE = "index";
    private String indexDataUrl;
    private ActionBarSuggestionsModel model;
    private EditText editText;
    private ViewGroup container;

    public IndexSearchProviderController(NavigationManager manager) {
        super(manager);
        // Registering in the constructor makes the provider available to SearchManager as soon as
        // the controller exists.
        SearchManager.getInstance().setProvider(PROVIDER_TYPE, this);
    }

    @Override
    protected void init() throws Exception {
        // The index URL is read once here and reused for downloads and for resolving tapped rows'
        // URLs.
        indexDataUrl = Config.getURL(this.getAddress("search_subview.index_url"));
    }

    @Override
    protected void createView() {
        // The old view is detached before it is replaced so it does not stay in the container.
        LayoutManager.clearParentView(this.view);
        this.view = new IndexSuggestionView(this);
        this.view.getListView().setOnItemClickListener((parent, itemView, position, id) -> {
            ActionBarSuggestionsModel model = (ActionBarSuggestionsModel) parent.getAdapter();
            String url = model.getUrl(position);
            // Rows without a URL do nothing when tapped.
            if (url == null) return;
            // The search text is cleared, then the row URL is resolved against the index URL and
            // navigated to.
            IndexSearchProviderController.this.editText.setText(null);
            IndexSearchProviderController.this.processUrl(Utils.realUrl(url, indexDataUrl));
        });
        this.view.getListView().setAdapter(this.model);
        // The container is null between endSearch and the next startSearch; in that case
        // startSearch attaches the view instead.
        if (this.container != null) {
            this.container.addView(this.view);
        }
        this.view.getListView().setOnNoItemClickListener(() -> {
            View parent = (View) IndexSearchProviderController.this.view.getParent();
            if (parent != null) {
                // A tap on the list where no item is hit is passed to the parent view as a click.
                parent.callOnClick();
            }
        });
    }

    @Override
    public int getImeOptions() {
        return EditorInfo.IME_ACTION_DONE;
    }

    @Override
    public void textChanged(String text) {
        // Text typed before the index model exists is not filtered.
        if (this.model != null) {
            this.model.getFilter().filter(text);
        }
    }

    @Override
    public void startSearch(ViewGroup container, Object data, EditText editText) {
        this.editText = editText;
        this.container = container;
        // The view exists only after the first index download, so the first search only starts
        // loading.
        if (this.view != null) {
            LayoutManager.clearParentView(this.view);
            this.container.addView(this.view);
        }
        // When the model is already loaded this call downloads nothing.
        handleResources();
    }

    @Override
    public void search(String query) {
        // Do nothing
    }

    @Override
    public void endSearch() {
        // The view and model are kept, so the next startSearch reattaches them without downloading
        // again.
        LayoutManager.clearParentView(this.view);
        this.container = null;
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // Only the "search_data" state builds the model; icons are fetched under "icon_" keys and
        // read back by getSearchItemTypes through getDrawable with the same names.
        Controller.AsyncState indexData = getAsyncState("search_data");
        if (indexData != null) {
            CacheResponse cr = indexData.response;
            // Without a configured default item type, -1 is passed.
            int defaultType = Config.opt(this.getAddress("search_subview.default_item_type"), -1);
            JSONObject rowData = getRowData();
            SparseArray<Drawable> itemTypes = getSearchItemTypes();
            String noResultsLabel = Config.opt(getAddress("lang.label.search_no_results"), null);
            this.model = new ActionBarSuggestionsModel(this.getActivity(), cr, itemTypes, defaultType, rowData, noResultsLabel);
            createView();
        }
    }

    private SparseArray<Drawable> getSearchItemTypes() {
        SparseArray<Drawable> itemTypes = new SparseArray<Drawable>();
        JSONObject src = (JSONObject) Config.opt(this.getAddress("search_subview.index_item_types"));
        if (src != null) {
            for (String key : src.keySet()) {
                Drawable drawable = this.getDrawable("icon_" + key);
                // Each config key must be an integer string, since Integer.parseInt throws
                // NumberFormatException otherwise.
                itemTypes.put(Integer.parseInt(key), drawable);
            }
        }
        return itemTypes;
    }

    private JSONObject getRowData() {
        JSONObject rowData = new JSONObject();
        rowData.put("header_font", new Font(Config.getJSONObject(this.getAddress("list_subviews.header.android_font")), false));
        rowData.put("item_font", new Font(Config.getJSONObject(this.getAddress("list_subviews.row.android_font")), false));
        // Header and row backgrounds default to "#888888" and "#ffffff" when not configured.
        rowData.put("header_background", Utils.string2color(Config.opt(this.getAddress("list_subviews.header.background_color"), "#888888")));
        rowData.put("item_background", Utils.string2color(Config.opt(this.getAddress("list_subviews.background_color"), "#ffffff")));
        // Heights default to "40dpx" for headers and "44dpx" for rows.
        rowData.put("header_height", Config.getAsMap().searchDpx(this.getAddress("list_subviews.header.height"), "40dpx"));
        rowData.put("item_height", Config.getAsMap().searchDpx(this.getAddress("list_subviews.row.height"), "44dpx"));
        return rowData;
    }

    @NotificationMethod(messages = "background_update.success")
    public void onBackgroundUpdateSuccess() {
        // The recently viewed list in local storage is removed on each successful background
        // update.
        Localstorage.remove(NavigationManager.RECENTLY_VIEWED);
        // The list's adapter is detached through the activity handler, while the model is dropped
        // right away so handleResources downloads the index again.
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (IndexSearchProviderController.this.view != null) {
                    view.getListView().setAdapter(null);
                }
            }
        });
        this.model = null;
        handleResources();
    }

    @Override
    public void handleResources() {
        if (this.model == null) {
            // The base class cancel is called directly because this class's override does nothing.
            super.cancelDownloadingResources();
            addAsynchronousRequest(this.indexDataUrl, "search_data");
            JSONObject itemTypes = (JSONObject) Config.opt(this.getAddress("search_subview.index_item_types"));
            if (itemTypes != null) {
                for (String key : itemTypes.keySet()) {
                    String iconUrl = Utils.getAlternativeResourceUrl(itemTypes.get(key));
                    // Item types whose icon URL cannot be resolved get no request.
                    if (iconUrl == null) continue;
                    addAsynchronousRequest(iconUrl, "icon_" + key);
                }
            }
            downloadAdditionalResources();
        }
    }
    
    @Override
    public synchronized void cancelDownloadingResources() {
        // Intentionally does nothing
    }

    @Override
    public void invalidateViewCaches() {
        // Both view and model are dropped, so a new view is built only when the index finishes
        // downloading again.
        LayoutManager.clearParentView(this.view);
        this.view = null;
        this.model = null;
        handleResources();
    }

}
