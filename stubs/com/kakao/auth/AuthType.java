// Stand-in for Kakao SDK v1's AuthType (the Kakao SDK is not served here).
package com.kakao.auth;

public enum AuthType {
    /**
     * Only KAKAO_LOGIN_ALL exists here; the SDK also has KAKAO_TALK and KAKAO_ACCOUNT.
     */
    KAKAO_LOGIN_ALL
}
