// Stand-in for firebase-messaging's FirebaseMessagingService (Firebase is not served here and needs
// Google Play services): an Android service that takes the intents the messaging client would
// send it (action com.google.firebase.MESSAGING_EVENT with the data as string extras, or
// com.google.firebase.messaging.NEW_TOKEN with extra "token") and calls onMessageReceived /
// onNewToken on a background thread, as the library does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    /** Envelope extras; every other string extra is part of the message's data. */
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_MESSAGE_ID = "google.message_id";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String EXTRA_COLLAPSE_KEY = "collapse_key";
    private static final String EXTRA_TTL = "google.ttl";

    private ExecutorService executor;

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Firebase-Messaging-Intent-Handle");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent == null ? null : intent.getAction();
        if (!ACTION_MESSAGING_EVENT.equals(action) && !ACTION_NEW_TOKEN.equals(action)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        executor.execute(() -> {
            try {
                if (ACTION_NEW_TOKEN.equals(action)) {
                    onNewToken(intent.getStringExtra(EXTRA_TOKEN));
                } else if ("deleted_messages".equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
                    onDeletedMessages();
                } else {
                    // Every other message type, send_event and send_error included, reaches
                    // onMessageReceived; firebase-messaging routes those two to onMessageSent and
                    // onSendError, which this class lacks.
                    onMessageReceived(toMessage(intent.getExtras()));
                }
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private static RemoteMessage toMessage(Bundle extras) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder(null);
        if (extras == null) {
            return builder.build();
        }
        Map<String, String> data = new LinkedHashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Keys beginning with gcm. stay in the data here; firebase-messaging's getData leaves
            // them out as well.
            if (!(value instanceof String) || key.startsWith("google.") || key.equals(EXTRA_FROM)
                    || key.equals(EXTRA_MESSAGE_TYPE) || key.equals(EXTRA_COLLAPSE_KEY)) {
                continue;
            }
            data.put(key, (String) value);
        }
        builder.setData(data)
                .setFrom(extras.getString(EXTRA_FROM))
                .setMessageId(extras.getString(EXTRA_MESSAGE_ID))
                .setMessageType(extras.getString(EXTRA_MESSAGE_TYPE))
                .setCollapseKey(extras.getString(EXTRA_COLLAPSE_KEY));
        Object ttl = extras.get(EXTRA_TTL);
        if (ttl instanceof Integer) {
            builder.setTtl((Integer) ttl);
        } else if (ttl instanceof String) {
            try {
                builder.setTtl(Integer.parseInt((String) ttl));
            } catch (NumberFormatException ignored) {
            }
        }
        return builder.build();
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
