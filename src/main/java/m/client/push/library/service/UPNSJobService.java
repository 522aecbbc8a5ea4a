/*
 * Keeps one MQTT push connection alive from a scheduled job. Job, broadcast and network-callback
 * entry points all lead to reconnectIfNecessary, which either nudges a live connection, starts
 * connect on a new thread, or after three counted attempts asks the server for new connection
 * info. connect builds an MqttConnection on a background AsyncTask from values in PushSettings
 * storage and subscribes to the client id 3.5 s later. On failure it schedules a retry through a
 * single Timer whose delay escalates through stored steps. The connection, client id, context and
 * reconnect throttle time are static, so every instance, including the one from getInstance,
 * drives the same connection; setScreenLock separately holds or releases a screen wake lock.
 */
package m.client.push.library.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import app.util.PushSettings;

import mqtt.MqttConnectOptions;
import mqtt.MqttConnection;
import mqtt.ServiceStopException;

import app.jobs.JobParameters;
import com.firebase.jobdispatcher.JobService;

import persistence.MqttPersistence;

import app.push.UpnsPushService;

import app.push3.PushManager;

import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import m.client.push.library.receiver.ServiceHandleReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.DebugLog;
import app.common.PushConfig;
import app.common.PushConstants;
import app.common.PushLog;

import callback.ConnectionCallback;

import logging.LogConfig;

import network.NetworkChecker;

public class UPNSJobService extends JobService {

    private final String tag = UPNSJobService.class.getSimpleName();

    private final String KEY_IS_STARTED = "isStarted";
    private final String KEY_RETRY_INTERVAL = "retryInterval";
    private final String KEY_RETRY_REALLOCATE_INTERVAL = "retryReallocateInterval";

    /**
     * Shared across instances and registered at most once, in reconnectIfNecessary, for screen
     * on/off and package-restart broadcasts.
     */
    static ServiceHandleReceiver handleReceiver;

    /**
     * Holds the most recent connect task so getTask can expose it; it is set at the end of each
     * connect attempt that got past the guards.
     */
    public AsyncTask<Void, Void, Void> mConnectTask = null;




    /**
     * Static, so every instance, the network callback and stop() act on one connection. Null means
     * no client object exists, and several paths set it to null to force a fresh connect.
     */
    public static MqttConnection mConnection = null;
    /**
     * Read from stored UPNS_PSID on each connect; it serves as the MQTT client id, the
     * subscription topic and the user name.
     */
    public static String mMqttClientId = "";
    /**
     * Guards against overlapping connect attempts. It is set true just before the background task
     * starts and cleared when the task finishes, fails or times out.
     */
    private boolean isConnecting = false;
    /**
     * Loaded lazily from PushManager when first needed, or replaced by the config passed to
     * actionStart.
     */
    private PushConfig pushConfigInfo;

    /**
     * Static context overwritten by nearly every entry point. Background tasks, timers and
     * callbacks read it later, so the last caller's context wins.
     */
    private static Context appContext;

    /**
     * Builds a fresh NetworkChecker per call from the static context, so appContext must already
     * be set when this runs.
     */
    public static boolean isNetworkAvailable() {
        NetworkChecker networkChecker = new NetworkChecker(appContext);
        return networkChecker.isConnected(appContext);
    }

    /**
     * 최대 Worker Thread 수, 제한시간(초), 제한시간 단위
     */
    static Executor executor;
    /**
     * Static, so setForegroundService on any instance changes the value seen by all of them.
     */
    static boolean isForegroundService;
    /**
     * Time of the last accepted actionReconnect. Calls within 3000 ms of it are ignored, and the
     * network callback checks the same window.
     */
    static long lastReconnectTime;

    static {
        // Five core and up to fifty threads with a ten-second idle timeout. Because the queue is
        // unbounded, work beyond five running tasks waits in the queue rather than adding threads.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(5, 50, 10l, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets even the core threads exit after ten idle seconds, so the pool keeps no threads
        // while no connect is running.
        threadPool.allowCoreThreadTimeOut(true);
        executor = threadPool;

        // Zero makes the first actionReconnect always pass the 3000 ms throttle.
        lastReconnectTime = 0;
    }

    public boolean getIsForegroundService() {
        return isForegroundService;
    }

    public void setForegroundService(boolean isForegroundService) {
        this.isForegroundService = isForegroundService;
    }

    /**
     * Cached callback returned by createNetworkCallback; whether it is registered is tracked
     * separately by isNetworkCallbackRegistered.
     */
    ConnectivityManager.NetworkCallback networkCallback = null;
    boolean isNetworkCallbackRegistered = false;

    /**
     * Registers the connectivity callback at most once per instance. Later calls still fetch the
     * cached request and callback but skip registration.
     */
    @SuppressLint("MissingPermission") public void registerLollipopNetworkReceiver(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest networkRequest = createNetworkRequest(context);
        ConnectivityManager.NetworkCallback networkCallback = createNetworkCallback(context);

        if(!isNetworkCallbackRegistered) {
            cm.registerNetworkCallback(networkRequest, networkCallback);
            isNetworkCallbackRegistered = true;
            return;
        }

    }

    /**
     * Cache for createNetworkRequest, so every call returns the same request object.
     */
    NetworkRequest networkRequest = null;

    /**
     * Builds the request once, matching every transport type id from 0 up to an SDK-dependent
     * limit, and caches it. For example, on O_MR1 or later ids 0 to 6 are added, on O ids 0 to 5,
     * and otherwise ids 0 to 4.
     */
    NetworkRequest createNetworkRequest(Context context) {
        final int SDK_INT = Build.VERSION.SDK_INT;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);


        if(networkRequest == null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();

            int SDK_LIMIT = 4;

            if (SDK_INT >= Build.VERSION_CODES.O_MR1) {
                SDK_LIMIT = 6;
            }else if(SDK_INT >= Build.VERSION_CODES.O){
                SDK_LIMIT = 5;
            }


            // The bound is inclusive, so a limit of 6 adds seven ids. An id the builder rejects is
            // printed and skipped rather than aborting the whole request.
            for(int i =  0; i <= SDK_LIMIT; i++ ) {
                try {
                    builder.addTransportType(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            networkRequest = builder.build();

        }

        return networkRequest;
    }

    /**
     * Creates the callback once and reuses it afterwards; the ConnectivityManager captured here is
     * the one used inside onAvailable.
     */
    ConnectivityManager.NetworkCallback createNetworkCallback(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

        if(networkCallback  == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {

                @Override public void onAvailable(Network network) {

                    boolean isSuccess = false;

                    // Binds the whole process to the new network, using the M+ call or the older
                    // static call below M. Only a successful bind leads on to a resubscribe.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        isSuccess = cm.bindProcessToNetwork(network);

                    } else {
                        isSuccess = ConnectivityManager.setProcessDefaultNetwork(network);
                        ;
                    }
                    if (isSuccess) {
                        PushLog.e("network is actived");

                        // Shares the 3000 ms window with actionReconnect but never updates
                        // lastReconnectTime. For example, a network that arrives 2 s after an
                        // accepted reconnect is skipped, while one arriving 4 s later
                        // resubscribes.
                        if (System.currentTimeMillis() - lastReconnectTime <= 3000) {
                            PushLog.v("not yet time to reconnect.");
                            return;
                        }

                        // Acts on the shared instance from getInstance, which may not be the
                        // object that created this callback. The connection itself is static, so
                        // both see the same one.
                        UPNSJobService.getInstance().resubscribe();
                    }

                }
            };

        }

        return networkCallback;
    }



    /**
     * The context is not used; the ack goes out only over a live connection, and errors are only
     * printed.
     */
    public void actionPubAck(Context context, String topic) {
        sendPubAck(topic);
    }

    /**
     * Waits a random 1 to N ms, where N is the stored retryReallocateInterval, and then calls
     * reconnectWithServerInfo on the main looper.
     */
    public void actionReallocate(Context context) {
        // reallocate server;
        appContext = context;

        Random random = new Random();

        // nextInt needs a positive bound, so the stored interval must be at least 1. The +1 turns
        // the 0..N-1 range into 1..N; for example, N = 5 gives a delay of 1 to 5 ms.
        int interval = random.nextInt(PushSettings.getIntFromStorage("retryReallocateInterval",
            appContext, PushConstants.REALLOCATE_INTERVAL_CNT1)) + 1;

        DebugLog.d(tag, "[UPNSService] actionReallocate...interval: " + interval);

        Handler handler = new Handler(context.getMainLooper());

        // interval ms 후 서버 정보를 다시 받아 재연결 동작한다.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reconnectWithServerInfo(context);
            }
        }, interval);
    }

    /**
     * Default reconnect, which also requests the server configuration once per process.
     */
    public void actionReconnect(Context context) {
        actionReconnect(context, true);

    }

    /**
     * When the push id or the server URL has changed, a live connection is dropped first.
     * reconnectIfNecessary then builds a new client from the new stored values. Other modes
     * reconnect only if no connection is live.
     */
    public void actionReconnect(Context context, String mode, String persistent) {
        appContext = context;

        if (PushSettings.checkNetwork(context) && !TextUtils.isEmpty(mode)) {
            if (mConnection != null && mConnection.isConnected()) {
                try {
                    if ("CHANGED_PSID".equals(mode) || "CHANGED_UPNS_URL".equals(mode)) {
                        mConnection.disconnect(0);
                        mConnection = null;
                        reconnectCount = 0;
                    }
                } catch (ServiceStopException e) {
                    e.printStackTrace();
                }
            }
        }

        reconnectIfNecessary(context);
    }

    private void sendPubAck(String topic) {
        try {
            if (mConnection != null && mConnection.isConnected()) {
                mConnection.pubAck(topic);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Subscribes to the client id topic at QoS 1 over a live connection; otherwise it starts a
     * full connect with the stored context. Errors are only printed.
     */
    private void resubscribe() {
        try {
            if (mConnection != null && mConnection.isConnected()) {
                mConnection.subscribe(mMqttClientId, 1);
                PushLog.i("subscribe [" + mMqttClientId + "]");

            } else {
                connect(appContext);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs one connect attempt. It honours the stop flag, loads config, refuses to overlap a
     * running attempt, and needs both network and a stored push id. It then creates and connects
     * the MQTT client on the executor while the calling thread waits up to 6000 ms.
     */
    private void connect(Context context) {
        appContext = context;

        // A stored UPNS_STOP flag closes the connection and stops the service instead of
        // connecting.
        if (PushSettings.getBoolFromStorage("UPNS_STOP", context, false)) {

            PushLog.i("UPNS SERVICE already stopped");
            try {
                stop();
                stopSelf();

            } catch (ServiceStopException e) {
                e.printStackTrace();
            }

            return;
        }
        if (pushConfigInfo == null) {
            PushManager.getInstance().initPushConfigInfo(appContext);
            pushConfigInfo = PushManager.getInstance().getPushConfigInfo(appContext);
        }

        DebugLog.d(tag, "[UPNSService] Connecting...");

        // Checked after config loading, so an overlapping call still loads config but returns
        // before touching the connection.
        if (isConnecting) {
            DebugLog.d(tag, "[UPNSService] isConnecting..." + isConnecting);
            return;
        }

        if (isNetworkAvailable()) {
            mMqttClientId = PushSettings.getStringFromStorage("UPNS_PSID", appContext);

            DebugLog.d(tag, "[UPNSService] connect mMqttClientId: " + mMqttClientId);

            // Without a push id there is nothing to subscribe to, so the attempt ends without
            // scheduling any retry.
            if (TextUtils.isEmpty(mMqttClientId)) {
                DebugLog.e(tag, "[UPNSService] psid is null");
                return;
            }

            if (mConnection != null && mConnection.isConnected()) {
                isConnecting = false;
                PushLog.e("is connect [ connected ]");
                return;
            }

            isConnecting = true;


            AsyncTask asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        boolean isUpnsSSL = PushSettings.getBoolFromStorage("KEY_IS_UPNS_SSL",
                            appContext, false);

                        String upnsUrl = PushSettings.getStringFromStorage("UPNS_SERVER_URL", appContext);

                        String sslPort = PushSettings.getStringFromStorage("KEY_SSL_PORT", context);
                        String tcpPort = PushSettings.getStringFromStorage("KEY_TCP_PORT", context);

                        if (isUpnsSSL) {
                            upnsUrl = upnsUrl.replaceAll("tcp", "ssl");
                            if (!TextUtils.isEmpty(sslPort) && !TextUtils.isEmpty(tcpPort)) {
                                upnsUrl = upnsUrl.replaceAll(tcpPort, sslPort);
                            }

                        } else {
                            upnsUrl = upnsUrl.replaceAll("ssl", "tcp");
                            if (!TextUtils.isEmpty(sslPort) && !TextUtils.isEmpty(tcpPort)) {
                                upnsUrl = upnsUrl.replaceAll(sslPort, tcpPort);
                            }
                        }

                        String receiveConfirmType = PushSettings.getStringFromStorage("KEY_RECEIVE_CONFIRM_TYPE", appContext, "auto");

                        LogConfig.setDebugOn(DebugLog.mDebugOn);
                        LogConfig.setUseLogging(DebugLog.mDebugOn ? "Y":"N", appContext);


                        DebugLog.d(tag, "[UPNSService] Request upns server url:" + upnsUrl);

                        if (!TextUtils.isEmpty(upnsUrl)) {
                            // Any confirm type other than manual, including an empty one, selects
                            // the plain constructor; manual adds the extra true argument.
                            if (TextUtils.isEmpty(receiveConfirmType) || !"manual".equals(receiveConfirmType)) {
                                mConnection =
                                    new MqttConnection(upnsUrl, mMqttClientId, new MqttPersistence());

                            } else {
                                // receiveConfirmType 인자값을 추가
                                mConnection = new MqttConnection(upnsUrl, mMqttClientId,
                                    new MqttPersistence(), true);
                            }

                            mConnection.setCallback(new ConnectionCallback(appContext));

                            MqttConnectOptions options = new MqttConnectOptions();

                            // With clean session off, the broker keeps the session state for this
                            // client id across reconnects.
                            options.setCleanSession(false);

                            String confirmType = PushSettings.getStringFromStorage("KEY_RECEIVE_CONFIRM_TYPE",
                                appContext, "auto");

                            // Ten seconds is used when the stored timeout cannot be read; the
                            // value is passed to the options as seconds.
                            int mqttTimeout = 10;

                            try {

                                mqttTimeout = PushSettings.getIntFromStorage("KEY_MQTT_TIMEOUT", context, 10);


                                PushLog.i("mqtt timeout : " + mqttTimeout + " sec");

                            } catch (Exception e) {
                            }


                            options.setConnectionTimeout(mqttTimeout); // 連接超時時間
                            options.setKeepAliveInterval(
                                (int)PushSettings.getMqttKeepAliveTime(appContext)); // 保持連接狀態ping request 間隔時間
                            options.setKeepAliveWaitSecs((int)
                                PushSettings.getMqttKeepAliveWaitTime(appContext));



                            // The password is the client id's String.hashCode in unsigned hex. For
                            // example, a hash of 255 gives ff and a hash of -1 gives ffffffff.
                            String password = Integer.toHexString(mMqttClientId.hashCode());
                            options.setUserName(mMqttClientId);
                            options.setPassword(password.toCharArray());

                            // When ROLLBACK_CON is Y, the user name becomes that literal instead
                            // of the client id. The flag is set back to N after a successful
                            // subscribe.
                            if ("Y".equals(PushSettings.getStringFromStorage("ROLLBACK_CON", appContext, "N"))) {
                                options.setUserName("ROLLBACK_CON");
                            }

                            // Blocks this background thread until the broker answers or the
                            // timeout passes. A failure jumps to the catch below, so no subscribe
                            // is scheduled.
                            mConnection.connect(options);
                            String serverUrl = upnsUrl;

                            Handler handler = new Handler(Looper.getMainLooper());
                            Runnable subscribeTask = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mConnection.subscribe(mMqttClientId, 1);
                                        lastScheduleTime = 0;
                                        reconnectCount = 0;
                                        DebugLog.d(tag, "[UPNSService] 접속 성공!! upns server url:" + serverUrl);
                                        DebugLog.d(tag, "[UPNSService] 접속 성공!! 접속아이디:" + mMqttClientId + " ::: 구독정보:" + mMqttClientId);
                                        DebugLog.d(tag, "[UPNSService] 접속 성공!! " + "Keep alive time:" + (int) PushSettings.getMqttKeepAliveTime(appContext));
                                        DebugLog.d(tag, "[UPNSService] 접속 성공!! " + "Keep alive wait secs:" + (int) PushSettings.getMqttKeepAliveWaitTime(appContext));


                                        PushSettings.setStringToStorage("ROLLBACK_CON", "N", appContext);
                                        PushSettings.setLongToStorage("retryInterval", PushConstants.RETRY_INTERVAL_CNT1, appContext);
                                        PushSettings.setIntToStorage("retryReallocateInterval", PushConstants.REALLOCATE_INTERVAL_CNT1, appContext);


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            // Subscribing runs on the main looper 3500 ms after connect returns.
                            // On success it resets lastScheduleTime and reconnectCount and puts
                            // retryInterval and retryReallocateInterval back to their first steps,
                            // so the next failure starts the backoff over.
                            handler.postDelayed(subscribeTask, 3500);
                        }
                    } catch (Exception e) {
                        // Any failure, including a ServiceStopException with a reason code, only
                        // clears isConnecting and logs; the retry is arranged in onPostExecute.
                        isConnecting = false;

                        if (e instanceof ServiceStopException) {

                            ServiceStopException serviceStopException = (ServiceStopException) e;
                            if (serviceStopException.getReasonCode() == 6) {
                                DebugLog.d(tag, "[UPNSService] ResponseCode: 6 (접속할 다른 서버를 알아내는 로직 구현해야함.)");
                            } else if (serviceStopException.getReasonCode() == 2) {
                                DebugLog.d(tag, "[UPNSService] ResponseCode: 2 (해당 클라이언트아이디 허용하지 않음.)");
                            }

                            DebugLog.d(tag, "[UPNSService] ResponseCode: " + serviceStopException.getReasonCode());

                        }


                        PushLog.w(PushLog.getTraceLog(e));

                    }

                    return null;
                }

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected void onPostExecute(Void aVoid) {

                    isConnecting = false;

                    if (mConnection == null || mConnection.isConnected() != true) {
                        scheduleReconnect(context);
                    }

                    if (!isNetworkAvailable()) {
                        // 네트워크가 가용하지 않은 경우
                        scheduleReconnect(context, 60000);
                    }

                }
            };


            PushLog.e(asyncTask.getStatus().toString());

            if(asyncTask.getStatus() != AsyncTask.Status.PENDING) {
                asyncTask.executeOnExecutor(executor, new Void[0]);
            }


            try {
                DebugLog.d(tag, "[UPNSService] Start 상태:" + asyncTask.getStatus());
                // A newly built task is still PENDING, so it starts on the executor here and this
                // thread waits up to 3000 * 2 = 6000 ms for doInBackground to finish.
                if (asyncTask.getStatus() == AsyncTask.Status.PENDING) {

                    asyncTask.executeOnExecutor(executor, new Void[0])
                        .get(3000 * 2, TimeUnit.MILLISECONDS);

                }
            } catch (Exception e) {

                // A timeout, interruption or execution error lands here. If the client is not
                // connected, a still-running task is cancelled, the connection reference is
                // dropped and a retry is scheduled at the stored step.
                DebugLog.e(tag, "[UPNSService] Connection Error: " + e.getMessage() + "::: mConnectTask.getStatus(): " + asyncTask.getStatus() + " :::mConnection: " + mConnection);
                if (mConnection == null || mConnection.isConnected() != true) {
                    if (asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        asyncTask.cancel(true);
                        asyncTask = null;

                    }
                    isConnecting = false;
                    mConnection = null;

                    PushLog.e("scheduleReconnt 01");
                    scheduleReconnect(context);
                }

            }



            mConnectTask = asyncTask;


        }
    }


    /**
     * Counts direct connect attempts since the last success or forced disconnect;
     * reconnectIfNecessary switches to server reallocation once the count reaches 3.
     */
    private int reconnectCount = 0;

    /**
     * When the timer fires, the task calls actionReconnect with the stored context, so the 3000 ms
     * throttle and the one-time config request apply to scheduled retries too.
     */
    private TimerTask createReconnectTask() {
        return new TimerTask() {

            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(appContext, ServiceHandleReceiver.class);
                intent.setAction(appContext.getPackageName() + ".RESTART_PUSHSERVICE");
                intent.putExtra("ACTION", ".RESTART_PUSHSERVICE");
                intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                actionReconnect(appContext);
            }

        };
    }

    public AsyncTask getTask() {
        return mConnectTask;
    }


    /**
     * Asks the server for new connection info; when the answer arrives, it drops any live
     * connection and reconnects. Without network or a stored server URL it returns and schedules
     * nothing.
     */
    private void reconnectWithServerInfo(Context context) {

        String upnsUrl = PushSettings.getStringFromStorage("UPNS_SERVER_URL", context);

        if (!PushSettings.checkNetwork(appContext) || TextUtils.isEmpty(upnsUrl)) {
            if (TextUtils.isEmpty(upnsUrl)) {
                PushLog.e("UPNS SERVER INFO( Url ) is NULL");
            } else if (PushSettings.checkNetwork(appContext)) {
                PushLog.e("Network Error: Not connected.");
            }
            return;
        }

        // 서버에서 재접속 정보를 받은 뒤 다시 연결한다.
        new UpnsPushService() {
            @Override
            public void taskCompleted(Map<String, String> result) {
                DebugLog.d(tag,
                    tag + " RECONNECT_SERVERINFO task Completed! resultCode:: " + result.toString());

                if (mConnection != null && mConnection.isConnected()) {
                    try {
                        mConnection.disconnect(0);
                        mConnection = null;
                        reconnectCount = 0;
                    } catch (ServiceStopException e) {
                        e.printStackTrace();
                    }
                }

                reconnectIfNecessary(context);
            }
        }.getReconnectInfo(appContext);
    }


    /**
     * An accepted call records its time, so a second call within 3000 ms is ignored. For example,
     * a call at 10000 ms blocks calls up to 13000 ms inclusive, and one at 13001 ms proceeds.
     */
    public void actionReconnect(Context context, boolean withInfo) {
        appContext = context;

        long now = System.currentTimeMillis();
        if (now - lastReconnectTime <= 3000) {
            PushLog.v("not yet time to reconnect.");

            return;
        } else {
            lastReconnectTime = now;
        }

        if (pushConfigInfo == null) {
            PushManager.getInstance().initPushConfigInfo(appContext);
            pushConfigInfo = PushManager.getInstance().getPushConfigInfo(appContext);

            if (pushConfigInfo != null && pushConfigInfo.getIsFileLog()) {
                // 파일로그시작
                DebugLog.setUseFileLogging(appContext, "Y", true);
            }
        }


        // serverConfigRequested is static, so the server configuration is fetched at most once per
        // process; the result is only logged here.
        if (withInfo && !serverConfigRequested) {

            new UpnsPushService() {

                @Override public void taskCompleted(Map<String, String> configuration) {

                    try {
                        PushLog.i(new JSONObject(configuration).toString(2));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }.getServerConfig(appContext);
            serverConfigRequested = true;
        }

        reconnectIfNecessary(context);
    }

    /**
     * At most one retry timer is pending; each schedule cancels the previous timer.
     */
    Timer reconnectTimer = null;
    /**
     * Schedules a retry using the stored, escalating backoff step.
     */
    public void scheduleReconnect(Context context) {

        scheduleReconnect(context, -1);
    }

    /**
     * Start of the current run of retries, reset to 0 by a successful subscribe; the time elapsed
     * since it is logged on each schedule.
     */
    private long lastScheduleTime = 0;

    /**
     * A millis value of -1 means use the stored backoff step; any other value is used as the delay
     * directly. The stored step advances on every call either way.
     */
    public void scheduleReconnect(Context context, int millis) {

        appContext = context;

        DebugLog.d(tag, "[UPNSService] scheduleReconnect...");

        if (lastScheduleTime == 0) {
            lastScheduleTime = System.currentTimeMillis();
        }

        long reconnTime = System.currentTimeMillis();
        long diff = reconnTime - lastScheduleTime;

        DebugLog.d(tag, "[UPNSService] (현재시간-시작시간) = 경과시간: (" + reconnTime + "-" + lastScheduleTime + ") =" + diff + "ms.");

        long interval = PushSettings.getLongFromStorage("retryInterval", appContext, PushConstants.RETRY_INTERVAL_CNT1);

        // The stored step goes from CNT1 to CNT2 to CNT3, and any other value is kept as is. With
        // the default of CNT1, the first retry already waits CNT2 and later retries wait CNT3,
        // until a successful subscribe resets the step.
        if (interval == PushConstants.RETRY_INTERVAL_CNT1) {
            interval = PushConstants.RETRY_INTERVAL_CNT2;
        } else if (interval == PushConstants.RETRY_INTERVAL_CNT2) {
            interval = PushConstants.RETRY_INTERVAL_CNT3;
        }

        PushSettings.setLongToStorage("retryInterval", interval, appContext);

        try {
            // Cancelling first keeps a single pending retry. A new Timer is created each time
            // because a cancelled Timer cannot schedule again.
            cancelScheduledReconnect();
            TimerTask reconnectTask = createReconnectTask();

            reconnectTimer = new Timer();
            if (millis == -1) {
                PushLog.d("[UPNSService] scheduleReconnect: " + interval + "ms.");
                reconnectTimer.schedule(reconnectTask, interval);

            } else {
                PushLog.d("[UPNSService] scheduleReconnect: " + millis + "ms.");
                reconnectTimer.schedule(reconnectTask, millis);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void cancelScheduledReconnect() {

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    /**
     * Static, so it closes the shared connection whichever instance calls it; disconnect errors
     * are swallowed.
     */
    public static void stop() {

        try {

            if (mConnection != null) {

                mConnection.disconnect(0);
                mConnection = null;

            }

        } catch (Exception e) {
        }

    }


    private boolean shouldReconnect = true;
    /**
     * Static, so the once-per-process server config request is remembered across new instances.
     */
    private static boolean serverConfigRequested = false;

    /**
     * Central decision point, synchronized per instance. It honours the stop flag and registers
     * the screen receiver once. It then pokes a live connection, connects on a new thread, falls
     * back to server reallocation after repeated attempts, or waits three minutes when offline.
     */
    private synchronized void reconnectIfNecessary(Context context) {

        if (PushSettings.getBoolFromStorage("UPNS_STOP", context, false)) {

            try {
                stop();
                stopSelf();

                PushLog.i("UPNS STOP");
                return;
            } catch (ServiceStopException e) {
                e.printStackTrace();
            }
        }

        appContext = context;


        // Registered on the application context so it does not depend on this service object's
        // lifetime.
        if (handleReceiver == null) {
            handleReceiver = new ServiceHandleReceiver();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
            appContext.getApplicationContext().registerReceiver(handleReceiver, screenFilter);

        }


        DebugLog.d(tag, "[UPNSService] reconnectIfNecessary Reconnecting...");
        // A live connection gets sendNotifyAll instead of a reconnect.
        if (mConnection != null && mConnection.isConnected() == true) {
            DebugLog.d(tag, "[UPNSService] reconnectIfNecessary else.");

            try {
                mConnection.sendNotifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            if (isNetworkAvailable()) {
                DebugLog.d(tag, "[UPNSService] Reconnecting...isNetworkAvailable");
                DebugLog.d(tag, "[UPNSService] Reconnecting...mReconnectCount: " + reconnectCount);

                boolean isServerVersionOver41 =
                    PushSettings.isServerVersionOver41(UPNSJobService.appContext);
                String serverUrl = PushSettings.getStringFromStorage("UPNS_SERVER_URL", UPNSJobService.appContext);

                // Reallocation needs the over-4.1 server check to pass, a stored server URL and at
                // least 3 counted attempts. For example, with a count of 3 this branch runs and
                // resets the count; otherwise the count is bumped and a plain connect starts.
                if (isServerVersionOver41 && !TextUtils.isEmpty(serverUrl) && reconnectCount >= 3) {
                    // 분산서버 호출
                    Random random = new Random();

                    int reAllocInterval = PushSettings.getIntFromStorage("retryReallocateInterval", appContext, PushConstants.REALLOCATE_INTERVAL_CNT1);

                    int sInterval = PushConstants.REALLOCATE_INTERVAL_CNT1;

                    // The stored reallocation step advances from CNT1 to CNT2 to CNT3, like
                    // retryInterval, but the delay below still uses the value read before
                    // advancing.
                    if (reAllocInterval == PushConstants.REALLOCATE_INTERVAL_CNT1) {
                        sInterval = PushConstants.REALLOCATE_INTERVAL_CNT2;
                    } else if (reAllocInterval == PushConstants.REALLOCATE_INTERVAL_CNT2) {
                        sInterval = PushConstants.REALLOCATE_INTERVAL_CNT3;
                    }


                    PushSettings.setIntToStorage("retryReallocateInterval", sInterval, appContext);

                    // This first random delay is 1 to reAllocInterval ms. actionReallocate then
                    // waits a second random delay drawn from the already advanced stored value;
                    // with CNT1 stored, the waits are up to CNT1 and then up to CNT2.
                    int interval = random.nextInt(reAllocInterval) + 1;
                    long startTime = System.currentTimeMillis();

                    reconnectCount = 0;

                    DebugLog.d(tag, "[UPNSService] Reconnecting...interval: " + interval);

                    Intent intent = new Intent();
                    intent.setClass(appContext, ServiceHandleReceiver.class);
                    intent.setAction(appContext.getPackageName() + ".RESTART_PUSHSERVICE");
                    intent.putExtra("ACTION", ".REALLOCATE_PUSHSERVICE");
                    intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionReallocate(appContext);
                        }
                    }, interval);


                } else {
                    // connect runs on its own thread because it can block for up to 6000 ms
                    // waiting on the connect task.
                    reconnectCount = reconnectCount + 1;


                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connect(appContext);
                        }
                    }).start();

                }
            } else {
                PushLog.i("isNetworkAvailable : false");
                // Offline, the next try comes in 3 * 60 * 1000 = 180000 ms.
                scheduleReconnect(appContext, 3 * 60 * 1000);

            }

        }

    }

    /**
     * Clears isConnecting so a stale flag cannot block this start, and connects unless a
     * connection is already live. It then registers networkReceiver for connectivity broadcasts,
     * unregistering it first so repeated starts do not add a second registration. Errors in both
     * steps are ignored.
     */
    private synchronized void startService(Context context) {

        appContext = context;
        DebugLog.d(tag, "[UPNSService] Starting service...");
        isConnecting = false;

        // Do not allow multiple connections at once
        if (mConnection != null && mConnection.isConnected() == true) {
            DebugLog.d(tag, "[UPNSService] Attempt to start connection that is already active");
            return;
        }

        connect(context);

        try {
            if (networkReceiver != null) {
                appContext.getApplicationContext().unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {

        }
        try {
            appContext.getApplicationContext().registerReceiver(networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        } catch (Exception e) {

        }
    }

    /**
     * On a connectivity change with network, it runs reconnectIfNecessary and then resubscribe.
     * Without network, it drops the connection reference without disconnecting, so the next
     * attempt builds a new client.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            DebugLog.d(tag, "[UPNSService] 네트워크 상태:" + isNetworkAvailable() + " :: 브로커 연결상태 :" + mConnection);

            if (isNetworkAvailable()) {

                try {
                    reconnectIfNecessary(context);
                    resubscribe();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (mConnection == null) {
                    return;
                }

                try {
                    mConnection = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    };

    /**
     * The instance is always created here with new. The object the job framework starts is a
     * separate one; the two share state only through static fields.
     */
    public static UPNSJobService getInstance() {

        if (instance == null) {
            DebugLog.e("UPNSJOBSERVIE", "CREATE UPNSJOBSERVICE");
            instance = new UPNSJobService();
        }

        return instance;
    }

    static UPNSJobService instance;
    static PowerManager.WakeLock wakeLock = null;

    public boolean getIsScreenOn() {
        return isScreenOn;
    }

    /**
     * Records the last lock flag passed to setScreenLock while screen locking is enabled.
     */
    static boolean isScreenOn = false;

    /**
     * Applies a PushConfig passed in the intent and loads config if it is still missing. For any
     * push type other than GCM it then starts the service, after a server config check when
     * online.
     */
    public void actionStart(Context context, Intent intent) {
        appContext = context;
        DebugLog.d(tag, tag + " upnsservice actionStart");

        if (intent.getSerializableExtra("push_config_info") != null) {
            PushConfig config = (PushConfig) intent.getSerializableExtra("push_config_info");
            pushConfigInfo = config;

            if (config != null) {
                PushSettings.setStringToStorage("RESTART_INTERVAL", config.getUpnsRestartInterval(), context);
                PushSettings.setStringToStorage("API_TYPE", pushConfigInfo.getPushType(), context);
                PushSettings.setStringToStorage("KEY_RECEIVE_CONFIRM_TYPE", pushConfigInfo.getReceiveConfirmType(), context);

                try {
                    // The restart interval is in seconds, so "30" gives 30000 ms. An unparsable
                    // value falls back to 60000 and reloads config from PushManager.
                    PushConstants.KEEP_ALIVE_INTERVAL = Integer.parseInt(pushConfigInfo.getUpnsRestartInterval()) * 1000;
                } catch (Exception e) {
                    PushConstants.KEEP_ALIVE_INTERVAL = 60000;
                    try {
                        PushManager.getInstance().initPushConfigInfo(appContext);
                        pushConfigInfo = PushManager.getInstance().getPushConfigInfo(appContext);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        if (pushConfigInfo == null) {
            PushManager.getInstance().initPushConfigInfo(appContext);
            pushConfigInfo = PushManager.getInstance().getPushConfigInfo(appContext);

            if (pushConfigInfo != null && pushConfigInfo.getIsFileLog()) {
                // 파일로그시작
                DebugLog.setUseFileLogging(appContext, "Y", true);
            }
        }

        // getPushType must not return null here. For GCM nothing is started and only a log line is
        // written.
        if (pushConfigInfo != null && !pushConfigInfo.getPushType().equals("GCM")) {
            if (PushSettings.checkNetwork(appContext)) {
                PushLog.i(" [upnsservice actionStart] network true.");

                new UpnsPushService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        try {
                            if (result == null) {
                                PushLog.i("result is null");
                                return;
                            }

                            DebugLog.d(tag, "SERVER CONFIG task Completed! resultCode:: " + result.toString());

                            if (result.isEmpty() || !result.containsKey("RESULT_CODE")) {
                                PushLog.i("result key is null");
                                return;
                            }

                            // Only RESULT_CODE 200 starts the service. For 500, the stored CUID
                            // and CNAME user is registered again if a CUID exists; neither non-200
                            // case starts the service.
                            if (!result.get("RESULT_CODE").equals("200")) {
                                PushLog.i("result code :" + result.get("RESULT_CODE"));

                                // 서버에 등록되지 않은 경우 서비스와 사용자를 다시 등록한다.
                                if (result.get("RESULT_CODE").equals("500")) {
                                    String cuid = PushSettings.getStringFromStorage("CUID", context);
                                    if (!TextUtils.isEmpty(cuid)) {
                                        String cname = PushSettings.getStringFromStorage("CNAME", context);
                                        PushManager.getInstance().registerServiceAndUser(context, cuid, cname);
                                    }
                                }
                                return;
                            }

                            UPNSJobService.this.startService(context);
                            PushLog.i("start");
                        } catch (Exception e) {
                        }
                    }
                }.getServerConfig(appContext);
            } else {
                // Offline, the service starts directly. connect then finds no network and does
                // nothing, but the newly registered networkReceiver brings the connection up once
                // connectivity returns.
                startService(context);
            }
            return;
        }

        DebugLog.e("UPNSService", "[UPNSService] UPNS SERVICE ActionStop.");
    }

    public void actionStop() {
        try {
            stop();
        } catch (ServiceStopException e) {
            e.printStackTrace();
        }
    }

    public void actionSubscribe(Context context) {
        appContext = context;
        resubscribe();
    }

    /**
     * Drops the live connection and immediately runs reconnectIfNecessary, which builds a new one;
     * any pending retry timer is left in place.
     */
    public void cancelReconnect(Context context) {
        appContext = context;
        DebugLog.d(tag, "[UPNSService] cancelReconnect...");

        if (mConnection != null && mConnection.isConnected()) {
            try {
                mConnection.disconnect(0);
                mConnection = null;
                reconnectCount = 0;
            } catch (ServiceStopException e) {
                e.printStackTrace();
            }
        }

        reconnectIfNecessary(context);
    }

    /**
     * Reports whether a connection object exists, not whether it is connected; the getInstance
     * call only ensures the shared instance exists.
     */
    public boolean isJobServiceRunning() {
        getInstance();
        return mConnection != null;
    }

    /**
     * Runs on each job. FCM or GCM push types stop the UPNS service; otherwise, and also when
     * reading the config throws, it reconnects. Returning false tells the dispatcher that no work
     * is still running.
     */
    @Override
    public boolean onStartJob(JobParameters job) {
        try {
            PushLog.i("UPNS start job service [" + job.getTag() + "]");
            PushLog.i(PushManager.getInstance().getPushConfigInfo(this).getPushType());

            // FCM/GCM 사용 시 UPNS 서비스를 중지한다.
            if (PushManager.getInstance().getPushConfigInfo(this).getPushType().equals("FCM")
                || PushManager.getInstance().getPushConfigInfo(this).getPushType().equals("GCM")) {
                PushManager.getInstance().stopUPNSService(getApplicationContext());
                return false;
            }
        } catch (Exception e) {
        }

        reconnectIfNecessary(getApplicationContext());
        return false;
    }

    /**
     * Closes the shared connection and unregisters networkReceiver. Returning false asks the
     * dispatcher not to retry the job.
     */
    @Override
    public boolean onStopJob(JobParameters job) {
        PushLog.e("stop job");

        try {
            stop();
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Acts only when KEY_USE_SCREEN_LOCK is true, which is its default. A true flag acquires a
     * wake lock that wakes and dims the screen; a false flag releases it 500 ms later.
     */
    public void setScreenLock(boolean lock, Context context) {

        try {
            if (appContext == null && context != null) {
                appContext = context;
            }

            boolean isUseScreenLock =
                PushSettings.getBoolFromStorage("KEY_USE_SCREEN_LOCK", UPNSJobService.appContext, true);

            if (!isUseScreenLock) {
                return;
            }

            isScreenOn = lock;

            // Created lazily and set back to null on release, so each lock cycle gets a new wake
            // lock.
            if (wakeLock == null && UPNSJobService.appContext != null) {

                PowerManager pm =
                    (PowerManager) UPNSJobService.appContext.getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                    "MPUSH:POWER");
            }

            if (lock) {
                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else {

                // new Handler() binds to the calling thread's looper, so an unlock call must come
                // from a thread that has one.
                Handler handler = new Handler();
                Runnable releaseTask = new Runnable() {
                    @Override public void run() {
                        if (wakeLock != null) {
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }

                            wakeLock = null;
                        }
                    }
                };

                handler.postDelayed(releaseTask, 500);
            }

        } catch (Exception e) {

        }
    }



}
