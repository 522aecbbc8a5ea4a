/*
 * Builds request URLs for three configured servers, sends each one through a shared background
 * pool and reports the outcome to an OnResultListener on the main thread. Each public request
 * looks up its server's net info through getNetInfo, which may load the app config first. It then
 * hands send a method, URL, optional JSON body and a ReplyReader. send does the HTTP exchange on a
 * worker thread and lets the ReplyReader check or reshape the parsed reply. Any failure along the
 * way goes through notifyFail, so every call ends in exactly one onSuccess or onFail.
 */
package app.weather;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import kr.co.zenmedor.lib.geofencing.GeofencingService;

import y3.AppConfig;

/**
 * HTTP client of the widget (weather, area code by coordinates) and of the geofencing service
 * (location upload). Server addresses come from AppConfig's network info ("URL" of the server
 * name). Requests run on a worker thread; listeners are called on the main thread.
 */
public class WeatherRequester {
    /**
     * Also used as the name of every worker thread the executor creates.
     */
    private static final String TAG = WeatherRequester.class.getSimpleName();

    /**
     * Server names passed to getNetInfo, which looks up the matching AppConfig net info whose
     * "URL" is the base address.
     */
    public static final String SERVER_WIDGET_WEATHER = "WIDGET_WEATHER_SER";
    public static final String SERVER_AREA_CODE = "AREA_CODE_SER";
    public static final String SERVER_LOCATION = "LOCATION_SER";

    /**
     * Relative paths that joinUrl appends to a server's base URL.
     */
    private static final String PATH_WIDGET_WEATHER = "widget/weather";
    private static final String PATH_AREA_CODE = "req/address";
    private static final String PATH_LOCATION = "mobile/api/user/location";

    /**
     * 15000 ms, applied separately to the connect and to each read, so one request can take longer
     * than this in total.
     */
    private static final int TIMEOUT_MILLIS = 15 * 1000;

    /**
     * Shared by all instances; a cached pool makes threads on demand and reuses idle ones, and
     * daemon threads never keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Both methods run on the main thread; onFail receives the {"code","message"} object built by
     * notifyFail.
     */
    public interface OnResultListener {
        void onSuccess(JSONObject response);
        void onFail(JSONObject response);
    }

    /**
     * Turns the server reply into what onSuccess gets; throws when the reply is an error.
     */
    private interface ReplyReader {
        /**
         * A thrown JSONException is caught in send and becomes onFail with code -1 and the
         * exception text.
         */
        JSONObject read(JSONObject reply) throws JSONException;
    }

    private final Context context;
    /**
     * Bound to the main looper whatever thread builds this object, so listener calls always arrive
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WeatherRequester(Context context) {
        this.context = context;
    }

    /**
     * GET <WIDGET_WEATHER_SER>/widget/weather?locCd=&lat=&lon= . The reply is
     * {"result_cd":"0000","result_msg":"...","data":{"curWeather":{...},"forecast":{"items":[...]}}};
     * onSuccess gets the "data" object.
     */
    public void requestWidgetWeather(String locCode, String latitude, String longitude, OnResultListener listener) {
        Log.i(TAG, "requestWidgetWeather(String locCode, String latitude, String longitude, OnResultListener listener)");

        HashMap<String, Object> netInfo = getNetInfo(SERVER_WIDGET_WEATHER);
        if (netInfo == null) {
            notifyFail(listener, -1, "no server info: " + SERVER_WIDGET_WEATHER);
            return;
        }

        String url = Uri.parse(joinUrl((String) netInfo.get("URL"), PATH_WIDGET_WEATHER)).buildUpon()
                .appendQueryParameter("locCd", locCode)
                .appendQueryParameter("lat", latitude)
                .appendQueryParameter("lon", longitude)
                .build().toString();

        send("GET", url, null, new ReplyReader() {
            @Override
            public JSONObject read(JSONObject reply) throws JSONException {
                // optString gives "" for a missing result_cd, so a reply without one fails like
                // any other non-"0000" code.
                String resultCode = reply.optString("result_cd");
                if (!"0000".equals(resultCode)) {
                    throw new JSONException("result_cd = " + resultCode + ", " + reply.optString("result_msg"));
                }
                // getJSONObject throws when "data" is missing or is not an object, which also ends
                // in onFail.
                JSONObject data = reply.getJSONObject("data");
                // The widget cannot draw without the current weather.
                data.getJSONObject("curWeather");
                return data;
            }
        }, listener);
    }

    /**
     * Reverse geocoding in the VWorld address API form:
     * GET <AREA_CODE_SER>/req/address?service=address&request=getAddress&version=2.0&crs=epsg:4326
     * &point=<lon>,<lat>&format=json&type=both&zipcode=false[&key=<KEY of the net info>].
     * onSuccess gets the whole reply when response.status is "OK".
     */
    public void requestAreaCodeVworld(double latitude, double longitude, OnResultListener listener) {
        Log.i(TAG, "requestAreaCodeVworld(double latitude, double longitude, OnResultListener listener)");

        HashMap<String, Object> netInfo = getNetInfo(SERVER_AREA_CODE);
        if (netInfo == null) {
            notifyFail(listener, -1, "no server info: " + SERVER_AREA_CODE);
            return;
        }

        Uri.Builder builder = Uri.parse(joinUrl((String) netInfo.get("URL"), PATH_AREA_CODE)).buildUpon()
                .appendQueryParameter("service", "address")
                .appendQueryParameter("request", "getAddress")
                .appendQueryParameter("version", "2.0")
                .appendQueryParameter("crs", "epsg:4326")
                .appendQueryParameter("point", longitude + "," + latitude)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("type", "both")
                .appendQueryParameter("zipcode", "false");
        // The key parameter is optional; a missing or empty KEY leaves it out of the query.
        Object key = netInfo.get("KEY");
        if (key != null && !TextUtils.isEmpty(key.toString())) {
            builder.appendQueryParameter("key", key.toString());
        }

        send("GET", builder.build().toString(), null, new ReplyReader() {
            @Override
            public JSONObject read(JSONObject reply) throws JSONException {
                // getJSONObject throws when "response" is absent, and status is compared ignoring
                // case, so "ok" also passes.
                String status = reply.getJSONObject("response").optString("status");
                if (!"OK".equalsIgnoreCase(status)) {
                    throw new JSONException("status = " + status);
                }
                return reply;
            }
        }, listener);
    }

    /**
     * The area code (response.result[].structure.level4AC, first one found) of a reply to
     * requestAreaCodeVworld; currentLocCode when the reply has none.
     */
    public static String getLocCodeRenew(JSONObject response, String currentLocCode) {
        // Every level is read with opt methods, so a null reply or any missing level returns
        // currentLocCode instead of throwing.
        JSONObject body = (response == null) ? null : response.optJSONObject("response");
        JSONArray result = (body == null) ? null : body.optJSONArray("result");
        if (result == null) {
            return currentLocCode;
        }
        // Returns the first non-empty level4AC; items that are not objects or have no structure
        // are skipped. Example: [{structure:{level4AC:""}},{structure:{level4AC:"A1"}}] gives
        // "A1".
        for (int i = 0; i < result.length(); i++) {
            JSONObject item = result.optJSONObject(i);
            JSONObject structure = (item == null) ? null : item.optJSONObject("structure");
            String code = (structure == null) ? "" : structure.optString("level4AC");
            if (!TextUtils.isEmpty(code)) {
                return code;
            }
        }
        return currentLocCode;
    }

    /**
     * POST {"loc_lat":"..","loc_lon":"..","device_id":cuid} as JSON to serverUrl. The built-in
     * default of GeofencingService stands for the configured LOCATION_SER. Any JSON reply (or an
     * empty body) with a 2xx status is a success.
     */
    public void requestLocationUpdate(String serverUrl, String cuid, Location location, OnResultListener listener) {
        Log.i(TAG, "requestLocationUpdate(String serverUrl, String cuid, Location location, OnResultListener listener)");

        String url = serverUrl;
        // Only an empty URL or the service default is replaced by the configured server; any other
        // serverUrl is used exactly as given, with no path appended.
        if (TextUtils.isEmpty(url) || GeofencingService.DEFAULT_SERVER_URL.equals(url)) {
            HashMap<String, Object> netInfo = getNetInfo(SERVER_LOCATION);
            if (netInfo == null) {
                notifyFail(listener, -1, "no server info: " + SERVER_LOCATION);
                return;
            }
            url = joinUrl((String) netInfo.get("URL"), PATH_LOCATION);
        }

        JSONObject body = new JSONObject();
        try {
            // Coordinates are sent as strings, for example 37.5 becomes "37.5".
            body.put("loc_lat", String.valueOf(location.getLatitude()));
            body.put("loc_lon", String.valueOf(location.getLongitude()));
            body.put("device_id", cuid);
        } catch (JSONException e) {
            // Fails before any thread work is started.
            notifyFail(listener, -1, e.toString());
            return;
        }

        send("POST", url, body.toString(), new ReplyReader() {
            @Override
            public JSONObject read(JSONObject reply) {
                // No checks, so a 2xx reply with an empty body reaches onSuccess as the empty
                // object that send builds.
                return reply;
            }
        }, listener);
    }

    /**
     * Net info of the server; a widget or service may run before any screen loaded the config,
     * so it is loaded here then.
     */
    private HashMap<String, Object> getNetInfo(String serverName) {
        AppConfig appConfig = AppConfig.getInstance();
        // Null when the config has no entry for this server name.
        HashMap<String, Object> netInfo = appConfig.getSelectedNetInfo(serverName);
        if (netInfo == null) {
            // One load attempt followed by one more lookup; no further retry.
            appConfig.processAppInit(context, false);
            netInfo = appConfig.getSelectedNetInfo(serverName);
        }
        // An entry with a null or empty URL counts as no server, and the callers turn that null
        // into onFail with code -1.
        if (netInfo == null || TextUtils.isEmpty((String) netInfo.get("URL"))) {
            Log.e(TAG, "no URL for " + serverName);
            return null;
        }
        return netInfo;
    }

    private static String joinUrl(String base, String path) {
        // A base of "x/" gives "x/widget/weather" and a base of "x" gives the same, so exactly one
        // slash separates them.
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    private void send(final String method, final String url, final String body,
                      final ReplyReader reader, final OnResultListener listener) {
        // Returns at once; the caller's thread never waits for the network.
        Log.d(TAG, method + " " + url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // A fresh connection per request, released in finally whatever the outcome.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestProperty("Accept", "application/json");
                    // Only requestLocationUpdate passes a body; GET requests pass null and open no
                    // output stream.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                        // The body is written and closed before getResponseCode, which sends the
                        // request and waits for the status.
                        out.close();
                    }

                    int status = connection.getResponseCode();
                    // Statuses of 400 and above are read from the error stream, which can be null;
                    // readAll turns that into "". Redirect statuses are read from the input
                    // stream.
                    InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
                    String text = readAll(in);
                    Log.d(TAG, "status = " + status + ", reply = " + text);

                    // A non-2xx reply goes to onFail with the HTTP status as code and the raw text
                    // as message; the reader is never run.
                    if (status < 200 || status >= 300) {
                        notifyFail(listener, status, text);
                        return;
                    }

                    // An empty body becomes {}: that passes the location reader, but the weather
                    // reader then sees an empty result_cd and fails.
                    JSONObject reply = TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
                    // The reader runs on the worker thread, and anything it throws lands in the
                    // catch below.
                    final JSONObject result = reader.read(reply);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } catch (Exception e) {
                    // Covers a malformed URL, I/O errors, timeouts, unparsable JSON and reader
                    // rejections, all reported with code -1.
                    Log.e(TAG, method + " " + url + " : " + e);
                    notifyFail(listener, -1, e.toString());
                } finally {
                    // Null when the URL could not be built or opened.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Reads to the end and closes the stream; the bytes are always decoded as UTF-8, whatever the
     * response headers say.
     */
    private static String readAll(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * onFail gets {"code": HTTP status or -1, "message": "..."}.
     */
    private void notifyFail(final OnResultListener listener, int code, String message) {
        final JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
        } catch (JSONException e) {
            // not reached: keys and values are plain
        }
        // Posted even when the failure is found on the caller's thread, such as missing server
        // info, so onFail never runs inside the request call itself.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(error);
            }
        });
    }
}
