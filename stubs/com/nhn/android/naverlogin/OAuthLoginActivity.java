// Stand-in for the Naver Login SDK's login screen (the Naver SDK is not served here): it signs the
// user in at once, as the service does for a user who agrees, with an access token made now.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class OAuthLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The login ends with no screen and no network call.
        OAuthLogin.getInstance().onLoginFinished(getApplicationContext(), UUID.randomUUID().toString().replace("-", ""));
        finish();
    }
}
