/*
 * Loads and renders the content of one Tropo column: html or a template plus a data context, each
 * given inline in the column JSON or through template_url, html_url, data_url and data keys
 * prefixed "ref:". The first load goes through the controller's shared asynchronous requests,
 * named by friendly names, and is read back from its async states. A refresh sends this object's
 * own CacheRequests and gathers their responses here. value() picks between those sources by
 * whether mResponses is null, so clearRequests also switches reads back to the controller.
 */
package com.ralnotor.troposphere.views.tropo;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.controllers.TropoController;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;

import org.jsonmap.JSONObject;

class TropoData extends WebCache.AsyncRequestAdapter {
    /**
     * Gives each instance its own id, so friendly names from different columns do not clash: id 3
     * and ref html_url give "3_html_url".
     */
    private static int nextId;
    private static final String[] RESOURCE_TYPES = { "template_url", "html_url", "data_url" };
    private static final String TEMPLATE_URL = "template_url";
    private static final String HTML_URL = "html_url";
    private static final String DATA_URL = "data_url";
    private static final String TEMPLATE = "template";
    private static final String HTML = "html";
    private static final String DATA = "data";
    private static final String REF_PREFIX = "ref:";
    private int id;
    private ArrayList<CacheRequest> mRequests;
    private ArrayList<CacheResponse> mResponses;
    private TropoCol mCol;
    private JSONObject mColumnData;
    private TropoController mController;
    private JSONObject mContext;
    private String mHtml;
    private String mTemplate;

    TropoData(TropoCol col, JSONObject data) {
        id = nextId++;
        mCol = col;
        mColumnData = data;
        mController = col.getController();
    }

    private void clearRequests() {
        if (mRequests == null)
            return;

        for (CacheRequest r : mRequests)
            r.cancel();
        mRequests = null;
        mResponses = null;
    }

    private String friendlyName(String ref) {
        return Utils.format("%d_%s", id, ref);
    }

    void getAdditionalResources() {
        for (String type : RESOURCE_TYPES) {
            getResource(type);
        }

        JSONObject data = mColumnData.optJSONObject(DATA);
        if (null == data) return;

        // Only keys starting with "ref:" name a URL. They are requested as "data.ref:name" refs,
        // the same form that refresh and value use.
        for (String key : data.keySet()) {
            if (!key.startsWith(REF_PREFIX)) continue;
            getResource(DATA + "." + key);
        }
    }

    private void getResource(String ref) {
        String url = mColumnData.getUrl(ref, mController.getBaseUrl());
        if (url == null)
            return;

        String fname = friendlyName(ref);
        mCol.getTropoView().mapFriendlyNameToColumn(fname, mCol);
        mController.addAsynchronousRequest(url, fname);
    }

    private boolean hasUrl(String ref) {
        return mColumnData.getUrl(ref, mController.getBaseUrl()) != null;
    }

    private void refreshResource(String ref, boolean cache) {
        String url = mColumnData.getUrl(ref, mController.getBaseUrl());
        if (url == null)
            return;

        CacheRequest request = new CacheRequest(url, this);
        if (cache) {
            request.addRequestHeader("Cache-Control", "max-age=30");
            request.setAllow304(true);
        }
        // mRequests is non-null only inside refresh, which creates it before calling this.
        mRequests.add(request);
    }

    private Object value(String ref) {
        if (mResponses == null) {
            Controller.AsyncState state = mController.getAsyncState(friendlyName(ref));
            return state != null ? state.value : null;
        }

        // During a refresh the response is matched by URL. Refs sharing a URL all get the first
        // match, and a ref whose request has not answered yields null.
        String url = mColumnData.getUrl(ref, mController.getBaseUrl());
        for (CacheResponse response : mResponses) {
            if (response.getURL().equals(url))
                return response.value;
        }
        return null;
    }

    String getBaseUrl() {
        Controller controller = mCol.getController();
        String base = controller.getBaseLocation();
        // Fetched html uses its own URL as base, so its relative links resolve against where it
        // came from.
        if (mColumnData.has(HTML_URL))
            return mColumnData.getUrl(HTML_URL, base);
        return base;
    }

    boolean hasAdditionalResources() {
        for (String type : RESOURCE_TYPES) {
            if (hasUrl(type))
                return true;
        }

        JSONObject data = mColumnData.optJSONObject(DATA);
        if (null == data) return false;

        for (String key : data.keySet()) {
            if (key.startsWith(REF_PREFIX)) return true;
        }

        return false;
    }

    void onDataDownloaded() {
        if (mColumnData.has(HTML))
            mHtml = mColumnData.getString(HTML);
        // URL keys are read after inline keys, so a downloaded html_url or template_url wins when
        // both are given.
        if (mColumnData.has(HTML_URL))
            mHtml = (String) value(HTML_URL);

        if (mColumnData.has(TEMPLATE))
            mTemplate = mColumnData.getString(TEMPLATE);
        if (mColumnData.has(TEMPLATE_URL))
            mTemplate = (String) value(TEMPLATE_URL);

        if (mColumnData.has(DATA_URL))
            mContext = (JSONObject) value(DATA_URL);

        // An inline data object replaces any data_url context. A new context is built from it, and
        // each "ref:items" key adds an "items" entry holding the downloaded value.
        JSONObject data = mColumnData.optJSONObject(DATA);
        if (null == data) return;

        mContext = new JSONObject(data);
        for (String key : data.keySet()) {
            if (!key.startsWith(REF_PREFIX)) continue;
            Object out = value(DATA + "." + key);
            mContext.put(key.substring(REF_PREFIX.length()), out);
        }
    }

    void refresh(boolean cache) {
        clearRequests();
        mResponses = new ArrayList<>();
        mRequests = new ArrayList<>();

        for (String type : RESOURCE_TYPES) {
            refreshResource(type, cache);
        }

        JSONObject data = mColumnData.optJSONObject(DATA);
        if (null != data) {
            for (String key : data.keySet()) {
                if (!key.startsWith(REF_PREFIX)) continue;
                refreshResource(DATA + "." + key, cache);
            }
        }

        // Requests start only after all are queued, so mRequests.size() is final before
        // requestFinished counts any reply. With no URLs, nothing runs.
        for (CacheRequest r : mRequests)
            r.execute();
    }

    String renderHtml() {
        // Html takes priority over a template. The template is filled with mContext, which may be
        // null.
        if (mHtml != null) {
            return mHtml;
        } else if (null == mTemplate) {
            return null;
        } else {
            return mController.renderTemplate(mTemplate, mContext);
        }
    }

    @Override
    public void requestFailed(CacheResponse response) {
        mCol.renderError(response);
    }

    @Override
    public void requestFinished(CacheResponse response) {
        mResponses.add(response);
        if (mResponses.size() != mRequests.size())
            return;

        boolean success = false;
        // One 200 is enough to rebuild the content. If every reply was, say, a 304, the previous
        // html and context are rendered again.
        for (CacheResponse r : mResponses)
            success |= r.getStatusCode() == 200;

        if (success) {
            onDataDownloaded();
            renderHtml();
        }

        if (mCol.getHtmlView().getParent() instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) mCol.getHtmlView().getParent()).setRefreshing(false);
        }

        mCol.render();
        clearRequests();
    }

    void setHistoryUrl(String url) {
        // Only the first URL key present is replaced, checked in the order data_url, html_url,
        // template_url. A column with none of them ignores the URL.
        if (mColumnData.has(DATA_URL)) {
            mColumnData.put(DATA_URL, url);
        } else if (mColumnData.has(HTML_URL)) {
            mColumnData.put(HTML_URL, url);
        } else if (mColumnData.has(TEMPLATE_URL)) {
            mColumnData.put(TEMPLATE_URL, url);
        }
    }
}
