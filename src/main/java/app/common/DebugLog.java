/*
 * Routes log lines through two static switches. mDebugOn gates the debug, info and verbose calls,
 * and logDir, when non-null, makes toFile queue each line onto a single daemon thread that appends
 * it to that day's file. One executor runs every file task in the order it was submitted, so a
 * restart queued by setUseFileLogging with append false finishes before any later line is
 * appended, and lines reach the file in the order they were logged. Turning file logging off only
 * clears logDir; tasks that are already queued still write.
 */
package app.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The push engine's debug log: tagged lines to logcat while debugging is on (the config's "log"
 * element), and, while file logging is on (the receiver's "file-log" element), also to a daily file
 * under the app's files directory. Errors always reach logcat.
 */
public final class DebugLog {
    /** Level that lets every line through; assigned to PushLog.minLevel when logging is on. */
    public static final int ALL = Log.VERBOSE;

    /** Whether debug, info and verbose lines are written. */
    public static boolean mDebugOn = false;

    private static final String LOG_DIR = "push_log";
    /**
     * Volatile, so a change made on any thread is seen by the next toFile call; null means file
     * logging is off.
     */
    private static volatile File logDir = null;
    /**
     * A single thread for all file writes keeps lines in order and keeps disk work off the caller;
     * as a daemon it does not keep the process alive.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PushLogFile");
        thread.setDaemon(true);
        return thread;
    });

    private DebugLog() {
    }

    public static void setDebugOn(boolean debugOn) {
        mDebugOn = debugOn;
    }

    /**
     * "Y" turns logging on; anything else turns it off and puts the library log back to its
     * default level.
     */
    public static void setUseLogging(String useLogging, Context context) {
        // Case is ignored, so "y" also turns logging on, while null gives false.
        boolean on = "Y".equalsIgnoreCase(useLogging);
        mDebugOn = on;
        if (!on) {
            // Only the off path touches PushLog; turning logging on leaves PushLog's level as it
            // is.
            PushLog.minLevel = PushLog.DEFAULT_LEVEL;
        }
    }

    /**
     * "Y" writes the log lines also to files/push_log/push_yyyyMMdd.log; with append false the
     * day's file is started anew.
     */
    public static void setUseFileLogging(Context context, String useFileLog, boolean append) {
        if (context == null || !"Y".equalsIgnoreCase(useFileLog)) {
            setUseFileLogDisable();
            return;
        }
        final File dir = new File(context.getFilesDir(), LOG_DIR);
        if (!append) {
            // Queued before logDir is set, so the deletion runs ahead of any line logged after
            // this call, and the file for the current day is chosen when the task runs.
            writer.execute(() -> {
                File today = fileOf(dir, new Date());
                if (today.exists() && !today.delete()) {
                    Log.w("DebugLog", "could not restart " + today);
                }
            });
        }
        logDir = dir;
    }

    public static void setUseFileLogDisable() {
        logDir = null;
    }

    public static void d(String tag, String msg) {
        if (mDebugOn) {
            // String.valueOf writes a null message as the text "null".
            Log.d(tag, String.valueOf(msg));
            toFile("D", tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (mDebugOn) {
            Log.i(tag, String.valueOf(msg));
            toFile("I", tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (mDebugOn) {
            Log.v(tag, String.valueOf(msg));
            toFile("V", tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        toFile("E", tag, msg);
    }

    /** Appends one line to the day's file while file logging is on (PushLog writes here too). */
    static void toFile(final String level, final String tag, final String msg) {
        // Read once, so the queued task uses the directory in force at call time even if file
        // logging is turned off meanwhile.
        final File dir = logDir;
        if (dir == null) {
            return;
        }
        // Taken here, not in the task, so both the time stamp and the choice of day file reflect
        // when the line was logged; a line logged just before midnight goes to that day's file.
        final Date now = new Date();
        writer.execute(() -> {
            // The directory is made on the first write; if it cannot be made, the line is dropped
            // without notice.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
            // Opened in append mode and closed after every line, so nothing stays buffered between
            // lines.
            try (Writer out = new FileWriter(fileOf(dir, now), true)) {
                out.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            } catch (IOException e) {
                // A failed write goes only to logcat and never back through toFile, so it cannot
                // feed itself.
                Log.w("DebugLog", "log file: " + e.getMessage());
            }
        });
    }

    private static File fileOf(File dir, Date date) {
        // yyyyMMdd in the US locale always gives eight digits, so the file names sort by day.
        return new File(dir, "push_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(date) + ".log");
    }
}
