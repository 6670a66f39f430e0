package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.troposphere.core.BaseController;

/**
 * A WebView for the app's HTML pages. A tapped link goes to its JumpTarget, when it has one that
 * takes the URL, or else to its controller's processUrl.
 */
public class HtmlView extends WebView {

	/** A place other than the controller that may take the links of this view. */
	public interface JumpTarget {
		/** Returns true when it took the URL. */
		boolean jumpToUrl(String url);
	}

	private JumpTarget jumpTarget;
	private int scrollToRestore;
	private String baseUrl;

	public HtmlView(Context context) {
		this(context, null);
	}

	public HtmlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (jumpTarget == null || !jumpTarget.jumpToUrl(url)) {
					getController().processUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (scrollToRestore > 0) {
					scrollTo(0, scrollToRestore);
					scrollToRestore = 0;
				}
			}
		});
	}

	public void loadDataWithBaseUrl(String baseUrl, String data) {
		this.baseUrl = baseUrl;
		loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
	}

	public void setLayerType(int layerType) {
		setLayerType(layerType, null);
	}

	/** The vertical scroll offset to go to once the page has loaded. */
	public void setScrollToRestore(int scrollY) {
		scrollToRestore = scrollY;
	}

	public void setJumpTarget(JumpTarget jumpTarget) {
		this.jumpTarget = jumpTarget;
	}

	public BaseController<?> getController() {
		return (BaseController<?>) getContext();
	}

	public String getBaseUrl() {
		return baseUrl;
	}
}
