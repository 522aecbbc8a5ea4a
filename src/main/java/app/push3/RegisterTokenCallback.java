/*
 * Receives the FCM token for first registration. When the token is not empty, it stores it under
 * "GCM_PSID", builds a PushRegistInfo from the task's cuid and cname plus PushManager.config
 * values, and broadcasts it with the ".GCM_REG_SERVICE_AND_USER" bundle. PushManager.config must
 * already be set when onCompleted runs, because RegisterTokenTask does not load it.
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

class RegisterTokenCallback implements CompletionCallback {
	private final RegisterTokenTask task;

	RegisterTokenCallback(RegisterTokenTask task) {
		this.task = task;
	}

	@Override
	public void onCompleted(String token) {
		DebugLog.d("PushHandler", "[registerGcmServiceAndUser] regId: " + token);
		// An empty token is logged, and neither stored nor broadcast.
		if (TextUtils.isEmpty(token)) {
			if (PushSettings.mIsSendLog) {
				RequestSender.getInstance(task.context).sendErrorLog(PushLog.getLog("gcm token is null"));
			}
			PushLog.e("fcm token is null");
			return;
		}

		// CUID and CNAME are saved only for the "GCM" push type, while the token is saved for
		// every type.
		if (PushManager.config.getPushType().equals("GCM")) {
			PushSettings.setStringToStorage("CUID", task.cuid, task.context);
			PushSettings.setStringToStorage("CNAME", task.cname, task.context);
		}
		PushSettings.setStringToStorage("GCM_PSID", token , task.context);

        PushRegistInfo registInfo = new PushRegistInfo();
        registInfo.setAppId(PushSettings.getAppId(task.context));
        // Unlike the change flow, the server policy is not checked here, so the task's cuid is
        // always sent and never replaced by "GUEST".
        registInfo.setCuid(task.cuid); // cuid
        registInfo.setCname(task.cname); // cname
        registInfo.setDeviceId(PushSettings.getDeviceId(task.context)); // device Id
        registInfo.setPsid(token);
        registInfo.setPnsid("GCM");
        registInfo.setReceivertServerUrl(PushManager.config.getReceiverServerUrl());
        registInfo.setUpnsServerUrl(PushManager.config.getUpnsServerUrl());
        registInfo.setUpnsRestartInterval(PushManager.config.getUpnsRestartInterval());
        registInfo.setVersion(PushManager.config.getVersion());

        Intent GcmMessageBrdReci = new Intent(task.context.getPackageName() + ".ACTION_GCM");
        GcmMessageBrdReci.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER");
        GcmMessageBrdReci.putExtra("regist_push_info",registInfo);
        PushSettings.sendBroadcast(task.context, GcmMessageBrdReci);
	}
}
