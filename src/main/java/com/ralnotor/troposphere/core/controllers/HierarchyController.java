/*
 * Shows a two-column hierarchy list, or an HTML page rendered from a template, for plain and HTML
 * hierarchy JSON content types. handleResources reads the loaded resource and picks a layout: HTML
 * mode sends the template to the right column; a two-level tablet list with a parent puts its
 * items on the right and fetches the parent for the left; otherwise items go on the left, and a
 * two-level list also fetches the selected item's target for the right. getResource queues each
 * fetch under its column's name. resourcesDownloaded first renders any HTML for the RIGHT request,
 * then walks every request state and fills the column it targets.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HierarchyView;
import com.ralnotor.troposphere.views.HierarchyView.ColumnType;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController(cacheEnabled = true, mimeType = "(application/x-hierarchy[+]json)|(application/x-hierarchy-html[+]json)")
public class HierarchyController extends BaseController<HierarchyView>{

    private boolean isHtml;
    
    public HierarchyController(NavigationManager manager) {
        super(manager);
    }
    
    @Override
    protected void createView() {
        view = new HierarchyView(this);
    }

    @Override
    protected boolean shouldHandleResources(CacheResponse response) {
        String mimetype = response.getContentType();
        // String.matches needs the whole content type to match the pattern, so a type with extra
        // parameters after it is rejected.
        return mimetype.matches(mSupportedMimetype);
    }

    @Override
    protected void onUseCachedView() {
        view.refreshNotes();
    }

    @Override
    protected void handleResources(CacheResponse cr) {
        view.setHistoryState(mJumpState);
        // Only the exact HTML hierarchy type counts; changeBookmarkUrl reads this flag later to
        // skip bookmark updates.
        this.isHtml = cr.getContentType().equals("application/x-hierarchy-html+json");
        // Two-level layout needs both the resource flag (false when absent) and a tablet.
        boolean isTwoLevel = mResources.optBoolean("is_two_level", false) && Utils.isTablet();
        
        view.setIsTwoLevel(isTwoLevel);

        JSONArray items = mResources.optJSONArray("items");
        // A null default makes an absent parent_url null, which the tablet branch checks for.
        String parentURL = mResources.optString("parent_url", null);
        
        if (isHtml) {
            String url = Utils.realUrl(mResources.optString("template_url"), this.baseUrl);
            // The template request is only queued here because download is false; the check after
            // the branches starts it.
            getResource(url, ColumnType.RIGHT, true, false);
        } else if (Utils.isTablet() && isTwoLevel && parentURL != null) {
            // The current items go to the right column while the parent list is fetched for the
            // left without a spinner.
            view.setColumnData(items, ColumnType.RIGHT, this.baseUrl);
            getResource(Utils.realUrl(parentURL, this.baseUrl), ColumnType.LEFT, false, false);
        } else {
            if (isTwoLevel) {
                // view.getSelectedId() is used as the index into items, and that item's target_url
                // becomes the right column's request.
                getResource(Utils.getAlternativeResourceUrl(
                    items.getJSONObject(view.getSelectedId()).get("target_url"), this.baseUrl), ColumnType.RIGHT, true, false);
            }
            view.setColumnData(items, ColumnType.LEFT, this.baseUrl);
        }
        
        // Queued column requests start only when there are any.
        if (this.asyncStates != null && !this.asyncStates.isEmpty()) {
            this.downloadAdditionalResources();
        }

        String title = null;
        // The title is shown only when show_content_title is true; otherwise null is passed to the
        // view.
        if (mResources.optBoolean("show_content_title")) {
            title = metadata.optString("title",null);
        }
        view.setTitle(title);
    }

    public void getResource(String url, ColumnType target, boolean displaySpinner, boolean download) { 
        // A null url queues nothing and leaves the indicators as they are.
        if (url == null) {
            return;
        }
        if (displaySpinner) {
            // The base class's cancel is called, not this class's override, so pending downloads
            // stop without saving view state.
            view.hideIndicator();
            view.getRightView().showIndicator();
            super.cancelDownloadingResources();
        } else {
            view.showIndicator();
        }
        // The request key is the column name. resourcesDownloaded looks up RIGHT by that key and
        // reads the column back from "targetColumn", and "download" (only a tapped item downloads
        // at once) tells whether a right-column answer of another type opens as a page.
        this.addAsynchronousRequest(url, target.name(), Utils.mapFromArray("targetColumn", target, "download", download));
        if (download) {
            this.downloadAdditionalResources();
        }
    }

    @Override
    protected void resourcesDownloaded() {
        // The base class handles the finished downloads before the columns are filled.
        super.resourcesDownloaded();
        Controller.AsyncState as = null;

        String html = null;
        String htmlUrl = null;

        as = getAsyncState(ColumnType.RIGHT.name());

        if (as != null) {
            String ct = as.response.getContentType();
            // For HTML hierarchy JSON, the template URL is resolved against the response URL and
            // read only from WebCache with status 200; otherwise html stays null and the loop
            // below treats the state by its type.
            if (ct.equals("application/x-hierarchy-html+json")){

                JSONObject json = (JSONObject) as.value;
                htmlUrl = as.response.getURL();

                String url = Utils.realUrl(json.optString("template_url"), as.response.getURL());
                if (url != null) {
                    CacheResponse cr = WebCache.getInstance().get(url);
                    if (cr != null && cr.getStatusCode() == 200) {
                        String template = cr.getStringValue();
                        html = this.renderTemplate(template, json.getJSONObject("data"));

                    }
                }
            } else if (ct.contains("mustache")) {
                // For a mustache response the value is the template text, filled with this
                // controller's own "data" and based at baseUrl.
                String template = (String)as.value;
                JSONObject data = mResources.optJSONObject("data");
                html = this.renderTemplate(template, data);
                htmlUrl = this.baseUrl;                
            }
        }

        view.hideIndicator();

        for (String key : asyncStates.keySet()) {
            as = getAsyncState(key);
            // The first state without a response ends the pass; columns filled before it stay
            // filled.
            if (as.response == null) {
                return;
            }

            ColumnType target = (ColumnType) as.params.get("targetColumn");

            // Rendered HTML replaces the right column instead of list data.
            if (target == ColumnType.RIGHT && html != null) {
                view.loadHtml(htmlUrl, html);
                changeBookmarkUrl(as.response);
                continue;
            }

            // Non-object values become null here; only the hierarchy and left-column paths read
            // json.
            JSONObject json = as.value instanceof JSONObject ? (JSONObject) as.value : null;

            if (target == ColumnType.RIGHT) {

                if (as.response.getContentType().equals("application/x-hierarchy+json")) {
                    // Ad metadata is taken from the "meta.ad" path of the response.
                    NotificationCenter.postNotification("google_ads.load", (JSONObject) Utils.getFromMap("meta.ad", json));

                    JSONArray items = json.optJSONArray("items");
                    view.setColumnData(items, target, as.response.getURL());                
                    changeBookmarkUrl(as.response);
                }
                else {
                    // A right-column response of any other type is handed to navigation when the
                    // item was tapped (not when the list is shown again with it selected), and the
                    // remaining states are skipped.
                    if (Boolean.TRUE.equals(as.params.get("download"))) processUrl(as.response.getURL());
                    return;
                }               
            }
            else {
                JSONArray items = json.optJSONArray("items");
                // Left-column data gets baseUrl as an extra argument besides the response URL.
                view.setColumnData(items, target, as.response.getURL(), this.baseUrl);
            }
        }
    }

    private void changeBookmarkUrl(CacheResponse cr) {
        // In HTML mode no bookmark URL change is posted.
        if (this.isHtml) {
            return;
        }
        JSONObject meta = cr.getMetadata();
        NotificationCenter.postNotification("bookmark.change_url", "bookmark_url", cr.getURL(), "meta", meta);
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        if (this.view != null) {
            // After the downloads are cancelled, the view saves its state.
            this.view.saveState();
        }
    }
}
