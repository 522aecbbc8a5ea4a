/*
 * Runs the push engine under Robolectric with the test config asset. It checks that the asset
 * fills PushConfig, that custom server URLs survive a re-read, that agent mode starts the agent's
 * service, and which task numbers the UPNS and GCM services pick. The tests share process-wide
 * state (the PushManager singleton, its PushConfig and the static isPushInit flag), so a test that
 * changes that state restores or resets it.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.common.PushConfig;
import app.common.PushRegistInfo;
import app.push3.PushManager;
import app.push3.PushManager2;
import app.util.PushSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.DateHelper;

/**
 * The push engine's config parsing and the task routing of the UPNS service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A UPNS service that records the tasks it would send. */
    private static class RecordingService extends UpnsPushService {
        final List<Integer> tasks = new ArrayList<>();

        @Override
        public void runTask(Context context, Object payload, int taskNo) {
            tasks.add(taskNo);
        }

        @Override
        public void taskCompleted(Map<String, String> result) {
        }
    }

    @Test
    public void configFromTheAssetFillsThePushConfig() {
        // Reads the config asset into the singleton's PushConfig; the values below are the
        // asset's.
        PushManager.getInstance().initPushConfigInfo(app);
        PushConfig config = PushManager.getInstance().getPushConfigInfo(app);
        assertEquals("ALL", config.getPropertyPushType());
        assertEquals("UPNS", config.getPushType());
        assertEquals("http://127.0.0.1:18080/", config.getReceiverServerUrl());
        assertEquals("inapp", config.getUpnsServiceType());
        assertEquals("user", config.getServerPolicy());
        assertTrue(config.getAllowGuest());
        // no licence is shipped and the config names no app id: the package name stands for it
        assertEquals(app.getPackageName(), PushSettings.getAppId(app));
    }

    @Test
    public void customServerUrlsReachTheConfig() throws Exception {
        PushManager2.getInstance().initPushServer(app, new JSONObject().put("CUSTOM_UPNS_SERVER_URL", "tcp://127.0.0.1:1884")
                .put("CUSTOM_UMPC_SERVER_URL", "http://127.0.0.1:18081/umpc/"));
        assertEquals("tcp://127.0.0.1:1884", PushManager.getInstance().getPushConfigInfo(app).getUpnsServerUrl());

        // the settings are read once a process; at the next start the stored custom URLs apply
        PushManager.isPushInit = false;
        PushManager.getInstance().initPushConfigInfo(app);
        assertEquals("tcp://127.0.0.1:1884", PushManager.getInstance().getPushConfigInfo(app).getUpnsServerUrl());
        assertEquals("http://127.0.0.1:18081/umpc/", PushSettings.getStringFromStorage("UMPC_SERVER_URL", app));
    }

    @Test
    public void agentModeStartsTheAgentsService() {
        // as a config with <agent-service-type>agent</agent-service-type> and its agent-package-name
        PushConfig config = PushManager.getInstance().getPushConfigInfo(app);
        // The config object is shared, so the finally block restores inapp mode for the tests that
        // follow.
        config.setUpnsServiceType("agent");
        config.setAgentPackageName("kr.go.jalbenia.pushagent");
        try {
            PushManager2.getInstance().runPushAgent(app);
        } finally {
            config.setUpnsServiceType("inapp");
        }
        // Robolectric records started services instead of running them; the intent's action is the
        // agent package name followed by .START_PUSHSERVICE.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("kr.go.jalbenia.pushagent.START_PUSHSERVICE", started.getAction());
        assertEquals("kr.go.jalbenia.pushagent", started.getPackage());
    }

    @Test
    public void registeringPicksNewSameOrChangedPsid() {
        PushManager.getInstance().initPushConfigInfo(app);
        RecordingService service = new RecordingService();
        PushRegistInfo info = new PushRegistInfo();
        info.setPsid("P1");

        // First call, with no PSID stored: recorded as task 1.
        service.registService(app, info);
        PushSettings.setStringToStorage("UPNS_PSID", "P1", app);
        // With the same PSID now stored, the stored value becomes the old PSID and the task is
        // again 1. After the PSID changes to P2, the task becomes 2.
        service.registService(app, info);
        assertEquals("P1", info.getOldPsid());
        info.setPsid("P2");
        service.registService(app, info);
        assertEquals(Arrays.asList(1, 1, 2), service.tasks);
    }

    @Test
    public void checkOnRunsOnceOnlyWhenTheLastUpdateIsUnsetOrOld() {
        RecordingService service = new RecordingService();
        List<Integer> gcmTasks = new ArrayList<>();
        GcmPushService gcm = new GcmPushService() {
            @Override public void runTask(Context context, Object payload, int taskNo) { gcmTasks.add(taskNo); }
            @Override public void taskCompleted(Map<String, String> result) { }
        };
        // With no last-update date stored, both services run task 0 once.
        service.checkOnService(app, new PushRegistInfo());
        gcm.checkOnService(app, new PushRegistInfo());
        assertEquals(Arrays.asList(0), service.tasks);
        assertEquals(Arrays.asList(0), gcmTasks);

        // Storing today's date under the key both services read makes neither run again, so the
        // lists still hold one 0 each.
        PushSettings.setStringToStorage("0", new DateHelper().getDate(0, ""), app);
        service.checkOnService(app, new PushRegistInfo());
        gcm.checkOnService(app, new PushRegistInfo());
        assertEquals(Arrays.asList(0), service.tasks);
        assertEquals(Arrays.asList(0), gcmTasks);
    }
}
