/*
 * Caches one analytics user ID in a static field backed by the default shared preferences. The
 * first access loads the stored value under the write lock. getUserID then reads under the read
 * lock, while setUserID updates the field and the preferences on the analytics executor. initStore
 * starts the load in the background ahead of first use.
 */
package appevents;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;

import threading.ThreadChecks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

class AnalyticsUserIdStore {

  /**
   * Null until loaded, and also null when no ID was stored.
   */
  private static String userId;

  private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * Volatile so the unlocked fast-path checks see a load that finished on another thread.
   */
  private static volatile boolean isLoaded = false;

  static void load() {
    ensureLoaded();
  }

  // Reads the stored user ID once; checked again under the write lock
  private static void ensureLoaded() {
    if (isLoaded) {
      return;
    }

    lock.writeLock().lock();
    try {
      if (isLoaded) {
        return;
      }

      SharedPreferences sharedPreferences =
          PreferenceManager.getDefaultSharedPreferences(
              FacebookSdk.getApplicationContext());

      userId = sharedPreferences.getString("com.facebook.appevents.AnalyticsUserIDStore.userID", null);

      isLoaded = true;
    } finally {
      lock.writeLock().unlock();
    }
  }

  public static String getUserID() {
    if (!isLoaded) {
      ensureLoaded();
    }

    lock.readLock().lock();
    try {
      return userId;
    } finally {
      lock.readLock().unlock();
    }
  }

  public static void initStore() {
    if (isLoaded) {
      return;
    }
    // The load runs on the analytics executor; a getUserID that arrives before it finishes still
    // calls ensureLoaded itself.
    AnalyticsExecutor.getExecutor().execute(
        new Runnable() {
          @Override
          public void run() {
            load();
          }
        });
  }

  public static void setUserID(final String newUserID) {
    // Must run off the main thread, because the load below may read preferences synchronously.
    ThreadChecks.assertIsNotMainThread();

    if (!isLoaded) {
      ensureLoaded();
    }

    // The write is queued, so a getUserID right after this call can still return the old value
    // until the task takes the write lock.
    AnalyticsExecutor.getExecutor().execute(
        new Runnable() {
          @Override
          public void run() {
            lock.writeLock().lock();
            try {
              userId = newUserID;
              SharedPreferences sharedPreferences =
                  PreferenceManager.getDefaultSharedPreferences(
                      FacebookSdk.getApplicationContext());

              SharedPreferences.Editor editor = sharedPreferences.edit();
              editor.putString("com.facebook.appevents.AnalyticsUserIDStore.userID", userId);
              // apply writes to disk asynchronously, but the field itself was already updated
              // while the write lock is held.
              editor.apply();
            } finally {
              lock.writeLock().unlock();
            }
          }
        });
  }
}
