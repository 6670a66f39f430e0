/*
 * Shows a gating modal and decides whether the current page's metadata passes the configured
 * gaters. init loads the gaters configuration from mGatersUrl through WebCache and refuses to
 * continue without it, while refreshGaters later replaces it in the background. handleMetadata,
 * the "gater.check" notification and the "gater_check" action all run checkGater, which asks
 * getFailUrl for the first failing gater and, if one fails, navigates to that gater's fail URL.
 * handleResources and resourcesDownloaded fetch the modal's template and render it into the
 * HtmlView that createView looks up.
 */
package com.ralnotor.troposphere.gating;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController(mimeType = "application/x-gating-modal+json")
public class GatingController extends BaseController<ModalLayout> implements BackHandler {
    @ConfigString(path = "gaters_url")
    private String mGatersUrl;

    /**
     * Fallback list of gater names, used only when the page metadata carries no "gating" array of
     * its own.
     */
    @ConfigArray(path = "gating", isOptional = true)
    private JSONArray mGating;
    /**
     * Gater definitions looked up by name in getFailUrl; set once in init and swapped whole by
     * refreshGaters.
     */
    private JSONObject mGaters;

    protected JSONObject metadata;
    private HtmlView htmlView;

    public GatingController(NavigationManager navigationManager) {
        super(navigationManager);
    }

    /**
     * A null configuration aborts setup with IllegalStateException, so getFailUrl can rely on
     * mGaters being non-null.
     */
    protected void init() {
        mGaters = getGaters();

        if (mGaters == null) {
            throw new IllegalStateException("Unable to download gaters configuration");
        }
    }

    protected JSONObject getGaters() {
        CacheResponse response = WebCache.getInstance().get(mGatersUrl, true);

        return response.getJSONResources();
    }

    protected void createView() {
        view = inflate(R.layout.gating);

        htmlView = (HtmlView)view.findViewById(R.id.html);
    }

    public void handleMetadata(JSONObject metadata, String baseUrl) {
        // While in modal mode the new metadata is dropped without being stored, so a later
        // gater.check still evaluates the previous metadata.
        if (manager.getLayoutManager().isModalMode()) {
            return;
        }

        this.metadata = metadata;
        checkGater();
    }

    private String getFailUrl() {
        // The page's own "gating" list takes precedence over mGating; when neither exists no
        // gating applies and null is returned.
        JSONArray gaters = metadata == null ? null : metadata.optJSONArray("gating");

        if (gaters == null) {
            gaters = mGating;

            if (gaters == null) {
                return null;
            }
        }

        // criteria are evaluated against the metadata wrapped under "meta"
        JSONObject json = Utils.json("meta", metadata);

        // Gaters are checked in list order and the first failing one wins: for ["a","b"] where a
        // passes and b fails, b's fail_url is returned. Names not found in mGaters are skipped
        // rather than treated as failures.
        for (int i = 0; i < gaters.size(); ++i) {
            String name = gaters.getString(i);

            JSONObject gater = mGaters.searchJSONObject(name);

            if (gater != null) {
                JSONObject criteria = gater.getJSONObject("criteria");

                if (!Environment.env.criteriaMet(criteria, json)) {
                    TropoLogger.e(TAG, "gating failed: %s", criteria);
                    return gater.getUrl("fail_url", mGatersUrl);
                }
            }
        }

        return null;
    }

    @Override
    protected void handleResources() {
        getActivity().setModalBackHandler(this);
        String templateUrl = mResources.optString("template_url");

        // Only a template_url triggers a download: pending downloads are cancelled, the URL is
        // resolved against baseUrl and requested under the key "main", which resourcesDownloaded
        // reads back to render the template.
        if (templateUrl != null) {
            super.cancelDownloadingResources();
            templateUrl = Utils.realUrl(templateUrl, baseUrl);
            addAsynchronousRequest(templateUrl, "main", null);

            downloadAdditionalResources();
        }
    }

    public void resourcesDownloaded() {
        AsyncState resp = getAsyncState("main");

        String template = (String)resp.value;
        htmlView.loadDataWithBaseUrl(baseLocation, renderTemplate(template, null));
    }

    @NotificationMethod(messages = "gater.check")
    public void onGaterCheck() {
        checkGater();
    }

    private int checkGater() {
        int returnCode = 200;

        // Yields 200 when no gater fails and 403 when one does; on failure the navigation to
        // failUrl is handed to post as a Runnable instead of being run inline.
        final String failUrl = getFailUrl();
        if (failUrl != null) {
            returnCode = 403;

            post(new Runnable() {
                public void run() {
                    manager.handleUrl(failUrl, true);
                }
            });
        }

        return returnCode;
    }

	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();

        // With no view left only the download cancel runs; otherwise the view is destroyed and
        // both view references are cleared.
        if (view == null) {
            return;
        }

		destroyView(view);
        view = null;
        htmlView = null;
    }

    /**
     * Registered as the modal back handler in handleResources, so back in the modal navigates to
     * the history-back URL.
     */
    public void backPressed() {
        manager.handleUrl("http://troposphere/history/back", true);
    }

    /**
     * Refreshes the gaters
     */
    @NotificationMethod(messages = {"app.launch_from_background", "background_update.success"})
    public void refreshGaters() {
        new CacheRequest(mGatersUrl, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                final JSONObject gaters = response.getJSONResources();

                // A null result leaves the current mGaters in place, so a failed refresh keeps the
                // last loaded configuration.
                if (gaters == null) {
                    return;
                }

                mGaters = gaters;
            }

        }).execute();
    }

    public void handleAction(String action, JSONObject parameters, Object requestContext, NavigationManager.ActionRequestListener listener) {
        // Any action other than "gater_check" is answered with NOT_FOUND; a check answers with
        // checkGater's code, e.g. 403 when a gater fails.
        CacheResponse response = CacheResponse.NOT_FOUND;

        switch (action) {
            case "gater_check":
                int rc = checkGater();
                response = new CacheResponse(rc);
                break;
        }

        response.notifyListener(listener);
    }
}
