// Stand-in for Google Play services' GoogleSignInResult (com.google.android.gms.auth.api.signin.GoogleSignInResult).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    /** Success means the result carries an account. */
    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    @Override
    public String toString() {
        return "GoogleSignInResult{success=" + isSuccess() + "}";
    }
}
