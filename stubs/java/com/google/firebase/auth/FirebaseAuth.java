/*
 * Stand-in for Google's Firebase Authentication: Google's servers cannot be reached here, so accounts are
 * kept locally, in memory, for the life of the process.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * E-mail and password accounts. Addresses are matched without regard to case.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /** Accounts by lower-cased e-mail address. */
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();

    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private FirebaseUser mCurrentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** The listener is called on the main looper: once soon after this call, then after each sign-in or sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        post(listener);
    }

    /** Creates the account and signs it in; fails when the address already has one. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Account account;
        synchronized (ACCOUNTS) {
            String key = email.toLowerCase(Locale.ROOT);
            if (ACCOUNTS.containsKey(key)) {
                return Tasks.forException(new Exception(
                        "This e-mail address is already registered to another account. [EMAIL_EXISTS]"));
            }
            account = new Account(UUID.randomUUID().toString().replace("-", ""), email, password);
            ACCOUNTS.put(key, account);
        }
        return signIn(account);
    }

    /** Fails with EMAIL_NOT_FOUND in the message for an unknown address, and on a wrong password. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = find(email);
        if (account == null) {
            return Tasks.forException(emailNotFound());
        }
        if (!account.password.equals(password)) {
            return Tasks.forException(new Exception("The password does not match this account. [INVALID_PASSWORD]"));
        }
        return signIn(account);
    }

    public void signOut() {
        mCurrentUser = null;
        for (AuthStateListener listener : mListeners) {
            post(listener);
        }
    }

    /** Succeeds for a known address (no mail goes out from here); fails with EMAIL_NOT_FOUND otherwise. */
    public Task<Void> sendPasswordResetEmail(String email) {
        return find(email) == null ? Tasks.forException(emailNotFound()) : Tasks.<Void>forResult(null);
    }

    /**
     * For tests and the device driver only (no real Firebase has it): does what following the link of the
     * verification mail would do. Users see it after {@link FirebaseUser#reload()}.
     *
     * @return false when the address has no account or no verification mail was sent to it
     */
    public static boolean verifyEmailForTesting(String email) {
        Account account = find(email);
        if (account == null || !account.verificationSent) {
            return false;
        }
        account.verified = true;
        return true;
    }

    private Task<AuthResult> signIn(Account account) {
        mCurrentUser = new FirebaseUser(account);
        for (AuthStateListener listener : mListeners) {
            post(listener);
        }
        return Tasks.forResult(new AuthResult());
    }

    private void post(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    private static Account find(String email) {
        synchronized (ACCOUNTS) {
            return ACCOUNTS.get(email.toLowerCase(Locale.ROOT));
        }
    }

    private static Exception emailNotFound() {
        return new Exception("No user record exists for this e-mail address. [EMAIL_NOT_FOUND]");
    }

    /** One registered account. */
    static final class Account {
        final String uid;
        final String email;
        final String password;
        volatile boolean verificationSent;
        volatile boolean verified;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }
}
