/*
 * Holds the engine's timing and retry values as static fields that other classes read directly, so
 * a value changed at run time is what later reads get, process-wide.
 */
package app.common;

/**
 * The push engine's tunables. Everything but REGISTER_DELAY and the release version is replaced
 * at run time from the config (upns element: reconnect-interval, reallocate-interval,
 * retry-regist-count, sender ids) or by the job service, so those are not final.
 */
public final class PushConstants {
    /** Minimum gap, in ms, between two registrations that PushManager lets through. */
    public static final long REGISTER_DELAY = 3000L;

    /** Release of the push library (PushManager logs it as the library version). */
    public static final String PUSH_LIBRARY_RELEASE_VERSION = "5.1.2.8";

    /** FCM sender id from the receiver's gcm-sender-id / fcm-sender-id. */
    public static String GCM_SENDER_ID = "";

    /** MQTT reconnect back-off, in ms: first, second, and every later attempt. */
    public static long RETRY_INTERVAL_CNT1 = 10000L;
    /**
     * With the defaults the back-off steps through 10 s, 30 s, then 60 s for every attempt after
     * that.
     */
    public static long RETRY_INTERVAL_CNT2 = 30000L;
    public static long RETRY_INTERVAL_CNT3 = 60000L;

    /** Back-off, in ms, before asking the server for another broker (a bound for Random.nextInt). */
    public static int REALLOCATE_INTERVAL_CNT1 = 10000;
    /**
     * Used as a bound, so with the default a draw under CNT2 falls from 0 to 29999 ms; a bound of
     * 0 or less makes Random.nextInt throw IllegalArgumentException.
     */
    public static int REALLOCATE_INTERVAL_CNT2 = 30000;
    public static int REALLOCATE_INTERVAL_CNT3 = 60000;

    /** Registration retries (retry-regist-count), kept as the config's text. */
    public static String MAX_ATTEMPTS = "5";

    /** Keep-alive / restart interval in ms; the job service sets it from the config's seconds. */
    public static int KEEP_ALIVE_INTERVAL = 60000;

    /**
     * Only statics live here, so the class is never instantiated.
     */
    private PushConstants() {
    }
}
