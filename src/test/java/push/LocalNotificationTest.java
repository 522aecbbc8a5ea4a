/*
 * Drives the page's push plugin calls through AppRun on a started web screen under Robolectric,
 * and checks what they do to the shadowed AlarmManager, NotificationManager and broadcast list.
 * setUp must run first: it grants POST_NOTIFICATIONS, takes the alarm shadow and opens the screen
 * that every call goes through. Each test schedules through schedule, which finds the new
 * messageUID by comparing the plugin's listing before and after the call. It then fires alarms by
 * hand with fireNext, which runs the main looper so the shown notification's text can be read
 * back.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import kr.go.jalbenia.weatherapp.AppRun;
import kr.go.jalbenia.weatherapp.BaseActivity;
import kr.go.jalbenia.weatherapp.Startup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The page's local notifications (AlarmManager, then MessageArrivedReceiver shows them), its
 * notification-centre calls and the launcher badge.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * The exact body a successful plugin call answers with; because it is compared as a string,
     * key order and spacing must match too.
     */
    private static final String SUCCESS = "{\"status\":\"SUCCESS\"}";

    /**
     * Robolectric's application; its shadow grants the permission in setUp and records the
     * broadcasts that assertBadge reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private BaseActivity web;

    @Before
    public void setUp() {
        // Granted before the screen opens, so a permission check in the app finds
        // POST_NOTIFICATIONS granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Every AppRun.call below goes through this screen, so it has to be open before any test
        // body runs.
        web = AppRun.startWebScreen();
    }

    /** Schedules from the page and returns the new messageUID, the one the list adds. */
    private String schedule(String message, long waitMs) throws Exception {
        List<String> before = scheduledIds();
        // All values go as strings; wait is in milliseconds, as the 60_000 wait giving an alarm
        // one minute ahead shows.
        assertEquals(SUCCESS, AppRun.call(web, "wn2PluginPushLocalSchedule", new JSONObject().put("message", message)
                .put("ext", "{}").put("wait", String.valueOf(waitMs)).put("badge", "1").put("icon", "default").toString()));
        List<String> after = scheduledIds();
        // Keeps only the ids that are new, e.g. before [a] and after [a, b] leaves [b].
        after.removeAll(before);
        // Fails when the call added no new id or more than one.
        assertEquals(1, after.size());
        return after.get(0);
    }

    private List<String> scheduledIds() throws Exception {
        // An empty JSON object is enough; the answer carries a status and a notifications array
        // whose objects hold messageUID.
        JSONObject answer = new JSONObject(AppRun.call(web, "wn2PluginPushLocalNotifications", "{}"));
        assertEquals("SUCCESS", answer.getString("status"));
        JSONArray list = answer.getJSONArray("notifications");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getString("messageUID"));
        }
        return ids;
    }

    /** Fires the next alarm as AlarmManager would at its time, and returns what is shown. */
    private String fireNext() {
        // Fires whichever alarm is due earliest, however far off its time is.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Robolectric delivers the alarm's broadcast through the main looper, so the looper is
        // idled before NotificationManager is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Reads only the first shown notification, which is why the present step cancels all shown
        // ones before firing; gives null when none is shown.
        return shown.isEmpty() ? null : String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void assertAbout(long expected, long actual) {
        // Allows under 5 seconds between the time taken here and the one the code took, e.g.
        // expected 1 000 060 000 and actual 1 000 058 500 differ by 1 500 and pass.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 5_000);
    }

    @Test
    public void scheduledNotificationsFireAndShowAndCanBeCancelledListedAndPresented() throws Exception {
        String rain = schedule("우산 챙기세요", 60_000);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A one-minute wait becomes an RTC_WAKEUP alarm at wall-clock now plus 60 000 ms.
        assertAbout(System.currentTimeMillis() + 60_000, alarm.triggerAtTime);
        assertEquals("우산 챙기세요", fireNext());
        assertEquals(SUCCESS, AppRun.call(web, "wn2PluginPushLocalCancel", "{\"messageUID\":\"" + rain + "\"}"));
        assertTrue(scheduledIds().isEmpty());

        String wind = schedule("강풍 주의", 600_000);
        String snow = schedule("눈 소식", 600_000);
        // Each scheduled message holds its own alarm, so cancelling one leaves the other listed
        // and its alarm still armed.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(SUCCESS, AppRun.call(web, "wn2PluginPushLocalCancel", "{\"messageUID\":\"" + wind + "\"}"));
        assertEquals(List.of(snow), scheduledIds());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // present: the alarm is re-armed for now and stays listed until it is cancelled
        assertEquals(SUCCESS, AppRun.call(web, "wn2PluginPushLocalPresent", "{\"messageUID\":\"" + snow + "\"}"));
        assertAbout(System.currentTimeMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(List.of(snow), scheduledIds());
        // Clears what the first firing showed, so fireNext, which reads only the first shown
        // notification, sees the presented one.
        app.getSystemService(NotificationManager.class).cancelAll();
        assertEquals("눈 소식", fireNext());
        assertEquals(SUCCESS, AppRun.call(web, "wn2PluginPushLocalCancel", "{\"messageUID\":\"" + snow + "\"}"));
        assertTrue(scheduledIds().isEmpty());

        schedule("황사", 600_000);
        schedule("폭염", 600_000);
        // CancelAll takes no argument and must empty both the listing and the alarm list.
        assertEquals(SUCCESS, AppRun.call(web, "wn2PluginPushLocalCancelAll"));
        assertTrue(scheduledIds().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void notificationCentreHoldsTheLastShownOneAndBadgeCallsReachTheLauncher() throws Exception {
        // Before anything is shown, HasNotification answers plain FAIL text rather than JSON, and
        // LastOne answers a fixed error body.
        assertEquals("FAIL", AppRun.call(web, "wn2PluginPushNotificationCenterHasNotification"));
        assertEquals("{\"status\":\"FAIL\",\"error\":\"notification is empty.\"}",
                AppRun.call(web, "wn2PluginPushNotificationCenterLastOne", "{\"status\":\"\"}"));

        // A wait of 0 still goes through an alarm; the notification appears only once fireNext
        // fires it.
        String id = schedule("오후 소나기", 0);
        assertEquals("오후 소나기", fireNext());
        assertEquals("SUCCESS", AppRun.call(web, "wn2PluginPushNotificationCenterHasNotification"));
        JSONObject last = new JSONObject(AppRun.call(web, "wn2PluginPushNotificationCenterLastOne", "{\"status\":\"\"}"));
        assertEquals("SUCCESS", last.getString("status"));
        JSONObject notification = new JSONObject(last.getString("notification"));
        // The centre keeps the messageUID the listing gave, with the text under the MESSAGE key.
        assertEquals(id, notification.getString("messageUID"));
        assertEquals("오후 소나기", notification.getString("MESSAGE"));

        // Clear's answer is not checked; only HasNotification turning back to FAIL is.
        AppRun.call(web, "wn2PluginPushNotificationCenterClear");
        assertEquals("FAIL", AppRun.call(web, "wn2PluginPushNotificationCenterHasNotification"));

        // Both badge calls take the count as a string and must end in the same launcher broadcast,
        // which assertBadge checks.
        AppRun.call(web, "wn2PluginPushNotificationCenterSetBadgeNumber", "{\"badgeNo\":\"5\"}");
        assertBadge(5);
        AppRun.call(web, "wn2PluginPushRemoteDeviceBadgeCount", "{\"badge\":\"3\"}");
        assertBadge(3);
    }

    private void assertBadge(int count) {
        // Idled first so that badge work posted to the main thread has run before the broadcasts
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, so an earlier badge broadcast cannot satisfy a
        // later call.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        // A default of -1 makes a missing extra fail instead of matching a count of 0.
        assertEquals(count, badge.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        assertEquals(Startup.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }
}
