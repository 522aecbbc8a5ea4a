/*
 * Holds the process in the foreground while UPNSJobService reconnects. onStartCommand shows the
 * ongoing notice, asks for a reconnect and starts check, a one-second poll on the main thread that
 * reads the shared UPNSJobService.mConnection. The poll stops the service once the connection has
 * been up for SUBSCRIBE_DELAY_MS, or once the start is MAX_FOREGROUND_MS old. onDestroy then ends
 * the poll, clears the foreground flag on UPNSJobService and removes the notice.
 */
package m.client.push.library.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import app.common.PushLog;
import kr.go.jalbenia.weatherapp.R;

/**
 * The foreground variant of the push connection service: started (startForegroundService) when
 * a doze wake-up push asks for the connection to be made again (action ".RESTART_PUSHSERVICE").
 * It goes to the foreground at once, reconnects through UPNSJobService (whose connection is
 * shared by the whole process), and leaves the foreground again once the connection is up and
 * subscribed, or after MAX_FOREGROUND_MS.
 */
public class UPNSConnectService extends Service {
    public static final String CHANNEL_ID = "UPNS_CONNECTION";
    /**
     * A fixed id, so a repeated start replaces the same notice instead of adding another one.
     */
    static final int NOTIFICATION_ID = 0x55504e53;

    /** Time after connecting that UPNSJobService takes before subscribing, plus a margin. */
    private static final long SUBSCRIBE_DELAY_MS = 5000;
    private static final long CHECK_INTERVAL_MS = 1000;
    private static final long MAX_FOREGROUND_MS = 60000;

    /**
     * A main-looper handler, so check runs on the same thread as onStartCommand and onDestroy, and
     * the two timestamps need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startedAt;
    /**
     * Stays 0 until check first sees the connection up.
     */
    private long connectedAt;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            boolean connected = UPNSJobService.mConnection != null && UPNSJobService.mConnection.isConnected();
            if (connected && connectedAt == 0) {
                connectedAt = now;
            }
            // For example, if the service starts at 0 and first sees the connection at the 3 s
            // check, it stops at the first check at or after 8 s; a connection never seen up ends
            // it at 60 s. A connection that drops after being seen is not timed again.
            if ((connected && now - connectedAt >= SUBSCRIBE_DELAY_MS) || now - startedAt >= MAX_FOREGROUND_MS) {
                PushLog.i("[UPNSConnectService] " + (connected ? "connected" : "not connected") + ", leaving the foreground");
                stopSelf();
                return;
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first, because a service started with startForegroundService must call
        // startForeground within a few seconds or the system stops the app.
        goForeground();
        UPNSJobService.getInstance().setForegroundService(true);

        String action = intent == null ? null : intent.getAction();
        PushLog.i("[UPNSConnectService] start " + action);
        // A null action or the restart action asks for a reconnect; any other action only keeps
        // the service in the foreground for the polling window.
        if (action == null || action.endsWith(".RESTART_PUSHSERVICE")) {
            UPNSJobService.getInstance().actionReconnect(getApplicationContext());
        }

        startedAt = System.currentTimeMillis();
        connectedAt = 0;
        // A repeated start opens a new window; removing the pending check first keeps only one
        // poll running.
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_INTERVAL_MS);
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        UPNSJobService.getInstance().setForegroundService(false);
        // STOP_FOREGROUND_REMOVE exists from Android 7 on; the older boolean form also removes the
        // notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        super.onDestroy();
    }

    /** A short foreground service that overstays its time is told to stop. */
    @Override
    public void onTimeout(int startId) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void goForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Created on each start; creating a channel that already exists leaves the importance
            // the user set.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.push_connection_channel_name), NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(getString(R.string.push_connection_channel_description));
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.push_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.push_connection_text))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();
        // From Android 14 on, startForeground must be given a foreground service type; this one
        // uses data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
