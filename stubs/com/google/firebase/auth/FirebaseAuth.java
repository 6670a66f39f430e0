// Stand-in for Firebase Authentication (not served by any registry): the accounts are kept on
// the device, in memory. Registering signs the new account in, signing in
// needs the password it was registered with, and the verification and password-reset mails are
// recorded in sentMails, not sent. An account is verified once its verified flag is set, as the
// link in a verification mail would.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    /** The mails that would have gone out, as "verification:EMAIL" or "reset:EMAIL". */
    final List<String> sentMails = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Called at once with the current state, and again on every sign-in and sign-out. */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public synchronized Task<Void> signInWithEmailAndPassword(String email, String password) {
        Account account = accounts.get(email);
        if (account == null) return Task.failed(new Exception("EMAIL_NOT_FOUND"));
        if (!account.password.equals(password)) return Task.failed(new Exception("The password is invalid."));
        signIn(account);
        return Task.done(null);
    }

    public synchronized Task<Void> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) return Task.failed(new Exception("The email address is already in use by another account."));
        Account account = new Account(email, password);
        accounts.put(email, account);
        signIn(account);
        return Task.done(null);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) return Task.failed(new Exception("EMAIL_NOT_FOUND"));
        sentMails.add("reset:" + email);
        return Task.done(null);
    }

    public synchronized void signOut() {
        currentUser = null;
        stateChanged();
    }

    private void signIn(Account account) {
        currentUser = new User(account);
        stateChanged();
    }

    private void stateChanged() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            listener.onAuthStateChanged(this);
        }
    }

    private static final class Account {
        final String uid = UUID.randomUUID().toString();
        final String email;
        final String password;
        boolean verified;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private final class User extends FirebaseUser {
        private final Account account;

        User(Account account) {
            this.account = account;
        }

        @Override
        public String getEmail() {
            return account.email;
        }

        @Override
        public String getUid() {
            return account.uid;
        }

        @Override
        public boolean isEmailVerified() {
            return account.verified;
        }

        @Override
        public Task<Void> reload() {
            return Task.done(null);
        }

        @Override
        public Task<Void> sendEmailVerification() {
            synchronized (FirebaseAuth.this) {
                sentMails.add("verification:" + account.email);
            }
            return Task.done(null);
        }
    }
}
