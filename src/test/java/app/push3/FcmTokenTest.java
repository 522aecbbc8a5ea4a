/*
 * Checks what ChangeTokenTask's callback does with an empty FCM token: the stored token must stay,
 * and no registration broadcast may be sent.
 */
package app.push3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.util.PushSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The FCM token as it reaches the registration of service and user (ChangeTokenTask's callback).
 */
@RunWith(RobolectricTestRunner.class)
public class FcmTokenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anEmptyTokenKeepsTheStoredOneAndRegistersNothing() {
        PushManager.getInstance().initPushConfigInfo(app);
        // A token already stored, which an empty result must not overwrite.
        PushSettings.setStringToStorage("GCM_PSID", "token-1", app);

        // what getFcmToken hands over when no token could be had
        new ChangeTokenCallback(new ChangeTokenTask(PushManager.getInstance(), app, "user-1", "홍길동")).onCompleted("");
        // Runs whatever the callback posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", PushSettings.getStringFromStorage("GCM_PSID", app));
        // Any registration would go out as a broadcast whose action ends in .ACTION_GCM, and none
        // was sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> String.valueOf(i.getAction()).endsWith(".ACTION_GCM")));
    }
}
