/*
 * Checks the push plugin's bridge calls against a local server on port 18080 and a UPNS broker,
 * both started fresh for every test and stopped afterwards. Asynchronous calls answer PROCESSING
 * at once and later load a javascript:onPush(...) URL whose JSON names the request's bundle and
 * the UPNS API type. callBack waits for that URL and parses it, and await drives the main looper
 * while it waits. Registration is dropped if it comes within REGISTER_DELAY of the last one, so
 * every registration sleeps that long first. The remaining calls read or write stored push
 * settings and answer synchronously.
 */
package m.client.library.plugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import app.common.PushConstants;
import app.util.PushSettings;

import host.UpnsBroker;

import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import k4.ActivityUtils;

import kr.go.jalbenia.weatherapp.AppRun;
import kr.go.jalbenia.weatherapp.BaseActivity;

import m.client.push.library.service.UPNSJobService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The push plugin's page calls, through the push engine and the receiver server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private UpnsBroker broker;
    private BaseActivity web;

    @Before
    public void setUp() {
        // Both servers start before the web screen, so they are up before any page call.
        server = StandInServer.start(18080);
        broker = UpnsBroker.start();
        // Granted so notifications are allowed, which wn2PluginPushAreNotificationsEnabled later
        // reports as true.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        web = AppRun.startWebScreen();
    }

    @After
    public void tearDown() {
        // Stopped in reverse order of start: the push service, then the broker, then the server.
        UPNSJobService.stop();
        broker.stop();
        server.stop();
    }

    /**
     * Same as the two-argument form, with an empty failure message.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        await("", condition);
    }

    /**
     * Allows up to 1000 rounds. Each round runs one queued main-thread task or, when the looper is
     * idle, sleeps 10 ms so background threads can progress; with nothing ever queued that is
     * about 10 s in all.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // one main-thread task at a time, so that no callback hides an earlier one
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The loop ends silently when its rounds run out, so the condition is checked once more to
        // fail with the given text.
        assertTrue(what, condition.getAsBoolean());
    }

    /** Calls the page method and waits for its callback with the given completion. */
    private JSONObject callBack(String method, String json, String bundle) throws Exception {
        // The synchronous answer only says the work has started; the result arrives later through
        // the page callback.
        assertEquals("{\"status\":\"PROCESSING\"}", AppRun.call(web, method, json));
        // The bundle is matched with its quotes, so a longer bundle name containing it does not
        // count. Callbacks of other API types are skipped, and the method and last URL go into the
        // failure text.
        await(method + " " + AppRun.lastUrl(web), () -> AppRun.lastUrl(web).startsWith("javascript:onPush(") && AppRun.lastUrl(web).contains("\"" + bundle + "\"")
                && AppRun.lastUrl(web).contains("\"UPNS\""));
        String url = AppRun.lastUrl(web);
        // Strips the "javascript:onPush(" prefix and the closing parenthesis, leaving the JSON
        // object passed to the callback.
        return new JSONObject(url.substring("javascript:onPush(".length(), url.length() - 1));
    }

    @Test
    public void registeringServiceAndUserCallsBackWithTheServersAnswer() throws Exception {
        Thread.sleep(PushConstants.REGISTER_DELAY);
        JSONObject answer = callBack("wn2PluginPushRemoteRegisterServiceAndUser",
                "{\"cuid\":\"user-1\",\"name\":\"홍길동\",\"callback\":\"onPush\"}", ".REG_SERVICE_AND_USER");
        assertEquals("UPNS", answer.getString("API_TYPE"));
        // RESULT is text made of KEY=value pairs rather than JSON, so its pieces are checked with
        // contains.
        assertTrue(answer.getString("RESULT"), answer.getString("RESULT").contains("RESULT_CODE=200"));
        String psid = PushSettings.getStringFromStorage("UPNS_PSID", app);
        // The PSID the server returned must be the one stored on the device.
        assertTrue(psid, answer.getString("RESULT").contains("UPNS_PSID=" + psid));
        assertEquals("tcp://127.0.0.1:1883", PushSettings.getStringFromStorage("UPNS_SERVER_URL", app));
    }

    private void registerServiceAndUser() throws Exception {
        // the engine drops a UPNS registration within REGISTER_DELAY of the last one
        Thread.sleep(PushConstants.REGISTER_DELAY);
        callBack("wn2PluginPushRemoteRegisterServiceAndUser", "{\"cuid\":\"user-1\",\"name\":\"홍길동\",\"callback\":\"onPush\"}",
                ".REG_SERVICE_AND_USER");
    }

    @Test
    public void managementCallsReachTheServerAndCallBack() throws Exception {
        registerServiceAndUser();
        String psid = PushSettings.getStringFromStorage("UPNS_PSID", app);
        // Each row holds a page method, its arguments, the bundle its callback carries and a text
        // its RESULT must contain. The rows run in this order, and unregistering the service comes
        // last because the checks after the loop depend on it.
        String[][] calls = {
                { "wn2PluginPushRemoteRegisterService", "{\"callback\":\"onPush\"}", ".REG_PUSHSERVICE", "UPNS_PSID=" + psid },
                { "wn2PluginPushRemoteRegisterUser", "{\"cuid\":\"user-2\",\"name\":\"김철수\",\"callback\":\"onPush\"}", ".REG_USER", "CUID=user-2" },
                { "wn2PluginPushRemoteRegisterUserGroup", "{\"groupSeq\":\"7\",\"callback\":\"onPush\"}", ".REG_GROUP", "GROUPS=7" },
                { "wn2PluginPushRemoteUnregisterUserGroup", "{\"groupSeq\":\"7\",\"callback\":\"onPush\"}", ".UNREG_GROUP", "GROUPS=," },
                { "wn2PluginPushRemoteInitBadgeNo", "{\"badgeNo\":\"3\",\"callback\":\"onPush\"}", ".INITBADGENO", "BADGENO=3" },
                { "wn2PluginPushRemoteReadNotification", "{\"notification\":\"{\\\"CUID\\\":\\\"user-2\\\",\\\"PSID\\\":\\\"" + psid
                        + "\\\",\\\"MESSAGEID\\\":\\\"m-1\\\",\\\"SEQNO\\\":\\\"1\\\"}\",\"callback\":\"onPush\"}", ".READ_CONFIRM", "STATUS=3" },
                { "wn2PluginPushRemoteSendNotification", "{\"cuid\":\"user-2\",\"serviceCode\":\"WEATHER\",\"message\":\"호우주의보\","
                        + "\"ext\":\"{}\",\"callback\":\"onPush\"}", ".SEND_MESSAGE", "RECEIVER_COUNT=1" },
                { "wn2PluginPushRemoteUnregisterService", "{\"callback\":\"onPush\"}", ".UNREG_PUSHSERVICE", "RESULT_CODE=200" } };
        for (String[] call : calls) {
            String result = callBack(call[0], call[1], call[2]).getString("RESULT");
            // Every call must report RESULT_CODE=200 as well as its own expected piece, and the
            // method name and result go into the failure text.
            assertTrue(call[0] + " " + result, result.contains("RESULT_CODE=200") && result.contains(call[3]));
        }
        // once unregistered the device no longer counts as registered, until it registers again
        assertEquals("{\"status\":\"SUCCESS\",\"registered\":false}", AppRun.call(web, "wn2PluginPushRemoteIsRegisteredService"));
        // Unregistering also clears the stored PSID, so this call answers with an empty string.
        assertEquals("", AppRun.call(web, "wn2PluginUpnsPSID"));
        registerServiceAndUser();
        assertEquals("{\"status\":\"SUCCESS\",\"registered\":true}", AppRun.call(web, "wn2PluginPushRemoteIsRegisteredService"));
        String newPsid = AppRun.call(web, "wn2PluginUpnsPSID");
        // Registering again gives a new PSID, not the one from before.
        assertTrue(newPsid, !newPsid.isEmpty() && !newPsid.equals(psid));
    }

    @Test
    public void aHeldNotificationReachesThePageWithItsTypeWhenPushIsSwitchedOn() throws Exception {
        // as a notification's tap holds it; the page's bridge calls come on a thread of their own
        ActivityUtils.setVariable("payload", "{\"aps\":{\"alert\":\"호우주의보\"}}");
        // Both variables are read by the switch-on call; with them set, it delivers the held
        // payload to the page.
        ActivityUtils.setVariable("type", "REMOTE");
        FutureTask<String> bridge = new FutureTask<>(() -> AppRun.call(web, "wn2PluginPushRemoteSetEnabled", "{\"enabled\":\"Y\"}"));
        new Thread(bridge).start();
        // The answer is awaited before the main looper runs, so delivery to the page happens in
        // the idle below, not inside the call.
        assertEquals("{\"status\":\"SUCCESS\"}", bridge.get());
        shadowOf(Looper.getMainLooper()).idle();
        String url = AppRun.lastUrl(web);
        assertTrue(url, url.startsWith("javascript:onReceiveNotification("));
        // The page gets one JSON object holding the type, and the payload as unparsed text.
        JSONObject delivered = new JSONObject(url.substring("javascript:onReceiveNotification(".length(), url.length() - 1));
        assertEquals("REMOTE", delivered.getString("type"));
        assertEquals("{\"aps\":{\"alert\":\"호우주의보\"}}", delivered.getString("payload"));
    }

    @Test
    public void synchronousCallsAnswerAtOnce() throws Exception {
        // The app ID reported is the package name.
        assertEquals(app.getPackageName(), AppRun.call(web, "wn2PluginGetUpnsAppID"));
        String uuid = AppRun.call(web, "wn2PluginGetUpnsUUID");
        // The UUID is the stored DEVICE_ID.
        assertEquals(PushSettings.getStringFromStorage("DEVICE_ID", app), uuid);
        // A fresh test has not registered yet, so this is false.
        assertEquals("{\"status\":\"SUCCESS\",\"registered\":false}", AppRun.call(web, "wn2PluginPushRemoteIsRegisteredService"));

        // phonenumber ends up under the key CLIENT_DUMY, spelled as it stands.
        AppRun.call(web, "wn2PluginPushInfoSet", "{\"cuid\":\"user-1\",\"cname\":\"홍길동\",\"phonenumber\":\"010\"}");
        assertEquals("user-1", AppRun.call(web, "wn2PluginGetUpnsCUID"));
        JSONObject info = new JSONObject(AppRun.call(web, "wn2PluginPushInfo"));
        assertEquals("홍길동", info.getString("CLIENT_NAME"));
        assertEquals("010", info.getString("CLIENT_DUMY"));
        AppRun.call(web, "wn2PluginRemovePushInfo");
        // Removing the info clears the CUID and the stored name to empty strings, not null.
        assertEquals("", AppRun.call(web, "wn2PluginGetUpnsCUID"));
        assertEquals("", new JSONObject(AppRun.call(web, "wn2PluginPushInfo")).getString("CLIENT_NAME"));

        registerServiceAndUser();
        assertEquals(PushSettings.getStringFromStorage("UPNS_PSID", app), AppRun.call(web, "wn2PluginUpnsPSID"));
        assertEquals("{\"status\":\"SUCCESS\",\"registered\":true}", AppRun.call(web, "wn2PluginPushRemoteIsRegisteredService"));

        assertEquals("{\"status\":\"SUCCESS\"}", AppRun.call(web, "wn2PluginPushRemoteSetEnabled", "{\"enabled\":\"N\"}"));
        // With push switched off this call answers FAIL, so its status reports the switch rather
        // than an error.
        assertEquals("{\"status\":\"FAIL\",\"enabled\":false}", AppRun.call(web, "wn2PluginPushRemoteGetEnabled"));
        // This is the notification permission granted in setUp, which stays true though the push
        // switch was just turned off.
        assertEquals("true", AppRun.call(web, "wn2PluginPushAreNotificationsEnabled"));
        assertEquals("NO", AppRun.call(web, "wn2PluginPushAgentIsInstalled"));
    }
}
