// Stand-in for Google Play services' GoogleSignInApi (com.google.android.gms.auth.api.signin.GoogleSignInApi).
// It signs in no one by itself: the sign-in intent names no activity the device has, and a result
// carries an account only when the result intent a test hands back was made by createResultIntent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_PREFIX = "com.google.android.gms.auth.account.";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Nothing is signed in remotely, so there is nothing to sign out. */
    public void signOut(GoogleApiClient client) {
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_PREFIX + "id")) {
            return new GoogleSignInResult(null);
        }
        final String photo = data.getStringExtra(EXTRA_PREFIX + "photoUrl");
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_PREFIX + "id"),
                data.getStringExtra(EXTRA_PREFIX + "idToken"), data.getStringExtra(EXTRA_PREFIX + "email"),
                data.getStringExtra(EXTRA_PREFIX + "displayName"), data.getStringExtra(EXTRA_PREFIX + "givenName"),
                data.getStringExtra(EXTRA_PREFIX + "familyName"), photo == null ? null : Uri.parse(photo)));
    }

    /** Test hook: the result intent of a successful sign-in of this account. */
    public static Intent createResultIntent(GoogleSignInAccount account) {
        final Intent data = new Intent();
        data.putExtra(EXTRA_PREFIX + "id", account.getId());
        data.putExtra(EXTRA_PREFIX + "idToken", account.getIdToken());
        data.putExtra(EXTRA_PREFIX + "email", account.getEmail());
        data.putExtra(EXTRA_PREFIX + "displayName", account.getDisplayName());
        data.putExtra(EXTRA_PREFIX + "givenName", account.getGivenName());
        data.putExtra(EXTRA_PREFIX + "familyName", account.getFamilyName());
        data.putExtra(EXTRA_PREFIX + "photoUrl", account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString());
        return data;
    }
}
