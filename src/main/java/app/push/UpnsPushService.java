/*
 * Maps each push operation for UPNS onto an inherited runTask call with a numeric task code,
 * passing the caller's object through. Unlike the GCM service, it asks for server config and
 * reconnect info, takes the push type from the PushManager config when unregistering, stops
 * UPNSJobService afterwards, and only logs date updates. Registration compares the stored UPNS
 * PSID with the incoming one, and the check-on test compares a stored number with one parsed from
 * DateHelper.getDate.
 */
package app.push;

import android.content.Context;

import m.client.push.library.service.UPNSJobService;

import org.json.JSONObject;

import app.push3.PushManager;
import util.DateHelper;
import app.util.PushSettings;
import mqtt.ServiceStopException;
import app.common.ConfirmMessage;
import app.common.DebugLog;
import app.common.PushRegistInfo;
import app.common.SendMessageInfo;

// UPNS push service Impl
public abstract class UpnsPushService extends PushTask {

    /**
     * Short log tag passed to every DebugLog call in this class.
     */
    private static final String tag = "f";

    @Override
    public void getServerConfig(Context context) {
        // These lookups need no request object, so null is passed along with task codes 9 and 16.
        this.runTask(context, null, 9);
    }

    @Override
    public void getReconnectInfo(Context context) {
        this.runTask(context, null, 16);
    }

    @Override
    public void unRegistService(Context context) {
        PushRegistInfo prInfo = new PushRegistInfo();
        prInfo.setAppId(PushSettings.getAppId(context));
        prInfo.setDeviceId(PushSettings.getStringFromStorage("DEVICE_ID", context));
        // The push type comes from the current PushManager config rather than a fixed name, and
        // the CUID from storage key CUID with GUEST as the default.
        prInfo.setPnsid(PushManager.getInstance().getPushConfigInfo(context).getPushType());
        prInfo.setCuid(PushSettings.getStringFromStorage("CUID", context, "GUEST"));
        prInfo.setPsid(PushSettings.getStringFromStorage("UPNS_PSID", context));
        this.runTask(context, prInfo, 3);
        DebugLog.d(tag, "[unRegistService]");
        // Runs right after task 3 is handed to runTask; a ServiceStopException is only printed, so
        // the method still returns normally.
        try {
            UPNSJobService.stop();
        } catch (ServiceStopException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registService(Context context, PushRegistInfo prInfo) {
        // Branches as in GCM registration: empty stored PSID gives code 1, an equal one gives code
        // 1 again with oldPsid set, and a different or null incoming PSID gives code 2.
        String oldPsid = PushSettings.getStringFromStorage("UPNS_PSID", context);

        if (oldPsid.equals("")) {
            this.runTask(context, prInfo, 1);
            DebugLog.d(tag, "[registService] REGISTER_PUSHSERVICE 1");
        } else if (oldPsid.equals(prInfo.getPsid())) {
            // the update date is only logged here

            int countingDate = PushSettings.getIntFromStorage("1", context, 1);

            String localUpdateDate = PushSettings.getStringFromStorage("0", context, "0");

            DateHelper dh = new DateHelper();

            // fails on a stored date that is not a number
            Integer.parseInt(localUpdateDate);
            // Default count 1 reaches getDate as -1; the parsed checkDate only feeds the log, but
            // a parse failure stops the register below.
            String original = dh.getDate((countingDate * -1), "");

            int checkDate = Integer.parseInt(original);

            DebugLog.d(tag, "[registService] localUpdateDate:" + localUpdateDate + ", chkDate:" + checkDate);

            // force register
            prInfo.setOldPsid(oldPsid);
            prInfo.setPsid(prInfo.getPsid());
            this.runTask(context, prInfo, 1);
            DebugLog.d(tag, "[registService] REGISTER_PUSHSERVICE 6");
            return;
        } else {
            // register update.
            prInfo.setOldPsid(oldPsid);
            prInfo.setPsid(prInfo.getPsid());
            this.runTask(context, prInfo, 2);
            DebugLog.d(tag, "[registService] UPDATE_PUSHSERVICE 2");
        }
    }

    @Override
    public void registServiceAndUser(Context context, PushRegistInfo prInfo) {
        this.runTask(context, prInfo, 13);
    }

    @Override
    public void checkOnService(Context context, PushRegistInfo prInfo) {

        // Key "2" with default 2, so getDate receives -2 unless a count is stored.
        int countingDate = PushSettings.getIntFromStorage("2", context, 2);

        String localUpdateDate = PushSettings.getStringFromStorage("0", context, "0");

        DateHelper dh = new DateHelper();
        int checkLocalUpdateDate = Integer.parseInt(localUpdateDate);

        String original = dh.getDate((countingDate * -1), "");
        int checkDate = Integer.parseInt(original);

        // Task 0 runs for a missing value or a stored number below checkDate, for example 3
        // against 4; equal or greater sends nothing, and a non-numeric stored value has already
        // thrown at the earlier parse.
        if ("0".equals(localUpdateDate) || (checkLocalUpdateDate < checkDate)) {
            this.runTask(context, prInfo, 0);
            DebugLog.d(tag, "[checkOnService] CHECK_ON_PUSHSERVICE 79");
        }
    }

    /**
     * Only logs; unlike the other operations it queues no task at all.
     */
    @Override
    public void updatePushServiceDate(Context context, PushRegistInfo prInfo) {
        //Not supported
        DebugLog.d(tag, "[updatePushServiceDate] Not supported UPNS.");
    }

    @Override
    public void registPushUser(Context context, PushRegistInfo prInfo) {
        this.runTask(context, prInfo, 4);
    }

    @Override
    public void unregistPushUser(Context context, PushRegistInfo prInfo) {
        this.runTask(context, prInfo, 5);
    }

    // sent_message
    @Override
    public void sendSentAck(Context context, ConfirmMessage msg) {
        this.runTask(context, msg, 6);
    }

    // read_message
    @Override
    public void sendReadAck(Context context, ConfirmMessage msg) {
        this.runTask(context, msg, 7);
    }

    // send_message
    @Override
    public void sendMessage(Context context, SendMessageInfo msg) {
        this.runTask(context, msg, 8);
    }

    // init Badge
    @Override
    public void initBadgeNo(Context context, JSONObject obj) {
        // Badge, group and app-alive calls pass their argument straight to runTask with codes 14,
        // 10, 11 and 15, without local checks.
        this.runTask(context, obj, 14);
    }

    // register GroupNotice
    @Override
    public void regGroup(Context context, String groupUid) {
        this.runTask(context, groupUid, 10);
    }

    // un reg GroupNotice
    @Override
    public void unregGroup(Context context, String groupUid) {
        this.runTask(context, groupUid, 11);
    }

    @Override
    public void reqAppAvlie(Context context, JSONObject obj) {
        this.runTask(context, obj, 15);
    }
}
