// Stand-in for the Crashlytics crash reporter (not served by any registry): writes the messages
// and exceptions to android.util.Log instead of sending them anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Reported exception", throwable);
    }
}
