// Stand-in for the Google Play services Task API (not served by any registry): called when a Task fails.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
