/*
 * Drives a Tropo layout, a TropoView of columns whose content comes from extra URLs listed in the
 * layout resource. Downloads run as the base controller's asynchronous tasks. requestFailed and
 * resourcesDownloaded count them off; once every task is done, they hook up pull-to-refresh and
 * have each column build and render its content. When a cached view is reused, asyncStates is
 * null, so refreshResources renders instead of downloading. handleAction lets pages invalidate
 * caches, re-render subviews or run JavaScript in a named column.
 */
package com.ralnotor.troposphere.core.controllers;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.tropo.TropoCol;
import com.ralnotor.troposphere.views.tropo.TropoView;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController(mimeType="application/x-tropo+json")
public class TropoController extends PullToRefreshController<TropoView> implements SwipeRefreshLayout.OnRefreshListener {
    public TropoController(NavigationManager manager) {
        super(manager);
        this.pathPrefix = "";
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        if (view == null)
            return;

        // The state is saved whether or not the view is cached. A cached view is kept alive with
        // its resources for reuse; any other view is destroyed.
        view.saveState();
        if (view != cachedView) {
            destroyView(view);
            mResources = null;
        }
        view = null;
    }

    @Override
    protected void onUseCachedView() {
        super.onUseCachedView();
        // The cached view keeps the data it fetched: nothing is left to fetch (a null asyncStates).
        asyncStates = null;
    }

    @Override
    protected void createView() {
        view = new TropoView(this);
        view.parse(mResources);
    }

    @Override
    protected void destroyCachedView(TropoView view) {
        destroyView(view);
    }

    public JSONObject getAdMetadata() {
        if (null == metadata) return null;
        return metadata.optJSONObject("ad");
    }

    @Override
    public void handleAction(String action, JSONObject params, Object data, NavigationManager.ActionRequestListener listener) {
        switch (action) {
            case "invalidate_cache":
                invalidateViewCaches();
                return;
            case "refresh_subviews":
                if (null == view) return;
                // A missing or empty names array re-renders the whole view. Otherwise only the
                // listed subviews are redrawn.
                JSONArray names = params.optJSONArray("names");
                if (null == names || names.isEmpty()) {
                    view.render();
                } else {
                    for (Object name : names)
                        view.renderSubview((String) name);
                }
                return;
        }

        // Any other action must look like "left/call_js", where the part before the first slash
        // names the column ("left" here). The endsWith check guarantees a slash, so the index is
        // never -1 when it is used.
        int columnEndIndex = action.indexOf('/');
        if (!action.endsWith("/call_js")) return;
        if (null == view) return;

        String name = action.substring(0, columnEndIndex);
        String js = params.optString("js");
        view.loadJavascript(name, js);
    }

    @Override
    protected void handleResources() {
        refreshResources();
    }

    @Override
    protected boolean isViewCacheEnabled() {
        return mResources.optBoolean("enable_view_caching");
    }

    @Override
    public void onRefresh() {
        refreshStartTime = System.currentTimeMillis();
        view.getSwipeRefreshLayout().setRefreshing(true);
        if (Utils.isInternetAvailable()) {
            refreshing = true;
            // The tag was set to the owning TropoCol when its pull-to-refresh container was built,
            // so only that column refreshes.
            TropoCol column = (TropoCol) view.getSwipeRefreshLayout().getTag();
            column.refresh();
        } else {
            new NoInternetTask().execute(view.getSwipeRefreshLayout());
        }
    }

    @Override
    public void refreshResources() {
        if (asyncStates != null) {
            downloadAdditionalResources();
        } else {
            view.render();
        }
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // Each friendly name mapped to the failed URL counts as one finished task: two columns
        // sharing a URL add 2, and an unmapped URL adds 1. Reaching totalTasksCount exactly still
        // ends the batch, so a failure does not stall rendering.
        ArrayList<String> names = urlToFriendlyNames.get(response.getURL());
        finishedTasksCount += names == null ? 1 : names.size();
        response.setUrl(baseUrl);

        if (names != null) {
            for (String name : names) {
                view.setError(name, response);
            }
        }

        if (finishedTasksCount == totalTasksCount)
            resourcesDownloaded();
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // The refresh listener is registered here, after the first download, so a pull cannot
        // start a refresh before the content exists.
        if (view.getSwipeRefreshLayout() != null) {
            applyRingColor(view.getSwipeRefreshLayout());
            view.getSwipeRefreshLayout().setOnRefreshListener(this);
        }
        view.onDataDownloaded();
        view.render();
    }
}
