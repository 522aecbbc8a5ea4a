/*
 * Wraps a Paho MqttAsyncClient so that each call blocks on its token and every MQTT failure leaves
 * as ServiceStopException. Client events pass through Relay to the ConnectionCallback, and a loss,
 * seen by Relay or by a failed keep-alive check, reaches the callback once per connection through
 * lossReported. KeepAlive drives the client's ping timer, and sendNotifyAll can run the same check
 * early. A failed connect, a disconnect and a loss all close the client, and a closed Paho client
 * cannot be reused.
 */
package mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.ConnectionCallback;
import logging.LogConfig;
import persistence.MqttPersistence;

/**
 * One connection of the device to the push broker (MQTT over tcp:// or ssl://), over the Eclipse
 * Paho client. Calls block until the broker answers or the connection timeout passes; failures
 * come out as ServiceStopException carrying the MQTT reason code (a refused CONNECT gives the
 * broker's return code: 2 identifier rejected, 4 bad user name or password, 5 not authorised).
 * <p>
 * With manual receive confirm, a received message is acknowledged to the broker only when
 * pubAck(key) names it: the callback registers each message under its unique key with
 * holdForAck, and until then the broker keeps it (and sends it again on the next connection).
 */
public class MqttConnection {
    private static final String TAG = "MqttConnection";
    /**
     * The wait for connect, subscribe and disconnect; a positive connection timeout passed to
     * connect replaces it and then stays for later waits.
     */
    private static final int DEFAULT_TIMEOUT_SECS = 30;

    /**
     * One daemon timer shared by all connections, so it never keeps the process alive; it runs
     * only the second check of sendNotifyAll.
     */
    private static final Timer WATCHDOG = new Timer("MqttConnection-keepalive", true);

    private final MqttAsyncClient client;
    private final boolean manualAcks;
    /** Unique key of a received, not yet acknowledged message, to its {message id, qos}. */
    private final Map<String, int[]> unacknowledged = new ConcurrentHashMap<>();
    /**
     * Set once a loss has gone to the callback, and set by disconnect so that a connection closed
     * on purpose reports no loss; connect clears it.
     */
    private final AtomicBoolean lossReported = new AtomicBoolean(false);

    /**
     * Volatile and read once into a local before each use, so a null set from another thread can't
     * cause a call on null.
     */
    private volatile ConnectionCallback callback;
    private volatile int timeoutSecs = DEFAULT_TIMEOUT_SECS;
    private volatile int keepAliveWaitSecs = MqttConnectOptions.KEEP_ALIVE_WAIT_SECS_DEFAULT;

    public MqttConnection(String serverUri, String clientId, MqttPersistence persistence) {
        this(serverUri, clientId, persistence, false);
    }

    /**
     * @param serverUri tcp://host:port or ssl://host:port
     * @param clientId the device's PSID
     * @param manualReceiveConfirm true to acknowledge received messages only through pubAck
     */
    public MqttConnection(String serverUri, String clientId, MqttPersistence persistence,
                          boolean manualReceiveConfirm) {
        try {
            // KeepAlive takes the place of the client's own ping timer; an invalid URI
            // (IllegalArgumentException) and a client error (MqttException) both become
            // ServiceStopException.
            client = new MqttAsyncClient(serverUri, clientId, persistence, new KeepAlive());
        } catch (MqttException e) {
            throw failure(e.getReasonCode(), e);
        } catch (IllegalArgumentException e) {
            throw failure(MqttException.REASON_CODE_CLIENT_EXCEPTION, e);
        }
        manualAcks = manualReceiveConfirm;
        // Set before any connect; with manual acks the client sends no acknowledgement until
        // messageArrivedComplete is called.
        client.setManualAcks(manualReceiveConfirm);
        client.setCallback(new Relay());
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
        if (callback != null) {
            // The callback gets this connection, which it needs for holdForAck and pubAck.
            callback.setConnection(this);
        }
    }

    /**
     * Connects and waits for the broker's CONNACK (at most the options' connection timeout).
     */
    public void connect(MqttConnectOptions options) {
        // A timeout of 0 keeps the previous wait; a timeout of 10 makes this wait and later waits
        // 10,000 ms.
        if (options.getConnectionTimeout() > 0) {
            timeoutSecs = options.getConnectionTimeout();
        }
        keepAliveWaitSecs = options.getKeepAliveWaitSecs();
        lossReported.set(false);
        try {
            IMqttToken token = client.connect(options);
            // A wait that runs out also throws MqttException, so a broker that never answers ends
            // in the catch below.
            token.waitForCompletion(timeoutSecs * 1000L);
            LogConfig.i(TAG, "connected to " + client.getServerURI() + " as " + client.getClientId());
        } catch (MqttException e) {
            // The half-open client is forced down and closed, so this object can't connect again
            // after a failure.
            abort();
            closeQuietly();
            throw failure(e.getReasonCode(), e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Subscribes and waits for the broker's SUBACK.
     */
    public void subscribe(String topic, int qos) {
        try {
            IMqttToken token = client.subscribe(topic, qos);
            token.waitForCompletion(timeoutSecs * 1000L);
            int[] granted = token.getGrantedQos();
            // 0x80 is the MQTT SUBACK failure code, and only the first entry is checked because
            // one topic is subscribed. The exception thrown here is not an MqttException, so it
            // passes through the catch.
            if (granted != null && granted.length > 0 && granted[0] == 0x80) {
                throw failure(MqttException.REASON_CODE_SUBSCRIBE_FAILED, null);
            }
            LogConfig.i(TAG, "subscribed to " + topic + " (qos " + qos + ")");
        } catch (MqttException e) {
            throw failure(e.getReasonCode(), e);
        }
    }

    /**
     * Keeps a received message unacknowledged until pubAck(key). Only with manual receive confirm.
     */
    public void holdForAck(String key, MqttMessage message) {
        if (manualAcks && key != null) {
            // Both id and QoS are kept because messageArrivedComplete needs both; a second message
            // under the same key replaces the first, which can then no longer be acknowledged by
            // key.
            unacknowledged.put(key, new int[] { message.getId(), message.getQos() });
        }
    }

    public boolean isManualReceiveConfirm() {
        return manualAcks;
    }

    /**
     * Acknowledges to the broker the received message registered under this unique key. A key
     * that is not held (already acknowledged, or from an earlier connection) is ignored.
     */
    public void pubAck(String key) {
        // Removing the entry makes a second pubAck for the same key a logged no-op.
        int[] held = key == null ? null : unacknowledged.remove(key);
        if (held == null) {
            LogConfig.d(TAG, "no message held under " + key);
            return;
        }
        try {
            // The client then sends the acknowledgement that the message's QoS calls for.
            client.messageArrivedComplete(held[0], held[1]);
        } catch (MqttException e) {
            throw failure(e.getReasonCode(), e);
        }
    }

    /**
     * Disconnects (giving in-flight work up to quiesce ms) and releases the client. A connection
     * that is already down is just released.
     */
    public void disconnect(int quiesce) {
        // Held message ids belong to this connection and are dropped with it.
        unacknowledged.clear();
        lossReported.set(true);
        try {
            if (client.isConnected()) {
                // Waits the quiesce time plus the timeout; quiesce 500 with a 30 s timeout gives
                // 30,500 ms.
                client.disconnect(quiesce).waitForCompletion(quiesce + timeoutSecs * 1000L);
            }
        } catch (MqttException e) {
            LogConfig.w(TAG, "disconnect: " + e);
            // A failed disconnect forces the client down, and finally closes it either way.
            abort();
        } finally {
            closeQuietly();
        }
    }

    /**
     * Wakes the connection's keep-alive now instead of waiting for its timer (which stands still
     * while the device sleeps): the client sends the ping that is due, or finds that the broker
     * stopped answering. When a ping goes out, the keep-alive is checked again after the
     * keep-alive wait: a broker that has not answered by then (no ping answer and nothing else
     * received for a keep-alive interval) ends the connection, which is reported lost to the
     * callback.
     */
    public void sendNotifyAll() {
        if (!client.isConnected()) {
            return;
        }
        // Null means no ping was due, so there is nothing to follow up.
        IMqttToken ping = checkKeepAlive();
        if (ping == null) {
            return;
        }
        // With the default 10 s wait, the client is checked again 10,000 ms after the ping, on the
        // WATCHDOG thread.
        WATCHDOG.schedule(new TimerTask() {
            @Override
            public void run() {
                if (client.isConnected()) {
                    checkKeepAlive();
                }
            }
        }, keepAliveWaitSecs * 1000L);
    }

    /** The client's own keep-alive rule; a broker that timed out ends the connection. */
    private IMqttToken checkKeepAlive() {
        try {
            return client.checkPing(null, null);
        } catch (MqttException e) {
            // Any MqttException from the check, not only a keep-alive timeout, is handled as a
            // loss.
            lost(e);
            return null;
        }
    }

    /** Ends a dead connection and tells the callback once. */
    private void lost(Throwable cause) {
        // The client is down and closed before the callback hears of the loss.
        abort();
        closeQuietly();
        reportLoss(cause);
    }

    private void reportLoss(Throwable cause) {
        unacknowledged.clear();
        // Only the first of concurrent reports, whether from Relay or from a keep-alive check,
        // reaches the callback.
        if (lossReported.compareAndSet(false, true)) {
            LogConfig.w(TAG, "connection lost: " + cause);
            ConnectionCallback cb = callback;
            if (cb != null) {
                cb.connectionLost(cause);
            }
        }
    }

    private void abort() {
        try {
            // No quiesce time and no wait for the disconnect to finish.
            client.disconnectForcibly(0, 0);
        } catch (MqttException ignored) {
            // Already down.
        }
    }

    private void closeQuietly() {
        try {
            client.close();
        } catch (MqttException ignored) {
            // Still busy shutting down; the client is dropped anyway.
        }
    }

    private static ServiceStopException failure(int reasonCode, Throwable cause) {
        // For example, a cause saying "Not authorized to connect" with code 5 gives "Not
        // authorized to connect (MQTT reason 5)"; with no cause message the result is "MQTT reason
        // 5".
        String message = cause == null || cause.getMessage() == null
                ? "MQTT reason " + reasonCode : cause.getMessage() + " (MQTT reason " + reasonCode + ")";
        return new ServiceStopException(reasonCode, message, cause);
    }

    /**
     * Runs the client's keep-alive check when it is due. It keeps one pending check only, so a
     * check that sendNotifyAll asks for early replaces the scheduled one instead of adding to it.
     */
    private static final class KeepAlive implements MqttPingSender {
        private ClientComms comms;
        private Timer timer;
        private TimerTask next;

        @Override
        public void init(ClientComms comms) {
            this.comms = comms;
        }

        @Override
        public synchronized void start() {
            // A new per-client daemon timer on each start, because stop cancels the old one and a
            // cancelled Timer can't be reused; the first check is one keep-alive interval away.
            timer = new Timer("MqttConnection-ping-" + comms.getClient().getClientId(), true);
            schedule(comms.getKeepAlive());
        }

        @Override
        public synchronized void stop() {
            // After stop, schedule finds no timer and does nothing.
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            next = null;
        }

        @Override
        public synchronized void schedule(long delayInMilliseconds) {
            if (timer == null) {
                return;
            }
            // Cancelling the pending task keeps at most one check queued; a negative delay runs at
            // once.
            if (next != null) {
                next.cancel();
            }
            next = new TimerTask() {
                @Override
                public void run() {
                    // The client sends a due ping or finds that the broker timed out, and asks for
                    // its next check through schedule.
                    comms.checkForActivity();
                }
            };
            timer.schedule(next, Math.max(0, delayInMilliseconds));
        }
    }

    /** Passes the client's events to the ConnectionCallback. */
    private final class Relay implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            ConnectionCallback cb = callback;
            if (cb != null) {
                cb.connectComplete(reconnect, serverURI);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            // The client thread that reports the loss can't close the client itself.
            new Thread(MqttConnection.this::closeQuietly, "MqttConnection-close").start();
            reportLoss(cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            ConnectionCallback cb = callback;
            if (cb != null) {
                cb.messageArrived(topic, message);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            ConnectionCallback cb = callback;
            if (cb != null) {
                cb.deliveryComplete(token);
            }
        }
    }
}
