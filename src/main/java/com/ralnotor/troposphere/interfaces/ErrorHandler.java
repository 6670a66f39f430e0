package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.cache.CacheResponse;

/**
 * Shows load errors for the navigation manager.
 */
public interface ErrorHandler {
	void showError(String message);

	void showError(CacheResponse response);

	void showError(CacheResponse response, boolean isModal);
}
