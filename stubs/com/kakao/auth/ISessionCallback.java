// Stand-in for Kakao SDK v1's ISessionCallback (the Kakao SDK is not served here).
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
