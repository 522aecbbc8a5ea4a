// Stand-in for Kakao SDK v1's KakaoSDK (the Kakao SDK is not served here): init makes the
// stand-in Session on the application context the adapter gives.
package com.kakao.auth;

public final class KakaoSDK {
    private KakaoSDK() {
    }

    public static void init(KakaoAdapter adapter) {
        Session.initialize(adapter.getApplicationConfig().getApplicationContext());
    }
}
