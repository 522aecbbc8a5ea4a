/*
 * Subclasses implement the abstract request methods and the completion callback, and runTask is
 * the shared path: it runs request on the thread-pool executor and hands the resulting map to
 * taskCompleted on the main thread. request builds one JSON body from stored device and user
 * values plus the payload, and posts it to the receiver URL joined with the path for the task
 * number. It then copies every top-level key of the JSON answer into the map and stores selected
 * keys through store. Registration tasks 1, 2 and 13 are also tracked in mPushRegTask while they
 * run.
 */
package app.push;

import android.content.Context;
import android.os.AsyncTask;

import app.common.ConfirmMessage;
import app.common.PushLog;
import app.common.PushRegistInfo;
import app.common.SendMessageInfo;
import app.push3.PushManager;
import app.util.PushSettings;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs the push engine's requests to the receiver server: one POST a task number, whose JSON
 * answer becomes the map that taskCompleted gets. Values the answer names under the engine's
 * storage keys (the PSID, the UPNS broker's address and ports, the update dates) are stored there,
 * a registration that names the broker starts the UPNS connection, and a successful unregister
 * removes the channel's stored PSID.
 */
public abstract class PushTask {
    /** The registration task while it runs; PushManager2.getPushRegStatus reads it. */
    public static AsyncTask<Void, Void, Void> mPushRegTask = null;

    /** Request path on the receiver server, by task number. */
    private static final String[] PATHS = { "check-on", "register-service", "update-service", "unregister-service",
            "register-user", "unregister-user", "sent-ack", "read-ack", "send-message", "server-config",
            "register-group", "unregister-group", null, "register-service-user", "init-badge", "app-alive",
            "reconnect-info" };

    /**
     * Answer keys copied into string storage under the same name; only keys present in the answer
     * are written, so a missing key leaves the stored value as it was.
     */
    private static final String[] STRING_KEYS = { "UPNS_PSID", "UPNS_SERVER_URL", "KEY_TCP_PORT", "KEY_SSL_PORT",
            "SERVER_VERSION", "0" };
    /**
     * Answer keys stored as ints; text that does not parse throws NumberFormatException after the
     * string keys were already written, and request then reports RESULT_CODE "-1".
     */
    private static final String[] INT_KEYS = { "1", "2" };

    /**
     * Receives a map that is never null: on failure it holds RESULT_CODE "-1" and RESULT_MSG,
     * alongside any answer keys copied before the failure.
     */
    public abstract void taskCompleted(Map<String, String> result);

    public abstract void getServerConfig(Context context);

    public abstract void getReconnectInfo(Context context);

    public abstract void unRegistService(Context context);

    public abstract void registService(Context context, PushRegistInfo prInfo);

    public abstract void registServiceAndUser(Context context, PushRegistInfo prInfo);

    public abstract void checkOnService(Context context, PushRegistInfo prInfo);

    public abstract void updatePushServiceDate(Context context, PushRegistInfo prInfo);

    public abstract void registPushUser(Context context, PushRegistInfo prInfo);

    public abstract void unregistPushUser(Context context, PushRegistInfo prInfo);

    public abstract void sendSentAck(Context context, ConfirmMessage msg);

    public abstract void sendReadAck(Context context, ConfirmMessage msg);

    public abstract void sendMessage(Context context, SendMessageInfo msg);

    public abstract void initBadgeNo(Context context, JSONObject obj);

    public abstract void regGroup(Context context, String groupUid);

    public abstract void unregGroup(Context context, String groupUid);

    public abstract void reqAppAvlie(Context context, JSONObject obj);

    /**
     * Sends the task off the main thread; taskCompleted runs on the main thread with the answer,
     * or with RESULT_CODE "-1" when the server could not be reached.
     */
    public void runTask(final Context context, final Object payload, final int taskNo) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private Map<String, String> result;

            @Override
            protected Void doInBackground(Void... voids) {
                result = request(context.getApplicationContext(), payload, taskNo);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // Clears the marker only while it still points at this task; if another
                // registration started meanwhile, that newer task stays tracked.
                if (mPushRegTask == this) {
                    mPushRegTask = null;
                }
                taskCompleted(result);
            }
        };
        // Set before execution, so the marker is in place from the moment the task is queued; with
        // two registrations in a row it holds the later one.
        if (taskNo == 1 || taskNo == 2 || taskNo == 13) {
            mPushRegTask = task;
        }
        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of in AsyncTask's default
        // one-at-a-time queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Map<String, String> request(Context context, Object payload, int taskNo) {
        Map<String, String> result = new HashMap<String, String>();
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("appId", PushSettings.getAppId(context));
            body.put("deviceId", PushSettings.getDeviceId(context));
            // Stored values go in as read; putting a null value removes the key, so ids that are
            // not stored are simply left out of the body.
            body.put("cuid", PushSettings.getStringFromStorage("CUID", context));
            body.put("upnsPsid", PushSettings.getStringFromStorage("UPNS_PSID", context));
            body.put("gcmPsid", PushSettings.getStringFromStorage("GCM_PSID", context));
            // A JSONObject or String payload is sent as given; other objects go through Gson and
            // back into a JSONObject, so their field names become keys, while a null payload sends
            // no data.
            if (payload instanceof JSONObject || payload instanceof String) {
                body.put("data", payload);
            } else if (payload != null) {
                body.put("data", new JSONObject(new Gson().toJson(payload)));
            }

            // Joined with no separator: a receiver URL ending in "/" plus task 4 gives
            // …/push/register-user. A task number outside the table throws, which ends as
            // RESULT_CODE "-1".
            String url = PushManager.getInstance().getPushConfigInfo(context).getReceiverServerUrl() + "push/" + PATHS[taskNo];
            connection = (HttpURLConnection) new URL(url).openConnection();
            // One value serves as both the connect and the read timeout, 10000 ms when storage has
            // none.
            int timeout = PushSettings.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // A status of 400 and above reads the error stream, so a JSON error body is parsed
            // like a success; when that stream is null the loop reads nothing and the empty answer
            // then fails to parse.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int read; in != null && (read = in.read(buffer)) > 0;) {
                    answer.write(buffer, 0, read);
                }
            }
            // Decoded as UTF-8 whatever charset the server states; a body that is not a JSON
            // object throws and is reported as RESULT_CODE "-1".
            JSONObject json = new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                // getString coerces numbers and booleans to text, so every value in the map is a
                // string.
                result.put(key, json.getString(key));
            }
            // Runs before the unregister and registration follow-ups, so the stored broker values
            // are already in place when startPushService runs.
            store(context, result);
            // a successful unregister forgets the PSID of the channel it names
            if (taskNo == 3 && "200".equals(result.get("RESULT_CODE"))) {
                // The payload is cast to PushRegistInfo, so any other payload throws here after
                // store has run, and RESULT_CODE "200" is then replaced by "-1".
                PushSettings.setStringToStorage("GCM".equals(((PushRegistInfo) payload).getPnsid()) ? "GCM_PSID" : "UPNS_PSID", null, context);
            }
            // a registration that names the broker starts the connection to it
            if ((taskNo == 1 || taskNo == 2 || taskNo == 13) && result.containsKey("UPNS_SERVER_URL")) {
                PushManager.getInstance().startPushService(context);
            }
        } catch (Exception e) {
            // Writes the trace through PushLog at error level.
            PushLog.getTraceLog(e);
            // Replaces any RESULT_CODE the answer put in the map; other answer keys already copied
            // stay.
            result.put("RESULT_CODE", "-1");
            result.put("RESULT_MSG", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                // In finally, so the connection is released on success and on every exception
                // alike.
                connection.disconnect();
            }
        }
        return result;
    }

    private static void store(Context context, Map<String, String> result) {
        for (String key : STRING_KEYS) {
            if (result.containsKey(key)) {
                PushSettings.setStringToStorage(key, result.get(key), context);
            }
        }
        for (String key : INT_KEYS) {
            if (result.containsKey(key)) {
                PushSettings.setIntToStorage(key, Integer.parseInt(result.get(key)), context);
            }
        }
        if (result.containsKey("KEY_IS_UPNS_SSL")) {
            // Boolean.parseBoolean is true only for "true" in any case; any other text, such as
            // "Y" or "1", stores false.
            PushSettings.setBoolToStorage("KEY_IS_UPNS_SSL", Boolean.parseBoolean(result.get("KEY_IS_UPNS_SSL")), context);
        }
    }
}
