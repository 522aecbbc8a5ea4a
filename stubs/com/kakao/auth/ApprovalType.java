// Stand-in for Kakao SDK v1's ApprovalType (the Kakao SDK is not served here).
package com.kakao.auth;

public enum ApprovalType {
    INDIVIDUAL
}
