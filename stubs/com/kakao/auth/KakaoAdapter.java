// Stand-in for Kakao SDK v1's KakaoAdapter (the Kakao SDK is not served here): the app's config.
package com.kakao.auth;

public abstract class KakaoAdapter {
    public abstract IApplicationConfig getApplicationConfig();

    public abstract ISessionConfig getSessionConfig();
}
