/*
 * Foreground service that sends the device location to a server periodically. onStartCommand reads
 * its settings from intent extras, fills in defaults, saves them to GeofencingPrefs and requests
 * one location right away. It then starts a CountDownTimer that makes the same request each period
 * and rebuilds itself when it finishes. Each request asks LocationTracker for one fix and passes a
 * non-null fix with serverUrl and cuid to WeatherRequester. onDestroy cancels the timer and resets
 * the saved server info.
 */
package kr.co.zenmedor.lib.geofencing;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.GeofencingPrefs;
import app.weather.WeatherRequester;

public class GeofencingService extends Service {
    private static final String TAG = GeofencingService.class.getSimpleName();

    /**
     * Static, so BootReceiver and every instance read one flag. onStartCommand can change it and
     * stores it in preferences.
     */
    public static boolean DEBUG_TOAST = false;
    public static final String DEFAULT_SERVER_URL  = "https://location.service.example/mobile/api/user/location";

    public static final String PARAM_KEY_SERVER_URL = "serverUrl";
    public static final String PARAM_KEY_CUID = "cuid";
    public static final String PARAM_KEY_PERIOD = "period";
    public static final String PARAM_KEY_NOTI_ICON_NAME = "notiIconName";
    public static final String PARAM_KEY_DEBUG_TOAST = "debugToast";

    /**
     * Keys getParamJson requires. debugToast is not among them, so a parameter text may leave it
     * out.
     */
    private static final String[] PARAM_KEYS = new String[] {PARAM_KEY_SERVER_URL, PARAM_KEY_CUID, PARAM_KEY_PERIOD, PARAM_KEY_NOTI_ICON_NAME};

    /**
     * 15 * 60 * 1000 = 900000 ms, i.e. 15 minutes. It is overwritten on each onStartCommand that
     * gets a non-null intent.
     */
    private int period = 15 * 60 * 1000;
    private String serverUrl = DEFAULT_SERVER_URL;
    private String cuid;
    private String notiIconName = "ic_status_bar";
    private CountDownTimer locationUpdateTimer;
    private WeatherRequester locationRequester;
    private LocationTracker locationTracker;

    /**
     * Does nothing when no timer exists, so callers need not check first.
     */
    private void destroyLocationUpdateTimer() {
        Log.i(TAG, "destroyLocationUpdateTimer()");
        if (DEBUG_TOAST) Toast.makeText(getApplicationContext(), TAG + " destroyLocationUpdateTimer()", Toast.LENGTH_SHORT).show();
        if (locationUpdateTimer != null) {
            locationUpdateTimer.cancel();
            locationUpdateTimer = null;
        }
    }

    /**
     * Cancels any previous timer before making a new one, so at most one timer chain runs. The
     * period is read only here, so a new period from onStartCommand applies from the next timer.
     */
    private void createLocationUpdateTimer() {
        Log.i(TAG, "createLocationUpdateTimer()");
        destroyLocationUpdateTimer();

        if (DEBUG_TOAST) Toast.makeText(getApplicationContext(), TAG + " createLocationUpdateTimer()", Toast.LENGTH_SHORT).show();
        // When each period ends, request a location push and start the next period
        locationUpdateTimer = new CountDownTimer(period, period) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i(TAG, TAG + "$mLocationUpdateTimer.onTick(long millisUntilFinished) = " + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                Log.i(TAG, TAG + "$mLocationUpdateTimer.onFinish()");
                requestPushAlarm();
                createLocationUpdateTimer();
            }
        };
        locationUpdateTimer.start();
    }

    /**
     * Tapping the notification opens an ACTION_VIEW for the app's own URI scheme. Request code 0
     * with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE meets the rule that
     * PendingIntents must declare mutability on newer Android versions.
     */
    private static PendingIntent createContentPendingIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("weatherapp://post_detail"));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

  @SuppressLint("ForegroundServiceType")
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String notificationChannelId = "CHANNEL_ID_GEOFENCING";
            String notificationChannelName = "기상정보 알림 서비스";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, importance);
            notificationChannel.setDescription("각종 기상정보를 푸시 알림 서비스로 제공합니다");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(notificationChannel);

            // getIdentifier returns 0 when no drawable has the given name.
            int resId = getApplicationContext().getResources().getIdentifier(notiIconName, "drawable", getApplicationContext().getPackageName());
            Notification notification = new Notification.Builder(this, notificationChannelId)
                    .setContentIntent(createContentPendingIntent(getApplicationContext()))
                    .setContentTitle(null)
                    .setContentText("위치기반 실시간 위험기상알림을 위해 위치정보를 수집합니다")
                    .setSmallIcon(resId)
                    .setAutoCancel(true)
                    .build();

            // From Android Q the location service type is passed along with the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(1, notification);
            }
        }
    }

    /**
     * Parses a JSON parameter text and checks for every key in PARAM_KEYS. For example,
     * {"serverUrl":"u","cuid":"c","period":1} lacks notiIconName, so it throws a JSONException
     * whose message is the whole text.
     */
    public static JSONObject getParamJson(String paramsJsonText) throws JSONException {
        return parseParamJson(paramsJsonText, PARAM_KEYS);
    }

    /**
     * A malformed text or a missing key ends in a JSONException. Exceptions are printed and
     * rethrown, so callers always see the failure.
     */
    private static JSONObject parseParamJson(String paramsJsonText, String[] mandatoryKeys) throws JSONException {
        JSONObject paramsJson = null;
        try {
            paramsJson = new JSONObject(paramsJsonText);
            for (String key : mandatoryKeys) {
                if (!paramsJson.has(key)) {
                    Log.e(TAG, "getParamJson no has key = " + key);
                    throw new JSONException(paramsJsonText);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return paramsJson;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind(Intent intent)");
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        if (DEBUG_TOAST) Toast.makeText(getApplicationContext(), TAG + " onCreate()", Toast.LENGTH_SHORT).show();

        super.onCreate();
        locationRequester = new WeatherRequester(getApplicationContext());
        locationTracker = new LocationTracker(getApplicationContext());
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        if (DEBUG_TOAST) Toast.makeText(getApplicationContext(), TAG + " onDestroy()", Toast.LENGTH_SHORT).show();

        destroyLocationUpdateTimer();
        GeofencingPrefs.resetServerInfo(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand(Intent intent, int flags, int startId)");
        if (DEBUG_TOAST) Toast.makeText(getApplicationContext(), TAG + " onStartCommand()", Toast.LENGTH_SHORT).show();

        String debugToastString = null;
        if (intent != null) {
            // A missing string extra yields null, which the empty checks below replace with
            // defaults. A missing period becomes 900000 ms. cuid has no fallback and may stay
            // null.
            serverUrl = intent.getStringExtra(PARAM_KEY_SERVER_URL);
            cuid = intent.getStringExtra(PARAM_KEY_CUID);
            period = intent.getIntExtra(PARAM_KEY_PERIOD, 15 * 60 * 1000);
            debugToastString = intent.getStringExtra(PARAM_KEY_DEBUG_TOAST);
            notiIconName = intent.getStringExtra(PARAM_KEY_NOTI_ICON_NAME);
        }

        if (TextUtils.isEmpty(serverUrl)) serverUrl = DEFAULT_SERVER_URL;
        if (TextUtils.isEmpty(notiIconName)) notiIconName = "ic_status_bar";
        // The notification of onCreate is posted again with the icon the extras name.
        startForegroundNotification();
        // Debug turns on only for "Y" in any case ("y" counts). Any other non-empty value such as
        // "N" turns it off. An absent or empty extra leaves the flag unchanged.
        if (!TextUtils.isEmpty(debugToastString))  DEBUG_TOAST = debugToastString.equalsIgnoreCase("Y");

        GeofencingPrefs.saveServiceInfo(getApplicationContext(), serverUrl, cuid, period, notiIconName, DEBUG_TOAST);

        // One push happens immediately; the timer then adds one per period.
        requestPushAlarm();
        createLocationUpdateTimer();

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the same settings come back.
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind(Intent intent)");

        return super.onUnbind(intent);
    }

    /**
     * The new listener replaces any one still pending from an earlier period. Because
     * LocationTracker clears its listener after the first result, only the first fix from any
     * provider gets sent.
     */
    private void requestPushAlarm() {
        Log.i(TAG, "onRequestPushAlarm()");

        // Normally set in onCreate; this recreates it if it is missing.
        if (locationTracker == null) locationTracker = new LocationTracker(getApplicationContext());
        locationTracker.setOnTrackingResultListener(new LocationTracker.TrackingResultListener() {
            @Override
            public void onResult(Location location) {
                Log.i(TAG, "onRequestPushAlarm OnTrackingResultListener.onResult(Location location)");
                Log.i(TAG, "location = " + location);
                requestLocationUpdate(location);
            }
        });
        locationTracker.startTracking(getApplicationContext());
    }

    /**
     * A null location is dropped without a request. Success and failure are only logged, so a
     * failed send is not retried until the next period.
     */
    private void requestLocationUpdate(Location location) {
        Log.i(TAG, "requestLocationUpdate(Location location) = " + location);
        if (location == null) {
            Log.e(TAG, "if (location == null)");
            return;
        }

        locationRequester.requestLocationUpdate(serverUrl, cuid, location, new WeatherRequester.OnResultListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.i(TAG, "requestLocationUpdate onSuccess(JSONObject response) = " + response);
            }

            @Override
            public void onFail(JSONObject response) {
                Log.i(TAG, "requestLocationUpdate onFail(JSONObject response) = " + response);
            }
        });
    }
}
