/*
 * Shows a list of article leads, marks recent stories with age badges and keeps badge counts for
 * configured news feeds. init reads config once and loads the saved etags and last-visit
 * timestamps. handleResources stores the main JSON and queues header, icon, navbar and drawable
 * downloads, and resourcesDownloaded then calls renderContent to draw the navbar and the filtered
 * list. Badge clearing is timed through the shared fields badgesExpirationTime and clearTimeout,
 * which onPause, onResume and cancelDownloadingResources update. Feed badge counts come from
 * conditional requests sent by refreshBadges.
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.format.DateUtils;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.ArticleLeadsView;

import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Controller for the article leads

 <p>If the navbar is present, then an async request to download the configured template URL will be sent out
 and the resource will be passed to this element for rendering.</p>
 */

@TroposphereController(cacheEnabled=true, mimeType="application/x-article-leads+json")
public class ArticleLeadsController extends PullToRefreshController<ArticleLeadsView> implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Local storage key for one JSON object with an "etags" map (URL to etag) and a "timestamps"
     * map (URL to last-visit time in milliseconds).
     */
    private static final String DATA_LOCATION = "http://localstorage/article_leads/news.json";

    /**
     * Format strings for the badge text, each given a number and a plural suffix. If any of the
     * four is missing, prepareBadges makes no badges.
     */
    private String hoursAgo;
    private String minutesAgo;
    private String daysAgo;
    private String justNow;

    /**
     * Maximum story age, in milliseconds, for a story to get a badge or be counted as new.
     */
    private long newsFreshness;
    /**
     * Milliseconds left before badges clear. It is saved by onPause and used by onResume. Zero or
     * less means there is nothing to resume.
     */
    private long clearTimeout;
    /**
     * Token for the current BadgesClearTask. Only a task whose expiration time equals this value
     * clears badges, so setting it to 0 cancels any pending task.
     */
    private long badgesExpirationTime;

    private boolean hasNavbar;
    private boolean displayTopBar;
    private boolean forceReload;
    private boolean personalize;

    private int navbarHeight;
    private ImageView.ScaleType scaleType;

    private JSONArray data;
    /**
     * Configured news feeds. Each entry has a "url" and an "item_to_badge" menu item name.
     */
    private JSONArray news;
    private long clearBadgesTimeout;
    private String itemToBadge;

    private String navbarTemplateUrl;
    /**
     * In-memory copy of the JSON stored at DATA_LOCATION. Each change is written back through
     * saveNewsMetadata.
     */
    private JSONObject newsData;

    public ArticleLeadsController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        // The navbar exists only if a top_bar section is configured. The template URL and height
        // are read only in that case.
        hasNavbar = Config.opt(getAddress("subviews.top_bar")) != null;
        if (hasNavbar) {
            navbarTemplateUrl = Config.getURL(getAddress("subviews.top_bar.template_url"));
            navbarHeight = Utils.dpxString2px(Config.getString(getAddress("subviews.top_bar.height")));
        }
        // The config gives seconds and the field holds milliseconds, so 3600 becomes 3600000. A
        // missing value gives 0, which leaves every story too old for a badge.
        newsFreshness = 1000L*Config.opt(getAddress("news_freshness"), 0);
        minutesAgo = Config.opt(getAddress("lang.label.minutes_ago"), null);
        hoursAgo = Config.opt(getAddress("lang.label.hours_ago"), null);
        daysAgo = Config.opt(getAddress("lang.label.days_ago"), null);
        justNow = Config.opt(getAddress("lang.label.just_now"), null);

        clearBadgesTimeout = 1000L*Config.opt(getAddress("clear_badges_timeout"), 0);
        news = Config.opt(getAddress("news"));
        scaleType = Utils.getScaleType(Config.opt(getAddress("subviews.article_leads.lead.thumbnail.scale_mode")));
        newsData =  getNewsData();

        // Initialize disable_personalizing value if it's has not been set
        if (Environment.env.search("persist.article_leads.disable_personalizing") == null) {
            // The default is persisted only when no value has been stored, so a choice the user
            // already made is kept.
            boolean defaultValue = Config.opt(getAddress("default_disable_personalizing_value"), false);
            JSONObject newData = Utils.createDictFromPath("article_leads.disable_personalizing", defaultValue);
            Environment.env.persist(newData.toString());
        }
    }

    @Override
    protected void createView() {
        view = new ArticleLeadsView(this);
        view.setAdMetadata(metadata.optJSONObject("ad"));
        view.setResources(mResources);

        // The top bar is shown only when a navbar is configured and the resources also ask for it.
        // This keeps navbar requests from going out with an unset template URL.
        view.getSwipeRefreshLayout().setOnRefreshListener(this);
        // Disable display of topbar when we do not have a navbar template.
        displayTopBar = hasNavbar && mResources.optBoolean("display_top_bar");
        if (!displayTopBar) {
            view.hideTopBar();
        }
        applyRingColor(view.getSwipeRefreshLayout());
    }

    /**
     * Called with the main resource. Badges are prepared before refreshResources queues the
     * secondary downloads, so the story objects already carry badges when they are rendered.
     */
    @Override
    protected void handleResources(CacheResponse response) {
        super.cancelDownloadingResources();
        // Opening the main list clears the menu badge of any configured feed with the same URL.
        clearBadges(baseUrl);
        mainUrl = baseUrl;
        view.setHistoryState(response.state);

        personalize = mResources.optBoolean("personalize", false);
        // The etag goes both to the superclass map and to the saved newsData, so later feed
        // requests can be conditional.
        urlToEtag.put(mainUrl, response.getHeader("etag"));
        data = mResources.getJSONArray("articles");
        prepareBadges(data, response.getURL(), personalize);

        saveEtag(response);

        refreshResources();
    }

    /**
     * Queues the secondary downloads whose results renderContent reads by key. A header image
     * takes the place of the navbar, so the navbar template is requested only when no header image
     * was queued, or when a reload is forced.
     */
    @Override
    public void refreshResources() {

        boolean headerDownloadStarted = false;

        JSONObject header = mResources.optJSONObject("header");
        if (header != null) {
            String imageUrl = Utils.getAlternativeResourceUrl(header.opt("image"), baseUrl);
            if (imageUrl != null) {
                addAsynchronousRequest(imageUrl, "header", header);
                headerDownloadStarted = true;
                view.hideNavbar();
            }
        }

        String iconUrl = Utils.getAlternativeResourceUrl(Config.opt(getAddress("subviews.article_leads.lead.labels.icon")));
        if (iconUrl != null) {
            addAsynchronousRequest(iconUrl, "icon", null);
        }

        if (forceReload || !headerDownloadStarted) {
            if (displayTopBar) {
                addAsynchronousRequest(navbarTemplateUrl, "navbar", null);
            }
        }

        createDrawableRequest("subviews.article_leads.background",  "background");
        createDrawableRequest("subviews.article_leads.ad", "ad_background");
        // The thumbnail background path depends on the resource "type". For type "video" it
        // becomes subviews.article_leads.lead.thumbnail.video.background.
        createDrawableRequest(String.format("subviews.article_leads.lead.thumbnail.%s.background", mResources.getString("type")), "image_background");
        createDrawableRequest("subviews.article_leads.lead.border", "item_border");
        createDrawableRequest("subviews.article_leads.lead.background","item_background");

        downloadAdditionalResources();
    }

    /**
     * Adds the personalization-info flag to the resources, fills the navbar template with them and
     * loads the result into the top bar.
     */
    protected void renderNavigationBar(String template, boolean showInfo) {
        JSONObject navbarResources = new JSONObject(mResources);
        navbarResources.put("display_personalization_info", showInfo);
        template = renderTemplate(template, navbarResources);
        loadData(baseLocation, view.getTopBar(), template);
    }

    /**
     * Setting both timing fields to 0 turns any posted clear task into a no-op and stops onResume
     * from posting a new one. The view state is saved before the reference is dropped, so code
     * that runs later must check view for null.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        if (WebCache.getInstance().hasUnfinishedRequests(TAG)) {
            super.cancelDownloadingResources();
        }

        badgesExpirationTime = 0;
        clearTimeout = 0;

        if (view != null) {
            view.saveState();
            view = null;
        }
    }

    @Override
    protected synchronized void resourcesDownloaded() {
        super.resourcesDownloaded();
        renderContent();
    }

    /**
     * Runs after downloads finish. It draws the navbar, then reloads the list unless the main
     * request came back 304 on an already initialized view with no forced reload.
     */
    private void renderContent() {
        Controller.AsyncState state;
        // The info banner needs personalization on, the config flag set and personalizing not
        // disabled by the user.
        boolean showInfo = (personalize
                && (Boolean) Config.opt(getAddress("display_personalization_info"), false)) & !Environment.env.search("persist.article_leads.disable_personalizing", false);
        // Check to see if by setting this, we will have no items listed.
        List<String> topicsGroups = Environment.env.search("topic_groups.selection_list", null);
        // The info also needs an empty topic selection. With a selection the banner is hidden.
        showInfo = showInfo & (topicsGroups == null || topicsGroups.size() == 0);
        if ((state = getAsyncState("navbar")) != null) {
            renderNavigationBar((String) state.value, showInfo);
        }
        view.setShowInfo(showInfo);

        boolean loadNews = true;
        if ((state = getAsyncState("main")) != null && state.response != null) {
            clearBadges(state.response.getURL());
            // 304 means the list has not changed, so only badges are updated. A 200 replaces the
            // resources only if it holds "articles". Otherwise its cache entry is deleted so the
            // next request is not conditional on a bad body.
            if (state.response.getStatusCode() == 304) {
                loadNews = false;
            }
            else if (state.response.getStatusCode() == 200) {
                manager.handleMetadata(state.response.getMetadata(), mainUrl);
                JSONObject newJSONResources = state.response.getJSONResources();
                if (newJSONResources.containsKey("articles")) {
                    mResources = newJSONResources;
                    personalize = mResources.optBoolean("personalize", false);
                    data = mResources.getJSONArray("articles");
                    prepareBadges(data, state.response.getURL(), personalize);
                }
                else {
                    // invalidate ETag cache for JSON resource
                    WebCache.getInstance().delete(state.response.getURL());
                }
            }
        }
        if (!view.isInitialized() || forceReload || loadNews) {
            // Only load resource if it's not a http 304 cache response, otherwise, update badge icon only
            if (data != null) {
                TropoLogger.v(TAG, "reloading");
                // forceReload is cleared only when data is actually set, so a forced reload that
                // finds no data is still pending next time.
                forceReload = false;
                view.setData(personalize(data, personalize), baseUrl, mResources);
            }
        }

        this.completeRefresh(view.getSwipeRefreshLayout());
    }

    /**
     * If the list is on screen it is refreshed now. Otherwise the view caches are invalidated and
     * forceReload stays set until the next render.
     */
    @NotificationMethod(messages={"article_leads.reload"})
    public void onReload() {
        forceReload = true;
        if (view != null && view.getParent() != null) {
            onRefresh(view.getSwipeRefreshLayout(), true);
        } else {
            invalidateViewCaches();
        }
    }

    /**
     * Only the first configured feed whose resolved URL matches gets its badge text set to an
     * empty string.
     */
    private void clearBadges(String url) {
        if (news == null) {
            return;
        }

        for (int i = 0; i < news.size(); ++i) {
            JSONObject newsItem = news.getJSONObject(i);
            String newsUrl = Utils.getAlternativeResourceUrl(newsItem.get("url"));
            if (newsUrl != null) {
                if (newsUrl.equals(url)) {
                    itemToBadge = newsItem.optString("item_to_badge");
                    setBadgeInfo(itemToBadge, "");
                    break;
                }
            }
        }

    }

    /**
     * Stories are filtered only when personalization is on and not disabled. An empty topic
     * selection also returns every story. A story is kept if any entry in its "TopicGroups" is in
     * the selection. For example, with selection ["sports"], a story with ["news","sports"] is
     * kept, while stories with ["weather"] or with no groups are dropped. A null data array gives
     * an empty array only when filtering applies.
     */
    private JSONArray personalize(JSONArray data, boolean personalize) {
        boolean disableAll = Environment.env.search("persist.article_leads.disable_personalizing",false);

        // Personalizing is off or disabled, keep all the stories
        if (!personalize || disableAll) {
            return data;
        }

        JSONArray selectionList = Environment.env.searchJSONArray("topic_groups.selection_list");
        boolean noSelection = selectionList == null || selectionList.isEmpty();
        JSONArray personalizeData = new JSONArray();

        if (data == null) {
            return personalizeData;
        }

        // User did not put any selection set, show all the lead stories
        if (noSelection) {
            return data;
        }

        for (int i = 0, size = data.size(); i < size; ++i) {
            JSONObject story = data.getJSONObject(i);
            JSONArray topicGroups = story.optJSONArray("TopicGroups");
            if (topicGroups != null && !topicGroups.isEmpty()) {
                for (int j = 0, tSize = topicGroups.size(); j < tSize; ++j) {
                    if (selectionList.contains(topicGroups.getString(j))) {
                        personalizeData.add(story);
                        break;
                    }
                }
            }
        }
        return personalizeData;
    }

    /**
     * Puts a "badge" string, or null, on each visible story, starts the clear timer if any badge
     * was set, and saves the newest story time as the visit time for this URL.
     */
    private void prepareBadges(JSONArray allStories, String url, boolean personalize) {
        if (justNow == null || minutesAgo == null || hoursAgo == null || daysAgo == null) {
            return;
        }

        JSONArray stories = personalize(allStories, personalize);

        long visitTime = getTimeStamp(url);
        int numBadges = 0;
        long lastestTime = 0;
        for (int i = 0, size = stories.size(); i < size; ++i) {
            JSONObject story = stories.getJSONObject(i);
            // Story timestamps are in seconds. getBadge scales them to milliseconds.
            long timestamp = story.optInt("timestamp",0);

            String badge = getBadge(timestamp, visitTime);
            story.put("badge", badge);
            if (badge != null) {
                ++numBadges;
            }
            lastestTime = Math.max(lastestTime, timestamp);
        }
        if (numBadges > 0) {
            startClearBadgesTask();
        }

        // Save the last time that client see the article
        saveLastVisitTime(url, lastestTime);

    }

    /**
     * The badge is posted to the menu and also persisted under
     * article_leads.items_to_badge.<item>.
     */
    private void setBadgeInfo(String itemToBadge, String itemText) {
        NotificationCenter.postNotification("basement_menu.set_badge", "item_name", itemToBadge, "text", itemText);
        JSONObject newData = Utils.createDictFromPath(String.format("article_leads.items_to_badge.%s",itemToBadge), itemText);
        Environment.env.persist(newData.toString());
    }

    /**
     * Returns null for stories at or before the last visit, or older than newsFreshness. Otherwise
     * it gives a relative label. Minutes are rounded down to 15-minute steps, so 20 min gives 15
     * and 44 min gives 30. Ages from 46 minutes up to 24 hours show whole hours, at least 1, so
     * 2.5 h gives 2. Longer ages show whole days, so 50 h gives 2.
     */
    private String getBadge(long timestamp, long visitTime) {
        timestamp *= 1000;
        if (timestamp <= visitTime) {
            return null;
        }

        long timeDifference = System.currentTimeMillis() - timestamp;
        // Older than the freshness limit, then we should not show the badge
        if (timeDifference > newsFreshness) {
            return null;
        }

        String descriptor = null;

        // Less than 15 minutes
        if (timeDifference < 15 * DateUtils.MINUTE_IN_MILLIS) {
            descriptor = justNow;
        } else if (timeDifference < 46 * DateUtils.MINUTE_IN_MILLIS) {
            // Less than 46 minutes
            int minutes = (int) (timeDifference / DateUtils.MINUTE_IN_MILLIS / 15 * 15);
            descriptor = String.format(minutesAgo, minutes, "s");

        } else if (timeDifference < 24 * 60 * DateUtils.MINUTE_IN_MILLIS) {
            // Less than 24 hours
            int hours = (int)Math.max(1, timeDifference / 60 / DateUtils.MINUTE_IN_MILLIS);
            descriptor = String.format(hoursAgo, hours, hours == 1 ? "" : "s");
        } else {
            // More than one day
            int days = (int)(timeDifference / (24 * 60 * DateUtils.MINUTE_IN_MILLIS));
            descriptor = String.format(daysAgo, days, days == 1 ? "" :"s");
        }

        return descriptor;
    }

    @NotificationMethod(messages={"app.modal_show", "app.exit_to_background"})
    public void onPause() {
        // Saves the time left on the pending clear and cancels it through the token. With no task
        // pending, badgesExpirationTime is 0, so this goes negative and onResume does nothing.
        clearTimeout = badgesExpirationTime - System.currentTimeMillis();
        badgesExpirationTime = 0;
    }

    @NotificationMethod(messages={"app.modal_hide"})
    public void onResume() {
        if (clearTimeout <= 0) {
            return;
        }

        // A new token makes sure that only this newly posted task can clear the badges.
        badgesExpirationTime = System.currentTimeMillis() + clearTimeout;
        TroposphereActivity.handler.postDelayed(new BadgesClearTask(badgesExpirationTime), clearTimeout);
    }

    @NotificationMethod(messages={"app.launch_from_background", "app.launch"})
    public void onAppLaunch() {
        // Updates feed badges, continues any clear timer that was paused, and refreshes the list
        // when it is attached to a parent.
        refreshBadges();
        onResume();

        if (view != null) {
            if  (view.getView().getParent()!= null) {
                super.cancelDownloadingResources();
                onRefresh(view.getSwipeRefreshLayout());
            }
        }
    }

    @NotificationMethod(messages={"background_update.success"})
    public void onBackgroundUpdateSuccess() {
        refreshBadges();
    }

    private void refreshBadges() {
        if (news == null) {
            return;
        }

        for (int i = 0, size = news.size(); i < size; ++i) {
            JSONObject newsItem = news.getJSONObject(i);
            updateNews(newsItem);
        }
    }

    /**
     * Sends a conditional request for one feed, using If-None-Match from the saved etag and
     * Cache-Control max-age=30. The menu badge count comes from the response.
     */
    private void updateNews(final JSONObject newsItem) {
        String itemUrl = Utils.getAlternativeResourceUrl(newsItem.get("url"));
        CacheRequest request = new CacheRequest(itemUrl, new WebCache.AsyncRequestAdapter() {

            @Override
            public void requestFinished(CacheResponse response) {
                long timestamp = getTimeStamp(response.getURL());
                JSONObject resources = response.getJSONResources();

                JSONArray articles = resources.optJSONArray("articles");
                // A response without "articles" has its cache entry deleted so the next request is
                // not served the same body.
                if (articles == null) {
                    // invalidate ETag cache for JSON resource
                    WebCache.getInstance().delete(response.getURL());
                    return;
                }

                saveEtag(response);
                // 304 means the feed has not changed since the saved etag, so the existing badge
                // is left as it is.
                if (response.getStatusCode() == 304) {
                    return;
                }

                invalidateViewCaches();

                boolean expectPersonalize = resources.optBoolean("personalize", false) ;
                JSONArray personalizedData = personalize(articles, expectPersonalize);

                int newCount = 0;
                for (int i = 0, size = personalizedData.size(); i < size; ++i) {
                    long itemTimestamp = personalizedData.getJSONObject(i).optLong("timestamp", 0) * 1000;
                    // Counts stories newer than the feed's last visit and younger than
                    // newsFreshness. Three such stories give the badge text "3", and none gives
                    // null.
                    if (itemTimestamp > timestamp && System.currentTimeMillis() - itemTimestamp < newsFreshness) {
                        ++newCount;
                    }
                }

                String itemText = newCount == 0 ? null : Integer.toString(newCount);

                setBadgeInfo(newsItem.getString("item_to_badge"), itemText);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                if (Utils.isLoggingEnabled()) {
                    TropoLogger.d(TAG, "Request failed [url:%s, etag:%s]", response.getURL(), response.getStatusCode());
                }
            }
        });

        String etag = newsData.getJSONObject("etags").optString(itemUrl, null);
        if (etag != null) {
            request.addRequestHeader("If-None-Match", etag);

        }
        request.addRequestHeader("Cache-Control", "max-age=30");
        WebCache.getInstance().get(request);
    }

    /**
     * Posted with the token that was current when it was scheduled. It clears view badges only if
     * that token is still current and the view is attached.
     */
    private class BadgesClearTask implements Runnable {

        private final long expirationTime;

        BadgesClearTask(long expirationTime) {
            this.expirationTime = expirationTime;
        }

        @Override
        public void run() {
            if (expirationTime == badgesExpirationTime && view != null && view.getView().getParent() != null) {
                view.clearBadges();
            }
        }
    }
    /**
     * With no stored data, it starts with empty "etags" and "timestamps" maps, so later lookups on
     * those keys find them. It also sets the field as well as returning it.
     */
    private JSONObject getNewsData() {
        byte[] data = Localstorage.get(DATA_LOCATION);
        if (data == null) {
            newsData = Utils.mapFromArray("etags", new JSONObject(), "timestamps", new JSONObject());
        } else {
            newsData = new JSONObject(new String(data));
        }
        return newsData;
    }

    private long getTimeStamp(String url) {
        return newsData.getJSONObject("timestamps").optLong(url, 0);
    }

    private void saveNewsMetadata() {
        Localstorage.put(DATA_LOCATION, newsData.toString().getBytes());
    }

    private void saveEtag(CacheResponse response) {
        String url = response.getURL();
        String etag = response.getHeader("etag");
        // Only responses with both a URL and an etag are recorded, and each one is persisted right
        // away.
        if (url != null && etag != null) {
            newsData.getJSONObject("etags").put(url, etag);
            saveNewsMetadata();
        }
    }

    private void saveLastVisitTime(String url, long time) {
        newsData.getJSONObject("timestamps").put(url, time * 1000);
        saveNewsMetadata();
    }

    /**
     * Restarts the full timeout. onResume posts a task with a new token, so any task posted
     * earlier no longer clears anything.
     */
    private void startClearBadgesTask() {
        clearTimeout = clearBadgesTimeout;
        onResume();
    }

    public int getNavbarHeight() {
        return navbarHeight;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public void handleAction(String action, JSONObject map, Object data, NavigationManager.ActionRequestListener actionListener) {
        // Other actions are ignored. With no view, only the flag is set, and the reload happens at
        // the next render.
        if ("reload".equals(action)) {
            forceReload = true;
            // Without a view (a page over the list let go of it) the list reloads when shown again.
            if (view != null) renderContent();
        }
    }

    @Override
    public void onRefresh() {
        // Swipe-refresh callback that hands the layout to the superclass. It needs view to be
        // non-null.
        super.onRefresh(view.getSwipeRefreshLayout());
    }
}
