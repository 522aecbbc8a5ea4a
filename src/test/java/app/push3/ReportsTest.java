/*
 * Checks that the push engine's error-log upload and its UMPC purchase and session reports reach
 * the local server on port 18080 and that the server's answers come back to the caller. Answers
 * arrive on the main looper, so await idles it in a polling loop. Because the engine reads its
 * settings only once per process, both parts run inside one test, in a fixed order.
 */
package app.push3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.common.PushLog;
import app.push.RequestSender;
import app.push.ResultCallback;
import app.util.PushSettings;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kr.go.jalbenia.weatherapp.AppRun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The push engine's error-log upload (RequestSender, over Volley) and its UMPC purchase and
 * session reports (PushManager2, over HttpClient2), against the stand-in log and UMPC servers
 * that the config names.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start(18080);
        AppRun.startWebScreen();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper (where Volley and AsyncTask deliver) until the condition holds. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds, idling the main looper
        // each round so that queued deliveries run.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A condition still false after the loop fails the test with the given description.
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * One test: the push engine's settings are read once a process (PushManager.isPushInit),
     * while each test starts with empty storage.
     */
    @Test
    public void reportsReachTheirServersAndTheAnswersTheCaller() throws Exception {
        // The error-log part runs first because it calls initPushServer, which turns the upload on
        // and stores the server URLs that both parts use.
        errorLogReachesTheLogServerAndItsAnswerTheCallback();
        umpcReportsReachTheServerAndItsAnswersTheListener();
    }

    private void errorLogReachesTheLogServerAndItsAnswerTheCallback() throws Exception {
        // the app turns the upload on with its push settings; the engine's callers then guard on it
        PushManager2.getInstance().initPushServer(app, new JSONObject().put("KEY_IS_SEND_LOG", "Y"));
        assertTrue(PushSettings.mIsSendLog);
        assertEquals("http://127.0.0.1:18080/push-log/", PushSettings.getStringFromStorage("LOG_SERVER_URL", app));

        // This mirrors the engine's callers, which check the flag before sending a log.
        if (PushSettings.mIsSendLog) {
            RequestSender.getInstance(app).sendErrorLog(PushLog.getLog("gcm token is null"));
        }
        String device = PushSettings.getDeviceId(app);
        // The server files logs by device id, so the first upload makes exactly one entry for this
        // device.
        await("the log", () -> server.logsOfDevice(device).size() == 1);
        JSONObject log = new JSONObject(server.logsOfDevice(device).get(0));
        assertTrue(log.getString("error"), log.getString("error").endsWith("gcm token is null"));
        assertEquals("5.1.2.8, (2023.08.23)", log.getString("lib-version"));
        // A first send reports a retry count of zero.
        assertEquals("0", log.getString("retry count :"));

        // the answer's text reaches the callback of the request that sendLog makes
        AtomicReference<String> answer = new AtomicReference<>();
        HashMap<String, String> form = new HashMap<>();
        // The form's log field carries a JSON string with the device id, so the server counts this
        // as the device's second log.
        form.put("log", new JSONObject().put("deviceid", device).put("error", "second").toString());
        RequestSender.getInstance(app).requestPOST(PushSettings.getStringFromStorage("LOG_SERVER_URL", app) + "putAppLog.ctl", form,
                new ResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                    }

                    @Override
                    public void onResultObject(String result) {
                        answer.set(result);
                    }
                });
        await("the log server's answer", () -> answer.get() != null);
        JSONObject kept = new JSONObject(answer.get());
        assertEquals(answer.get(), 200, kept.getInt("code"));
        // Both counters read 2, because this is the second log from the device after the one sent
        // above.
        assertEquals(2, kept.getInt("logNo"));
        assertEquals(2, kept.getInt("deviceLogs"));
    }

    /** Sends a report through PushManager2 and returns what its listener got. */
    private JSONObject report(boolean purchase, JSONObject parameters) throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        if (purchase) {
            // The listener's JSON answer is captured through answer::set for await to see.
            PushManager2.getInstance().updatePurchase(app, parameters, answer::set);
        } else {
            PushManager2.getInstance().updateSession(app, parameters, answer::set);
        }
        await("answer to " + parameters, () -> answer.get() != null);
        return answer.get();
    }

    private void umpcReportsReachTheServerAndItsAnswersTheListener() throws Exception {
        JSONObject first = report(true, new JSONObject().put("cuid", "user-1").put("id", "C-1"));
        assertEquals(first.toString(), 200, first.getInt("code"));
        assertEquals(1, first.getInt("purchaseCount"));
        assertEquals("http://127.0.0.1:18080/umpc/", PushSettings.getStringFromStorage("UMPC_SERVER_URL", app));
        // The first report leaves the UMPC URL and timeout from the config in storage.
        assertEquals(10000, PushSettings.getIntFromStorage("UMPC_UMPC_TIMEOUT", app, 0));

        JSONObject second = report(true, new JSONObject().put("cuid", "user-1").put("id", "C-2"));
        assertEquals(second.toString(), 200, second.getInt("code"));
        assertEquals(2, second.getInt("purchaseCount"));
        // Reported campaign ids build up in storage as a comma-separated list, in order.
        assertEquals("C-1,C-2", PushSettings.getStringFromStorage("UMPC_CAMPAIN_IDS", app));

        // a campaign the app already reported is answered by the app itself
        JSONObject cached = report(true, new JSONObject().put("cuid", "user-1").put("id", "C-1"));
        // A campaign id already in that list gets code 201 from the app without asking the server,
        // so no purchase count is present.
        assertEquals(201, cached.getInt("code"));
        assertTrue(cached.toString(), !cached.has("purchaseCount"));

        // without the app's cache (a new install) the server answers the repeated purchase
        PushSettings.setStringToStorage("UMPC_CAMPAIN_IDS", "", app);
        JSONObject repeated = report(true, new JSONObject().put("cuid", "user-1").put("id", "C-1"));
        assertEquals(repeated.toString(), 201, repeated.getInt("code"));
        // The server keeps the first purchase time and does not count it again: the count stays at
        // 2, for C-1 and C-2.
        assertEquals(first.getString("purchasedAt"), repeated.getString("purchasedAt"));
        assertEquals(2, repeated.getInt("purchaseCount"));

        JSONObject session = report(false, new JSONObject().put("cuid", "user-1"));
        assertEquals(session.toString(), 200, session.getInt("code"));
        assertEquals(1, session.getInt("sessionCount"));
        // A user's first session has no earlier session, so previousSession is empty. Each later
        // session reports the last one's time.
        assertEquals("", session.getString("previousSession"));
        JSONObject next = report(false, new JSONObject().put("cuid", "user-1"));
        assertEquals(2, next.getInt("sessionCount"));
        assertEquals(session.getString("lastSession"), next.getString("previousSession"));
    }
}
