/*
 * Holds one HandlerThread, named after the app's package, which startThread starts once and
 * stopThread ends with quitSafely, so messages that are already due still run before the looper
 * stops.
 */
package a4;

import android.content.Context;
import android.os.HandlerThread;

/**
 * App-wide background worker thread, started with the application and stopped on terminate.
 */
public class ThreadManager {
    private final HandlerThread thread;

    public ThreadManager(Context context) {
        thread = new HandlerThread(context.getPackageName() + ".ThreadManager");
    }

    public void startThread() {
        thread.start();
    }

    public void stopThread() {
        thread.quitSafely();
    }
}
