/*
 * Turns each request broadcast of the push engine into one GcmPushService task. It loads the push
 * configuration, reads the request name from BUNDLE, derives the matching completed name, then
 * starts the task whose input sits in that request's own extra. The service's taskCompleted sends
 * the completed broadcast, except after the app-alive request, which only marks an update in
 * PushSettings. Any exception is logged by the outer catch, and then no completed broadcast goes
 * out.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.ConfirmMessage;
import app.common.PushLog;
import app.common.PushRegistInfo;
import app.common.SendMessageInfo;
import app.push.GcmPushService;
import app.push3.PushManager;
import app.util.PushSettings;

import java.util.Map;

import org.json.JSONObject;

/**
 * The GCM twin of UpnsActionReceiver: runs each "<pkg>.ACTION_GCM" request of the push engine as
 * a GcmPushService task and broadcasts its result as "<pkg>.ACTION_COMPLETED" with API_TYPE "GCM".
 */
public class GcmActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // Runs on every broadcast, before the request is read and before any task starts.
            PushManager.getInstance().initPushConfigInfo(context);
            final String bundle = intent.getStringExtra("BUNDLE");
            PushLog.i("[GcmActionReceiver] " + bundle);
            // Without a request name nothing runs and nothing is broadcast.
            if (bundle == null) {
                return;
            }

            // ".GCM_REG_USER" is answered as ".REG_USER", as UpnsActionReceiver does for UPNS.
            final String completed = "." + bundle.substring(".GCM_".length());
            GcmPushService service = new GcmPushService() {
                @Override
                public void taskCompleted(Map<String, String> result) {
                    if (bundle.equals(".GCM_APPALIVE")) {
                        PushSettings.setAppAliveUpdate(context, "GCM_APPALIVE_UPDATE");
                        return;
                    }
                    Intent done = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                    done.putExtra("API_TYPE", "GCM");
                    done.putExtra("BUNDLE", completed);
                    // RESULT is the map's toString, such as {key=value}, or "null" for a null map.
                    done.putExtra("RESULT", String.valueOf(result));
                    PushSettings.sendBroadcast(context, done);
                }
            };

            // Each case reads its own extra key. A missing extra passes null to the service, and
            // an extra of another type throws ClassCastException, which is caught below.
            switch (bundle) {
                case ".GCM_IS_REGISTERED_SERVICE":
                    service.checkOnService(context, (PushRegistInfo) intent.getSerializableExtra("upns_checkon_info"));
                    break;
                case ".GCM_REG_PUSHSERVICE":
                    service.registService(context, (PushRegistInfo) intent.getSerializableExtra("regist_push_info"));
                    break;
                case ".GCM_REG_SERVICE_AND_USER":
                // Both variants run the same registration, but the change variant still answers as
                // .REG_SERVICE_AND_USER_FOR_CHANGE.
                case ".GCM_REG_SERVICE_AND_USER_FOR_CHANGE":
                    service.registServiceAndUser(context, (PushRegistInfo) intent.getSerializableExtra("regist_push_info"));
                    break;
                case ".GCM_REG_USER":
                    service.registPushUser(context, (PushRegistInfo) intent.getSerializableExtra("regist_push_info"));
                    break;
                case ".GCM_UNREG_USER":
                    service.unregistPushUser(context, (PushRegistInfo) intent.getSerializableExtra("regist_push_info"));
                    break;
                case ".GCM_SEND_MESSAGE":
                    service.sendMessage(context, (SendMessageInfo) intent.getSerializableExtra("send_msg_info"));
                    break;
                case ".GCM_READ_CONFIRM":
                    service.sendReadAck(context, (ConfirmMessage) intent.getSerializableExtra("read_msg_info"));
                    break;
                case ".GCM_RECEIVE_CONFIRM":
                    service.sendSentAck(context, (ConfirmMessage) intent.getSerializableExtra("receive_msg_info"));
                    break;
                case ".GCM_REG_GROUP":
                    service.regGroup(context, intent.getStringExtra("group_info"));
                    break;
                case ".GCM_UNREG_GROUP":
                    service.unregGroup(context, intent.getStringExtra("group_info"));
                    break;
                case ".GCM_INITBADGENO":
                    // Malformed JSON in badge_info throws JSONException before the task starts.
                    service.initBadgeNo(context, new JSONObject(intent.getStringExtra("badge_info")));
                    break;
                case ".GCM_APPALIVE":
                    service.reqAppAvlie(context, new JSONObject(intent.getStringExtra("app_alive_info")));
                    break;
                // An unknown request starts no task, so no completed broadcast follows.
                default:
                    PushLog.i("[GcmActionReceiver] Not supported GCM action!");
                    break;
            }
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
    }
}
