package com.ralnotor.troposphere.interfaces;

/**
 * Receives the back key instead of the default navigation while registered with the activity.
 */
public interface BackHandler {
	void backPressed();
}
