/*
 * Receives the FCM token requested by ChangeTokenTask. When the token is not empty, it stores the
 * token under "GCM_PSID", builds a PushRegistInfo from the task's cuid and cname plus values from
 * PushManager.config, and broadcasts it with the ".GCM_REG_SERVICE_AND_USER_FOR_CHANGE" bundle. It
 * reads the context, cuid and cname fields of the task that created it, and PushManager.config
 * must be set before onCompleted runs.
 */
package app.push3;

import android.content.Intent;
import android.text.TextUtils;

import app.callback.CompletionCallback;
import app.push.RequestSender;
import app.util.PushSettings;
import app.common.DebugLog;
import app.common.PushLog;
import app.common.PushRegistInfo;

class ChangeTokenCallback implements CompletionCallback {
    /**
     * The task whose context, cuid and cname supply the stored values and the registration info.
     */
    private final ChangeTokenTask task;

    ChangeTokenCallback(ChangeTokenTask task) {
        this.task = task;
    }

    @Override
    public void onCompleted(String token) {
        DebugLog.d("PushHandler", "[registerGcmServiceAndUserForChange] regId: " + token);
        // An empty token is logged, and neither stored nor broadcast.
        if (TextUtils.isEmpty(token)) {
            if (PushSettings.mIsSendLog) {
                RequestSender.getInstance(task.context)
                        .sendErrorLog(PushLog.getLog("gcm token is null"));
            }
            PushLog.e("fcm token is null");
            return;
        }
        // CUID and CNAME are saved only when the push type is "GCM"; the token below is saved for
        // every push type.
        if (PushManager.config.getPushType().equals("GCM")) {
            PushSettings.setStringToStorage("CUID", task.cuid, task.context);
            PushSettings.setStringToStorage("CNAME", task.cname, task.context);
        }

        PushSettings.setStringToStorage("GCM_PSID", token, task.context);

        PushRegistInfo registInfo = new PushRegistInfo();
        registInfo.setAppId(PushSettings.getAppId(task.context));

        // With any server policy other than "user", the registration goes out under the "GUEST"
        // cuid instead of the task's cuid, while cname is still taken from the task.
        if (PushManager.config.getServerPolicy().equals("user")) {
            registInfo.setCuid(task.cuid); // cuid
        } else {
            registInfo.setCuid("GUEST");
            PushLog.w("UnRegister GCM [ GUEST ]");
        }

        registInfo.setCname(task.cname); // cname
        registInfo.setDeviceId(PushSettings.getDeviceId(task.context)); // device Id
        registInfo.setPsid(token);
        registInfo.setPnsid("GCM");
        registInfo.setReceivertServerUrl(PushManager.config.getReceiverServerUrl());
        registInfo.setUpnsServerUrl(PushManager.config.getUpnsServerUrl());
        registInfo.setUpnsRestartInterval(PushManager.config.getUpnsRestartInterval());
        registInfo.setVersion(PushManager.config.getVersion());
        // The action is this package's name followed by ".ACTION_GCM", and the "BUNDLE" extra
        // tells the receiver this is the change flow, not first registration.
        Intent GcmMessageBrdReci = new Intent(task.context.getPackageName() + ".ACTION_GCM");
        GcmMessageBrdReci.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER_FOR_CHANGE");
        GcmMessageBrdReci.putExtra("regist_push_info", registInfo);
        PushSettings.sendBroadcast(task.context, GcmMessageBrdReci);

    }
}
