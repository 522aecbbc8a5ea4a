/*
 * Tests the geofencing service as the page starts it through the bridge, with StandInServer
 * answering location reports on port 18080. setUp installs AndroidKeyStoreStandIn, starts the
 * server, grants fine location, enables the GPS provider and opens the web screen; tearDown stops
 * the server. Each test calls the bridge, then runStartedService builds the service from the
 * intent that the call started. Location fixes are fed in through the shadow LocationManager.
 * await polls because the reports reach the server asynchronously while the main looper has to
 * keep running.
 */
package kr.co.zenmedor.lib.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.prefs.GeofencingPrefs;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreStandIn;

import kr.go.jalbenia.weatherapp.AppRun;
import kr.go.jalbenia.weatherapp.BaseActivity;
import kr.go.jalbenia.weatherapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

/**
 * The geofencing service that the page starts: its fixes reach the location server every period,
 * it stops on the page's call and restarts after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
    /**
     * The start arguments are the report URL on StandInServer, the device ID cuid-7, a period of
     * 60000 ms and the drawable name for the foreground notification.
     */
    private static final String START = "{\"serverUrl\":\"http://127.0.0.1:18080/mobile/api/user/location\","
            + "\"cuid\":\"cuid-7\",\"period\":60000,\"notiIconName\":\"ic_status_bar\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    private StandInServer server;
    private BaseActivity web;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        server = StandInServer.start(18080);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        web = AppRun.startWebScreen();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void reportLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locations).simulateLocation(location);
    }

    /**
     * Polls up to 250 times, idling the main looper and sleeping 20 ms each time, which is about
     * five seconds before the final assertion. Idling lets posted main-thread work run between
     * checks.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the service that the last call started, as Android does. */
    private ServiceController<GeofencingService> runStartedService() {
        // Consumes the next started-service intent, so calls that start the service twice are read
        // in order.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeofencingService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself. create and startCommand, with
        // flags 0 and start ID 1, deliver the intent as Android would.
        return Robolectric.buildService(GeofencingService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void fixesReachTheServerEveryPeriodUntilThePageStopsIt() throws Exception {
        AppRun.call(web, "exWNStartGeofencingService", START);
        ServiceController<GeofencingService> service = runStartedService();
        // The notiIconName string is resolved to the drawable with that name, which is shown as
        // the foreground notification's small icon.
        assertEquals(R.drawable.ic_status_bar, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());

        reportLocation(35.16, 129.16);
        // StandInServer records an area code for the reported fix, and the loop waits until it is
        // the expected one.
        await(() -> "2635052000".equals(server.currentAreaOfDevice("cuid-7")));
        assertEquals(35.16, GeofencingPrefs.getLastLatitude(app), 0.001);

        // Advancing the main looper past the 60000 ms period lets the service send the next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        reportLocation(33.51, 126.53);
        await(() -> "5011051000".equals(server.currentAreaOfDevice("cuid-7")));

        // The shadow ActivityManager lists only the services set here, so the running check is
        // given GeofencingService explicitly.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, GeofencingService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        assertEquals("true", AppRun.call(web, "exWNIsGeofencingServiceRunning"));

        // The stop call only asks Android to stop the service. destroy then runs its teardown,
        // after which the started flag in GeofencingPrefs reads false.
        AppRun.call(web, "exWNStopGeofencingService");
        assertEquals(GeofencingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(GeofencingPrefs.isServiceStarted(app));
    }

    @Test
    public void aRebootRestartsTheServiceWithItsSettings() throws Exception {
        AppRun.call(web, "exWNStartGeofencingService", START);
        runStartedService();

        // After idle, the boot broadcast reaches the app's receiver for it, which starts the
        // service again with the settings kept from the first start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals("http://127.0.0.1:18080/mobile/api/user/location", restarted.getStringExtra("serverUrl"));
        assertEquals("cuid-7", restarted.getStringExtra("cuid"));
        assertEquals(60000, restarted.getIntExtra("period", 0));
        assertEquals("ic_status_bar", restarted.getStringExtra("notiIconName"));
    }

    @Test
    public void aStartCallMissingARequiredKeyStartsNothing() throws Exception {
        // The start call omits serverUrl, and no service intent is issued.
        AppRun.call(web, "exWNStartGeofencingService", "{\"cuid\":\"cuid-7\",\"period\":60000,\"notiIconName\":\"ic_status_bar\"}");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
