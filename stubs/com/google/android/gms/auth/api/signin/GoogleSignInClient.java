// Stand-in for play-services-auth's GoogleSignInClient (Google sign-in is not served here): its
// sign-in intent opens the stand-in SignInHubActivity, signOut forgets the stored account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(activity, SignInHubActivity.class);
        intent.setAction(SignInHubActivity.ACTION_SIGN_IN);
        intent.putExtra(SignInHubActivity.EXTRA_CONFIG, options);
        return intent;
    }

    /**
     * Only the stored account is cleared and the task is already complete; play-services-auth also
     * signs the client out through Google Play services first.
     */
    public Task<Void> signOut() {
        Storage.getInstance(activity).clear();
        return Tasks.forResult(null);
    }
}
