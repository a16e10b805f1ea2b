/*
 * Stand-in for Google's Firebase Authentication: Google's servers cannot be reached here, so accounts are
 * kept locally, in memory, for the life of the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** A signed-in account as last loaded. */
public class FirebaseUser {
    private final FirebaseAuth.Account mAccount;
    private boolean mEmailVerified;

    FirebaseUser(FirebaseAuth.Account account) {
        mAccount = account;
        mEmailVerified = account.verified;
    }

    public String getUid() {
        return mAccount.uid;
    }

    public String getEmail() {
        return mAccount.email;
    }

    /** As last loaded: a verification made since shows after {@link #reload()}. */
    public boolean isEmailVerified() {
        return mEmailVerified;
    }

    public Task<Void> reload() {
        mEmailVerified = mAccount.verified;
        return Tasks.forResult(null);
    }

    /**
     * Records a pending verification (no mail goes out from here);
     * {@link FirebaseAuth#verifyEmailForTesting(String)} completes it.
     */
    public Task<Void> sendEmailVerification() {
        mAccount.verificationSent = true;
        return Tasks.forResult(null);
    }
}
