package com.ralnotor.troposphere.interfaces;

/**
 * Receives the permission request result for the request code it was registered with.
 */
public interface PermissionHandler {
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
