/*
 * Process-wide logging switches for the MQTT layer. debugOn gates the layer's own d and i calls,
 * while w and e always log. setUseLogging raises the Paho client logger to FINE and attaches a
 * handler that forwards its records to logcat. Switching it off lowers the level to WARNING and
 * removes the handler.
 */
package logging;

import android.content.Context;
import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The logging switches of the MQTT layer: debugOn lets the layer's own d/i lines through, and
 * useLogging "Y" also sends the MQTT client library's trace (java.util.logging) to the Android
 * log under the tag "MQTT". Warnings and errors are always logged.
 */
public final class LogConfig {
    private static final String TAG = "MQTT";
    /**
     * The static field keeps a strong reference, because java.util.logging holds loggers weakly. A
     * logger could otherwise be collected and lose its level and handler.
     */
    private static final Logger MQTT_LIBRARY = Logger.getLogger("org.eclipse.paho.client.mqttv3");

    /**
     * Volatile so that a switch set on one thread is seen by logging calls on any other thread.
     */
    private static volatile boolean debugOn = false;
    private static volatile boolean useLogging = false;

    private static final Handler TO_ANDROID_LOG = new Handler() {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            // Applies the handler's own level and filter.
            if (!isLoggable(record)) {
                return;
            }
            int level = record.getLevel().intValue();
            // java.util.logging levels map onto log priorities: SEVERE (1000) gives ERROR, WARNING
            // (900) gives WARN, INFO (800) gives INFO, and FINE (500) or lower gives DEBUG.
            int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                    : level >= Level.WARNING.intValue() ? Log.WARN
                    : level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
            // formatMessage fills the record's parameters into its message pattern.
            String message = formatter.formatMessage(record);
            if (record.getThrown() != null) {
                message += "\n" + Log.getStackTraceString(record.getThrown());
            }
            Log.println(priority, TAG, message);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private LogConfig() {
    }

    public static void setDebugOn(boolean on) {
        debugOn = on;
    }

    public static boolean isDebugOn() {
        return debugOn;
    }

    /**
     * @param use "Y" to log the MQTT client's trace too, anything else to keep only its warnings
     * @param context the caller's context (the switch is process-wide)
     */
    public static synchronized void setUseLogging(String use, Context context) {
        boolean on = "Y".equalsIgnoreCase(use);
        // Repeating the current setting does nothing.
        if (on == useLogging) {
            return;
        }
        useLogging = on;
        // Removing the handler first means that turning logging on twice still leaves only one
        // handler attached.
        MQTT_LIBRARY.removeHandler(TO_ANDROID_LOG);
        if (on) {
            MQTT_LIBRARY.setLevel(Level.FINE);
            MQTT_LIBRARY.addHandler(TO_ANDROID_LOG);
        } else {
            MQTT_LIBRARY.setLevel(Level.WARNING);
        }
    }

    public static boolean isUseLogging() {
        return useLogging;
    }

    public static void d(String tag, String message) {
        if (debugOn) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (debugOn) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
