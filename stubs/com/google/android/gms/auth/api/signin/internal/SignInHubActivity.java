// Stand-in for play-services-auth's sign-in screen (Google sign-in is not served here): it signs
// the user in at once, as the service does for a user who picks an account, with an ID token made
// now, stores the account and returns it.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.HashSet;
import java.util.UUID;

public class SignInHubActivity extends Activity {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleSignInOptions options = getIntent().getParcelableExtra(EXTRA_CONFIG);
        if (options == null) {
            options = GoogleSignInOptions.DEFAULT_SIGN_IN;
        }

        // The id and ID token are random UUID strings, not the numeric account id and signed JWT
        // that Google issues, and email and name stay null.
        String id = UUID.randomUUID().toString();
        String idToken = options.isIdTokenRequested() ? UUID.randomUUID().toString() : null;
        long expirationSeconds = System.currentTimeMillis() / 1000 + 3600;

        // the account factory of play-services-base (its obfuscated name), as the real hub uses it
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, idToken, null, null, null, null, null,
                expirationSeconds, id, new HashSet<>(options.getScopes()));
        Storage.getInstance(this).saveDefaultGoogleSignInAccount(account, options);

        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        finish();
    }
}
