// Stand-in for the Naver Login SDK's OAuthLoginHandler (the Naver SDK is not served here): told
// whether the login succeeded.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
