/*
 * Builds one column of a Tropo layout: an HtmlView, optionally wrapped in a pull-to-refresh layout
 * and a loading indicator, with a border drawn on the outermost view, which is added to the parent
 * TropoView. Content loading is delegated to a TropoData, which the constructor creates before
 * building views because view setup both reads and rewrites its URLs. The parent's jump state is
 * keyed by column name: last_url and scroll_position restore a column. jumpToUrl writes last_url
 * when a link here is redirected into the target column, then refreshes that column.
 */
package com.ralnotor.troposphere.views.tropo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.controllers.TropoController;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AdContainer;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONObject;

public final class TropoCol implements HtmlView.JumpTarget {
    private HtmlView htmlView;
    private String mName;
    private String mTarget;
    /**
     * The outermost view of the column. It starts as the HtmlView and is replaced by each wrapper,
     * so it is the view that gets bordered, measured and added to the parent.
     */
    private View mView;
    /**
     * Shared by every column of the same row, which passes its own height object in.
     */
    private TropoSize mHeight;
    private TropoSize mWidth;
    private TropoView mTropoView;
    private final JSONObject mColumnData;
    private TropoData mTropoData;

    TropoCol(TropoView tropoView, TropoSize height, JSONObject data) {
        mTropoView = tropoView;
        mColumnData = data;
        mHeight = height;
        mWidth = new TropoSize(data.optString("width", "*"));
        mTropoData = new TropoData(this, data);
        parseData();
        // Queued once createHtmlView has put a saved last_url in place.
        mTropoData.getAdditionalResources();
    }

    /**
     * border_width is in dp, and 0 means no border. The padding equals the stroke, so the content
     * sits inside the black line instead of under it.
     */
    private void addBorder() {
        int border = mColumnData.optInt("border_width");
        if (border == 0)
            return;

        border = Utils.dp2px(border);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.TRANSPARENT);
        bg.setStroke(border, Color.BLACK);
        Utils.setBackground(mView, bg);
        mView.setPadding(border, border, border, border);
    }

    private void createActivityIndicator() {
        if (!isIndicatorAllowed())
            return;

        Context context = mTropoView.getContext();
        FrameLoadingIndicator indicator = new FrameLoadingIndicator(context);
        indicator.showIndicator();
        // Wraps whatever mView is now, so with pull-to-refresh the indicator encloses the refresh
        // layout.
        indicator.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        htmlView.setIndicator(indicator);
        mView = indicator;
    }

    private void createHtmlView() {
        htmlView = new HtmlView(mTropoView.getController());
        mView = htmlView;
        htmlView.addJavascriptInterface(mTropoView, "locationSaver");
        htmlView.setScrollEnabled(mColumnData.optBoolean("scrollable", true));

        // A saved last_url replaces the column's configured URL before any resource is requested,
        // so the last page shown in this column is the one loaded. A saved scroll of 0 is the same
        // as none.
        String name = (String) mColumnData.get("name");
        JSONObject state = mTropoView.getJumpState();
        String lastUrl = state.searchString(name + ".last_url");
        if (lastUrl != null)
            mTropoData.setHistoryUrl(lastUrl);

        int scroll = state.searchInt(name + ".scroll_position", 0);
        if (scroll > 0) htmlView.setScrollToRestore(scroll);
    }

    private void createPullToRefreshContainer() {
        if (!isPullToRefreshAllowed())
            return;

        Context c = mTropoView.getContext();
        SwipeRefreshLayout pullContainer = new SwipeRefreshLayout(c);
        pullContainer.setTag(this); // to retrieve the column in the onRefresh callback of pullContainer
        mView = pullContainer;
        pullContainer.addView(htmlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTropoView.setSwipeRefreshLayout(pullContainer);
    }

    private void addAdContainer() {
        JSONObject adData = mColumnData.optJSONObject("ad");
        if (null == adData) return;

        String position = (String) Utils.getFromMap("position", adData);
        TropoController cont = mTropoView.getController();
        Utils.merge(adData, cont.getAdMetadata());
        AdContainer container = new AdContainer(cont, cont.manager.getAdHandler(), adData);
        htmlView.addAd(container, position);
    }

    private boolean isIndicatorAllowed() {
        return mColumnData.optBoolean("activity_indicator") && mTropoData.hasAdditionalResources();
    }

    private boolean isPullToRefreshAllowed() {
        return mColumnData.optBoolean("pull_to_refresh") && mTropoData.hasAdditionalResources();
    }

    private void parseData() {
        String type = (String) mColumnData.get("type");
        // A missing type is treated as webview, and any other type throws
        // IllegalArgumentException. The steps below run in order: the refresh layout wraps the
        // HtmlView, the indicator wraps that, and the border goes on the result.
        if (type != null && !type.equals("webview"))
            throw new IllegalArgumentException("Unable to create Tropo subview of type: " + type);

        createHtmlView();
        addAdContainer();
        createPullToRefreshContainer();
        createActivityIndicator();
        addBorder();

        // With a target, links clicked here go to jumpToUrl and load in the named column instead.
        mTarget = mColumnData.optString("target", null);
        if (mTarget != null)
            htmlView.setJumpTarget(this);

        mName = mColumnData.optString("name", null);
        if (mName != null)
            mTropoView.addTarget(mName, this);

        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTropoView.addView(mView, params);
    }

    private void setHistoryUrl(String url) {
        mTropoData.setHistoryUrl(url);
    }

    public TropoController getController() {
        return mTropoView.getController();
    }

    public HtmlView getHtmlView() {
        return htmlView;
    }

    public String getName() {
        return mName;
    }

    TropoView getTropoView() {
        return mTropoView;
    }

    public View getView() {
        return mView;
    }

    public TropoSize getWidth() {
        return mWidth;
    }

    @Override
    public boolean jumpToUrl(String url) {
        if (url.startsWith("http://troposphere"))
            return false;

        TropoCol column = mTropoView.getJumpTarget(mTarget);
        if (column == null)
            return false;

        // Storing last_url under the target's name lets that column reload the same page when it
        // is rebuilt. refresh(false) skips the max-age=30 header and the 304 allowance.
        JSONObject states = mTropoView.getJumpState();
        JSONObject columnState = states.optJSONObject(mTarget);
        if (columnState == null) {
            columnState = new JSONObject();
            states.put(mTarget, columnState);
        }
        columnState.put("last_url", url);

        HtmlView view = column.getHtmlView();
        view.clearView();
        column.setHistoryUrl(url);
        column.refresh(false);
        return true;
    }

    /**
     * Measures the outer view at exactly the sizes already set on the width and height, and
     * returns their product, e.g. 200 by 300 gives 60000.
     */
    int measure() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mWidth.getSize(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mHeight.getSize(), View.MeasureSpec.EXACTLY);
        mView.measure(widthSpec, heightSpec);
        return mWidth.getSize() * mHeight.getSize();
    }

    void onDataDownloaded() {
        mTropoData.onDataDownloaded();
    }

    public void refresh() {
        refresh(true);
    }

    public void refresh(boolean useCache) {
        mTropoData.refresh(useCache);
    }

    void render() {
        // Null means the column has neither html nor a template yet, so the current page stays.
        String html = mTropoData.renderHtml();
        if (html == null)
            return;

        String base = mTropoData.getBaseUrl();
        htmlView.loadDataWithBaseUrl(base, html);
    }

    void renderError(CacheResponse response) {
        Controller cont = getController();
        String html = cont.getErrorString(response, false);
        htmlView.loadDataWithBaseUrl(cont.getErrorBaseUrl(), html);
    }
}
