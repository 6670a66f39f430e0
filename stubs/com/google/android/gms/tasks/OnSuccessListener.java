// Stand-in for the Google Play services Task API (not served by any registry): called when a Task succeeds.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
