/*
 * Handles push-message broadcasts: onReceive parses the "JSON" extra, drops messages that
 * isTestPush flags or that PushMessageDb reports as already received, and records the rest before
 * branching on the intent action. The UPNS and GCM actions may reset the device badge, pass the
 * message to onReceiveAndroidNotification in the top MainActivity's web view, and post a
 * notification. The LOCAL action only posts a notification. Any exception stops processing and is
 * logged.
 */
package kr.go.jalbenia.weatherapp.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import b4.ActivityStack;

import m.client.android.library.core.view.MainActivity;

import notification.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

import app.push2.PushMessageDb;

import app.push3.PushManager2;

public class MessageArrivedReceiver extends BroadcastReceiver {

    private static final String TAG = MessageArrivedReceiver.class.getSimpleName();

    /**
     * Returns true only when "mps" holds an "ext" string that itself parses as JSON with "tp"
     * equal to "99". A missing "mps" or an unparsable "ext" throws JSONException, which is caught
     * here, so the result stays false.
     */
    private static boolean isTestPush(JSONObject jsonObject) {
        boolean isTp = false;
        try {
            JSONObject mps = jsonObject.getJSONObject("mps");
            if (mps.has("ext")) {
                String ext = mps.getString("ext");
                JSONObject extObj = new JSONObject(ext);
                isTp = TextUtils.equals(extObj.optString("tp"), "99");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "isTestPush = " + isTp);
        return isTp;
    }

    /**
     * Re-serialising through JSONObject throws JSONException for anything that is not a JSON
     * object and yields a literal that can be placed straight into script. The percent sign is
     * escaped because loadUrl percent-decodes javascript: URLs. U+2028 and U+2029 are escaped
     * because older JavaScript treats them as line breaks inside string literals.
     */
    private static String toScriptArgument(String json) throws JSONException {
        return new JSONObject(json).toString()
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(TAG, "onReceive(Context context, Intent intent) action = " + intent.getAction());

        try {
            // Missing extras, or a null or invalid "JSON" value, throw here and end in the catch
            // at the bottom, so nothing is recorded.
            String jsonStr = intent.getExtras().getString("JSON");
            JSONObject jsonObject = new JSONObject(jsonStr);

            if(isTestPush(jsonObject)) {
                return;
            }
            if(PushMessageDb.isAlreadyReceivedPush(context, jsonObject)) {
                return;
            }

            // Recording happens before the action is checked, so a non-test, non-duplicate message
            // is stored even when no branch matches or a later step throws.
            PushMessageDb.insertPushInfo(context, jsonObject);

            if (intent.getAction().equals(context.getPackageName() + ".UPNS_MESSAGE_ARRIVED")) {
                final String json = intent.getExtras().getString("JSON");
                final String scriptArg = toScriptArgument(json);
                // A missing BADGENO key reads as empty and leaves the badge unchanged.
                String badgeNoStr = new JSONObject(json).optString("BADGENO");
                // For example, "3" parses to 3 and resets the badge to "0"; "0" or a negative
                // number leaves it alone; "abc" lands in the NumberFormatException handler and is
                // ignored.
                if (!TextUtils.isEmpty(badgeNoStr)) {
                    int badgeNo = 0;
                    try {
                        badgeNo = Integer.parseInt(badgeNoStr);
                        if (badgeNo > 0) {
                            PushManager2.getInstance().setDeviceBadgeCount(context, "0");
                        }
                    } catch (NumberFormatException e) {
                        new StringBuilder().append("ACTION_UPNS_MESSAGE_ARRIVED onReceive NumberFormatException:")
                                .append(e.getMessage());
                    }
                }

                final Activity activity = ActivityStack.getInstance().getTopActivity();
                if (activity != null && activity instanceof MainActivity) {
                    // The script call is queued on the top activity's UI thread through
                    // runOnUiThread, since the web view is driven from there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)activity).getCurrentMPWebView()
                                    .loadUrl("javascript:onReceiveAndroidNotification( " + scriptArg + ")");

                        }
                    });
                }
                // Only the UPNS branch checks for a restricted screen, and on one it shows a popup
                // dialog instead of a notification.
                if (NotificationHelper.isRestrictedScreen(context)) {
                    NotificationHelper.showNotificationPopupDialog(context, intent, "UPNS");
                } else {
                    NotificationHelper.createNotification(context, intent, "UPNS");
                }
            }else if(intent.getAction().equals(context.getPackageName()+".GCM_MESSAGE_ARRIVED")) {
                final String json = intent.getExtras().getString("JSON");
                final String scriptArg = toScriptArgument(json);
                // GCM payloads carry the badge inside the nested "aps" object. If "aps" is absent,
                // getJSONObject throws, so neither the web view call nor the notification is
                // reached.
                String badgeNoStr = new JSONObject(json).getJSONObject("aps").optString("badge");
                if(!TextUtils.isEmpty(badgeNoStr)) {
                    int badgeNo = 0;
                    try {
                        badgeNo = Integer.parseInt(badgeNoStr);
                        if (badgeNo > 0) {
                            PushManager2.getInstance().setDeviceBadgeCount(context, "0");
                        }
                    } catch (NumberFormatException e) {
                        new StringBuilder().append("ACTION_GCM_MESSAGE_ARRIVED onReceive NumberFormatException:")
                                .append(e.getMessage());
                    }
                }

                final Activity activity = ActivityStack.getInstance().getTopActivity();
                if (activity != null && activity instanceof MainActivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)activity).getCurrentMPWebView()
                                    .loadUrl("javascript:onReceiveAndroidNotification( " + scriptArg + ")");

                        }
                    });
                }
                NotificationHelper.createNotification(context, intent, "GCM");
            }else if(intent.getAction().equals(context.getPackageName()+".LOCAL_MESSAGE_ARRIVED")) {
                // Local messages skip badge handling and the web view call.
                NotificationHelper.createNotification(context, intent, "LOCAL");
            }

        }catch(Exception e) {
            // Catching Exception stops any failure in the steps above from propagating out of
            // onReceive.
            Log.e(TAG, "onReceive Exception:" + e.getMessage(), e);
        }
    }
}
