/*
 * Builds one column of a Tropo row from its JSON description and keeps it in sync with the shared
 * TropoView. The constructor creates a TropoData for the column and then parseData builds the
 * views in a fixed order. First the HtmlView, then an optional ad inside it, then optional
 * pull-to-refresh and loading-indicator wrappers, then a border, and finally the outermost view is
 * added to the TropoView. Loading and HTML generation go through TropoData; render pushes its HTML
 * into the HtmlView. When a target is set, navigations in this column are redirected to the named
 * column, and the last URL is recorded in the TropoView's shared jump state.
 */
package com.ralnotor.troposphere.tropo;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AdContainer;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.tropo.TropoSize;

import org.jsonmap.JSONObject;

public final class TropoCol implements HtmlView.JumpTarget {
    /**
     * The raw column description; every optional feature below is read from it.
     */
    private final JSONObject mColumnData;
    private TropoView mTropoView;
    private TropoData mTropoData;
    private HtmlView htmlView;
    /**
     * Always the outermost view built so far; each wrapping step replaces it, and it is the view
     * added to the TropoView.
     */
    private View mView;
    /**
     * Name of another column that receives this column's navigations, or null when navigations
     * stay here.
     */
    private String mTarget;
    private String mName;
    private TropoSize mWidth;
    private TropoSize mHeight;

    /**
     * mTropoData is created before parseData because the wrapper checks and history restore in
     * parseData call into it. A missing width becomes "*"; the height is shared from the row.
     */
    TropoCol(final TropoView view, final TropoSize rowHeight, final JSONObject col) {
        mTropoView = view;
        mColumnData = col;
        mHeight = rowHeight;
        String width = col.optString("width", "*");
        mWidth = new TropoSize(width);
        mTropoData = new TropoData(this, col);
        parseData();
    }

    TropoView getTropoView() {
        return mTropoView;
    }

    private void parseData() {
        // A missing type is accepted as a web view; any other value aborts construction.
        final String type = (String) mColumnData.get("type");

        if (type != null && !type.equals("webview")) {
            throw new IllegalArgumentException("Unable to create Tropo subview of type: " + type);
        }

        // Order matters: the pull-to-refresh layout adds htmlView directly, the indicator wraps
        // whatever mView holds by then, and the border styles the final outermost view.
        createHtmlView();
        addAdContainer();
        createPullToRefreshContainer();
        createActivityIndicator();
        addBorder();

        mTarget = mColumnData.optString("target", null);
        if (mTarget != null) {
            htmlView.setJumpTarget(this);
        }

        mName = mColumnData.optString("name", null);

        if (mName != null) {
            mTropoView.addTarget(mName, this);
        }

        // Added with MATCH_PARENT params; the real size is imposed later by measure().
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTropoView.addView(mView, lp);
    }

    private void createActivityIndicator() {
        // Needs both the activity_indicator flag and additional resources in TropoData. The
        // indicator then wraps the current mView and becomes the new mView.
        if (isIndicatorAllowed()) {
            FrameLoadingIndicator indicator = new FrameLoadingIndicator(mTropoView.getContext());
            indicator.showIndicator();
            indicator.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            htmlView.setIndicator(indicator);
            mView = indicator;
        }
    }

    private boolean isIndicatorAllowed() {
        return mColumnData.optBoolean("activity_indicator") && mTropoData.hasAdditionalResources();
    }

    /**
     * The layout is tagged with this column so TropoController.onRefresh can find which column to
     * refresh from the layout alone.
     */
    private void createPullToRefreshContainer() {
        if (isPullToRefreshAllowed()) {
            SwipeRefreshLayout srl = new SwipeRefreshLayout(mTropoView.getContext());
            srl.setTag(this);
            mView = srl;
            srl.addView(htmlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mTropoView.setSwipeRefreshLayout(srl);
        }
    }

    private boolean isPullToRefreshAllowed() {
        return mColumnData.optBoolean("pull_to_refresh") && mTropoData.hasAdditionalResources();
    }

    private void addAdContainer() {
        // Ads are optional; without an "ad" object nothing is added.
        JSONObject adConf = mColumnData.optJSONObject("ad");
        if (adConf == null) {
            return;
        }

        // The position is read before the controller's ad metadata is merged into adConf.
        String position = (String) Utils.getFromMap("position", adConf);

        TropoController controller = mTropoView.getController();

        Utils.merge(adConf, controller.getAdMetadata());

        AdContainer container = new AdContainer(controller,
                controller.manager.getAdHandler(), adConf);

        htmlView.addAd(container, position);
    }

    /**
     * Restores saved state from the jump state under keys built from the column name, e.g. column
     * "main" reads "main.last_url" and "main.scroll_position".
     */
    private void createHtmlView() {
        htmlView = new HtmlView(mTropoView.getController());
        mView = htmlView;

        htmlView.addJavascriptInterface(mTropoView, "locationSaver");
        htmlView.setScrollEnabled(mColumnData.optBoolean("scrollable", true));

        String colName = (String) mColumnData.get("name");
        JSONObject state = mTropoView.getJumpState();
        String lastUrl = state.searchString(colName + ".last_url");

        if (lastUrl != null) {
            mTropoData.setHistoryUrl(lastUrl);
        }

        int savedPosition = state.searchInt(colName + ".scroll_position", 0);

        // Zero, the default when nothing was saved, means no scroll restore.
        if (savedPosition > 0) {
            htmlView.setScrollToRestore(savedPosition);
        }
    }

    private void addBorder() {
        // A missing border_width reads as 0 and the column gets no border.
        int borderWidth = mColumnData.optInt("border_width");

        if (borderWidth == 0) {
            return;
        }

        int borderWidthPx = Utils.dp2px(borderWidth);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.TRANSPARENT);
        gradientDrawable.setStroke(borderWidthPx, Color.BLACK);

        Utils.setBackground(mView, gradientDrawable);
        // Padding equal to the stroke width keeps the content inside the drawn stroke.
        mView.setPadding(borderWidthPx, borderWidthPx, borderWidthPx, borderWidthPx);
    }

    public View getView() {
        return mView;
    }

    public HtmlView getHtmlView() {
        return htmlView;
    }

    @Override
    public boolean jumpToUrl(final String url) {
        // internal troposphere URLs are not redirected to the jump target
        if (url.startsWith("http://troposphere"))
            return false;

        TropoCol target = mTropoView.getJumpTarget(mTarget);

        // An unknown target name leaves the navigation here.
        if (target == null) {
            return false;
        }

        JSONObject state = mTropoView.getJumpState();
        JSONObject targetState = state.optJSONObject(mTarget);

        // The target's entry in the shared jump state is created on first use.
        if (targetState == null) {
            targetState = new JSONObject();
            state.put(mTarget, targetState);
        }

        targetState.put("last_url", url);
        // The target view is cleared, its history URL is replaced, and then it reloads with
        // refresh(false).
        target.getHtmlView().clearView();
        target.setHistoryUrl(url);
        target.refresh(false);

        return true;
    }

    private void setHistoryUrl(String url) {
        mTropoData.setHistoryUrl(url);
    }

    void render() {
        String html = mTropoData.renderHtml();

        // A null result means there is nothing to show yet, and the current page is kept.
        if (html == null) {
            return;
        }

        String baseUrl = mTropoData.getBaseUrl();
        htmlView.loadDataWithBaseUrl(baseUrl, html);
    }

    void onDataDownloaded() {
        mTropoData.onDataDownloaded();
    }

    /**
     * Shows the controller's error page for the failed response in place of the column's content.
     */
    void renderError(final CacheResponse response) {
        Controller controller = getController();
        String errorString = controller.getErrorString(response, false);
        htmlView.loadDataWithBaseUrl(controller.getErrorBaseUrl(), errorString);
    }

    public String getName() {
        return mName;
    }

    /**
     * Defaults to also refreshing prefetched data, which is what a pull-to-refresh uses.
     */
    public void refresh() {
        refresh(true);
    }

    public void refresh(boolean refreshPrefetchedData) {
        mTropoData.refresh(refreshPrefetchedData);
    }

    /**
     * Forces the wrapper to the exact column size and returns its area, e.g. 100 by 50 gives 5000.
     */
    int measure() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mWidth.getSize(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mHeight.getSize(), View.MeasureSpec.EXACTLY);
        mView.measure(widthSpec, heightSpec);
        return mWidth.getSize() * mHeight.getSize();
    }

    public TropoSize getWidth() {
        return mWidth;
    }

    public TropoController getController() {
        return mTropoView.getController();
    }
}
