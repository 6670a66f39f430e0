package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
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
	private FrameLoadingIndicator indicator;
	private boolean scrollEnabled = true;
	private AdContainer ad;
	private boolean adAtBottom;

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
				if (indicator != null) {
					indicator.hideIndicator();
				}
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

	/** The loading indicator around this view; it is hidden once a page has loaded. */
	public void setIndicator(FrameLoadingIndicator indicator) {
		this.indicator = indicator;
	}

	/** Without scrolling the page keeps its position; taps still reach it. */
	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
		setVerticalScrollBarEnabled(enabled);
		setHorizontalScrollBarEnabled(enabled);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!scrollEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Shows an ad slot over the page along its top edge, or its bottom edge when position is "bottom". */
	public void addAd(AdContainer container, String position) {
		ad = container;
		adAtBottom = "bottom".equals(position);
		addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (ad != null) {
			int top = getScrollY() + (adAtBottom ? b - t - ad.getMeasuredHeight() : 0);
			ad.layout(getScrollX(), top, getScrollX() + r - l, top + ad.getMeasuredHeight());
		}
	}
}
