/*
 * Feeds FCM data messages straight into GCMIntentService.onMessageReceived and checks what lands
 * in pushmessage.db and what notification is shown. Each test starts from a fresh push database
 * and a started web screen, and stores TOKEN as GCM_PSID, since the encrypted case is keyed by it.
 * The doze test sends a marker instead of a payload and checks that it clears UPNS_STOP and, after
 * a delay, starts the UPNS connect service without showing anything.
 */
package m.client.push.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;

import app.util.PushSettings;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.go.jalbenia.weatherapp.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FCM messages as the messaging service receives them: plain, PVK-encrypted, and a doze wake-up.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmMessageTest {
    /**
     * Stored as GCM_PSID in setUp, and pvk derives its key from the same text, so the two must
     * stay equal; its 38 bytes are more than the 32 the key takes.
     */
    private static final String TOKEN = "fcm-token-made-for-this-run-0123456789";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private GCMIntentService service;

    @Before
    public void setUp() throws Exception {
        AppRun.freshPushDb();
        AppRun.startWebScreen();
        PushSettings.setStringToStorage("GCM_PSID", TOKEN, app);
        // Built directly so its onMessageReceived can be called without going through FCM.
        service = Robolectric.buildService(GCMIntentService.class).create().get();
    }

    /**
     * The text goes under the data key message and the sequence number under SEQNO. Idling the
     * main looper lets storing and notifying finish before the test reads their results.
     */
    private void receive(String seqno, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("SEQNO", seqno);
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Values are pasted in without escaping, so ext must already carry escaped quotes to keep the
     * JSON valid.
     */
    private static String payload(String seqno, String alert, String ext, String enc) {
        return "{\"aps\":{\"alert\":\"" + alert + "\",\"badge\":\"1\"},\"mps\":{\"seqno\":\"" + seqno
                + "\",\"senddate\":\"20261215120000\",\"ext\":\"" + ext + "\",\"enc\":\"" + enc + "\"}}";
    }

    /** The push protocol's PVK encryption: AES-256-CBC keyed, and with the IV, by the PSID. */
    private static String pvk(String text) throws Exception {
        // Arrays.copyOf cuts or zero-pads the UTF-8 bytes to the 32 that AES-256 needs; TOKEN is
        // cut to its first 32 bytes, and the IV is the first 16 of those, "fcm-token-made-f".
        byte[] key = Arrays.copyOf(TOKEN.getBytes(StandardCharsets.UTF_8), 32);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        // NO_WRAP keeps the Base64 on one line, so it can sit inside a JSON string value.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Matches on both seqno and message text, so a count of 1 shows the message was stored once,
     * and in plain text.
     */
    private long stored(String seqno, String message) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getFilesDir(), "pushmessage.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "TBL_PUSH_MESSAGE", "seqno = ? AND message = ?", new String[] { seqno, message });
        }
    }

    private String shownText() {
        // Reads the most recently posted notification.
        Notification last = shadowOf(notifications).getAllNotifications().get(shadowOf(notifications).getAllNotifications().size() - 1);
        return String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aMessageIsStoredAndShown() {
        receive("801", payload("801", "황사주의보", "{}", ""));
        assertEquals(1, stored("801", "황사주의보"));
        assertEquals("황사주의보", shownText());
    }

    @Test
    public void aPvkEncryptedMessageIsStoredAndShownInPlainText() throws Exception {
        // The alert and ext are both encrypted, with enc set to PVK; the stored and shown text
        // must be the decrypted alert.
        receive("802", payload("802", pvk("폭염경보"), pvk("{\\\"tp\\\":\\\"03\\\"}"), "PVK"));
        assertEquals(1, stored("802", "폭염경보"));
        assertEquals("폭염경보", shownText());
    }

    @Test
    public void aDozeWakeUpRestartsTheUpnsConnectionAfterTheDelay() {
        PushSettings.setBoolToStorage("UPNS_STOP", true, app);
        // DOZ_DUMMY takes the place of a payload and marks a wake-up rather than a message to
        // show.
        receive("803", "DOZ_DUMMY");
        // The default of true means a missing flag would fail this check as well.
        assertFalse(PushSettings.getBoolFromStorage("UPNS_STOP", app, true));
        // Nothing is started within 3000 ms, but the restart has started by 3200 ms, so the delay
        // falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(UPNSConnectService.class.getName(), restart.getComponent().getClassName());
        assertEquals(".RESTART_PUSHSERVICE", restart.getAction());
        // The wake-up posts no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
