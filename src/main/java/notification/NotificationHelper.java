/*
 * Turns a push arrival intent into a posted notification, and later turns its tap back into app
 * navigation. post() reads the JSON extra, checks the push switch, parses the message with
 * Message, derives a notification id, makes sure the channel exists and posts. Its content intent,
 * and for the popup its full-screen intent, carry the JSON, push type and id as extras to
 * NotificationOpenActivity or PushPopupActivity, which pass them back into open(). open() cancels
 * the notification, sets the page variables and then either launches the app or resumes the web
 * screen already up.
 */
package notification;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

import app.push3.PushManager2;
import app.util.PushSettings;
import b4.ActivityStack;
import k4.ActivityUtils;
import kr.go.jalbenia.weatherapp.R;
import kr.go.jalbenia.weatherapp.push.PushMessageManager;
import m.client.android.library.core.view.MainActivity;

/**
 * Shows an arrived push: a notification, or on a locked or dark screen a notification whose
 * full-screen intent is the popup (PushPopupActivity).
 * <p>
 * The message is the "JSON" extra of the arrival intent: the text is aps.alert (a string, or an
 * object with title/body), else the top-level MESSAGE; the id is the message's sequence number.
 * Posting keeps the message as the last notification (storage JSON_DATA, read by the page's
 * notification-centre calls). Nothing is posted while the user has switched push off
 * (storage PUSH_ENABLED false).
 * <p>
 * A tap (NotificationOpenActivity, or the popup's view button) hands the message to the page:
 * it sets the variables the page side reads, "payload" = the message JSON, "type" = "REMOTE"
 * (or "LOCAL"), "push-type" = how it came ("UPNS", "GCM", "LOCAL") and "status" = "START" when the
 * tap starts the app or "ACTIVE" when a web screen is already up. Then it either opens the app
 * through its launcher activity (Startup), whose first web page finds "payload" in
 * BaseActivity.onPageFinished and calls PushMessageManager.callback(), or, with a web screen
 * already up, brings it to the front and calls PushMessageManager.callback() itself.
 */
public final class NotificationHelper {
    public static final String CHANNEL_ID = "PUSH_MESSAGE";

    /**
     * These extra keys are shared by the arrival intent and the pending intents that the two
     * activities read back.
     */
    static final String EXTRA_JSON = "JSON";
    static final String EXTRA_PUSH_TYPE = "PUSH_TYPE";
    static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";

    private NotificationHelper() {
    }

    /**
     * @return true when the device is locked or its screen is off, where a popup replaces the
     * plain notification
     */
    public static boolean isRestrictedScreen(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Either condition alone is enough: a lit but locked screen, or an unlocked but dark one,
        // both answer true.
        boolean locked = keyguard != null && keyguard.isKeyguardLocked();
        boolean dark = power != null && !power.isInteractive();
        return locked || dark;
    }

    public static void createNotification(Context context, Intent intent, String pushType) {
        post(context, intent, pushType, false);
    }

    public static void showNotificationPopupDialog(Context context, Intent intent, String pushType) {
        post(context, intent, pushType, true);
    }

    private static void post(Context context, Intent intent, String pushType, boolean popup) {
        // A null intent or an empty JSON extra posts nothing and stores nothing.
        String json = intent == null ? null : intent.getStringExtra(EXTRA_JSON);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        // The stored value defaults to true, so push stays on until false has been stored.
        if (!PushSettings.getBoolFromStorage("PUSH_ENABLED", context, true)) {
            return;
        }
        Message message = Message.parse(context, json);
        // The same sequence number always gives the same id, so a repeated delivery replaces the
        // earlier notification instead of adding another.
        int id = notificationId(message.key);

        // Called on every post; createChannel returns early once the channel exists.
        createChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.push_notification_icon)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.text))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(pendingActivity(context, NotificationOpenActivity.class, id, json, pushType));
        // A badge of 0, the default when nothing parses, leaves the number unset.
        if (message.badge > 0) {
            builder.setNumber(message.badge);
        }
        // The full-screen intent is added next to the content intent, so the notification can
        // still be tapped to open the message when the popup is not launched.
        if (popup) {
            builder.setFullScreenIntent(
                    pendingActivity(context, PushPopupActivity.class, id, json, pushType), true);
        }
        NotificationManagerCompat.from(context).notify(id, builder.build());
        PushManager2.getInstance().setPushJsonData(context, json);
    }

    /**
     * The tap: sets the page variables and opens the app (see the class comment).
     */
    static void open(Activity from, String json, String pushType, int notificationId) {
        // The notification is cancelled first, so it disappears even when the JSON is empty and
        // nothing else happens.
        NotificationManagerCompat.from(from).cancel(notificationId);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        Activity top = ActivityStack.getInstance().getTopActivity();
        // A top MainActivity that is finishing counts as no web screen, so the tap relaunches the
        // app instead of calling back into a screen that is going away.
        boolean webScreenUp = top instanceof MainActivity && !top.isFinishing();

        // The variables are set before either branch, so both the direct callback and the page
        // loaded after a launch read them.
        ActivityUtils.setVariable("payload", json);
        // Any push type other than "LOCAL", null included, counts as REMOTE.
        ActivityUtils.setVariable("type", "LOCAL".equals(pushType) ? "LOCAL" : "REMOTE");
        ActivityUtils.setVariable("push-type", pushType == null ? "" : pushType);
        ActivityUtils.setVariable("status", webScreenUp ? "ACTIVE" : "START");

        Intent launch = from.getPackageManager().getLaunchIntentForPackage(from.getPackageName());
        if (webScreenUp) {
            // A tap's activity joins the app's task, which comes to the front with it; the popup
            // has a task of its own, so the app's is brought forward as the launcher would.
            if (from.getTaskId() != top.getTaskId() && launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                from.startActivity(launch);
            }
            // Called whether or not the app's task had to be brought forward.
            PushMessageManager.callback();
        } else if (launch != null) {
            // CLEAR_TOP removes any activities above the launcher activity in its task, and
            // payload and push-type also travel as extras. When there is no launch intent, nothing
            // opens.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launch.putExtra("payload", json);
            launch.putExtra("push-type", pushType);
            from.startActivity(launch);
        }
    }

    private static PendingIntent pendingActivity(Context context, Class<? extends Activity> target,
                                                 int id, String json, String pushType) {
        Intent open = new Intent(context, target);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra(EXTRA_JSON, json);
        open.putExtra(EXTRA_PUSH_TYPE, pushType);
        open.putExtra(EXTRA_NOTIFICATION_ID, id);
        // The request code is the notification id, so different messages get separate
        // PendingIntents, and FLAG_UPDATE_CURRENT gives a repeated id the newer extras.
        // FLAG_IMMUTABLE is added only from API 23, where it exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, id, open, flags);
    }

    private static void createChannel(Context context) {
        // Notification channels exist only from API 26; below that, the builder's channel id is
        // not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so its name and description are set only when it
        // is first created.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.push_message_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.push_message_channel_description));
        channel.enableVibration(true);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    private static int notificationId(String key) {
        if (TextUtils.isEmpty(key)) {
            // Without a key, the id comes from the clock, so each keyless push gets its own
            // notification. The 0x7fffffff mask clears the sign bit to keep ids non-negative; a
            // hash of -5 (0xFFFFFFFB) becomes 2147483643.
            return (int) (System.currentTimeMillis() & 0x7fffffff);
        }
        return key.hashCode() & 0x7fffffff;
    }

    /** What a push shows. */
    static final class Message {
        final String title;
        final String text;
        final String key;
        final int badge;

        private Message(String title, String text, String key, int badge) {
            this.title = title;
            this.text = text;
            this.key = key;
            this.badge = badge;
        }

        /**
         * For example, {"aps":{"alert":"Rain"},"mps":{"seqno":"17"}} gives the app name as title,
         * "Rain" as text, "17" as key and a badge of 0.
         */
        static Message parse(Context context, String json) {
            String appName = context.getString(R.string.app_name);
            try {
                JSONObject root = new JSONObject(json);
                JSONObject aps = root.optJSONObject("aps");
                JSONObject mps = root.optJSONObject("mps");
                String title = appName;
                String text = "";
                int badge = 0;
                if (aps != null) {
                    JSONObject alert = aps.optJSONObject("alert");
                    if (alert != null) {
                        title = alert.optString("title", appName);
                        text = alert.optString("body", "");
                    } else {
                        text = aps.optString("alert", "");
                    }
                    // The badge is read as a string and then parsed, so both "3" and 3 work, and
                    // anything that is not a number becomes 0.
                    badge = parseInt(aps.optString("badge", "0"));
                }
                if (TextUtils.isEmpty(text)) {
                    // Falls back to the top-level MESSAGE, and then to lowercase message.
                    text = root.optString("MESSAGE", root.optString("message", ""));
                }
                if (badge == 0) {
                    badge = parseInt(root.optString("BADGENO", "0"));
                }
                String key = mps != null ? mps.optString("seqno", "") : "";
                if (TextUtils.isEmpty(key)) {
                    // Without mps.seqno, the key comes from SEQNO and then from messageUID.
                    key = root.optString("SEQNO", root.optString("messageUID", ""));
                }
                // An empty alert title, such as "", falls back to the app name.
                return new Message(TextUtils.isEmpty(title) ? appName : title, text, key, badge);
            } catch (Exception e) {
                // JSON that does not parse is shown as raw text under the app name, with an empty
                // key, which gives it a clock-based id.
                return new Message(appName, json, "", 0);
            }
        }

        private static int parseInt(String value) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
