/*
 * Static helpers behind the push engine: preference storage, device and user ids, options, FCM
 * token fetching, duplicate-message filters and broadcast routing. Typed getters first look in the
 * main store and then in the user store through storeHolding. Setters write only to the store they
 * name, so the main store shadows a user-store entry with the same key. The duplicate filters keep
 * short JSON arrays of ids in the main store. Broadcasts pass through sendBroadcast, which either
 * sends an intent as it is or routes it through sendToOwnReceivers. That method caches, per action
 * suffix, the manifest receivers it finds in manifestReceivers.
 */
package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.CompletionCallback;
import app.common.PushConfig;
import app.common.PushLog;
import app.push3.PushManager;
import kr.go.jalbenia.weatherapp.R;
import m.client.push.library.service.UPNSJobService;
import util.DateHelper;

/**
 * The push engine's storage and helpers, all static.
 *
 * <p>Storage: two SharedPreferences files. The main store {@code <package>.PUSH_SETTINGS} holds
 * what {@code get/set*FromStorage}/{@code *ToStorage} read and write (ids, server addresses,
 * intervals, flags). The user store {@code <package>.PUSH_USER_SETTINGS} ({@code getUser*}/
 * {@code setUser*}) holds the flags that must outlive a change of the storage mode
 * (KEY_IS_MIGRATION, KEY_IS_ENCRYPTION, PERMISSION_PASS, KEY_MANIFEST_FILE) and the entries that
 * PushManager migrates there from the legacy {@code <package>.PUSH_CONFIG_40} file; a main-store
 * read that finds no value falls back to the user store, so migrated entries are seen.
 *
 * <p>Both stores are plain. The config's storage-encrypt option (KEY_IS_ENCRYPTION) and
 * {@link #encryptSharedInfo} would encrypt the main store with the app's key, but that key is
 * hidden in the app ({@link CipherStore} refuses), so nothing is encrypted.
 *
 * <p>Broadcasts: {@link #sendBroadcast} delivers the engine's intents explicitly to this app's own
 * manifest receivers for the action, since Android does not deliver implicit broadcasts to
 * manifest receivers (API 26+).
 */
public final class PushSettings {
    /** Whether RequestSender uploads error logs (setEtcParamSettings: KEY_IS_SEND_LOG). */
    public static boolean mIsSendLog = false;

    /**
     * These suffixes are appended to the package name; for package "a.b" the main store is named
     * "a.b.PUSH_SETTINGS".
     */
    private static final String MAIN_STORE = ".PUSH_SETTINGS";
    private static final String USER_STORE = ".PUSH_USER_SETTINGS";

    private static final String KEY_USE_DUMY = "KEY_USE_DUMY";
    private static final String KEY_REFRESH_TOKEN_REGIST = "KEY_REFRESH_TOKEN_REGIST";
    private static final String KEY_BROADCAST_FCM = "KEY_BROADCAST_FCM";
    private static final String KEY_KEEP_ALIVE_TIME = "KEY_KEEP_ALIVE_TIME";
    private static final String KEY_MQTT_KEEP_ALIVE_TIME = "KEY_MQTT_KEEP_ALIVE_TIME";
    private static final String KEY_MQTT_KEEP_ALIVE_WAIT_SECS = "KEY_MQTT_KEEP_ALIVE_WAIT_SECS";
    /**
     * These two keys hold JSON arrays of recent message ids, which remember writes and recentIds
     * reads back.
     */
    private static final String KEY_FCM_SEQNOS = "FCM_SEQNOS";
    private static final String KEY_DOZE_SEQNOS = "DOZE_SEQNOS";
    /** The receiver server's version; PushTask stores it from the server's answer. */
    private static final String KEY_SERVER_VERSION = "SERVER_VERSION";

    /** MQTT keep-alive, seconds, until setMqttKeepAliveTime says otherwise. */
    private static final long DEFAULT_MQTT_KEEP_ALIVE = 60;
    /**
     * Default ping-answer wait in seconds, used by getMqttKeepAliveWaitTime until a value is
     * stored.
     */
    private static final long DEFAULT_MQTT_KEEP_ALIVE_WAIT = 10;
    /** How many recent message ids each duplicate filter remembers. */
    private static final int SEQNO_MEMORY = 30;
    /**
     * Limits how long getFcmToken blocks a background thread. On timeout Tasks.await throws, and
     * the callback receives "".
     */
    private static final long TOKEN_TIMEOUT_SECONDS = 30;

    /** The engine's own actions (after the package prefix), also when an agent app's package prefixes them. */
    private static final String[] ENGINE_ACTIONS = {".ACTION_UPNS", ".ACTION_GCM", ".ACTION_COMPLETED",
            ".START_PUSHSERVICE", ".STOP_PUSHSERVICE", ".RESTART_PUSHSERVICE", ".UPNS_MESSAGE_ARRIVED",
            ".GCM_MESSAGE_ARRIVED", ".LOCAL_MESSAGE_ARRIVED"};

    /**
     * Maps an action suffix such as ".ACTION_UPNS" to receiver class names. Access is guarded by
     * locking the map itself. A missing key means not yet looked up, while an empty list means
     * looked up and none found.
     */
    private static final Map<String, ArrayList<String>> manifestReceivers = new HashMap<>();
    /**
     * Held only in memory, so it is "" again after a process restart. setStbId keeps it non-null.
     */
    private static String stbId = "";

    private PushSettings() {
    }

    // ---------------------------------------------------------------- stores

    private static SharedPreferences mainStore(Context context) {
        return context.getSharedPreferences(context.getPackageName() + MAIN_STORE, Context.MODE_PRIVATE);
    }

    private static SharedPreferences userStore(Context context) {
        return context.getSharedPreferences(context.getPackageName() + USER_STORE, Context.MODE_PRIVATE);
    }

    /** The store that holds key: the main store, else the user store (migrated entries), else null. */
    private static SharedPreferences storeHolding(String key, Context context) {
        // The main store is checked first. A key removed from the main store therefore lets an
        // older user-store value show through again.
        SharedPreferences main = mainStore(context);
        if (main.contains(key)) {
            return main;
        }
        SharedPreferences user = userStore(context);
        return user.contains(key) ? user : null;
    }

    /** The stored text, or "" when none (never null). */
    public static String getStringFromStorage(String key, Context context) {
        String value = getStringFromStorage(key, context, "");
        // The stored branch can give text that is not "", but the no-store branch gives def, here
        // "". The check keeps the contract of never returning null.
        return value == null ? "" : value;
    }

    /** The stored text, or def (which may be null) when none. */
    public static String getStringFromStorage(String key, Context context, String def) {
        SharedPreferences store = storeHolding(key, context);
        if (store == null) {
            return def;
        }
        try {
            return store.getString(key, def);
        } catch (ClassCastException e) {
            // Reached when the key holds another type, for example an int 5 saved by
            // setIntToStorage, which gives "5". String reads thus still produce text, while the
            // other typed getters return def on a type mismatch.
            return String.valueOf(store.getAll().get(key));
        }
    }

    /** A null value removes the key. */
    public static void setStringToStorage(String key, String value, Context context) {
        // A null or empty key drops the write with a warning instead of creating an unnamed entry.
        if (TextUtils.isEmpty(key)) {
            PushLog.w("[PushSettings] no key for value " + value);
            return;
        }
        // Passing null to putString removes the key. apply updates the in-memory copy at once and
        // writes to disk later, so reads in this process see the value right away.
        mainStore(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolFromStorage(String key, Context context) {
        return getBoolFromStorage(key, context, false);
    }

    public static boolean getBoolFromStorage(String key, Context context, boolean def) {
        SharedPreferences store = storeHolding(key, context);
        if (store == null) {
            return def;
        }
        try {
            return store.getBoolean(key, def);
        } catch (ClassCastException e) {
            // A value saved under another type, for example a string "true", gives def rather than
            // being converted.
            return def;
        }
    }

    public static void setBoolToStorage(String key, boolean value, Context context) {
        mainStore(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntFromStorage(String key, Context context, int def) {
        SharedPreferences store = storeHolding(key, context);
        if (store == null) {
            return def;
        }
        try {
            return store.getInt(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static void setIntToStorage(String key, int value, Context context) {
        mainStore(context).edit().putInt(key, value).apply();
    }

    public static long getLongFromStorage(String key, Context context, long def) {
        SharedPreferences store = storeHolding(key, context);
        if (store == null) {
            return def;
        }
        try {
            return store.getLong(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static void setLongToStorage(String key, long value, Context context) {
        mainStore(context).edit().putLong(key, value).apply();
    }

    public static boolean getUserBooleanFromStorage(String key, Context context, boolean def) {
        try {
            // User-store reads never fall back to the main store.
            return userStore(context).getBoolean(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static void setUserBooleanToStorage(String key, boolean value, Context context) {
        userStore(context).edit().putBoolean(key, value).apply();
    }

    public static String getUserStringFromStorage(String key, Context context, String def) {
        try {
            return userStore(context).getString(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static void setUserStringToStorage(String key, String value, Context context) {
        userStore(context).edit().putString(key, value).apply();
    }

    public static void setUserIntToStorage(String key, int value, Context context) {
        userStore(context).edit().putInt(key, value).apply();
    }

    public static void setUserLongToStorage(String key, long value, Context context) {
        userStore(context).edit().putLong(key, value).apply();
    }

    /**
     * Would encrypt the main store's existing entries when KEY_IS_ENCRYPTION is on. The key for
     * that is hidden in the app (CipherStore refuses), so the store stays plain and this only
     * says so.
     */
    public static void encryptSharedInfo(Context context) {
        // The default is true, so when the flag was never stored the notice is still logged.
        if (getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
            PushLog.i("[PushSettings] storage-encrypt is on, but the store key is not available: the push store stays plain");
        }
    }

    // ---------------------------------------------------------------- ids

    /** The app id the servers know this app by: the config's project code (PACKAGE_NAME), else the package name. */
    public static String getAppId(Context context) {
        String appId = getStringFromStorage("PACKAGE_NAME", context);
        // With no stored project code, for example "" in package "a.b", the result is "a.b".
        return TextUtils.isEmpty(appId) ? context.getPackageName() : appId;
    }

    /** A UUID made once per install, kept (also under "DEVICE_ID", which the push services read). */
    public static synchronized String getDeviceId(Context context) {
        // Read through the fallback chain, so an id found only in the user store is returned and
        // no new UUID is made.
        String deviceId = getStringFromStorage("DEVICE_ID", context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            // commit, not apply, writes the new id to disk before it is returned. The id then
            // survives even if the process dies right after.
            mainStore(context).edit().putString("DEVICE_ID", deviceId).commit();
        }
        return deviceId;
    }

    /**
     * The stored user id, or def when none is stored. One CUID serves both channels; pnsid
     * ("GCM"/"UPNS") names the channel asking.
     */
    public static String getCUID(Context context, String def, String pnsid) {
        String cuid = getStringFromStorage("CUID", context);
        // A missing or empty stored CUID yields def, for example "GUEST" from newToken.
        return TextUtils.isEmpty(cuid) ? def : cuid;
    }

    /** The in-memory set-top-box id (PushManager2's STB variants set it). */
    public static String getStbId() {
        return stbId;
    }

    public static void setStbId(String id) {
        stbId = id == null ? "" : id;
    }

    public static boolean isUpns(String pushType) {
        // Both "UPNS" and "UPNC" count as the UPNS channel. Any other value, null included, does
        // not.
        return "UPNS".equals(pushType) || "UPNC".equals(pushType);
    }

    /** Whether the channel's PSID is stored: "GCM" the FCM token, otherwise the UPNS PSID. */
    public static boolean isDoneRegisterService(Context context, String pnsid) {
        // Any pnsid other than "GCM", null included, checks the UPNS PSID.
        String key = "GCM".equals(pnsid) ? "GCM_PSID" : "UPNS_PSID";
        return !TextUtils.isEmpty(getStringFromStorage(key, context));
    }

    /** Whether the configured push type is registered (for "ALL", both channels). */
    public static boolean isDoneRegisterService(Context context) {
        PushConfig config = PushManager.getInstance().getPushConfigInfo(context);
        if (config == null) {
            return false;
        }
        // Only the "ALL" case reads the property push type. Every other case checks the channel
        // named by getPushType.
        if ("ALL".equals(config.getPropertyPushType())) {
            return isDoneRegisterService(context, "GCM") && isDoneRegisterService(context, "UPNS");
        }
        return isDoneRegisterService(context, config.getPushType());
    }

    /** Whether the channel's app-alive is due: once a day, after the day recorded by setAppAliveUpdate. */
    public static boolean getIsAppAliveUpdateTime(Context context, String key) {
        String today = new DateHelper().getDate(0, "");
        // Compares today's date text with the text stored under the caller's key, so each channel
        // keeps its own record. A key never set reads as "", which leads to a due result.
        return !today.equals(getStringFromStorage(key, context));
    }

    /** Records today as the day of the channel's last app-alive. */
    public static void setAppAliveUpdate(Context context, String key) {
        setStringToStorage(key, new DateHelper().getDate(0, ""), context);
    }

    /** Whether the UPNS connection of the job service is up. */
    public static boolean isServiceRunning(Context context) {
        try {
            // Any runtime failure in reaching the job service is reported as not running.
            return UPNSJobService.getInstance().isJobServiceRunning();
        } catch (RuntimeException e) {
            PushLog.w("[PushSettings] push service state unknown: " + e.getMessage());
            return false;
        }
    }

    /** Whether the receiver server (its stored SERVER_VERSION) is 4.1 or later, which can move clients between brokers. */
    public static boolean isServerVersionOver41(Context context) {
        // Examples: "4.1.2" gives major 4 and minor 1, so true; "v4.0" has its non-digits stripped
        // to 4 and 0, so false; "5" gives true with minor 0.
        String version = getStringFromStorage(KEY_SERVER_VERSION, context).trim();
        if (version.isEmpty()) {
            return false;
        }
        String[] parts = version.split("\\.");
        try {
            // A part with no digits, such as "abc", strips to "". parseInt then throws, and the
            // catch answers false.
            int major = Integer.parseInt(parts[0].replaceAll("\\D", ""));
            int minor = parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D", "")) : 0;
            return major > 4 || (major == 4 && minor >= 1);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- options

    /** The receiver's use-phone_number: whether KEY_DUMY (the phone number) goes with the user. */
    public static void setUseDumy(Context context, boolean useDumy) {
        setBoolToStorage(KEY_USE_DUMY, useDumy, context);
    }

    /** The option refresh-token: delete the stored FCM token before registering anew. */
    public static void setRefreshTokenRegist(Context context, boolean refresh) {
        setBoolToStorage(KEY_REFRESH_TOKEN_REGIST, refresh, context);
    }

    public static boolean isRefreshTokenRegist(Context context) {
        return getBoolFromStorage(KEY_REFRESH_TOKEN_REGIST, context, false);
    }

    /** The option broadcast-fcm. */
    public static void setBroadcastFcm(Context context, boolean broadcast) {
        setBoolToStorage(KEY_BROADCAST_FCM, broadcast, context);
    }

    /** Keep-alive / restart interval of the push service, ms. */
    public static void setKeepAliveTime(long millis, Context context) {
        setLongToStorage(KEY_KEEP_ALIVE_TIME, millis, context);
    }

    /** MQTT keep-alive, seconds. */
    public static void setMqttKeepAliveTime(long seconds, Context context) {
        setLongToStorage(KEY_MQTT_KEEP_ALIVE_TIME, seconds, context);
    }

    public static long getMqttKeepAliveTime(Context context) {
        return getLongFromStorage(KEY_MQTT_KEEP_ALIVE_TIME, context, DEFAULT_MQTT_KEEP_ALIVE);
    }

    /** How long, in seconds, the MQTT client waits for the answer to its keep-alive ping. */
    public static void setMqttKeepAliveWaitSecs(int seconds, Context context) {
        // The int is widened and stored as a long so that getMqttKeepAliveWaitTime can read it
        // back with getLong.
        setLongToStorage(KEY_MQTT_KEEP_ALIVE_WAIT_SECS, seconds, context);
    }

    public static long getMqttKeepAliveWaitTime(Context context) {
        return getLongFromStorage(KEY_MQTT_KEEP_ALIVE_WAIT_SECS, context, DEFAULT_MQTT_KEEP_ALIVE_WAIT);
    }

    /**
     * Applies the extra settings a caller passes with its JSON (null is allowed): the flags
     * KEY_USE_SCREEN_LOCK, KEY_IS_DUMMY_RECONNECT, KEY_IS_DOZEMODE_DELAY_CONNECTION (true/false
     * or "Y"/"N"), KEY_IS_SEND_LOG (error-log upload), and the server addresses
     * CUSTOM_LOG_SERVER_URL and CUSTOM_UMPC_SERVER_URL. Keys that are absent are left as they are.
     */
    public static void setEtcParamSettings(Context context, JSONObject params) {
        if (context == null || params == null) {
            return;
        }
        String[] flags = {"KEY_USE_SCREEN_LOCK", "KEY_IS_DUMMY_RECONNECT", "KEY_IS_DOZEMODE_DELAY_CONNECTION"};
        for (String flag : flags) {
            if (params.has(flag)) {
                // Each flag goes through isOn. "Y", "y", "true" and Boolean true turn it on;
                // anything else, such as "N" or the number 1, turns it off.
                setBoolToStorage(flag, isOn(params.opt(flag)), context);
            }
        }
        if (params.has("KEY_IS_SEND_LOG")) {
            // Kept only in the static field, not in a store. It is back to false after each
            // process restart until this runs again.
            mIsSendLog = isOn(params.opt("KEY_IS_SEND_LOG"));
        }
        String[] urls = {"CUSTOM_LOG_SERVER_URL", "CUSTOM_UMPC_SERVER_URL"};
        for (String url : urls) {
            if (params.has(url)) {
                setStringToStorage(url, params.optString(url, ""), context);
            }
        }
    }

    private static boolean isOn(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A non-Boolean is compared as trimmed text. null becomes "null", which counts as off.
        String text = String.valueOf(value).trim();
        return text.equalsIgnoreCase("Y") || text.equalsIgnoreCase("true");
    }

    // ---------------------------------------------------------------- network, token

    /** Whether a network is connected (a missing ACCESS_NETWORK_STATE counts as connected). */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            // With no connectivity service the device counts as offline.
            return false;
        }
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            PushLog.w("[PushSettings] no ACCESS_NETWORK_STATE: " + e.getMessage());
            // A missing permission counts as connected, so network checks never block push work
            // for lack of it.
            return true;
        }
    }

    /**
     * Fetches the FCM registration token and hands it to callback: synchronously off the main
     * thread (the callers run in background tasks and read the result right after), on the main
     * thread otherwise. A failure hands over "" (and shows the token notice when configured).
     */
    public static void getFcmToken(final Context context, final CompletionCallback callback) {
        Task<String> task;
        try {
            // Initializing first ensures a default FirebaseApp exists before getInstance. A setup
            // failure still reaches the callback, with "".
            FirebaseApp.initializeApp(context);
            task = FirebaseMessaging.getInstance().getToken();
        } catch (RuntimeException e) {
            deliverToken(context, callback, null, e);
            return;
        }
        // Tasks.await throws when called on the main thread, so the main thread gets a listener
        // instead. Every path calls deliverToken exactly once, so the callback always runs once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.addOnCompleteListener(done -> deliverToken(context, callback,
                    done.isSuccessful() ? done.getResult() : null, done.getException()));
            return;
        }
        try {
            deliverToken(context, callback, Tasks.await(task, TOKEN_TIMEOUT_SECONDS, TimeUnit.SECONDS), null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up the thread can still see the interrupt.
            Thread.currentThread().interrupt();
            deliverToken(context, callback, null, e);
        } catch (Exception e) {
            deliverToken(context, callback, null, e);
        }
    }

    private static void deliverToken(Context context, CompletionCallback callback, String token, Exception error) {
        // Null or empty tokens are both treated as failure. The callback then receives "" and
        // never null.
        if (TextUtils.isEmpty(token)) {
            PushLog.e("[PushSettings] no FCM token" + (error != null ? ": " + error : ""));
            showFailAcquireToken(context);
            token = "";
        }
        callback.onCompleted(token);
    }

    /** Tells the user the push token could not be had, when the config asks for it (KEY_IS_TOKEN_ACQUIRE_INFO). */
    public static void showFailAcquireToken(final Context context) {
        // The default is false, so the notice appears only when the flag was stored as true.
        if (!getBoolFromStorage("KEY_IS_TOKEN_ACQUIRE_INFO", context, false)) {
            return;
        }
        // The application context keeps the Toast from holding on to an Activity. Posting to the
        // main looper lets this run from a background thread, since the Toast is shown on the main
        // thread.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(app, R.string.mcore_push_token_fail, Toast.LENGTH_LONG).show());
    }

    /**
     * A new FCM token (onNewToken): when FCM is in use (type GCM or ALL) and a different token
     * was registered before, registers the service and user again with the new one.
     */
    public static void newToken(final Context context) {
        PushConfig config = PushManager.getInstance().getPushConfigInfo(context);
        // Proceeds only when getPushType is "GCM" or the property push type is "ALL". It also
        // stops when no config is available.
        if (config == null || !("GCM".equals(config.getPushType()) || "ALL".equals(config.getPropertyPushType()))) {
            return;
        }
        final String registered = getStringFromStorage("GCM_PSID", context);
        // With no stored GCM_PSID nothing was registered yet, so there is no registration to redo.
        if (TextUtils.isEmpty(registered)) {
            return;
        }
        getFcmToken(context, token -> {
            // An empty token from a failed fetch, or a token equal to the registered one, leads to
            // no new registration.
            if (!TextUtils.isEmpty(token) && !token.equals(registered)) {
                PushLog.i("[PushSettings] FCM token changed: registering again");
                // Both the user id and the name fall back to "GUEST" when none is stored.
                PushManager.getInstance().registerGcmServiceAndUser(context,
                        getCUID(context, "GUEST", "GCM"), getStringFromStorage("CNAME", context, "GUEST"));
            }
        });
    }

    // ---------------------------------------------------------------- FCM messages

    /**
     * Whether an FCM message belongs to this push system: its "message" field is a doze wake-up
     * (DOZ_DUMMY, or empty) or a JSON payload with an "mps" object.
     */
    public static boolean isMPush(RemoteMessage message) {
        if (message == null || message.getData() == null || !message.getData().containsKey("message")) {
            return false;
        }
        String payload = message.getData().get("message");
        // An empty payload, or one containing DOZ_DUMMY anywhere in its text, counts as a doze
        // wake-up without being parsed.
        if (TextUtils.isEmpty(payload) || payload.contains("DOZ_DUMMY")) {
            return true;
        }
        try {
            // {"mps":{...}} gives true. {"mps":"x"} gives false because optJSONObject needs an
            // object, and text that is not JSON is caught below.
            return new JSONObject(payload).optJSONObject("mps") != null;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Whether the FCM message id was delivered before (setFCMSeqNos records them). */
    public static boolean isSavedFCMSeqNos(Context context, String seqNo) {
        // Only reads the list; recording is done separately by setFCMSeqNos. The check and the
        // record are not one atomic step here, unlike isSavedSeqNos. An empty id never counts as
        // seen.
        return !TextUtils.isEmpty(seqNo) && recentIds(KEY_FCM_SEQNOS, context).contains(seqNo);
    }

    public static void setFCMSeqNos(Context context, String seqNo) {
        if (!TextUtils.isEmpty(seqNo)) {
            remember(KEY_FCM_SEQNOS, seqNo, context);
        }
    }

    /**
     * Whether this doze wake-up id came before; a new id is recorded, so each wake-up is acted
     * on once.
     */
    public static synchronized boolean isSavedSeqNos(Context context, String seqNo) {
        if (TextUtils.isEmpty(seqNo)) {
            return false;
        }
        if (recentIds(KEY_DOZE_SEQNOS, context).contains(seqNo)) {
            return true;
        }
        remember(KEY_DOZE_SEQNOS, seqNo, context);
        return false;
    }

    private static List<String> recentIds(String key, Context context) {
        List<String> ids = new ArrayList<>();
        try {
            // A missing key parses as the empty array "[]".
            JSONArray array = new JSONArray(getStringFromStorage(key, context, "[]"));
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getString(i));
            }
        } catch (JSONException e) {
            // On unreadable stored text the ids read before the failure are returned, which is
            // often none. The next remember then overwrites the key with a fresh array.
            PushLog.w("[PushSettings] " + key + " unreadable, started anew");
        }
        return ids;
    }

    /**
     * Locks the same class monitor as isSavedSeqNos, so the read-modify-write of the list is not
     * interleaved with another synchronized caller.
     */
    private static synchronized void remember(String key, String id, Context context) {
        List<String> ids = recentIds(key, context);
        if (ids.contains(id)) {
            // An id already present keeps its place and is not moved to the end, so the list stays
            // in order of first arrival.
            return;
        }
        ids.add(id);
        // The oldest ids sit at the front. For example, 30 stored ids plus a new one make 31,
        // index 0 is dropped, and 30 remain.
        while (ids.size() > SEQNO_MEMORY) {
            ids.remove(0);
        }
        setStringToStorage(key, new JSONArray(ids).toString(), context);
    }

    // ---------------------------------------------------------------- JSON

    /** The key's text, or "" when obj is null or lacks it. */
    public static String getStringJson(JSONObject obj, String key) {
        return getStringJson(obj, key, "");
    }

    /** The key's text, or def when obj is null or lacks it (or holds null). */
    public static String getStringJson(JSONObject obj, String key, String def) {
        // isNull catches explicit JSON nulls, so {"k":null} gives def rather than the text "null".
        if (obj == null || key == null || !obj.has(key) || obj.isNull(key)) {
            return def;
        }
        // Non-string values come back as text, for example 5 gives "5".
        return obj.optString(key, def);
    }

    /** Same as getStringJson(obj, key, def). */
    public static String getJsonString(JSONObject obj, String key, String def) {
        return getStringJson(obj, key, def);
    }

    // ---------------------------------------------------------------- platform

    /** The launcher activity's class name, or "" when the app has none. */
    public static String getLauncherClassName(Context context) {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Limiting the query to this package keeps other apps' launchers out. The first match with
        // activity info wins.
        launcher.setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        if (found != null) {
            for (ResolveInfo info : found) {
                if (info.activityInfo != null) {
                    return info.activityInfo.name;
                }
            }
        }
        return "";
    }

    /** Whether the platform is API 12 (3.1) or later, where stopped packages are left out of broadcasts by default. */
    public static boolean higherVersion3dot1() {
        return Build.VERSION.SDK_INT >= 12;
    }

    // ---------------------------------------------------------------- broadcasts

    /** The cached receiver class names for an action suffix, or null when not looked up yet. */
    public static ArrayList<String> getPathAndroidManifestReceiver(String actionSuffix) {
        synchronized (manifestReceivers) {
            ArrayList<String> receivers = manifestReceivers.get(actionSuffix);
            // Returns a copy, so callers cannot change the cached list outside the lock.
            return receivers == null ? null : new ArrayList<>(receivers);
        }
    }

    public static void putPathAndroidManifestReceiver(String actionSuffix, ArrayList<String> receivers) {
        synchronized (manifestReceivers) {
            // A null list is cached as empty, meaning looked up with none found, so
            // sendToOwnReceivers does not query again. The stored list is a copy, so later changes
            // to the caller's list do not reach the cache.
            manifestReceivers.put(actionSuffix, receivers == null ? new ArrayList<String>() : new ArrayList<>(receivers));
        }
    }

    /**
     * Sends one of the engine's broadcasts with the extra LOCAL_BROADCAST (the sending package).
     * An action of this app ("<package>.X") goes explicitly to each of the app's manifest
     * receivers for it (or, when none is declared, to the app's package); an engine action of
     * another package (an agent app's "<agent>.ACTION_UPNS") goes to that package; any other
     * intent is sent as it is.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String packageName = context.getPackageName();
        // The extra is added before routing, so every copy made later, explicit or package-scoped,
        // carries it.
        intent.putExtra("LOCAL_BROADCAST", packageName);
        String action = intent.getAction();
        // Intents that already name a component, or that have no action, are sent unchanged.
        if (intent.getComponent() != null || action == null) {
            context.sendBroadcast(intent);
        } else if (action.startsWith(packageName + ".")) {
            // The substring keeps the leading dot. For package "a.b" and action "a.b.ACTION_UPNS"
            // the suffix is ".ACTION_UPNS", the same form used as the cache key in
            // registerAndBroadCastForAndroidManifest.
            sendToOwnReceivers(context, action.substring(packageName.length()), intent);
        } else {
            // For example "c.d.ACTION_UPNS" is limited to package "c.d". "c.d.OTHER" matches no
            // engine action and goes out unchanged.
            String otherPackage = engineActionPackage(action);
            if (otherPackage != null) {
                intent.setPackage(otherPackage);
            }
            context.sendBroadcast(intent);
        }
    }

    /** Sends intent (action "<package>" + actionSuffix) explicitly to the app's manifest receivers for it. */
    public static void registerAndBroadCastForAndroidManifest(Context context, String actionSuffix, Intent intent) {
        if (context == null || intent == null || actionSuffix == null) {
            return;
        }
        if (intent.getAction() == null) {
            // An action already set is kept as it is. The suffix still serves as the cache key,
            // while the receiver lookup uses the intent's action.
            intent.setAction(context.getPackageName() + actionSuffix);
        }
        intent.putExtra("LOCAL_BROADCAST", context.getPackageName());
        sendToOwnReceivers(context, actionSuffix, intent);
    }

    private static void sendToOwnReceivers(Context context, String actionSuffix, Intent intent) {
        String packageName = context.getPackageName();
        ArrayList<String> receivers = getPathAndroidManifestReceiver(actionSuffix);
        // The first send for a suffix asks the PackageManager and caches the result, even an empty
        // one. Later sends in this process reuse that cache.
        if (receivers == null) {
            receivers = findReceivers(context, intent.getAction());
            putPathAndroidManifestReceiver(actionSuffix, receivers);
        }
        if (receivers.isEmpty()) {
            // With no manifest receiver found, a copy limited to this app's package is sent
            // instead of an open broadcast.
            Intent scoped = new Intent(intent);
            scoped.setPackage(packageName);
            context.sendBroadcast(scoped);
            return;
        }
        for (String receiver : receivers) {
            // Each receiver gets its own copy with its own component, so the caller's intent is
            // never changed.
            Intent explicit = new Intent(intent);
            explicit.setComponent(new ComponentName(packageName, receiver));
            context.sendBroadcast(explicit);
        }
    }

    /** The class names of this app's manifest receivers that answer action. */
    private static ArrayList<String> findReceivers(Context context, String action) {
        ArrayList<String> names = new ArrayList<>();
        Intent query = new Intent(action);
        query.setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(query, PackageManager.GET_META_DATA);
        if (found != null) {
            for (ResolveInfo info : found) {
                ActivityInfo receiver = info.activityInfo;
                // Each class name is kept once, and only receivers whose package is this app's
                // own.
                if (receiver != null && context.getPackageName().equals(receiver.packageName)
                        && !names.contains(receiver.name)) {
                    names.add(receiver.name);
                }
            }
        }
        return names;
    }

    /** "<agent>" of an engine action "<agent>.ACTION_UPNS" etc., or null for any other action. */
    private static String engineActionPackage(String action) {
        for (String suffix : ENGINE_ACTIONS) {
            // The length check keeps a bare suffix such as ".ACTION_UPNS" from giving an empty
            // package; it returns null instead. "c.d.GCM_MESSAGE_ARRIVED" gives "c.d".
            if (action.endsWith(suffix) && action.length() > suffix.length()) {
                return action.substring(0, action.length() - suffix.length());
            }
        }
        return null;
    }
}
