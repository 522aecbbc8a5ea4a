/*
 * Runs in the background to obtain an FCM token for registration. It checks the network,
 * initializes FirebaseApp, and, when isRefreshTokenRegist holds and a token is already stored,
 * deletes the current FCM token. It then requests a token, which is delivered to a
 * RegisterTokenCallback reading this task's fields.
 */
package app.push3;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.push.RequestSender;
import app.util.PushSettings;
import app.common.DebugLog;
import app.common.PushLog;

class RegisterTokenTask extends AsyncTask < Void, Void, String >
{
	final PushManager manager;
    final Context context;
    final String cuid;
    final String cname;

    RegisterTokenTask( PushManager manager, Context context, String cuid, String cname ) {
    	this.manager = manager;
        this.context = context;
        this.cuid = cuid;
        this.cname = cname;
    }

    @Override
    protected String doInBackground(Void ... params) {
        try {
            if (PushSettings.checkNetwork(context) == false) {
                    PushLog.e("Network is Not Support");
                    return null;
            }

            DebugLog.d("PushHandler", "Firebase App Init");
            // FirebaseMessaging is used only after this call, since it depends on the default
            // Firebase app being initialized.
            FirebaseApp.initializeApp(context);

            if (PushSettings.isRefreshTokenRegist(context)) {
                PushLog.i("delete fcm token");
                String oldtoken = PushSettings.getStringFromStorage("GCM_PSID", context, "");
                // The delete runs only when a token was stored before; the stored value is not
                // cleared here and is overwritten when the callback receives the new token.
                if (!TextUtils.isEmpty(oldtoken)) {
                    PushLog.i("old token : " + oldtoken);
                    FirebaseMessaging.getInstance().deleteToken();
                }
            }
            DebugLog.d("PushHandler", "Firebase App Init end ");
            // The token comes back through the callback, so doInBackground returns null on every
            // path.
            PushSettings.getFcmToken(context, new RegisterTokenCallback(this));
        } catch (Exception e) {
                e.printStackTrace();
                if (PushSettings.mIsSendLog) {
                        RequestSender.getInstance(context).sendErrorLog(PushLog.getTraceLog(e));
                }
                PushSettings.showFailAcquireToken(context);
        }

        return null;
    }
}
