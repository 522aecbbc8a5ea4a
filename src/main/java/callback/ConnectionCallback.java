/*
 * Handles the push MQTT client's callbacks: it logs connects, asks for a reconnect when the link
 * drops, and turns every arrived message into an app broadcast. The MqttConnection is supplied
 * through setConnection and read once per message. In manual-confirm mode the connection holds the
 * message for acknowledgement, the broadcast is sent, and then the confirm goes out, in that
 * order. Errors stay inside each callback and are only logged.
 */
package callback;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import app.crypto.AesDecryptor;
import app.push3.PushManager2;
import app.util.PushSettings;
import logging.LogConfig;
import m.client.push.library.service.UPNSJobService;
import mqtt.MqttConnection;

/**
 * What the push connection does with the broker's events.
 * <p>
 * A message on the device's topic (its PSID) is a UTF-8 JSON push:
 * {"aps":{"alert","badge",...}, "mps":{"seqno","senddate","ext","messageuniquekey",...},
 * "BADGENO", ...}. It is handed to the app's receivers as the broadcast
 * {@code <package>.UPNS_MESSAGE_ARRIVED} with extras "JSON" (the message) and "PSID" (the topic).
 * On the way, a message whose mps.enc is "PVK" has aps.alert and mps.ext decrypted with the PSID
 * as key (they stay objects/strings in place), and a missing top-level BADGENO is taken from
 * aps.badge ("0" without one), since the receiver reads the UPNS badge there.
 * <p>
 * With manual receive confirm the message is held unacknowledged under its unique key
 * (MESSAGEID, else mps.messageuniquekey) and, once handed over, confirmed through
 * PushManager2.upnsMessageReceiveConfirm, which comes back as pubAck(key). A message that is not
 * JSON can never be handled and is acknowledged at once.
 * <p>
 * A lost connection is reconnected through UPNSJobService's reconnect schedule.
 */
public class ConnectionCallback implements MqttCallbackExtended {
    private static final String TAG = "ConnectionCallback";

    /**
     * The application context when there is one, otherwise the context given.
     */
    private final Context context;
    /**
     * Volatile because it is set from one thread and read on the MQTT client's thread.
     */
    private volatile MqttConnection connection;

    public ConnectionCallback(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /** Called by MqttConnection.setCallback. */
    public void setConnection(MqttConnection connection) {
        this.connection = connection;
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        LogConfig.i(TAG, "[UPNSCallback] connected to " + serverURI);
    }

    @Override
    public void connectionLost(Throwable cause) {
        LogConfig.w(TAG, "[UPNSCallback] connectionLost: " + cause);
        try {
            // A failure to schedule is only logged; nothing else retries from here.
            UPNSJobService.getInstance().scheduleReconnect(context);
        } catch (RuntimeException e) {
            LogConfig.e(TAG, "[UPNSCallback] reconnect not scheduled", e);
        }
    }

    /**
     * Runs on the MQTT client's thread; it must not throw, or the client drops the connection.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Read once, so a concurrent setConnection cannot change the connection partway through
        // one message.
        MqttConnection conn = connection;
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        LogConfig.d(TAG, "[UPNSCallback] message on " + topic + ": " + payload);
        JSONObject json;
        try {
            json = new JSONObject(payload);
        } catch (JSONException e) {
            LogConfig.w(TAG, "[UPNSCallback] not a JSON message, dropped: " + payload);
            // Only manual mode needs an explicit acknowledgement; otherwise the message is simply
            // dropped.
            if (conn != null && conn.isManualReceiveConfirm()) {
                // Built from the MQTT message id, for example id 12 gives "mqtt-12".
                String key = "mqtt-" + message.getId();
                conn.holdForAck(key, message);
                try {
                    conn.pubAck(key);
                } catch (RuntimeException ackFailed) {
                    LogConfig.w(TAG, "[UPNSCallback] ack failed: " + ackFailed);
                }
            }
            return;
        }
        try {
            // Changes json in place, so the broadcast carries the decrypted text.
            decrypt(json, topic);
            if (!json.has("BADGENO")) {
                JSONObject aps = json.optJSONObject("aps");
                // Example: aps {"badge":3} gives BADGENO "3"; no aps, or aps without badge, gives
                // "0".
                json.put("BADGENO", aps == null ? "0" : aps.optString("badge", "0"));
            }
            // Computed in both modes but used only when manual.
            String key = uniqueKey(json, message);
            boolean manual = conn != null && conn.isManualReceiveConfirm();
            if (manual) {
                // Held before the confirm so that the pubAck the confirm leads to finds the
                // message under this key.
                conn.holdForAck(key, message);
            }

            Intent intent = new Intent(context.getPackageName() + ".UPNS_MESSAGE_ARRIVED");
            intent.putExtra("JSON", json.toString());
            intent.putExtra("PSID", topic);
            PushSettings.registerAndBroadCastForAndroidManifest(context, ".UPNS_MESSAGE_ARRIVED", intent);

            if (manual) {
                // Sent only after the broadcast; an exception before this point leaves the message
                // held and unconfirmed.
                PushManager2.getInstance().upnsMessageReceiveConfirm(context, key);
            }
        } catch (Exception e) {
            LogConfig.e(TAG, "[UPNSCallback] message not handed over", e);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // The device publishes nothing.
    }

    /**
     * MESSAGEID wins, then mps.messageuniquekey; when both are missing or empty, message id 7
     * gives "mqtt-7".
     */
    private static String uniqueKey(JSONObject json, MqttMessage message) {
        String key = json.optString("MESSAGEID", "");
        if (TextUtils.isEmpty(key)) {
            JSONObject mps = json.optJSONObject("mps");
            key = mps == null ? "" : mps.optString("messageuniquekey", "");
        }
        return TextUtils.isEmpty(key) ? "mqtt-" + message.getId() : key;
    }

    /**
     * "PVK": the push protocol's own encryption, keyed by the device's PSID. Any other value
     * (or a field that fails to decrypt) leaves the text as received.
     */
    private static void decrypt(JSONObject json, String psid) throws JSONException {
        JSONObject aps = json.optJSONObject("aps");
        JSONObject mps = json.optJSONObject("mps");
        // The match is exact and case-sensitive; without mps nothing is decrypted.
        if (mps == null || !"PVK".equals(mps.optString("enc"))) {
            return;
        }
        if (aps != null && aps.has("alert")) {
            try {
                // Each field is tried on its own, so a failed alert still lets ext be decrypted;
                // the decrypted bytes are read as UTF-8 and replace the value.
                aps.put("alert", new String(AesDecryptor.decryptFromBase64(aps.getString("alert"), psid),
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                LogConfig.w(TAG, "[UPNSCallback] alert decrypt error: " + e);
            }
        }
        if (mps.has("ext")) {
            try {
                mps.put("ext", new String(AesDecryptor.decryptFromBase64(mps.getString("ext"), psid),
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                LogConfig.w(TAG, "[UPNSCallback] ext decrypt error: " + e);
            }
        }
    }
}
