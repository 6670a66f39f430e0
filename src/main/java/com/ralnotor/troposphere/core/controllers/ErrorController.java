/*
 * Registers itself as the navigation manager's error handler and shows errors in an HTML view,
 * either as the main view or in place of the modal. Error pages use a template fetched through the
 * web cache into a shared errorTemplate field. If the template is not yet loaded when an error
 * arrives, it is requested and the error is shown when the request finishes. Calls made off the UI
 * thread are posted to it. In modal mode it becomes the back handler, so back navigates to the
 * current history entry.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;

@TroposphereController
public class ErrorController extends BaseController<HtmlView> implements ErrorHandler, BackHandler {

	
	public ErrorController(NavigationManager manager) {
		super(manager);
		manager.setErrorHandler(this);
	}

	@Override
	public void init() throws Exception {
		basePath = "error_controller";
		// Prefetches the template with a null response, so nothing is shown when the request
		// completes.
		requestErrorTemplate(null, false);
	}

	@Override
	protected void createView() {
		view = new HtmlView(this);
		view.setLayerType(View.LAYER_TYPE_NONE);
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		super.handleJump(response);
		manager.getLayoutManager().removeModal();		
		showError(response);
		return false;
	}

	@Override
	public void showError(String errorMessage) {
		this.showError(errorMessage, false);
	}
	
	public void showError(String errorMessage, boolean isModal) {
		view.loadDataWithBaseUrl(errorTemplateURL, errorMessage);		
		if(isModal){
			manager.getLayoutManager().replaceModal(view);
		}
		else{
			manager.getLayoutManager().setMainView(view);
		}
	}
	
	@Override
	public void showError(CacheResponse response) {
		this.showError(response, false);
	}
	
	@Override
	public void showError(final CacheResponse response, final boolean isModal) {
		// View changes must run on the UI thread; other callers are posted through the activity
		// handler.
		if(Utils.isUiThread()){
			showErrorInternal(response,isModal);
		}
		else{
			TroposphereActivity.handler.post(new Runnable() { @Override public void run() {
				showErrorInternal(response, isModal);
			} });
		}
	}

	private void showErrorInternal(CacheResponse response, boolean isModal) {
		checkView();
		new Exception().printStackTrace();
		if(manager.getLayoutManager().isModalMode()){
			getActivity().setBackHandler(this);			
		}
		// If the template fetch fails, a config error is reported and this error is not shown.
		if (errorTemplate == null) {
			requestErrorTemplate(response, isModal);
		}
		else {
			String errorMessage = getErrorString(response);
			showError(errorMessage, isModal);
		}
	}
		
	private void requestErrorTemplate(final CacheResponse errorResponse, final boolean isModal) {
		if(errorTemplate == null) {			
			WebCache.getInstance().get(errorTemplateURL, new WebCache.AsyncRequestAdapter() {
				
				@Override
				public void requestFinished(CacheResponse response) {
					// The field is static, so one fetched template serves every instance.
					ErrorController.errorTemplate = response.getStringValue();
					if(errorResponse != null)
						showError(errorResponse, isModal);
				}
				
				@Override
				public void requestFailed(CacheResponse response) {
					TropoLogger.e(TAG, "Unable to fetch error template.");
					Config.showConfigError(
							new Exception("Unable to fetch error template ["+response.getStatusCode()+"]"));
				}
			});
		}
	}
	
	@Override
	public void backPressed() {
		manager.handleUrl("http://troposphere/history/current");
	}
}
