// Stand-in for Firebase Authentication (not served by any registry): there is no account service
// here, so nobody is ever signed in and every request that needs the service fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new ArrayList<>();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Always null: no user can sign in here. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    /** Called at once with the current state, and again on every sign-out. */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public Task<Void> signInWithEmailAndPassword(String email, String password) {
        return unavailable();
    }

    public Task<Void> createUserWithEmailAndPassword(String email, String password) {
        return unavailable();
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return unavailable();
    }

    /** Nobody is signed in, so there is nothing to clear; the listeners are still told. */
    public synchronized void signOut() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            listener.onAuthStateChanged(this);
        }
    }

    private static Task<Void> unavailable() {
        return Task.failed(new Exception("Sign-in is not available here."));
    }
}
