package com.ralnotor.troposphere.interfaces;

import android.content.Intent;

/**
 * Receives the activity result for the request code it was registered with.
 */
public interface ActivityResultHandler {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
