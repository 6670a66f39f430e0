/*
 * Lays out a grid of rows and columns described by JSON, and gives access to those columns by name
 * for rendering, running JavaScript, showing errors and saving state. parse must run before the
 * first measure or layout, because onMeasure and onLayout read the four paddings it creates.
 * onMeasure removes the paddings and compares the height with the largest height seen for the same
 * width to detect a shown keyboard, then hands the space to the rows. onLayout places the columns
 * left to right within each row and stacks the rows top to bottom, centring the block vertically
 * when the keyboard is shown. The jump state JSON object is shared with the controller and holds a
 * per-column scroll position and last URL.
 */
package com.ralnotor.troposphere.views.tropo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.controllers.TropoController;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class TropoView extends ViewGroup {

    private final ArrayList<TropoRow> rows = new ArrayList<TropoRow>();
    /**
     * Columns keyed by target name, filled through addTarget and read by getJumpTarget,
     * loadJavascript and renderSubview.
     */
    private final HashMap<String, TropoCol> mTargets = new HashMap<String, TropoCol>();
    /**
     * Columns keyed by friendly name, used only by setError.
     */
    private final HashMap<String, TropoCol> friendlyNameToCol = new HashMap<String, TropoCol>();
    private TropoSize paddingLeft;
    private TropoSize paddingTop;
    private TropoSize paddingRight;
    private TropoSize paddingBottom;
    TropoController controller;
    private JSONObject state;
    private boolean hasKeyboard;
    /**
     * Fraction of the largest seen height that caps the top padding while the keyboard is shown.
     * For example, a 2000 px height caps it at 100 px.
     */
    private float TOP_PADDING = .05f;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Largest height seen for each width, keyed by width so portrait and landscape keep separate
     * maxima.
     */
    private SparseIntArray maxHeight = new SparseIntArray(2);
    private Rect visibleFrame = new Rect();


    public TropoView(Context context) {
        super(context);
        // The context must be a TropoController, or the cast throws. The jump state is fetched
        // once here and then written in place.
        controller = (TropoController) context;
        state = controller.getJumpState();
    }

    /**
     * Every row gets the full width, but fixed rows take their height first. What remains is split
     * among the stretchable rows by dividing by a falling count, so the last rows absorb the
     * rounding. With 1000 px left and 3 stretchable rows: 1000/3 = 333, 667/2 = 333, 334/1 = 334.
     */
    private void calculateDynamicSizes(int width, int height) {

        int stretchable = 0;

        for (TropoRow r : rows) {
            r.calculateWidth(width);
            if (r.isStretchable()) stretchable++;
            else {
                int h = r.getHeight().calculateSize(height);
                height -= h;
            }
        }

        for (TropoRow r : rows) {
            if (!r.isStretchable()) continue;
            // stretchable is at least 1 here, because it counted every row that reaches this line.
            int fill = height / stretchable;
            r.getHeight().fill(fill);
            height -= fill;
            stretchable--;
        }
    }

    /**
     * Keeps the largest of the visible display frame height, the measure-spec height and, when the
     * orientation matches, the view's own height. The value stored for this width only ever grows,
     * and the stored value is returned.
     */
    private int calculateMaxHeight(int width, int height) {
        Window w = controller.getActivity().getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        int h = Math.max(visibleFrame.height(), height);
        // The layout may be drawn behind the system bars, so its own height is taken into account too.
        if (this.isSizeMatchingOrientation())
            h = Math.max(this.getHeight(), h);

        int max = maxHeight.get(width, -1);
        if (h > max)
            maxHeight.put(width, max = h);

        return max;
    }

    /**
     * True when the view's current shape agrees with the configured orientation. A square view
     * never matches, and a size left over from the other orientation is not recorded.
     */
    private boolean isSizeMatchingOrientation()
    {
        boolean portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        return (portrait && ((this.getHeight() > this.getWidth())))
                || (!portrait && ((this.getHeight() < this.getWidth())));
    }

    public void addTarget(String name, TropoCol tropoCol) {
        mTargets.put(name, tropoCol);
    }

    public TropoController getController() {
        return controller;
    }

    public JSONObject getJumpState() {
        return state;
    }

    public TropoCol getJumpTarget(String target) {
        return mTargets.get(target);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public void loadJavascript(String target, String js) {

        TropoCol r = mTargets.get(target);
        if (r == null) return;

        // The javascript: scheme runs the script in the target column's page. Unknown targets are
        // ignored.
        r.getHtmlView().loadUrl("javascript:" + js);
    }

    void mapFriendlyNameToColumn(String friendlyName, TropoCol tropoCol) {
        friendlyNameToCol.put(friendlyName, tropoCol);
    }

    public void onDataDownloaded() {
        for (TropoRow row : rows) {
            for (TropoCol col : row.getColumns()) {
                col.onDataDownloaded();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int w = r - l;
        int h = b - t;

        int top = paddingTop.getSize();
        int left = paddingLeft.getSize();

        // We need to check that the actual visible keyboard is displayed.
        if (hasKeyboard && paddingBottom.getSize() > 0) {
            // Reads the maximum recorded in onMeasure under the full width.
            int maxHeight = this.maxHeight.get(w);
            int pad = Math.min(paddingTop.getSize(), (int) (maxHeight * TOP_PADDING));

            // Example: maximum 2000 and top padding 150 give pad = min(150, 100) = 100 and
            // expectedHeight 1800. With h = 1900, 1900 <= 1900 holds and top becomes (1900 - 1800)
            // >> 1 = 50.
            int expectedHeight = maxHeight - pad - pad;
            top = pad;
            if ((pad + expectedHeight) <= h) {
                // Put elements in the middle of the screen.
                int availableHeight = h - expectedHeight;
                top = availableHeight >> 1;
            }
        }
        // Children are placed in this view's own coordinates, so its offset l, t is not added.
        int sLeft = left;

        for (TropoRow row : rows) {
            int height = row.getHeight().getSize();

            left = sLeft;
            for (TropoCol col : row.getColumns()) {
                View v = col.getView();
                // Each column is sized from its measure, but the row advances by its computed row
                // height, not by its columns' measured heights.
                v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
                left += v.getMeasuredWidth();
            }
            top += height;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Each padding is resolved against the full dimension before being subtracted.
        w -= paddingLeft.calculateSize(w) + paddingRight.calculateSize(w);
        h -= paddingTop.calculateSize(h) + paddingBottom.calculateSize(h);

        hasKeyboard = false;
        if (paddingTop.hasSize() || paddingBottom.hasSize()) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int max = calculateMaxHeight(width, height);
            // A height that differs from the stored maximum by more than the threshold counts as
            // keyboard shown, for example 1200 px against 2000 px.
            hasKeyboard = (Math.abs(height - maxHeight.get(width)) > Utils.KEYBOARD_VISIBILITY_THRESHOLD);

            if (hasKeyboard) {
                int pad = Math.min(paddingTop.calculateSize(height), (int) (max * TOP_PADDING));
                // Since we relayout the items by setting padding, we must take this into account.
                int expectedHeight = max - pad - pad;
                // Example: maximum 2000 and pad 100 give expectedHeight 1800. With a height of
                // 1200, 1900 > 1200, so h becomes 1100 and replaces the padding-reduced value.
                if (expectedHeight + pad > height)
                    h = height - pad;
            }
        }

        calculateDynamicSizes(w, h);

        // Every HtmlView gets a software layer while measuring;
        // the one that took the longest to measure gets its layer removed afterwards.
        HtmlView targetHtmlView = null;
        int longest = 0;

        for (TropoRow row : rows) {
            for (TropoCol col : row.getColumns()) {
                int measure = col.measure();
                HtmlView htmlView = col.getHtmlView();
                if (htmlView == null) continue;

                htmlView.setLayerType(LAYER_TYPE_SOFTWARE);
                // Remember the most consuming webView.
                if (measure > longest) {
                    targetHtmlView = htmlView;
                    longest = measure;
                }
            }
        }

        if (targetHtmlView != null)
            targetHtmlView.setLayerType(LAYER_TYPE_NONE);


        // The full spec sizes are reported whatever their mode, paddings included.
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void parse(JSONObject json) {

        JSONArray rows = json.getJSONObject("subviews").optJSONArray("rows");

        // Paddings are set with or without rows, as onMeasure and onLayout read them.
        paddingLeft = new TropoSize(json.searchString("paddings.left", "0dpx"));
        paddingTop = new TropoSize(json.searchString("paddings.top", "0dpx"));
        paddingRight = new TropoSize(json.searchString("paddings.right", "0dpx"));
        paddingBottom = new TropoSize(json.searchString("paddings.bottom", "0dpx"));
        if (rows == null) return;

        int rowNum = rows.length();
        for (int rowIndex = 0; rowIndex < rowNum; rowIndex++) {
            JSONObject jsonRow = rows.optJSONObject(rowIndex);
            // Entries that are not JSON objects are skipped, and rows are added in array order.
            if (jsonRow == null) continue;

            this.rows.add(new TropoRow(this, jsonRow));
        }
    }

    public void render() {
        for (TropoRow row : rows) {
            for (TropoCol col : row.getColumns()) {
                col.render();
            }
        }
    }

    public void renderSubview(String name) {

        // An unknown name does nothing.
        TropoCol target = mTargets.get( name );
        if( target == null ) return;

        target.render();
    }

    @JavascriptInterface
    public void saveLocation(final String url, final String name) {
        // Called on the bridge thread; the state is written on the UI thread, as everywhere else.
        TroposphereActivity.handler.post(new Runnable() {
            public void run() {
                // The per-column entry is created on first use and shares its shape with the
                // entries written by saveState.
                JSONObject o = state.optJSONObject(name);
                if (o == null) {
                    o = new JSONObject();
                    state.put(name, o);
                }
                o.put("last_url", url);
            }
        });
    }


    /**
     * For each column that has both a name and an HtmlView, the scroll position is stored at once.
     * The URL is not read here: the injected script passes it to
     * window.locationSaver.saveLocation, whose arguments match saveLocation above. It does so only
     * when the page URL has a hash, so last_url can change after this returns, or not at all.
     */
    public void saveState() {

        if (state == null) return;

        for (TropoRow row : this.rows) {
            for (TropoCol col : row.columns) {

                String name = col.getName();
                HtmlView htmlView = col.getHtmlView();
                if (name == null || htmlView == null) continue;

                JSONObject o = state.optJSONObject(name);
                if (o == null) {
                    o = new JSONObject();
                    state.put(name, o);
                }

                int scrollPosition = htmlView.getScrollY();
                o.put("scroll_position", scrollPosition);

                String js = Utils.format("javascript:if(window.location.hash)" + "window.locationSaver.saveLocation(window.location.href, '%s')", name);
                htmlView.loadUrl(js);
            }
        }
    }

    /**
     * Errors for friendly names without a mapped column are dropped.
     */
    public void setError(String friendlyName, CacheResponse r) {
        TropoCol col = friendlyNameToCol.get(friendlyName);
        if (col == null) return;

        col.renderError(r);
    }

    void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }
}
