// Stand-in for firebase-messaging's FirebaseMessaging (Firebase is not served here and needs
// Google Play services and Google's servers): getToken answers with a registration token made at
// run time, kept (in the app's preferences once FirebaseApp is initialised) until deleteToken.
// The Tasks are the real ones of play-services-tasks, completed off the calling thread.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessaging {
    private static final String PREFS = "firebase_messaging_standin";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    /** One thread, so a deleteToken followed by getToken runs in that order. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Firebase-Messaging-StandIn");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    private String token;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        // This works without an initialised FirebaseApp, keeping the token only in memory then;
        // firebase-messaging's getInstance throws IllegalStateException in that case.
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The current registration token; a new one is made when none is kept.
     */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                source.setResult(currentToken());
            } catch (RuntimeException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /**
     * Forgets the token; the next getToken makes a new one.
     */
    public Task<Void> deleteToken() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            synchronized (this) {
                // Only the local copy is dropped; firebase-messaging also deletes the token on the
                // server.
                token = null;
                SharedPreferences prefs = prefs();
                if (prefs != null) {
                    prefs.edit().remove(KEY_TOKEN).apply();
                }
            }
            source.setResult(null);
        });
        return source.getTask();
    }

    private synchronized String currentToken() {
        if (token == null) {
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                token = prefs.getString(KEY_TOKEN, null);
            }
            if (token == null) {
                // The token is random and made on the device, so no server knows it;
                // firebase-messaging fetches its token from the FCM backend.
                token = newToken();
                if (prefs != null) {
                    prefs.edit().putString(KEY_TOKEN, token).apply();
                }
            }
        }
        return token;
    }

    /** The shape of a registration token: an installation id, a colon, then a random body. */
    private String newToken() {
        byte[] id = new byte[16];
        byte[] body = new byte[105];
        random.nextBytes(id);
        random.nextBytes(body);
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString(id, flags) + ":APA91b" + Base64.encodeToString(body, flags);
    }

    private static SharedPreferences prefs() {
        try {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        } catch (IllegalStateException notInitialised) {
            return null;
        }
    }
}
