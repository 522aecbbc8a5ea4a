/*
 * Follows one device from UPNS registration through a live broker connection. It sends a message
 * to the device's own user, checks the notification and the tap that opens the app, then checks
 * reconnection after a boot broadcast and after a connectivity broadcast, and finally the app's
 * own stop. await runs the main looper one task at a time and records each new URL the page is
 * given, because several callbacks can arrive during one wait and only the last URL is visible
 * afterwards. awaitOverTime instead advances the looper clock in 500 ms steps, for work scheduled
 * with a delay such as the subscription and the reconnects.
 */
package m.client.push.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.common.PushConstants;
import app.push3.PushManager;
import app.util.PushSettings;

import host.UpnsBroker;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.go.jalbenia.weatherapp.AppRun;
import kr.go.jalbenia.weatherapp.BaseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The UPNS connection after registration, a message's arrival through the broker, its
 * notification and tap, stop, and the reconnect after a boot and when the network comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnsConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private UpnsBroker broker;
    private BaseActivity web;

    @Before
    public void setUp() {
        server = StandInServer.start(18080);
        broker = UpnsBroker.start();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        web = AppRun.startWebScreen();
    }

    @After
    public void tearDown() {
        UPNSJobService.stop();
        broker.stop();
        server.stop();
    }

    /** URLs the page was given, in order. */
    private final java.util.List<String> pageUrls = new java.util.ArrayList<>();

    /** Runs the main thread one task at a time, noting each URL the page is given. */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows up to 2000 rounds, since this wait spans delivery through the broker; idle rounds
        // sleep 10 ms so background threads can work.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Checked after every round so no URL is missed between two loads; a URL equal to the
            // one before is not added again.
            String url = AppRun.lastUrl(web);
            if (pageUrls.isEmpty() || !pageUrls.get(pageUrls.size() - 1).equals(url)) pageUrls.add(url);
        }
        // The failure message lists every URL seen, showing how far the flow got.
        assertTrue(what + " " + pageUrls, condition.getAsBoolean());
    }

    /** Lets the main thread's clock run on, for what the app schedules for later. */
    private static void awaitOverTime(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 60 steps of 500 ms, 30 s of looper time in all, with a real 50 ms pause each step
        // so background threads keep pace.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private String pageUrl(String prefix) {
        // Returns the earliest recorded URL with the prefix, or null when there is none.
        return pageUrls.stream().filter(url -> url.startsWith(prefix)).findFirst().orElse(null);
    }

    /**
     * Counts stored copies of one seqno in pushmessage.db, whatever their text.
     */
    private long storedCopies(String seqno) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getFilesDir(), "pushmessage.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "TBL_PUSH_MESSAGE", "seqno = ?", new String[] { seqno });
        }
    }

    private String register() throws Exception {
        // A registration sooner than REGISTER_DELAY after the last one would be dropped.
        Thread.sleep(PushConstants.REGISTER_DELAY);
        AppRun.call(web, "wn2PluginPushRemoteRegisterServiceAndUser", "{\"cuid\":\"user-1\",\"name\":\"홍길동\",\"callback\":\"onPush\"}");
        // The PSID is stored once the server answers; the broker connection follows, and the
        // subscription comes after that.
        await("registered", () -> !PushSettings.getStringFromStorage("UPNS_PSID", app).isEmpty());
        String psid = PushSettings.getStringFromStorage("UPNS_PSID", app);
        await("connected", () -> broker.isConnected(psid));
        awaitOverTime("subscribed", () -> broker.isSubscribed(psid)); // 3.5 s after the connection
        return psid;
    }

    @Test
    public void aMessageSentToTheUserArrivesOnceIsShownAndItsTapReachesThePage() throws Exception {
        String psid = register();

        // Sent to user-1, the same user this device registered as, so the message comes back to
        // this device.
        AppRun.call(web, "wn2PluginPushRemoteSendNotification", "{\"cuid\":\"user-1\",\"serviceCode\":\"WEATHER\","
                + "\"message\":\"호우주의보\",\"ext\":\"{\\\"tp\\\":\\\"03\\\"}\",\"callback\":\"onPush\"}");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The system notification and the page callback are posted separately, so the wait needs
        // both.
        await("shown", () -> !shadowOf(notifications).getAllNotifications().isEmpty()
                && pageUrl("javascript:onReceiveAndroidNotification(") != null);
        String url = pageUrl("javascript:onReceiveAndroidNotification(");
        // The JSON is the text between the first parenthesis and the final character.
        JSONObject arrived = new JSONObject(url.substring(url.indexOf('(') + 1, url.length() - 1));
        assertEquals("호우주의보", arrived.getJSONObject("aps").getString("alert"));
        // Exactly one stored copy shows the message was not stored twice on arrival.
        assertEquals(1, storedCopies(arrived.getJSONObject("mps").getString("seqno")));

        // The send call's own callback may come after the message itself, so it is waited for
        // separately.
        await("sent", () -> pageUrls.stream().anyMatch(u -> u.contains("\".SEND_MESSAGE\"")));

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // Firing the content intent acts as the tap; Robolectric only records the activity start,
        // so the activity is built and set up from that intent.
        shown.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(tapped.getComponent().getClassName()).asSubclass(Activity.class), tapped).setup();
        await("delivered", () -> pageUrl("javascript:onReceiveNotification(") != null);
        // The tap gives the page the same message again, this time through onReceiveNotification.
        assertTrue(pageUrl("javascript:onReceiveNotification(").contains("호우주의보"));

        // a reboot: the connection is gone, and the boot broadcast brings it back
        UPNSJobService.stop();
        // Waits for the broker to see the connection close, so the reconnect checked next is a new
        // one.
        await("dropped", () -> !broker.isConnected(psid));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The reconnect may be scheduled for later, so the looper clock is advanced rather than
        // run one task at a time.
        awaitOverTime("reconnected", () -> broker.isConnected(psid));

        // the network is lost and comes back: the connection comes back with it
        UPNSJobService.stop();
        await("dropped", () -> !broker.isConnected(psid));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitOverTime("reconnected with the network", () -> broker.isConnected(psid));

        // the app's stop of the running push service (in-app: stopPushService)
        PushManager.getInstance().stopPushAgent(app);
        // The app's stop closes the broker connection.
        await("disconnected", () -> !broker.isConnected(psid));
    }
}
