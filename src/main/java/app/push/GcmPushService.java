/*
 * Maps each push operation for GCM onto an inherited runTask call with a numeric task code,
 * passing the caller's object through unchanged. Before registering, the stored GCM PSID is
 * compared with the incoming one to choose between a first register, a forced re-register and an
 * update. The check-on and date-update paths compare a stored number with a value parsed from
 * DateHelper.getDate to decide which task, if any, is sent. Server config and reconnect lookups do
 * nothing for this service.
 */
package app.push;

import android.content.Context;

import org.json.JSONObject;

import util.DateHelper;
import app.util.PushSettings;
import app.common.ConfirmMessage;
import app.common.DebugLog;
import app.common.PushRegistInfo;
import app.common.SendMessageInfo;

// GCM push service Impl
public abstract class GcmPushService extends PushTask {

    /**
     * Short log tag passed to every DebugLog call in this class.
     */
    private static final String tag = "a";

    @Override
    public void getServerConfig(Context context) {
        // no-op
    }

    @Override
    public void getReconnectInfo(Context context) {
        // no-op
    }

    @Override
    public void unRegistService(Context context) {
        // Builds the unregister request from stored values rather than a caller's object: device
        // id and GCM PSID from storage, CUID from getCUID with GUEST as the fallback argument, and
        // pnsid fixed to GCM, then sends it as task 3.
        PushRegistInfo prInfo = new PushRegistInfo();
        prInfo.setAppId(PushSettings.getAppId(context));
        prInfo.setDeviceId(PushSettings.getStringFromStorage("DEVICE_ID", context));
        prInfo.setPnsid("GCM");
        prInfo.setCuid(PushSettings.getCUID(context, "GUEST", "GCM"));
        prInfo.setPsid(PushSettings.getStringFromStorage("GCM_PSID", context));
        this.runTask(context, prInfo, 3);
    }

    @Override
    public void registService(Context context, PushRegistInfo prInfo) {
        // The stored PSID picks the branch: empty means first registration, equal to the incoming
        // PSID means a repeat, anything else means it changed; a null incoming PSID makes equals
        // return false, so it lands in the update branch.
        String oldPsid = PushSettings.getStringFromStorage("GCM_PSID", context);

        if (oldPsid.equals("")) {
            this.runTask(context, prInfo, 1);
            DebugLog.d(tag, "[registService] REGISTER_PUSHSERVICE 1");
        } else if (oldPsid.equals(prInfo.getPsid())) {
            // the update date is only logged here

            DateHelper dh = new DateHelper();

            // Count from key "1" with default 1 is negated before reaching getDate, so with
            // nothing stored getDate receives -1.
            int countingDate = PushSettings.getIntFromStorage("1", context, 1);

            String localUpdateDate = PushSettings.getStringFromStorage("0", context, "0");

            // fails on a stored date that is not a number
            Integer.parseInt(localUpdateDate);
            String original = dh.getDate((countingDate * -1), "");

            // Throws NumberFormatException if getDate returns a non-numeric string, and the
            // re-register below then never runs; otherwise checkDate only feeds the log line.
            int checkDate = Integer.parseInt(original);

            DebugLog.d(tag, "[registService] localUpdateDate:" + localUpdateDate + ", chkDate:" + checkDate);

            // force register
            prInfo.setOldPsid(oldPsid);
            prInfo.setPsid(prInfo.getPsid());
            // Same task code 1 as a first registration, but prInfo now carries the stored PSID as
            // its old PSID.
            this.runTask(context, prInfo, 1);
            DebugLog.d(tag, "[registService] REGISTER_PUSHSERVICE 6");
            return;
        } else {
            // register update.
            prInfo.setOldPsid(oldPsid);
            prInfo.setPsid(prInfo.getPsid());
            // Task 2 is sent only when the stored and incoming PSIDs differ, with the stored one
            // travelling as oldPsid.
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
        // Reads key "2" with default 2, unlike the key "1" used by registService and
        // updatePushServiceDate, so getDate receives -2 when nothing is stored.
        int countingDate = PushSettings.getIntFromStorage("2", context, 2);

        String localUpdateDate = PushSettings.getStringFromStorage("0", context, "0");

        DateHelper dh = new DateHelper();
        // Parsed before the test, so a non-numeric stored value throws even though the "0" check
        // alone would not need it.
        int checkLocalUpdateDate = Integer.parseInt(localUpdateDate);

        String original = dh.getDate((countingDate * -1), "");
        int checkDate = Integer.parseInt(original);

        // Task 0 runs when nothing was stored (the default "0") or the stored number is below
        // checkDate; for example, stored 5 against 7 sends it, while 7 against 7 sends nothing.
        if ("0".equals(localUpdateDate) || (checkLocalUpdateDate < checkDate)) {
            this.runTask(context, prInfo, 0);
            DebugLog.d(tag, "#### registService ~~! CHECK_ON_PUSHSERVICE");
        }
    }

    @Override
    public void updatePushServiceDate(Context context, PushRegistInfo prInfo) {
        DebugLog.d(tag, "##### upPushServiceDate call");

        DateHelper dh = new DateHelper();
        int countingDate = PushSettings.getIntFromStorage("1", context, 1);

        String localUpdateDate = PushSettings.getStringFromStorage("0", context, "0");

        int checkLocalUpdateDate = Integer.parseInt(localUpdateDate);

        String original = dh.getDate((countingDate * -1), "");
        int checkDate = Integer.parseInt(original);
        DebugLog.d(tag, "######### checkLocalUpdateDate:" + localUpdateDate + " ::: checkDate:" + checkDate);

        // Same test as checkOnService but with the count from key "1", and here the up-to-date
        // case still sends task 1 instead of doing nothing.
        if ("0".equals(localUpdateDate) || (checkLocalUpdateDate < checkDate)) {
            this.runTask(context, prInfo, 0);
        } else {
            this.runTask(context, prInfo, 1);
        }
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
        // Sent and read acknowledgements both take a ConfirmMessage and differ only in task code,
        // 6 versus 7.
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

    @Override
    // init Badge
    public void initBadgeNo(Context context, JSONObject obj) {
        // Badge, group and app-alive calls hand their argument straight to runTask with no local
        // checks.
        this.runTask(context, obj, 14);
    }

    @Override
    // register group
    public void regGroup(Context context, String groupUid) {
        this.runTask(context, groupUid, 10);
    }

    @Override
    // unregister group
    public void unregGroup(Context context, String groupUid) {
        this.runTask(context, groupUid, 11);
    }

    @Override
    public void reqAppAvlie(Context context, JSONObject obj) {
        this.runTask(context, obj, 15);
    }

}
