/*
 * Shows one HTML page from a response in an HtmlView and keeps its vertical scroll offset in the
 * jump state, so a rebuilt view returns to where the user was. handleJump accepts only HTML
 * responses, stores the response state, builds the view and loads the markup.
 * cancelDownloadingResources saves the scroll before tearing everything down.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONObject;

@TroposphereController()
public class HtmlController extends BaseController<FrameLoadingIndicator> {

    private HtmlView htmlView;

    public HtmlController(NavigationManager manager) {
        super(manager);
    }

    /**
     * Writes the scroll under an "html" object in the jump state, creating that object on first
     * use. It does nothing once the view or the state is gone.
     */
    private void saveScrollPosition() {
        if (null == mJumpState || null == htmlView) return;
        JSONObject state = (JSONObject) mJumpState.get("html");
        if (null == state) {
            state = new JSONObject();
            mJumpState.put("html", state);
        }

        state.put("scroll", htmlView.getScrollY());
    }

    @Override
    public void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Must run before htmlView and mJumpState are cleared below, or it would return early and
        // the scroll would be lost.
        saveScrollPosition();
        destroyView(view);
        view = null;
        htmlView = null;
        mJumpState = null;
    }

    @Override
    protected void createView() {
        view = inflate(R.layout.simple_html);
        htmlView = (HtmlView) view.findViewById(R.id.html);
        // Reads the key that saveScrollPosition writes. Null means no scroll was saved.
        Integer scrollY = (Integer) Utils.getFromMap("html.scroll", mJumpState);
        if (null != scrollY) htmlView.setScrollToRestore(scrollY);
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);

        if (isErrorResponse(response)) {
            return false;
        }

        // Lower-cased so that "TEXT/HTML; charset=UTF-8" matches. The pattern accepts any text
        // subtype that contains html.
        String contentType = response.getContentType().toLowerCase();
        if (contentType.matches("text/.*?html.*")) {
            String html = response.getStringValue();
            // Markup without an "<html" or "<HTML" tag, including mixed case such as "<Html", is
            // refused and the method returns false.
            if (html.contains("<html") || html.contains("<HTML")) {
                // mJumpState is set before the view is built because createView reads the saved
                // scroll from it.
                mJumpState = response.state;
                checkView();
                htmlView.loadDataWithBaseUrl(response.getLocation(), html);
                return true;
            }
        }

        return false;
    }
}
