/*
 * Hosts the app's web view on the framework's main activity and routes platform callbacks into the
 * page and into the social login SDKs. Activity results go first to the Kakao session, then to the
 * Facebook callback manager and the parent class. For the Google request code, the result is then
 * turned into a token or an error and passed to a JavaScript callback. Permission results for the
 * shared request code reach the page through JS_PermissionRegister, and each finished page load
 * checks for a stored push payload. The pause, resume, destroy and new-intent overrides only log
 * and delegate.
 */
package kr.go.jalbenia.weatherapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.kakao.auth.Session;

import k4.ActivityUtils;

import kr.go.jalbenia.weatherapp.implementation.ExtendWNInterface;
import kr.go.jalbenia.weatherapp.push.PushMessageManager;

import m.client.android.library.core.view.MainActivity;

import permission.PermissionManager;

import social.CallbackNames;
import social.FacebookCallbackHolder;
import login.JsCallback;

import debug.IntentDebugger;

public class BaseActivity extends MainActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Runs after every finished page load, not only the first. A non-empty value stored under the
     * payload key means a push message is waiting, so the push manager is called; a null or empty
     * value does nothing.
     */
    private void checkPushPayload() {
        String payload = ActivityUtils.getVariable("payload");
        if (TextUtils.isEmpty(payload) == false) {
            PushMessageManager.callback();
        }
    }

    // 구글 로그인 - google sign in
    private void handleGoogleSignInTask(Task<GoogleSignInAccount> completedTask) {
        // getResult throws ApiException when sign-in failed. The success path sends the ID token
        // and the catch path sends the status code and message, both to the same named callback,
        // so the page always gets exactly one answer.
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            final String token = account.getIdToken();

            JsCallback jsCallback = new JsCallback(CallbackNames.GOOGLE_LOGIN_CALLBACK_NM);
            jsCallback.success(token);
        } catch (ApiException e) {
            JsCallback jsCallback = new JsCallback(CallbackNames.GOOGLE_LOGIN_CALLBACK_NM);
            jsCallback.fail(e.getStatusCode(), e.getMessage());
        }
    }

    /**
     * Order matters here. When the Kakao session recognizes the result, it consumes it and the
     * method returns, so Facebook, the parent class and Google never see it. Otherwise the
     * Facebook manager, if one has been registered, and the parent class receive every result
     * before the Google request code is checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //카카오톡 로그인 및 페북로그인
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, intent)) {
            return;
        }
        if (FacebookCallbackHolder.callbackManager != null) {
           FacebookCallbackHolder.callbackManager.onActivityResult(requestCode, resultCode, intent);
        }

        super.onActivityResult(requestCode, resultCode, intent);


        //구글로그인
        if (requestCode == CallbackNames.REQUEST_CODE) {
            // The result intent is converted into a sign-in task whatever the result code was, so
            // a failed sign-in surfaces as ApiException in handleGoogleSignInTask.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleGoogleSignInTask(task);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate(Bundle savedInstanceState) = " + savedInstanceState);

        IntentDebugger.debugIntent(TAG, getIntent());

        super.onCreate(savedInstanceState);

        // Fixing text zoom at 100 percent keeps page text from scaling with the system font size
        // setting.
        WebSettings webSettings = getWebView().getSettings();
        webSettings.setTextZoom(100);

    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent(Intent intent) = " + intent);

        IntentDebugger.debugIntent(TAG, intent);

        Log.e(TAG, "getIntent() = " + getIntent());

        IntentDebugger.debugIntent(TAG, getIntent());

        super.onNewIntent(intent);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        checkPushPayload();

        Log.e(TAG, "CommonLibUtil.getVariable(test_key1) = " + ActivityUtils.getVariable("test_key1"));
        Log.e(TAG, "CommonLibUtil.getVariable(test_key2) = " + ActivityUtils.getVariable("test_key2"));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    /**
     * For the shared permission code, the page hears YES when all requested permissions are held.
     * Otherwise it hears NO_DONT_ASK or NO, depending on the per_dont_ask flag kept by
     * ExtendWNInterface. The permission manager's code is checked separately, so a code equal to
     * both would trigger both branches.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == ExtendWNInterface.PERMISSION_ALL) {
            if (ExtendWNInterface.hasPermissions(this, permissions) == false) {
                if (ExtendWNInterface.per_dont_ask) {
                    Log.i("GLOBAL_LOG_TAG", "PERMISSION_PIECE = false (not don't ask)");
                    getWebView().loadUrl("javascript:JS_PermissionRegister('NO_DONT_ASK')");
                }
                else {
                    getWebView().loadUrl("javascript:JS_PermissionRegister('NO')");
                }
            }
            else {
                getWebView().loadUrl("javascript:JS_PermissionRegister('YES')");
            }
        }


        if (requestCode == PermissionManager.REQUEST_CODE) {
            PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
    }
}
