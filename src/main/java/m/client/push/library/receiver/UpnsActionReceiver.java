/*
 * Carries out push requests against the UPNS backend, choosing the operation from the "BUNDLE"
 * string extra and reading the matching serialized request object from a second extra. Most
 * operations run through an anonymous UpnsPushService. Its taskCompleted callback broadcasts
 * packageName + ".ACTION_COMPLETED" with API_TYPE "UPNS", a BUNDLE name without the "UPNS_"
 * prefix, and the result map as text. Subscribe, a status-"1" receive confirmation and the screen
 * wake-up go straight to UPNSJobService instead. The push config is initialised on every broadcast
 * before any request runs, and any exception in the dispatch is logged and swallowed.
 */
package m.client.push.library.receiver;

import app.push.PushTask;
import app.push.UpnsPushService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.util.PushSettings;

import java.util.Map;

import m.client.push.library.service.UPNSJobService;

import org.json.JSONException;
import org.json.JSONObject;

import app.push3.PushManager;

import app.common.ConfirmMessage;
import app.common.DebugLog;
import app.common.PushLog;
import app.common.PushRegistInfo;
import app.common.SendMessageInfo;

public class UpnsActionReceiver extends BroadcastReceiver {

    /**
     * Overwritten at the start of each onReceive; the anonymous callbacks reach it through
     * UpnsActionReceiver.this to build and send their completion broadcasts.
     */
    private Context context;
    private static final String logTag = UpnsActionReceiver.class.getSimpleName();

    public UpnsActionReceiver(){
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        try {
            // Loads the push configuration before anything else, so the service calls below run
            // with it in place.
            PushManager.getInstance().initPushConfigInfo(context);
            String bundle = intent.getStringExtra("BUNDLE");
            // A broadcast without a BUNDLE extra is treated as a subscribe request rather than
            // being ignored.
            if(bundle == null) {
                PushLog.i("[UpnsActionReceiver] Empty Bundle !!");
                UPNSJobService.getInstance().actionSubscribe(context);
                return;
            }
            PushLog.v(intent.getStringExtra("LOCAL_BROADCAST"));
            PushLog.i(intent.getAction().toString());
            PushLog.i(intent.getExtras().toString());
            // A mismatched action is only logged; processing continues with the BUNDLE value
            // anyway.
            if(!intent.getAction().equals(context.getPackageName() + ".ACTION_UPNS")) {
                PushLog.i("[UpnsActionReceiver] Not Support Action : " + context.getPackageName() + ".ACTION_UPNS");
            }
            if(bundle.equals(".UPNS_IS_REGISTERED_SERVICE")) {
                // The check-on result is logged at warn level and then broadcast back as
                // ".IS_REGISTERED_SERVICE".
                final PushRegistInfo info = (PushRegistInfo)intent.getSerializableExtra("upns_checkon_info");

                new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        PushLog.w(result.toString());
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        intent.putExtra("BUNDLE", ".IS_REGISTERED_SERVICE");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.checkOnService(context, info);
            }
            else if(bundle.equals(".UPNS_REG_PUSHSERVICE")) {
                // The same "regist_push_info" extra supplies the PushRegistInfo for the
                // service-and-user, user and user-unregistration branches below. For example,
                // ".UPNS_REG_PUSHSERVICE" calls registService and replies with BUNDLE
                // ".REG_PUSHSERVICE".
                final PushRegistInfo info = (PushRegistInfo)intent.getSerializableExtra("regist_push_info");

                new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_REG_PUSHSERVICE task Completed! taskNo: " + result.toString());
                        intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }

                }.registService(context, info);
            }
            else if(bundle.equals(".UPNS_UNREG_PUSHSERVICE")) {

                // Unregistering the service takes no request object; only the context is passed.
                PushTask task = new UpnsPushService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: " + result.toString());
                        intent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                };
                task.unRegistService(context);
            }
            else if(bundle.equals(".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE")) {

                // The "_FOR_CHANGE" variant unregisters without any completion broadcast and only
                // logs the result.
                PushTask task = new UpnsPushService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: " + result.toString());
                    }

                };
                task.unRegistService(context);
            }
            else if(bundle.equals(".UPNS_REG_SERVICE_AND_USER")) {
                // Registers the service and the user in one call and replies with
                // ".REG_SERVICE_AND_USER".
                final PushRegistInfo info = (PushRegistInfo)intent.getSerializableExtra("regist_push_info");
                new UpnsPushService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: " + result.toString());
                        intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }

                }.registServiceAndUser(context, info);
            }
            else if(bundle.equals(".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE")) {
                // Makes the same call as the branch above. Only the reply BUNDLE differs
                // (".REG_SERVICE_AND_USER_FOR_CHANGE"), so a listener can tell the two requests
                // apart.
                final PushRegistInfo info = (PushRegistInfo)intent.getSerializableExtra("regist_push_info");
                new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: " + result.toString());
                        intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }

                }.registServiceAndUser(context, info);
            }
            else if(bundle.equals(".UPNS_REG_USER")) {
                // User registration replies with ".REG_USER"; its log line does not include the
                // result.
                final PushRegistInfo info = (PushRegistInfo)intent.getSerializableExtra("regist_push_info");

                new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_REG_USER task Completed! package Name: ");
                        intent.putExtra("BUNDLE", ".REG_USER");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }

                }.registPushUser(context, info);
            }
            else if(bundle.equals(".UPNS_UNREG_USER")) {
                // User unregistration replies with ".UNREG_USER".
                final PushRegistInfo info = (PushRegistInfo)intent.getSerializableExtra("regist_push_info");

                new UpnsPushService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_UNREG_USER task Completed! taskNo: " + result.toString());
                        intent.putExtra("BUNDLE", ".UNREG_USER");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.unregistPushUser(context, info);
            }
            else if(bundle.equals(".UPNS_SEND_MESSAGE")) {
                // "send_msg_info" must hold a SendMessageInfo; any other type makes the cast
                // throw, and the outer catch logs it with no reply sent.
                final SendMessageInfo info = (SendMessageInfo)intent.getSerializableExtra("send_msg_info");

                new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_SEND_MESSAGE task Completed! taskNo: " + result.toString());
                        intent.putExtra("BUNDLE", ".SEND_MESSAGE");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }

                }.sendMessage(context, info);
            }
            else if(bundle.equals(".UPNS_READ_CONFIRM")) {
                // Read confirmation uses "read_msg_info", while receive confirmation below uses
                // "receive_msg_info"; both carry a ConfirmMessage.
                final ConfirmMessage info = (ConfirmMessage)intent.getSerializableExtra("read_msg_info");

                new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
                        intent.putExtra("BUNDLE", ".READ_CONFIRM");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }

                }.sendReadAck(context, info);
            }
            else if(bundle.equals(".UPNS_RECEIVE_CONFIRM")) {
                final ConfirmMessage info = (ConfirmMessage)intent.getSerializableExtra("receive_msg_info");
                // A status of "1" is acknowledged through UPNSJobService using the message's
                // unique key, with no completion broadcast. Any other status, including null, goes
                // through sendSentAck and replies with ".RECEIVE_CONFIRM".
                if("1".equals(info.getStatus())) {
                    UPNSJobService.getInstance().actionPubAck(this.context, info.getMsgUniqueKey());
                    return;
                }
                new UpnsPushService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_UPNS_RECEIVE_CONFIRM task Completed! taskNo: " + result.toString());
                        intent.putExtra("BUNDLE", ".RECEIVE_CONFIRM");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.sendSentAck(context, info);
            }

            else if(bundle.equals(".UPNS_REG_GROUP")) {
                // Group membership is passed on as the raw "group_info" string without parsing;
                // the reply BUNDLE is ".REG_GROUP".
                final String info = intent.getStringExtra("group_info");

                new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
                        intent.putExtra("BUNDLE", ".REG_GROUP");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }

                }.regGroup(context, info);
            }

            else if(bundle.equals(".UPNS_UNREG_GROUP")) {
                // Takes the same raw "group_info" string as group registration and replies with
                // ".UNREG_GROUP".
                final String info = intent.getStringExtra("group_info");

                new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
                        intent.putExtra("BUNDLE", ".UNREG_GROUP");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }

                }.unregGroup(context, info);
            }

            else if(bundle.equals(".UPNS_SUBSCRIBE")) {

                // Clears the stop flag before subscribing, so the early returns on UPNS_STOP in
                // ServiceHandleReceiver no longer apply.
                PushSettings.setBoolToStorage("UPNS_STOP", false, context);
                UPNSJobService.getInstance().actionSubscribe(this.context);
            }
            else if (bundle.equals(".UPNS_INITBADGENO")) {
                // If badge_info is not valid JSON, the error is printed, jsonObj stays null, and
                // initBadgeNo is still called with that null.
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(intent.getStringExtra("badge_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new UpnsPushService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(logTag, "[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! result.toString(): " + result.toString());
                        intent.putExtra("BUNDLE", ".INITBADGENO");
                        intent.putExtra("RESULT", result.toString());
                        PushSettings.sendBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.initBadgeNo(context, jsonObj);
            }
            else if (bundle.equals(".UPNS_APPALIVE")) {
                JSONObject jsonObj = null;
                try {
                    // Parsed the same way as badge_info, so invalid JSON leaves jsonObj null while
                    // reqAppAvlie is still called.
                    jsonObj = new JSONObject(intent.getStringExtra("app_alive_info"));
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                new UpnsPushService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        PushLog.d("[UpnsActionReceiver] ACTION_UPNS_APPALIVE task Completed! taskNo: " + result.toString());
                        // Instead of a completion broadcast, the app-alive callback records the
                        // update under "UPNS_APPALIVE_UPDATE".
                        PushSettings.setAppAliveUpdate(context, "UPNS_APPALIVE_UPDATE");
                    }
                }.reqAppAvlie(context, jsonObj);
            }
            else if(bundle.equals(".ALARM_ON")) {
                // Takes the screen lock only when the service reports the screen as off; a screen
                // that is already on is left alone.
                if(!UPNSJobService.getInstance().getIsScreenOn()) {
                    UPNSJobService.getInstance().setScreenLock(true, context);
                    PushLog.i("SCREEN ON");
                }
                // Release the screen lock again after one second
                Handler handler = new Handler();
                // The no-argument Handler is bound to the thread running onReceive, so the release
                // runs there, and only if the service still reports the screen as on.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(UPNSJobService.getInstance().getIsScreenOn()) {
                            UPNSJobService.getInstance().setScreenLock(false, context);
                            PushLog.i("SCREEN OFF");
                        }
                    }
                }, 1000);
            }
            else {
                // Unrecognised BUNDLE values are only logged, and no reply is broadcast.
                DebugLog.d(logTag, "[UpnsActionReceiver] Not supported UPNS action!");
            }
        } catch(Exception e) {
            // Exceptions such as a missing extra or a failed cast end here and are never rethrown,
            // so the request gets no completion broadcast.
            PushLog.getTraceLog(e);
        }
    }

}
