/*
 * Forwards each of the three service callbacks to the PushMessageHandler singleton, always with
 * the application context rather than the service itself.
 */
package m.client.push.library.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.push3.PushMessageHandler;

/**
 * The app's messaging service: the FCM client hands it the pushes and new registration tokens,
 * which it passes to PushMessageHandler (which cleans the payload up and broadcasts
 * GCM_MESSAGE_ARRIVED, or restarts the push connection for a doze wake-up).
 */
public class GCMIntentService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushMessageHandler.getInstance().messageReceived(getApplicationContext(), message);
    }

    @Override
    public void onNewToken(String token) {
        // The new token itself is not passed on; the handler gets only the context.
        PushMessageHandler.getInstance().newToken(getApplicationContext());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            PushMessageHandler.getInstance().taskRemoved(getApplicationContext(), rootIntent);
        } catch (RuntimeException e) {
            // A service start from the background is refused from Android 8 on.
        }
        // The base class runs whether or not the handler threw.
        super.onTaskRemoved(rootIntent);
    }
}
