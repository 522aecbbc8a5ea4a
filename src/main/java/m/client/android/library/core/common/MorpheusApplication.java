/*
 * Keeps the running Application in a static field set in onCreate, so getInstance returns null
 * before that point. onCreate also creates and starts a ThreadManager, which onTerminate stops.
 */
package m.client.android.library.core.common;

import a4.ThreadManager;

import android.app.Application;

public abstract class MorpheusApplication extends Application {
    static MorpheusApplication instance;

    public static MorpheusApplication getInstance() {
        return instance;
    }

    private ThreadManager threadManager = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        threadManager = new ThreadManager(this);
        threadManager.startThread();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        threadManager.stopThread();
    }
}
