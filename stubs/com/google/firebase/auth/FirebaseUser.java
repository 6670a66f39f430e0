// Stand-in for Firebase Authentication (not served by any registry): the signed-in user type,
// implemented by FirebaseAuth's accounts.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {

    public abstract String getEmail();

    public abstract String getUid();

    public abstract boolean isEmailVerified();

    public abstract Task<Void> reload();

    public abstract Task<Void> sendEmailVerification();
}
