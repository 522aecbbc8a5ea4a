/*
 * Application subclass that keeps a static reference to itself and initializes the Kakao SDK with
 * a config adapter at startup. The adapter gets its application context from that static
 * reference, which is set in onCreate and cleared in onTerminate. The session config asks only for
 * the KAKAO_LOGIN_ALL auth type, with individual approval, no web view timer, no secure mode and
 * saved form data.
 */
package kr.go.jalbenia.weatherapp.implementation;

import android.content.Context;

import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;

import m.client.android.library.core.common.MorpheusApplication;

public class ExtendApplication extends MorpheusApplication {
    private static ExtendApplication instance;

    /**
     * Throws IllegalStateException when called before onCreate or after onTerminate, because the
     * static reference is null at those times.
     */
    public ExtendApplication getExtendApplicationContext() {
        if (instance == null)
            throw new IllegalStateException("This Application does not inherit com.kakao.GlobalApplication");
        return instance;
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;

        // instance must be assigned first, because the adapter's getApplicationContext calls the
        // getter above.
        KakaoSDK.init(new KakaoConfigAdapter());
    }

    @Override public void onTerminate() {
        super.onTerminate();
        instance = null;
    }

    /**
     * Each getter builds a new config object on every call. The context getter reads the static
     * reference at call time, not when the adapter is created.
     */
    private class KakaoConfigAdapter extends KakaoAdapter {
        @Override public IApplicationConfig getApplicationConfig() {
            return new IApplicationConfig() {
                @Override public Context getApplicationContext() {
                    return getExtendApplicationContext();
                }
            };
        }

        @Override public ISessionConfig getSessionConfig() {
            return new ISessionConfig() {
                @Override public AuthType[] getAuthTypes() {
                    return new AuthType[] { AuthType.KAKAO_LOGIN_ALL };
                }

                @Override public boolean isUsingWebviewTimer() {
                    return false;
                }

                @Override public boolean isSecureMode() {
                    return false;
                }

                @Override public ApprovalType getApprovalType() {
                    return ApprovalType.INDIVIDUAL;
                }

                @Override public boolean isSaveFormData() {
                    return true;
                }
            };
        }
    }
}
