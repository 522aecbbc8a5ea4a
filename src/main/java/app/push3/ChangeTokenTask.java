/*
 * Runs in the background to request a new FCM token for a changed user and passes the result to a
 * ChangeTokenCallback, which reads this task's fields. It loads the push config first when none is
 * set, and it stops early when there is no network.
 */
package app.push3;

import android.content.Context;
import android.os.AsyncTask;

import app.push.RequestSender;
import app.util.PushSettings;
import app.common.PushLog;

class ChangeTokenTask extends AsyncTask<Void, Void, String> {
    final PushManager manager;
    final Context context;
    final String cuid;
    final String cname;

    ChangeTokenTask(PushManager manager, Context context, String cuid,
            String cname) {
        this.manager = manager;
        this.context = context;
        this.cuid = cuid;
        this.cname = cname;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // The callback reads PushManager.config, so the config is loaded here before the token
            // request.
            if (PushManager.config == null) {
                manager.initPushConfigInfo(context);
            }
            if (PushSettings.checkNetwork(context) == false) {
                PushLog.e("Network is Not Support");
                return null;
            }
            // The token arrives through the callback, not through the return value, so
            // doInBackground returns null on every path.
            PushSettings.getFcmToken(context, new ChangeTokenCallback(this));
        } catch (Exception e) {
            // Any failure is printed, sent as an error log when mIsSendLog is on, and reported
            // through showFailAcquireToken.
            e.printStackTrace();
            if (PushSettings.mIsSendLog) {
                RequestSender.getInstance(context).sendErrorLog(PushLog.getTraceLog(e));
            }
            PushSettings.showFailAcquireToken(context);
        }
        return null;
    }
}
