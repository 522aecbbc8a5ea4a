/*
 * Opens the Kakao session and reports either the access token or a failure code to the page
 * callback named at request time. Each request adds a one-shot session callback that removes
 * itself on either outcome.
 */
package social;

import android.app.Activity;

import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.util.exception.KakaoException;

import k4.Logger2;

import login.JsCallback;

/**
 * Kakao login. The login screen answers through Session.handleActivityResult in BaseActivity,
 * which opens the session; the page hears of it under KAKAO_LOGIN_CALLBACK_NM.
 */
public class KakaoLoginHelper {
    private static final String TAG = "KakaoLoginHelper";

    public static String KAKAO_LOGIN_CALLBACK_NM;

    private final Activity activity;

    public KakaoLoginHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isKakaoLogin() {
        return Session.getCurrentSession().isOpened();
    }

    public void reqKakaoLogin() {
        Logger2.i(TAG, "reqKakaoLogin callback = " + KAKAO_LOGIN_CALLBACK_NM);

        final Session session = Session.getCurrentSession();
        // The name is captured now, so a later change to the static field does not affect this
        // answer.
        final JsCallback jsCallback = new JsCallback(KAKAO_LOGIN_CALLBACK_NM);
        session.addCallback(new ISessionCallback() {
            @Override
            public void onSessionOpened() {
                // Removing itself first keeps a later session open from answering this page
                // callback again.
                session.removeCallback(this);
                jsCallback.success(session.getAccessToken());
            }

            @Override
            public void onSessionOpenFailed(KakaoException exception) {
                session.removeCallback(this);
                // A user cancel maps to CODE_CANCELED; every other error type maps to CODE_ERROR.
                int code = exception.getErrorType() == KakaoException.ErrorType.CANCELED_OPERATION
                        ? JsCallback.CODE_CANCELED : JsCallback.CODE_ERROR;
                jsCallback.fail(code, exception.getMessage());
            }
        });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Run on the UI thread because opening the session starts a login screen.
                session.open(AuthType.KAKAO_LOGIN_ALL, activity);
            }
        });
    }

    public void reqKakaoLogout() {
        // Closing the current session makes isKakaoLogin return false.
        Session.getCurrentSession().close();
    }
}
