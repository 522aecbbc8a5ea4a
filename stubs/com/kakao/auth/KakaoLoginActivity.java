// Stand-in for Kakao's login screen (KakaoTalk or the Kakao account page; the Kakao SDK is not
// served here): it signs the user in at once, as the service does for a user who agrees, and
// returns an access token made now.
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class KakaoLoginActivity extends Activity {
    static final String EXTRA_AUTH_TYPE = "com.kakao.auth.AUTH_TYPE";
    static final String EXTRA_ACCESS_TOKEN = "com.kakao.auth.ACCESS_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // EXTRA_AUTH_TYPE is never read, so every auth type gets the same immediate success.
        String token = UUID.randomUUID().toString().replace("-", "");
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCESS_TOKEN, token));
        finish();
    }
}
