/*
 * Shows a scrollable list of article leads with optional header, title row and ad slots mixed in
 * among them, plus a top bar above the list. The hosting context must be an
 * ArticleLeadsController; it supplies drawables, sizes and config addresses. The caller sets
 * resources, ad metadata and history state, then calls setData, which builds the inner adapter and
 * restores the saved scroll position. The adapter maps list positions to leads or ad slots using
 * the config values for leads before the first ad, ad frequency and maximum ad count. On tablets
 * in landscape it packs two leads into each row. Thumbnails load on a small scheduled pool that
 * exists only while the view is attached to a window.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.articleleads.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.controllers.ArticleLeadsController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Also acts as the Html.ImageGetter for lead titles, so the inline "icon" image in a title
 * resolves to the controller's icon drawable.
 */
public class ArticleLeadsView extends LinearLayout implements Html.ImageGetter {

    /**
     * The same object as the constructor's context, cast once; construction fails with a
     * ClassCastException for any other kind of context.
     */
    private final ArticleLeadsController controller;

    /**
     * Root inflated from the article_leads layout; its tag points back to this view, and it shows
     * a loading indicator until setData runs.
     */
    private final IndicatorContainer view;

    private final HtmlView topBar;

    private final ListView articles;

    private final SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Template for each ad container; deep-copied per container, and ads render empty while it or
     * the ad handler is null.
     */
    private JSONObject adMetadata;

    private final ImageView.ScaleType scaleType;

    private String resourceTitle;

    /**
     * Created in onAttachedToWindow and shut down and nulled in onDetachedFromWindow, so thumbnail
     * loads are scheduled only while attached.
     */
    private ScheduledExecutorService threadPool;

    /**
     * Optional per-slot ad positions from the resource; when absent, getAdPos computes numeric
     * positions starting at 301.
     */
    private JSONArray xaxisPositions;

    private Drawable icon;

    private int navbarHeight;

    private boolean landscape;

    /**
     * Map shared with the caller; saveState writes the list's instance state into it under
     * "articles" → "state", and restoreState reads that same path.
     */
    private HashMap<String, Object> historyState;

    /**
     * Stays null unless ad sizes are configured, in which case getBestAdSize picks from it instead
     * of using the default size.
     */
    private ArrayList<AdViewSize> parsedAdSizes;

    private boolean initialized;

    private ArticlesAdapter adapter;

    public ArticleLeadsView(Context context) {
        super(context);
        controller = (ArticleLeadsController) context;
        scaleType = controller.getScaleType();
        navbarHeight = controller.getNavbarHeight();

        // Inflated with attachToRoot false and then added by hand, so the inflated root itself
        // becomes this layout's only child.
        view = (IndicatorContainer) LayoutInflater.from(context).inflate(R.layout.article_leads,this,false);
        addView(view);
        view.showIndicator();
        topBar = view.findViewById(R.id.navbar);
        topBar.getLayoutParams().height = navbarHeight;
        // The top bar is hidden when the controller's config has no top_bar entry.
        if (Config.opt(controller.getAddress("subviews.top_bar")) == null) {
            topBar.setVisibility(View.GONE);
        }
        view.setTag(this);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        // Looked up through this view, which finds it inside the inflated child added above.
        articles = ((ListView) findViewById(R.id.articles));
        articles.setDivider(null);
        articles.setDividerHeight(0);

        view.showIndicator();

        // Ad sizes are configured as "WIDTHxHEIGHT" strings.
        JSONArray adSizes = Config.opt(controller.getAddress("subviews.article_leads.ad.sizes"), null);
        if (adSizes != null && !adSizes.isEmpty()) {
            int arraySize = adSizes.size();
            parsedAdSizes = new ArrayList<>(arraySize);
            for (int i = 0; i < arraySize; i++) {
                String sizeString = adSizes.getString(i);
                // For example "320x50" splits into "320" and "50", giving an AdViewSize of width
                // 320 and height 50; an entry without an "x" or with non-numeric parts throws
                // during construction.
                String[] size = sizeString.split("x");
                int width = Integer.parseInt(size[0]);
                int height = Integer.parseInt(size[1]);
                parsedAdSizes.add(new AdViewSize(width,height));
            }
        }

        // Starting orientation, which orientationChanged compares against to notice a rotation.
        landscape = controller.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Must run before setData, because the adapter constructor reads resourceTitle to decide
     * whether to add a title row.
     */
    public void setResources(JSONObject resource) {
        xaxisPositions = resource.optJSONArray("xaxis_positions");
        resourceTitle = resource.optString("title", null);
    }

    public void hideTopBar() {
        topBar.setVisibility(View.GONE);
    }

    public void setAdMetadata(JSONObject ad) {
        adMetadata = ad;
    }

    public HtmlView getTopBar() {
        return topBar;
    }

    /**
     * Same visible result as hideTopBar, but the change is posted through
     * TroposphereActivity.handler instead of being applied straight away.
     */
    public void hideNavbar() {
        TroposphereActivity.handler.post(new Runnable() {

            @Override
            public void run() {
                topBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reached by name through NotificationCenter, which is why the unused warning is suppressed.
     */
    @SuppressWarnings("unused")
    public void orientationChanged() {
        boolean previouslyLandscape = landscape;
        boolean currentlyLandscape = controller.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only tablets change layout on rotation, since phones always show one lead per row.
        if (previouslyLandscape != currentlyLandscape && Utils.isTablet()) {
            // Detaching the adapter makes the ListView unregister its observer, which makes the
            // adapter save the scroll state; reattaching restores it after initModel has recounted
            // the rows.
            articles.setAdapter(null);
            if (adapter != null) {
                adapter.initModel(currentlyLandscape);
            }
            articles.setAdapter(adapter);
        }
        landscape = currentlyLandscape;
    }

    @SuppressWarnings("unused")
    public IndicatorContainer getView() {
        return view;
    }

    /**
     * Entry point that fills the list; the tropo object's "type" selects the thumbnail padding
     * keys used by the adapter.
     */
    @SuppressWarnings("unused")
    public void setData(JSONArray leads, String baseUrl, JSONObject tropo) {
        String type = tropo.getString("type");
        Utils.setBackground(view, controller.getDrawable("background"));
        icon = controller.getDrawable("icon");
        if (icon != null) {
            // Html image spans draw only within the drawable's bounds, so the icon is given its
            // intrinsic size before titles reference it.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        adapter = new ArticlesAdapter(leads, baseUrl, controller, type, tropo);
        articles.setAdapter(adapter);
        view.hideIndicator();
        // Restore the state now if we can.
        restoreState();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * With info shown, the top bar grows to fill the view and the list is hidden; otherwise the
     * bar goes back to the navbar height and the list returns.
     */
    public void setShowInfo(boolean showInfo) {
        ViewGroup.LayoutParams layoutParams = topBar.getLayoutParams();

        if (showInfo) {
            articles.setVisibility(View.GONE);
            layoutParams.height = LayoutParams.FILL_PARENT;
        } else {
            articles.setVisibility(View.VISIBLE);
            layoutParams.height = navbarHeight;
        }

        topBar.setLayoutParams(layoutParams);
    }

    /**
     * The pool is recreated on every attach, with three threads for scheduled thumbnail loads.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        threadPool = Executors.newScheduledThreadPool(3);
        try {
            // Registration is by method name, so renaming orientationChanged breaks it; the
            // NoSuchMethodException this can throw is caught and ignored.
            NotificationCenter.addObserver(this, "app.orientation_changed", "orientationChanged");
        } catch (NoSuchMethodException e) {
        }
        // Called once straight away so that a rotation that happened while the view was detached
        // is still applied.
        orientationChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check keeps a second detach from touching the pool or the observer again;
        // shutdownNow also interrupts loads that are running.
        if (threadPool != null) {
            threadPool.shutdownNow();
            threadPool = null;
            NotificationCenter.removeObserver(this, "app.orientation_changed");
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public void clearBadges() {
        if (adapter != null) {
            adapter.clearBadges();
        }
    }

    //
    // Saving and restoring state.
    //

    public void saveState() {
        if (historyState == null) return;
        JSONObject articlesState = (JSONObject) historyState.get("articles");
        if (articlesState == null) {
            articlesState = new JSONObject();
        }
        articlesState.put("state", articles.onSaveInstanceState());
        historyState.put("articles", articlesState);
    }

    private void restoreState() {
        Parcelable state = (Parcelable) Utils.getFromMap("articles.state", historyState);
        if (state != null) {
            articles.onRestoreInstanceState(state);
        }
    }

    public void setHistoryState(HashMap<String, Object> state) {
        historyState = state;
    }


    /**
     * Returns the same icon whatever the source, so every img tag in a title draws the icon.
     */
    @Override
    public Drawable getDrawable(String source) {
        return icon;
    }

    //
    // The data adapter for article leads.
    //
    private final class ArticlesAdapter extends BaseAdapter {

        /**
         * Values run 0 through 3 because getViewTypeCount returns 4, and the ListView only hands
         * back recycled views of the same type.
         */
        private static final int TYPE_AD = 0;
        private static final int TYPE_ARTICLE = 1;
        private static final int TYPE_HEADER = 2;
        private static final int TYPE_TITLE = 3;

        private final JSONArray articles;
        private final String baseUrl;
        private final String type;
        private final Drawable imageBackground;
        private final Drawable itemBackground;
        private final Drawable border;
        private final HashMap<String, Drawable> drawables;
        private final ArticleLeadsController controller;
        private final Drawable adBackground;
        private final Drawable headerDrawable;
        private final int adFrequency;
        /**
         * Highest position checked for an ad in getItemViewType; recomputed in initModel because
         * it depends on the header and title offsets.
         */
        private int maxAdIndex;
        private final int maxAdCount;
        private final int numLeadsBeforeAd;
        private boolean landscape;

        /**
         * 1 when a header drawable exists, else 0; together with title it is the number of rows
         * placed before the first lead.
         */
        private int header;
        private int headerHeight;
        private int title;
        /**
         * Total row count, cached by initModel and returned by getCount.
         */
        private int count;
        private View headerView;

        /**
         * ListView scroll state saved while the adapter is detached and restored when it is
         * attached again.
         */
        private Parcelable state;

        // push badges stuff
        private int[] layoutPaddings;
        private boolean hasBadges;
        private int badgeRadius;
        private int badgeColor;

        public ArticlesAdapter(JSONArray articles, String baseUrl, ArticleLeadsController controller, String type, JSONObject resource) {
            this.articles = articles;
            this.baseUrl = baseUrl;
            this.type = type;
            adBackground = controller.getDrawable("ad_background");
            imageBackground = controller.getDrawable("image_background");
            itemBackground = controller.getDrawable("item_background");
            border = controller.getDrawable("item_border");
            this.controller = controller;
            drawables = new HashMap<String, Drawable>();
            adFrequency = Config.getInt(controller.getAddress("ad_frequency"));
            numLeadsBeforeAd = Config.getInt(controller.getAddress("num_leads_before_first_ad"));
            maxAdCount = Config.getInt(controller.getAddress("max_ad_placements"));
            headerDrawable = controller.getDrawable("header");
            // A header row exists only with a header drawable; its height comes from the
            // resource's "header.height" string.
            if (headerDrawable != null) {
                String headerHeightString = (String) Utils.getFromMap("header.height", resource);
                headerHeight = Utils.dpxString2px(headerHeightString);
                header = 1;
            }
            Object titleLabel = Config.opt(controller.getAddress("subviews.article_leads.title_label"));
            // The title row is used only when there is no header, the resource has a title, and a
            // title_label is configured.
            title = header == 0 && resourceTitle != null && titleLabel != null ? 1 : 0;

            initModel(controller.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

            JSONObject badge = (JSONObject)Config.opt(controller.getAddress("subviews.article_leads.lead.labels.badge"));
            if (badge != null) {
                hasBadges = true;
                badgeRadius = Utils.dp2px(badge.getInt("corner_radius"));
                badgeColor = Utils.string2color(badge.getString("background_color"));
            }

            layoutPaddings = new int[5];
            // Defaults used when a padding key is missing; tablets use wider content paddings, 30
            // and 30 instead of 10 and 20.
            int [] defaultPaddings = new int[] { 10, 20, 5, 5, 5 };
            if (Utils.isTablet()) {
                defaultPaddings = new int[] { 30, 30, 5, 5, 5 };
            }
            String [] bases = {
                    "subviews.article_leads.lead.layout.content_horizontal_padding",
                    "subviews.article_leads.lead.layout.content_vertical_padding",
                    "subviews.article_leads.lead.layout.title_bottom_space",
                    "subviews.article_leads.lead.layout.misc_space",
                    "subviews.article_leads.lead.layout.deck_upper_space" };
            for (int j = 0; j < bases.length; j++) {
                layoutPaddings[j] = Config.optSize(controller.getAddress(bases[j]), defaultPaddings[j]);
            }
        }

        /**
         * Header and title rows are not clickable; ad rows count as enabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return header == 0 && title == 0;
        }

        @Override
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            return type != TYPE_HEADER && type != TYPE_TITLE;
        }

        /**
         * Called when the ListView drops this adapter, for example setAdapter(null) in
         * orientationChanged; the scroll state is saved before the observer goes away.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer){
            if (observer != null) {
                state = ArticleLeadsView.this.articles.onSaveInstanceState();
                super.unregisterDataSetObserver(observer);
            }
        }

        /**
         * Restoring here puts the list back at its old position as soon as the adapter is attached
         * again.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer){
            super.registerDataSetObserver(observer);
            if (state != null) {
                ArticleLeadsView.this.articles.onRestoreInstanceState(state);
            }
        }

        /**
         * Recounts the rows for the given orientation and refreshes the list; it must run whenever
         * the orientation changes, since the row count depends on it.
         */
        private void initModel(boolean landscape) {
            int leads = articles.size();
            // Only a tablet shows two leads a row in landscape; a phone keeps one.
            this.landscape = landscape && Utils.isTablet();
            if (this.landscape) {
                // Rounds up so an odd lead count still gets its own row: 5 leads become (5 + 1) >>
                // 1 = 3 rows.
                leads = (leads + (leads % 2)) >> 1; // only half the cells needed in landscape
            }
            count = getTotalSize(leads) + header + title;
            // For example, with no header or title, 2 leads before the first ad, frequency 3 and
            // at most 2 ads, this gives 2 + 1 × 4 = 6, so ads sit at positions 2 and 6.
            maxAdIndex = header + title + numLeadsBeforeAd + (maxAdCount - 1) * (adFrequency + 1);
            notifyDataSetChanged();
        }

        /**
         * Number of lead and ad rows for the given number of lead rows. With 2 leads before the
         * first ad and frequency 3, 6 leads give min(max, (6 - 2 - 1) / 3 + 1) = 2 ads, so 8 rows:
         * lead, lead, ad, three leads, ad, lead.
         */
        private int getTotalSize(int leads) {
            // No ad is added when the leads end exactly at the first ad slot, so the list never
            // ends in a trailing ad.
            if (leads <= numLeadsBeforeAd) {
                return leads;
            }
            int ads = Math.min(maxAdCount, (leads - numLeadsBeforeAd - 1) / adFrequency + 1);
            return leads + ads;
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Rows are built straight from the JSON in getView, so no item object is returned.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header if there is one, otherwise the title if there is one.
            if (position == 0) {
                if (header > 0) {
                    return TYPE_HEADER;
                } else if (title > 0) {
                    return TYPE_TITLE;
                }
            }
            if (position == 1 && header > 0 && title > 0) {
                return TYPE_TITLE;
            }
            // From here on positions count from the first lead row, so the ad arithmetic ignores
            // the header and title.
            position -= header + title;
            // An ad sits at the first slot and then every adFrequency + 1 positions: with 2 leads
            // before the first ad and frequency 3, positions 2, 6, 10 and so on, up to maxAdIndex.
            // A maximum ad count of 0 turns ads off.
            if (maxAdCount != 0 && position >= numLeadsBeforeAd && position <= maxAdIndex &&
                    (position - numLeadsBeforeAd) % (adFrequency + 1) == 0) {
                return TYPE_AD;
            }
            return TYPE_ARTICLE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == TYPE_HEADER) {
                return getHeaderView();
            } else if (type == TYPE_TITLE) {
                return getTitleView(convertView);
            }

            position -= header + title;
            if (type == TYPE_AD) {
                return getAdView(convertView,position);
            }

            View view = convertView;
            if (view == null) {
                int layout = Utils.isTablet() ? R.layout.article_tablet : R.layout.article_phone;
                // The phone and tablet layouts differ; the tablet one also contains the
                // second-article views used in landscape.
                view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
                // The holder is tied to the orientation at inflation time; orientationChanged
                // detaches and reattaches the adapter, which drops the old rows.
                ViewHolder viewHolder = new ViewHolder(view, landscape);
                view.setTag(viewHolder);
            }

            // Turns the row position into a lead row, then into an article index: in landscape,
            // row 3 covers articles 6 and 7.
            position = getIndex(position);
            position <<= (landscape ? 1 : 0);
            JSONObject article = articles.optJSONObject(position);
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // optJSONObject yields null past the end of the array, so the row is kept but its
            // first article is hidden.
            if (article == null) {
                viewHolder.firstArticle.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.firstArticle.setVisibility(View.VISIBLE);
                // The click listener reads this index when the whole row is the click target.
                viewHolder.position = position;
                String date = article.optString("Date");
                if (TextUtils.isEmpty(date)) {
                    viewHolder.dateParent.setVisibility(View.GONE);
                } else {
                    viewHolder.dateParent.setVisibility(View.VISIBLE);
                    viewHolder.date.setText(date);
                }
                String authors = article.optString("Authors", null);
                if (authors == null) {
                    viewHolder.authors.setVisibility(View.GONE);
                } else {
                    viewHolder.authors.setVisibility(View.VISIBLE);
                    viewHolder.authors.setText(authors);
                }
                getIcon(viewHolder.image,article);
                String articleTitle = article.optString("Title","");
                if (article.optBoolean("ShowIcon")) {
                    // The img tag is resolved by ArticleLeadsView.getDrawable, which places the
                    // icon in front of the title.
                    articleTitle = "<img src='icon'>" + articleTitle;
                }
                viewHolder.title.setText(Html.fromHtml(articleTitle, ArticleLeadsView.this, null));
                String category = article.optString("Category", null);
                if (category == null) {
                    viewHolder.category.setVisibility(View.GONE);
                } else {
                    viewHolder.category.setText(category);
                    viewHolder.category.setVisibility(View.VISIBLE);
                }
                String badge = article.optString("badge", null);
                if (badge == null) {
                    viewHolder.badge.setVisibility(View.GONE);
                } else {
                    viewHolder.badge.setVisibility(View.VISIBLE);
                    viewHolder.badge.setText(badge);
                }
            }
            if (Utils.isTablet()) {
                if (article != null) {
                    viewHolder.description.setText(article.optString("Deck"));
                }
                if (landscape) {
                    viewHolder.firstArticle.setTag(position);
                    // A second article exists only when this index is not the last one; with an
                    // odd count the last row hides its second half.
                    if (position < articles.size() - 1) {
                        JSONObject article2 = articles.getJSONObject(++position);
                        if (article2 == null) {
                            // Returns early, skipping the rest of the second article's fields.
                            viewHolder.secondArticle.setVisibility(View.INVISIBLE);
                            return view;
                        }
                        viewHolder.secondArticle.setVisibility(View.VISIBLE);
                        // In landscape each half carries its own article index as its tag, which
                        // the click listener reads as an Integer.
                        viewHolder.secondArticle.setTag(position);
                        String date2 = article2.optString("Date");
                        if (TextUtils.isEmpty(date2)) {
                            viewHolder.dateParent2.setVisibility(View.GONE);
                        } else {
                            viewHolder.dateParent2.setVisibility(View.VISIBLE);
                            viewHolder.date2.setText(date2);
                        }
                        String articleTitle2 = article2.optString("Title","");
                        if (article2.optBoolean("ShowIcon")) {
                            articleTitle2 = "<img src='icon'>" + articleTitle2;
                        }
                        viewHolder.title2.setText(Html.fromHtml(articleTitle2, ArticleLeadsView.this, null));
                        viewHolder.description2.setText(article2.optString("Deck"));
                        String authors2 = article2.optString("Authors", null);
                        if (authors2 == null) {
                            viewHolder.authors2.setVisibility(View.GONE);
                        } else {
                            viewHolder.authors2.setVisibility(View.VISIBLE);
                            viewHolder.authors2.setText(authors2);
                        }
                        String category2 = article2.optString("Category", null);
                        if (category2 == null) {
                            viewHolder.category2.setVisibility(View.GONE);
                        } else {
                            viewHolder.category2.setText(category2);
                            viewHolder.category2.setVisibility(View.VISIBLE);
                        }
                        String badge2 = article2.optString("badge", null);
                        if (badge2 == null) {
                            viewHolder.badge2.setVisibility(View.GONE);
                        } else {
                            viewHolder.badge2.setVisibility(View.VISIBLE);
                            viewHolder.badge2.setText(badge2);
                        }
                        getIcon(viewHolder.image2,article2);
                    } else {
                        viewHolder.secondArticle.setVisibility(View.INVISIBLE);
                    }
                }
            }

            return view;
        }

        /**
         * A single header view is built once and returned for every request, ignoring convertView.
         */
        private View getHeaderView() {
            if (headerView == null) {
                headerView = new View(getContext());
                Utils.setBackground(headerView,headerDrawable);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
                headerView.setLayoutParams(params);
            }
            return headerView;
        }

        /**
         * A recycled title view is returned as it is, because the title text and style never
         * change.
         */
        private View getTitleView(View convertView) {
            View view = convertView;
            if (view == null) {
                TextView title = new TextView(getContext());
                view = title;
                title.setText(Html.fromHtml(resourceTitle));
                String base = controller.getBasePath() + "subviews.article_leads.title_label.";
                int left = Config.optSize(base + "left_padding",0);
                int top = Config.optSize(base + "top_padding",0);
                int bottom = Config.optSize(base + "bottom_padding",0);
                int right = Config.optSize(base + "right_padding",0);
                JSONObject fontOpts = Config.opt(base + "android_font",null);
                if (fontOpts != null) {
                    Font font = new Font(fontOpts);
                    font.setFont(title);
                }
                title.setPadding(left, top, right, bottom);
            }
            return view;
        }

        /**
         * Reverses the ad insertion: a lead row position minus the ads before it gives the lead
         * index. With 2 leads before the first ad and frequency 3, position 3 gives 3 - 1 = 2 and
         * position 7 gives 7 - 2 = 5.
         */
        private int getIndex(int position) {
            if (position < numLeadsBeforeAd) {
                return position;
            } else {
                int ads = Math.min(maxAdCount, (position - numLeadsBeforeAd - 1) / (adFrequency + 1) + 1);
                return position - ads;
            }
        }

        /**
         * Loads an article's thumbnail into a row that may be recycled. Any task still pending for
         * this row is cancelled first, a cached drawable is shown at once, and otherwise a load is
         * scheduled.
         */
        private void getIcon(ImageView icon, JSONObject article) {

            String url = Utils.realUrl(article.optString("Image",null), baseUrl);
            LinearLayout parent = (LinearLayout) icon.getParent();
            // The thumbnail's parent carries the row's last IconTask, so a recycled row can stop a
            // load meant for its previous article.
            IconTask task = (IconTask) parent.getTag();
            if (task != null) {
                task.cancelThread();
            }

            icon.setImageDrawable(null);
            Animation animation = icon.getAnimation();
            // The view may be recycled while a fade animation is still running.
            if (animation != null && !animation.hasEnded()) {
                animation.cancel();
                icon.setAnimation(null);
            }
            icon.setAlpha(1.0f);
            // A failed request of the row's previous article hid the thumbnail.
            icon.setVisibility(View.VISIBLE);

            if (url == null) {
                // With no image URL the whole thumbnail container is removed from the layout.
                parent.setVisibility(View.GONE);
            } else {
                Drawable drawable = drawables.get(url);
                parent.setVisibility(View.VISIBLE);

                if (drawable != null) {
                    icon.setImageDrawable(drawable);
                } else {
                    // The URL tag lets the listener check, when the load finishes, that the view
                    // still shows this article.
                    icon.setTag(url);
                    task = new IconTask(url,icon);
                    parent.setTag(task);
                    if (threadPool != null) {
                        // A 500 ms delay means rows that scroll past quickly are cancelled before
                        // any request starts; when detached there is no pool, so nothing loads.
                        task.future = threadPool.schedule(task, 500, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }

        /**
         * Ad positions are 0-based indices from the first lead row. The first slot is
         * special-cased because integer division turns (0 - 1) / (adFrequency + 1) into 0, and the
         * formula would then give slot 1 instead of 0. Later slots count up from 1: with 2 leads
         * before the first ad and frequency 3, position 6 gives slot 1, which is 401 or
         * xaxisPositions[1 % size].
         */
        private Object getAdPos(int position) {
            if (position == numLeadsBeforeAd) {
                return xaxisPositions == null ? Integer.valueOf(301) : xaxisPositions.get(0);
            }
            int idx = (position - numLeadsBeforeAd - 1) / (adFrequency + 1) + 1;
            if (xaxisPositions == null) {
                return 301 + idx * 100;
            } else {
                // Configured positions repeat when there are more ad slots than entries.
                return xaxisPositions.get(idx % xaxisPositions.size());
            }
        }

        private View getAdView(View convertView, int position) {
            Object pos = getAdPos(position);
            AdContainer view = (AdContainer)convertView;
            // A recycled container is reused only while its tag is null; otherwise a fresh one is
            // built.
            if (view == null || view.getTag() != null) {
                AdHandler handler = controller.manager.getAdHandler();
                if (adMetadata == null || handler == null) {
                    // Without metadata or a handler, an empty container still takes up the ad
                    // slot, so lead positions stay the same.
                    view = new AdContainer(getContext());
                } else {
                    // Make a copy of the metadata so that it can be modified
                    // without affecting the original.
                    JSONObject ad = Utils.deepCopy(adMetadata);
                    view = new AdContainer(getContext(),handler,ad);
                    Utils.setBackground(view,adBackground);
                    view.setPos(pos, xaxisPositions != null);
                    // The small ad defaults to 300x50 and the big one to the handler's size;
                    // either is replaced by the best configured size that fits.
                    view.setSmallAdSize(getBestAdSize(new AdViewSize(300,50)));
                    view.setBigAdSize(getBestAdSize(handler.getBigAdSize()));
                    int top = Utils.dpxString2px((String) Config.opt(controller.getBasePath() + "subviews.article_leads.ad.top_padding"));
                    int bottom = Utils.dpxString2px((String) Config.opt(controller.getBasePath() + "subviews.article_leads.ad.bottom_padding"));
                    view.savePadding(0, top, 0, bottom);
                }
            } else {
                // Reused containers only get the new position; their size and padding are kept
                // from when they were built.
                view.reset(pos, xaxisPositions != null);
            }

            return view;
        }

        /**
         * Picks the widest configured size whose width in dp fits this view, preferring the taller
         * one at equal width. At 400 dp wide, with 320x50 and 728x90 configured, 320x50 is picked;
         * if nothing fits, the default is used.
         */
        private AdViewSize getBestAdSize(AdViewSize defaultSize) {
            if (parsedAdSizes == null) return defaultSize;
            int dpWidth = Utils.px2dpx(getWidth());
            AdViewSize selectedSize = null;
            // Find the biggest possible ad that we can fit.
            for (AdViewSize size : parsedAdSizes) {
                if (size.width <= dpWidth && (selectedSize == null || selectedSize.width < size.width
                        || (selectedSize.width == size.width && selectedSize.height <= size.height))) {
                    selectedSize = size;
                }
            }
            if (selectedSize == null) return defaultSize;
            return selectedSize;
        }

        /**
         * Resolves the article's "Link" against baseUrl; the index is an article index, not a list
         * position.
         */
        String getUrl(int position) {
            JSONObject article = articles.getJSONObject(position);
            return Utils.realUrl(article.optString("Link",null), baseUrl);
        }

        private void styleTextView(TextView view, String fld) {
            // Null views are skipped because phone and portrait holders leave the second-article
            // fields unset.
            if (view == null) return;
            String address = String.format("subviews.article_leads.lead.labels.%s.android_font", fld);
            JSONObject fontConfig = (JSONObject)Config.opt(controller.getBasePath() + address);
            if (fontConfig == null) return;
            Font font = new Font(fontConfig);
            font.setFont(view);
        }

        private void styleImageContainer(View view) {
            if (view == null) return;
            // ConstantState.newDrawable gives each container its own drawable instance, so rows do
            // not share drawable state.
            Utils.setBackground(view, imageBackground == null ? null : imageBackground.getConstantState().newDrawable());
            String base = controller.getBasePath();
            // The padding keys depend on the type passed to setData, so different lead types can
            // pad thumbnails differently.
            int top = Utils.dpxString2px(Config.getString(String.format("%ssubviews.article_leads.lead.thumbnail.%s.top_padding", base, type)));
            int bottom = Utils.dpxString2px(Config.getString(String.format("%ssubviews.article_leads.lead.thumbnail.%s.bottom_padding", base, type)));
            int left = Utils.dpxString2px(Config.getString(String.format("%ssubviews.article_leads.lead.thumbnail.%s.left_padding", base, type)));
            int right = Utils.dpxString2px(Config.getString(String.format("%ssubviews.article_leads.lead.thumbnail.%s.right_padding", base, type)));
            view.setPadding(left, top, right, bottom);
        }

        /**
         * Caches a lead row's child views. The fields ending in 2 are looked up for the second
         * article only in tablet landscape, and the phone and portrait paths do not use them.
         */
        private final class ViewHolder {
            public TextView title;
            public TextView description;
            public ViewGroup dateParent;
            public TextView date;
            public ImageView image;
            public View imageContainer;
            public TextView badge;
            public TextView authors;
            public TextView category;

            public TextView title2;
            public TextView description2;
            public ViewGroup dateParent2;
            public TextView date2;
            public ImageView image2;
            public View imageContainer2;
            public TextView badge2;
            public TextView authors2;
            public TextView category2;

            public int position;

            public View firstArticle;
            public View secondArticle;

            public ViewHolder(View view, boolean landscape) {
                title = (TextView) view.findViewById(R.id.title);
                description = (TextView) view.findViewById(R.id.description);
                date = (TextView) view.findViewById(R.id.date);
                dateParent = (ViewGroup) date.getParent();
                image = (ImageView) view.findViewById(R.id.image);
                // The scale type comes from the controller and applies to every thumbnail.
                image.setScaleType(scaleType);
                authors = (TextView) view.findViewById(R.id.author);
                category = (TextView) view.findViewById(R.id.category);
                Utils.setBackground(view.findViewById(R.id.border), border);
                Utils.setBackground(view.findViewById(R.id.border2), border);

                // Outside tablet landscape the whole row stands for the first article.
                firstArticle = view;

                badge = (TextView) view.findViewById(R.id.badge);
                badge2 = (TextView) view.findViewById(R.id.badge2);
                if (hasBadges) {
                    Utils.setBackground(badge, Utils.getBadgeDrawable(badgeColor, badgeRadius));
                    Utils.setBackground(badge2, Utils.getBadgeDrawable(badgeColor, badgeRadius));
                }

                // One click target per row outside tablet landscape; in tablet landscape each half
                // of the row gets its own listener and tag.
                if (!Utils.isTablet() || !landscape) {
                    view.setOnClickListener(clickListener);
                } else {
                    authors2 = (TextView) view.findViewById(R.id.author2);
                    firstArticle = view.findViewById(R.id.first_article);
                    secondArticle = view.findViewById(R.id.second_article);
                    firstArticle.setOnClickListener(clickListener);
                    secondArticle.setOnClickListener(clickListener);
                    title2 = (TextView) secondArticle.findViewById(R.id.title2);
                    category2 = (TextView) view.findViewById(R.id.category2);
                    description2 = (TextView) secondArticle.findViewById(R.id.description2);
                    date2 = (TextView) secondArticle.findViewById(R.id.date2);
                    dateParent2 = (ViewGroup) date2.getParent();
                    image2 = (ImageView) secondArticle.findViewById(R.id.image2);
                    image2.setScaleType(scaleType);
                }

                // Each row gets its own copy of the item background so rows do not share drawable
                // state.
                if (itemBackground != null) {
                    Utils.setBackground(view,itemBackground.getConstantState().newDrawable());
                }

                styleTextView(date, "date");
                styleTextView(date2, "date");
                styleTextView(title, "title");
                styleTextView(title2, "title");
                styleTextView(authors, "author");
                styleTextView(authors2,"author");
                styleTextView(description, "deck");
                styleTextView(description2, "deck");
                styleTextView(badge, "badge");
                styleTextView(badge2, "badge");
                styleTextView(category, "category");
                styleTextView(category2, "category");

                imageContainer = view.findViewById(R.id.image_container);
                styleImageContainer(imageContainer);
                imageContainer2 = view.findViewById(R.id.image_container2);
                styleImageContainer(imageContainer2);

                if (Utils.isTablet()) {
                    if (landscape) {
                        applyTabletPaddingsLandscape();
                    } else {
                        applyTabletPaddingsPortrait(view);
                    }
                } else {
                    applyPhonePaddings(view);
                }
            }

            /**
             * The border's top margin matches the content's top padding, so the separator sits
             * level with the content.
             */
            private void applyPhonePaddings(View parent) {
                parent.setPadding(layoutPaddings[0], layoutPaddings[1], layoutPaddings[0], 0);
                View border = parent.findViewById(R.id.border);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) border.getLayoutParams();
                layoutParams.topMargin = layoutPaddings[1];
                title.setPadding(0, 0, 0, layoutPaddings[2]);
                category.setPadding(0, 0, 0, layoutPaddings[3]);
                authors.setPadding(0, 0, 0, layoutPaddings[3]);
            }

            private void applyTabletPaddingsPortrait(View parent) {
                parent.setPadding(layoutPaddings[0], layoutPaddings[1], layoutPaddings[0], 0);
                View border = parent.findViewById(R.id.border);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) border.getLayoutParams();
                layoutParams.topMargin = layoutPaddings[1];
                title.setPadding(0, 0, 0, layoutPaddings[2]);
                category.setPadding(0, 0, 0, layoutPaddings[3]);
                authors.setPadding(0, 0, 0, layoutPaddings[3]);
                description.setPadding(0, layoutPaddings[3], 0, 0);
            }

            private void applyTabletPaddingsLandscape() {
                // The two halves are split by a 10 dp inner gap on each side, with the outer edges
                // taking the configured horizontal padding.
                firstArticle.setPadding(layoutPaddings[0], layoutPaddings[1], Utils.dp2px(10), layoutPaddings[1]);
                secondArticle.setPadding(Utils.dp2px(10), layoutPaddings[1], layoutPaddings[0], layoutPaddings[1]);
                title.setPadding(0, 0, 0, layoutPaddings[2]);
                title2.setPadding(0, 0, 0, layoutPaddings[2]);
                category.setPadding(0, 0, 0, layoutPaddings[3]);
                category2.setPadding(0, 0, 0, layoutPaddings[3]);
                authors.setPadding(0, 0, 0, layoutPaddings[3]);
                authors2.setPadding(0, 0, 0, layoutPaddings[3]);
                description.setPadding(0, layoutPaddings[3], 0, 0);
                description2.setPadding(0, layoutPaddings[3], 0, 0);
            }
        }

        /**
         * Resolves a click to an article index: an Integer tag from a landscape half, or a
         * ViewHolder tag on a whole row. Views with no tag do nothing.
         */
        private final OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int idx = 0;
                Object position = v.getTag();
                if (position instanceof Integer) {
                    idx = (Integer) position;
                } else if (position instanceof ViewHolder) {
                    idx = ((ViewHolder) position).position;
                }
                if (position != null) {
                    String url = getUrl(idx);
                    if (url != null) {
                        controller.processUrl(url);
                    }
                }
            }
        };

        /**
         * Runs on the view's pool after the scheduled delay and starts a WebCache request; it
         * keeps both the future and the request so cancelThread can stop it before or after the
         * request starts.
         */
        private class IconTask implements Runnable {
            CacheRequest request;
            public ScheduledFuture<?> future;
            public final String url;
            public final ImageView imageView;

            public IconTask(String url, ImageView imageView) {
                this.url = url;
                this.imageView = imageView;
            }

            void cancelThread() {
                if (request != null) {
                    request.cancel();
                }
                if (future != null) {
                    // Passing true interrupts the task if it is already running.
                    future.cancel(true);
                }
            }

            @Override
            public void run() {
                request = WebCache.getInstance().get(
                        new CacheRequest(url, new ImageRequestListener(url, imageView)));
            }
        }

        /**
         * Handles the result of one thumbnail request and applies it only if the image view has
         * not since been reused for another URL.
         */
        private class ImageRequestListener extends WebCache.AsyncRequestAdapter {

            public final String url;

            public ImageView imageView;

            public ImageRequestListener(String url, ImageView imageView) {
                this.url = url;
                this.imageView = imageView;
            }

            @Override
            public void requestFinished(CacheResponse response) {
                Drawable drawable = (Drawable) response.value;

                if (drawable != null) {
                    updateDrawable(drawable);
                }
            }

            public void updateDrawable(Drawable drawable) {
                // The drawable is cached even if the row moved on, so the article shows it at once
                // the next time it appears.
                drawables.put(url, drawable);
                String check = (String) imageView.getTag();
                if (check != null && check.equals(url)) {
                    imageView.setImageDrawable(drawable);
                    // The thumbnail fades from 0.2 to full opacity over 150 ms; getIcon cancels
                    // this animation if the row is reused before it ends.
                    Animation anim = LayoutAnimator.getFadeAnimation(0.2f, 1.0f);
                    anim.setDuration(150);
                    imageView.startAnimation(anim);
                }
            }

            @Override
            public void requestFailed(CacheResponse response) {
                String check = (String) imageView.getTag();
                if (check != null && check.equals(url)) {
                    // Only the image goes, and getIcon makes it visible again when the row is
                    // reused.
                    imageView.setVisibility(View.GONE);
                }
            }
        }

        // push badges stuff
        public void clearBadges() {
            int size = articles == null ? 0 : articles.size();
            for (int i = 0; i < size; i++) {
                JSONObject article = articles.getJSONObject(i);
                article.put("badge", null);
            }
            notifyDataSetChanged();
        }
    }
}
