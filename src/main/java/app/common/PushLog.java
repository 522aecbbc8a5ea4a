/*
 * Filters each line by comparing its android.util.Log priority with minLevel, then writes it under
 * the one tag to logcat and passes the same text to DebugLog.toFile, which writes it only while a
 * log directory is set. getLog and getTraceLog build text for the caller; getTraceLog also logs
 * the trace at error level, so that line is filtered like any other.
 */
package app.common;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The push library's own log, under one tag: lines at or above {@link #minLevel} reach logcat (and
 * the log file while DebugLog's file logging is on). Also formats the texts that RequestSender
 * uploads to the log server.
 */
public final class PushLog {
    private static final String TAG = "PushLog";
    /**
     * Log.INFO, so by default verbose and debug lines are dropped and info, warn and error lines
     * pass.
     */
    static final int DEFAULT_LEVEL = Log.INFO;

    /** Lowest level written; the config sets it to DebugLog.ALL when its log element is "y". */
    public static int minLevel = DEFAULT_LEVEL;

    private PushLog() {
    }

    public static void v(String msg) {
        write(Log.VERBOSE, "V", msg);
    }

    public static void d(String msg) {
        write(Log.DEBUG, "D", msg);
    }

    public static void i(String msg) {
        write(Log.INFO, "I", msg);
    }

    public static void w(String msg) {
        write(Log.WARN, "W", msg);
    }

    public static void e(String msg) {
        write(Log.ERROR, "E", msg);
    }

    /**
     * The message for the error-log upload: the time and the place it was written from, e.g.
     * "2024-05-01 10:20:30 [PushManager.registerGcmService:557] gcm token is null".
     */
    public static String getLog(String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        return time + " " + caller() + " " + msg;
    }

    /** The stack trace of t as text; it is also written to the log at error level. */
    public static String getTraceLog(Throwable t) {
        if (t == null) {
            // A null throwable yields empty text and writes nothing to the log.
            return "";
        }
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        // printStackTrace includes the chain of causes; the flush makes sure all of it is in the
        // StringWriter before it is read.
        t.printStackTrace(out);
        out.flush();
        String trace = text.toString();
        e(trace);
        return trace;
    }

    private static void write(int priority, String level, String msg) {
        // Priorities rise from VERBOSE 2 to ERROR 6; with minLevel at INFO (4), a d call (3)
        // returns here.
        if (priority < minLevel) {
            return;
        }
        // A null message becomes the text "null" before it reaches logcat and the file.
        String text = String.valueOf(msg);
        Log.println(priority, TAG, text);
        DebugLog.toFile(level, TAG, text);
    }

    /** "[Class.method:line]" of the first frame outside this class. */
    private static String caller() {
        // The first frames belong to PushLog itself, so the loop skips them and stops at the first
        // caller outside this class; through getLog, that is whoever called getLog.
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (!frame.getClassName().equals(PushLog.class.getName())) {
                String name = frame.getClassName();
                // Drops the package, so a frame in app.push3.PushManager shows as PushManager; a
                // nested class keeps its $ suffix, and a frame with no line data shows a negative
                // number.
                name = name.substring(name.lastIndexOf('.') + 1);
                return "[" + name + "." + frame.getMethodName() + ":" + frame.getLineNumber() + "]";
            }
        }
        // Reached only when every frame belongs to PushLog.
        return "[?]";
    }
}
