package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.common.PushConfig;
import app.common.PushRegistInfo;
import app.push3.PushManager;
import app.util.PushSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
    public void registeringPicksNewSameOrChangedPsid() {
        PushManager.getInstance().initPushConfigInfo(app);
        RecordingService service = new RecordingService();
        PushRegistInfo info = new PushRegistInfo();
        info.setPsid("P1");

        service.registService(app, info);
        PushSettings.setStringToStorage("UPNS_PSID", "P1", app);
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
        service.checkOnService(app, new PushRegistInfo());
        gcm.checkOnService(app, new PushRegistInfo());
        assertEquals(Arrays.asList(0), service.tasks);
        assertEquals(Arrays.asList(0), gcmTasks);

        PushSettings.setStringToStorage("0", new DateHelper().getDate(0, ""), app);
        service.checkOnService(app, new PushRegistInfo());
        gcm.checkOnService(app, new PushRegistInfo());
        assertEquals(Arrays.asList(0), service.tasks);
        assertEquals(Arrays.asList(0), gcmTasks);
    }
}
