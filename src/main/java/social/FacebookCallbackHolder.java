/*
 * Runs Facebook login with the public_profile permission and relays the outcome to the page
 * callback named at request time. It passes the access token on success, or a cancel or error code
 * otherwise. The static callbackManager is shared with the activity, which must forward activity
 * results to it for any of these callbacks to run.
 */
package social;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import k4.Logger2;

import login.JsCallback;

/**
 * Facebook login. BaseActivity feeds activity results to callbackManager, which answers the
 * callback registered here; the page hears of it under FACEBOOK_LOGIN_CALLBACK_NM.
 */
public class FacebookCallbackHolder {
    private static final String TAG = "FacebookCallbackHolder";

    /**
     * Created lazily on the first login and null until then.
     */
    public static CallbackManager callbackManager;
    public static String FACEBOOK_LOGIN_CALLBACK_NM;

    private final Activity activity;

    public FacebookCallbackHolder(Activity activity) {
        this.activity = activity;
    }

    public boolean isFacebookLogin() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void reqFacebookLogin() {
        Logger2.i(TAG, "reqFacebookLogin callback = " + FACEBOOK_LOGIN_CALLBACK_NM);

        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        // The callback name is captured now, so a later change to FACEBOOK_LOGIN_CALLBACK_NM does
        // not redirect this login's answer.
        final JsCallback jsCallback = new JsCallback(FACEBOOK_LOGIN_CALLBACK_NM);
        // Registered before the login screen starts, so the result always finds a callback.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                jsCallback.success(result.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                jsCallback.fail(JsCallback.CODE_CANCELED, "login canceled");
            }

            @Override
            public void onError(FacebookException error) {
                jsCallback.fail(JsCallback.CODE_ERROR, error.getMessage());
            }
        });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
            }
        });
    }

    public void reqFacebookLogout() {
        // Clears the current access token, so isFacebookLogin then returns false.
        LoginManager.getInstance().logOut();
    }
}
