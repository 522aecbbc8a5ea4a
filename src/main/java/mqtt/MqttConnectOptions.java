/*
 * Adds one setting to the Paho options, the keep-alive wait. MqttConnection.connect copies it, and
 * sendNotifyAll uses it to time its second keep-alive check.
 */
package mqtt;

/**
 * The options of one connection to the push broker: the MQTT client's own (clean session,
 * connection timeout, keep-alive, user name and password) plus how long to wait for the broker's
 * answer to a keep-alive ping before the connection is taken as dead.
 */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {
    public static final int KEEP_ALIVE_WAIT_SECS_DEFAULT = 10;

    private int keepAliveWaitSecs = KEEP_ALIVE_WAIT_SECS_DEFAULT;

    public MqttConnectOptions() {
        super();
    }

    /**
     * @param secs seconds to wait for the answer to a ping; 0 or less keeps the default
     */
    public void setKeepAliveWaitSecs(int secs) {
        // For example, 0 or -5 keeps 10, and 15 gives 15.
        this.keepAliveWaitSecs = secs > 0 ? secs : KEEP_ALIVE_WAIT_SECS_DEFAULT;
    }

    public int getKeepAliveWaitSecs() {
        return keepAliveWaitSecs;
    }
}
