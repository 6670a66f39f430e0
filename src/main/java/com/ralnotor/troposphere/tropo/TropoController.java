/*
 * Controller for content of type "application/x-tropo+json" that builds a TropoView from its
 * resources and drives its downloads and rendering. If asyncStates is non-null, additional
 * resources are fetched first. Otherwise the view renders at once. When the finished-task count
 * reaches the total, resourcesDownloaded wires up pull-to-refresh, hands the data to the view and
 * renders it. Failures are reported per named resource and count as finished tasks. handleAction
 * routes "refresh_subviews", "invalidate_cache" and "<column>/call_js" actions to the view.
 */
package com.ralnotor.troposphere.tropo;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.core.controllers.PullToRefreshController;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@SuppressWarnings("UnusedDeclaration")
@TroposphereController(mimeType = "application/x-tropo+json")
public class TropoController extends PullToRefreshController<TropoView> implements SwipeRefreshLayout.OnRefreshListener {

    public TropoController(final NavigationManager troposphereNav) {
        super(troposphereNav);
        pathPrefix = "";
    }

    @Override
    protected void createView() {
        // The view must exist before parse, because parsing builds its columns.
        view = new TropoView(this);
        view.parse(mResources);
    }

    public JSONObject getAdMetadata() {
        // Without metadata there is no ad configuration, and columns get null to merge.
        if (metadata == null) {
            return null;
        }

        return metadata.optJSONObject("ad");
    }

    @Override
    public void requestFailed(final CacheResponse response) {
        // A failed task still counts as finished, so a final failure completes the batch like a
        // success.
        finishedTasksCount++;

        // Each failed URL may map to several resource names, and every one of them gets the error.
        ArrayList<String> additionalResources = urlToFriendlyNames.get(response.getURL());

        // report the failure against the base URL
        response.setUrl(baseUrl);

        if (additionalResources != null) {
            for (String resourceName : additionalResources) {
                view.setError(resourceName, response);
            }
        }

        if (finishedTasksCount == totalTasksCount) {
            resourcesDownloaded();
        }
    }

    @Override
    protected void handleResources() {
        refreshResources();
    }

    @Override
    public void refreshResources() {
        if (asyncStates != null) {
            // Continue to fetching additional resources for troposphere view
            downloadAdditionalResources();
        } else {
            // troposphere view has data, go ahead and render
            view.render();
        }
    }

    @Override
    protected boolean isViewCacheEnabled() {
        // View caching is off unless the resources set enable_view_caching.
        return mResources.optBoolean("enable_view_caching");
    }

    @Override
    protected void destroyCachedView(final TropoView cachedView) {
        destroyView(cachedView);
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // The refresh listener is attached only when a column created a pull-to-refresh layout.
        if (view.getSwipeRefreshLayout() != null) {
            applyRingColor(view.getSwipeRefreshLayout());
            view.getSwipeRefreshLayout().setOnRefreshListener(this);
        }
        // Columns receive the downloaded data before render runs.
        view.onDataDownloaded();
        view.render();
    }


    @Override
    public void onRefresh() {
        refreshStartTime = System.currentTimeMillis();
        // The spinner is shown in both branches; without internet, NoInternetTask takes over the
        // layout.
        view.getSwipeRefreshLayout().setRefreshing(true);
        if (Utils.isInternetAvailable()) {
            refreshing = true;
            // The tag was set to the owning column when the layout was created.
            TropoCol mainTropoCol = (TropoCol) view.getSwipeRefreshLayout().getTag();
            mainTropoCol.refresh();
        } else {
            new PullToRefreshController.NoInternetTask()
                    .execute(view.getSwipeRefreshLayout());
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        if (this.view != null) {
            // State is saved before the view is dropped, so jump URLs and scroll positions can be
            // restored.
            this.view.saveState();
            // The cached view and its resources are kept for reuse; only a different live view is
            // destroyed.
            if (view != cachedView) {
                destroyView(view);
                mResources = null;
            }
            view = null;
        }
    }

    @Override
    public void handleAction(String action, JSONObject data, Object sender, NavigationManager.ActionRequestListener cb) {
        switch (action) {

            case "refresh_subviews":
                if (view == null) {
                    return;
                }

                final JSONArray names = data.optJSONArray("names");

                // No names, or an empty list, re-renders the whole view; otherwise only the named
                // columns render.
                if (names == null || names.isEmpty()) {
                    view.render();
                } else {
                    for (Object name : names) {
                        view.renderSubview((String) name);
                    }
                }

                break;

            case "invalidate_cache":
                invalidateViewCaches();
                break;

            default:
                if (action.endsWith("/call_js")) {
                    if (view == null) {
                        return;
                    }

                    // Takes the text before the first slash, e.g. "sidebar/call_js" targets column
                    // "sidebar".
                    final String colName = action.substring(0 , action.indexOf('/'));
                    final String js = data.optString("js");
                    view.loadJavascript(colName, js);
                }
                break;
        }
    }
}
