// Stand-in for Kakao SDK v1's Session (the Kakao SDK is not served here): open starts the stand-in
// login screen, whose result (a token made at run time) comes back through handleActivityResult and
// opens the session; the token is kept in preferences, as the SDK keeps it, until close.
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {
    /** request code of the login screen */
    static final int REQUEST_CODE = 0x4B41;

    private static final String PREFS_NAME = "com.kakao.auth.session";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private static Session currentSession;

    private final SharedPreferences prefs;
    private final List<ISessionCallback> callbacks = new ArrayList<>();

    private Session(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static synchronized void initialize(Context context) {
        currentSession = new Session(context);
    }

    public static synchronized Session getCurrentSession() {
        if (currentSession == null) {
            throw new IllegalStateException("KakaoSDK.init() has not been called");
        }
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public void open(AuthType authType, Activity callerActivity) {
        Intent intent = new Intent(callerActivity, KakaoLoginActivity.class);
        intent.putExtra(KakaoLoginActivity.EXTRA_AUTH_TYPE, authType.name());
        callerActivity.startActivityForResult(intent, REQUEST_CODE);
    }

    public boolean isOpened() {
        // Any stored token counts as open; the SDK's session also needs the token to be unexpired.
        return getAccessToken() != null;
    }

    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public void close() {
        prefs.edit().remove(KEY_ACCESS_TOKEN).apply();
    }

    /** true when the result is the login screen's: the session opens (or fails) and callbacks hear of it */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }

        String token = data == null ? null : data.getStringExtra(KakaoLoginActivity.EXTRA_ACCESS_TOKEN);
        KakaoException exception = null;
        if (resultCode != Activity.RESULT_OK) {
            exception = new KakaoException(KakaoException.ErrorType.CANCELED_OPERATION, "login canceled");
        } else if (token == null) {
            exception = new KakaoException(KakaoException.ErrorType.AUTHORIZATION_FAILED, "no access token");
        } else {
            prefs.edit().putString(KEY_ACCESS_TOKEN, token).apply();
        }

        for (ISessionCallback callback : new ArrayList<>(callbacks)) {
            if (exception == null) {
                callback.onSessionOpened();
            } else {
                callback.onSessionOpenFailed(exception);
            }
        }
        return true;
    }
}
