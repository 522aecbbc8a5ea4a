/*
 * Configures the shared Naver OAuth instance with the app's client id, secret and name, then
 * starts its login screen. Passes either the access token or the SDK's last error description to
 * the page callback named at request time.
 */
package social;

import android.app.Activity;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import k4.Logger2;

import kr.go.jalbenia.weatherapp.R;

import login.JsCallback;

/**
 * Naver login. The login screen answers the handler given here; the page hears of it under
 * NAVER_LOGIN_CALLBACK_NM.
 */
public class NaverLoginHelper {
    private static final String TAG = "NaverLoginHelper";

    public static String NAVER_LOGIN_CALLBACK_NM;

    private final Activity activity;
    private final OAuthLogin oAuthLogin;

    public NaverLoginHelper(Activity activity) {
        this.activity = activity;
        // getInstance returns a shared object, and each new helper runs init on it again with the
        // same resource values.
        oAuthLogin = OAuthLogin.getInstance();
        oAuthLogin.init(activity,
                activity.getString(R.string.naver_client_id),
                activity.getString(R.string.naver_client_secret),
                activity.getString(R.string.app_name));
    }

    public boolean isNaverLogin() {
        // Non-null while the SDK holds a token for this app.
        return oAuthLogin.getAccessToken(activity) != null;
    }

    public void reqNaverLogin() {
        Logger2.i(TAG, "reqNaverLogin callback = " + NAVER_LOGIN_CALLBACK_NM);

        final JsCallback jsCallback = new JsCallback(NAVER_LOGIN_CALLBACK_NM);
        final OAuthLoginHandler handler = new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                // The handler only receives a success flag, so the token is read back from the SDK
                // after success.
                if (success) {
                    jsCallback.success(oAuthLogin.getAccessToken(activity));
                } else {
                    jsCallback.fail(JsCallback.CODE_ERROR, oAuthLogin.getLastErrorDesc(activity));
                }
            }
        };

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Started on the UI thread because it opens the login activity.
                oAuthLogin.startOauthLoginActivity(activity, handler);
            }
        });
    }

    public void reqNaverLogout() {
        // Drops the stored token, after which isNaverLogin reports false.
        oAuthLogin.logout(activity);
    }
}
