// Stand-in for the Naver Login SDK's OAuthLogin (the Naver SDK is not served here): the login runs
// in the stand-in OAuthLoginActivity, which hands a token made at run time back here; the token is
// kept in preferences, as the SDK keeps it, until logout.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OAuthLogin {
    private static final String PREFS_NAME = "com.nhn.android.naverlogin";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private static OAuthLogin instance;

    private String clientId;
    private String lastErrorDesc;
    private OAuthLoginHandler pendingHandler;

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        // Only the client id is kept; the secret and name are ignored, unlike the Naver SDK, which
        // stores all three for its token request.
        this.clientId = clientId;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        if (clientId == null || clientId.length() == 0) {
            lastErrorDesc = "init() was not called with a client id";
            handler.run(false);
            return;
        }
        pendingHandler = handler;
        activity.startActivity(new Intent(activity, OAuthLoginActivity.class));
    }

    public String getAccessToken(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ACCESS_TOKEN, null);
    }

    public void logout(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_ACCESS_TOKEN).apply();
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    /** the login screen's answer: the user's new token */
    void onLoginFinished(Context context, String token) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_ACCESS_TOKEN, token).apply();
        lastErrorDesc = null;
        OAuthLoginHandler handler = pendingHandler;
        pendingHandler = null;
        if (handler != null) {
            handler.run(true);
        }
    }
}
