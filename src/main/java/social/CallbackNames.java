/*
 * Builds a Google sign-in client that requests an ID token for the app's server client id and the
 * user's email. Reports whether an account is signed in, starts the sign-in screen, and signs out.
 */
package social;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import k4.Logger2;

import kr.go.jalbenia.weatherapp.R;

/**
 * Google login. The sign-in screen answers in BaseActivity.onActivityResult (REQUEST_CODE), which
 * reads the ID token and calls back the page under GOOGLE_LOGIN_CALLBACK_NM.
 */
public class CallbackNames {
    private static final String TAG = "CallbackNames";

    /** request code BaseActivity takes as the Google sign-in result */
    public static final int REQUEST_CODE = 200;

    /**
     * Static and set from outside before reqGoogleLogin; here it is only logged.
     */
    public static String GOOGLE_LOGIN_CALLBACK_NM;

    private final Activity activity;
    private final GoogleSignInClient client;

    public CallbackNames(Activity activity) {
        this.activity = activity;

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.google_server_client_id))
                .requestEmail()
                .build();
        client = GoogleSignIn.getClient(activity, options);
    }

    public boolean isGoogleLogin() {
        // Non-null once a sign-in has succeeded and not yet been signed out.
        return GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

    public void reqGoogleLogin() {
        Logger2.i(TAG, "reqGoogleLogin callback = " + GOOGLE_LOGIN_CALLBACK_NM);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread so that callers on any thread can start the sign-in
                // screen.
                activity.startActivityForResult(client.getSignInIntent(), REQUEST_CODE);
            }
        });
    }

    public void reqGoogleLogout() {
        // The returned Task is not awaited, so completion is not reported to the page.
        client.signOut();
    }
}
