/*
 * Exercises the page's getCurrentPosition bridge call against Robolectric's shadow location
 * manager, reading what the page was sent from the last URL the web screen loaded. The call
 * answers SUCCESS at once, then later passes a fix, a TIMEOUT failure or a GPS failure to the page
 * function named as callback. With GPS off, a dialog offers the location settings; the answer
 * depends on whether the provider is on by the time the settings result comes back. The last test
 * makes the call on its own thread, because the call blocks until the permission request is
 * answered.
 */
package m.client.library.plugin.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import kr.go.jalbenia.weatherapp.AppRun;
import kr.go.jalbenia.weatherapp.BaseActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The page's location plugin: a fix, a timeout, and the round trip through the location settings
 * when GPS is off.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this service lets the tests switch providers on and off and inject locations.
     */
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    private BaseActivity web;

    @Before
    public void setUp() {
        // Granted before the screen starts, so calls do not stop for a permission request; the
        // last test denies them again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        web = AppRun.startWebScreen();
    }

    /**
     * maximumAge 0 rules out any cached location, so only a fix reported after the call answers
     * it; the timeout is passed as a string of milliseconds.
     */
    private String ask(String timeoutMillis) throws Exception {
        return AppRun.call(web, "wn2PluginLocationGetCurrentPosition",
                "{\"timeout\":\"" + timeoutMillis + "\",\"maximumAge\":\"0\",\"enableHighAccuracy\":\"true\",\"callback\":\"onPos\"}");
    }

    /**
     * Stamps the location with the current wall clock and elapsed-realtime clock, so any age check
     * sees it as new. Running the main looper lets the listener answer and the page URL load
     * before this returns.
     */
    private void reportLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fix is passed to onPos as a JSON object literal with the coordinates as strings, whereas
     * the failures below pass a quoted string.
     */
    private static final String FIX = "javascript:onPos({\"status\":\"SUCCESS\",\"message\":\"SUCCESS\",\"coords\":{\"latitude\":\"35.16\",\"longitude\":\"129.16\"}})";

    @Test
    public void aFixReachesThePagesCallback() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("{\"status\":\"SUCCESS\"}", ask("60000"));
        reportLocation(35.16, 129.16);
        assertEquals(FIX, AppRun.lastUrl(web));
    }

    @Test
    public void onlyTheFirstFixWithinTheMaximumAgeAnswers() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location hoursOld = new Location(LocationManager.GPS_PROVIDER);
        hoursOld.setLatitude(33.5);
        hoursOld.setLongitude(126.5);
        // Three hours is 3 × 3600 × 1000 = 10,800,000 ms, well past the 60000 ms maximumAge asked
        // for below.
        hoursOld.setTime(System.currentTimeMillis() - 3 * 3600 * 1000);
        shadowOf(locations).simulateLocation(hoursOld);
        AppRun.call(web, "wn2PluginLocationGetCurrentPosition",
                "{\"timeout\":\"60000\",\"maximumAge\":\"60000\",\"enableHighAccuracy\":\"true\",\"callback\":\"onPos\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The stale cached location must not answer the call.
        assertEquals(false, AppRun.lastUrl(web).contains("onPos"));

        reportLocation(35.16, 129.16);
        // A second fix one second later must not replace the first, so the call answers only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        reportLocation(37.58, 126.97);
        assertEquals(FIX, AppRun.lastUrl(web));
    }

    @Test
    public void noFixInTimeReportsATimeout() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ask("200");
        // Sleeps real time between looper runs, allowing up to about 2 s (100 × 20 ms) for the 200
        // ms timeout to post its failure.
        for (int i = 0; i < 100 && !AppRun.lastUrl(web).contains("TIMEOUT"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Failures pass their JSON as a quoted string and spell the status Fail, unlike the
        // SUCCESS object of a fix.
        assertEquals("javascript:onPos('{\"status\":\"Fail\",\"message\":\"TIMEOUT\"}');", AppRun.lastUrl(web));
    }

    /** Agrees to open the location settings and comes back from them. */
    private void roundTripThroughSettings(boolean gpsTurnedOn) {
        // The dialog is the one raised by the call just made with GPS off; its positive button
        // starts the settings screen for a result.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // This request code is what routes the settings result back to the location plugin.
        assertEquals(WNInterfaceLocation.ACTY_LOCATION, settings.requestCode);
        // The provider state is set before the result arrives, and the result code is CANCELED in
        // both cases, so only the provider state decides the outcome.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsTurnedOn);
        shadowOf(web).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withGpsOffTheSettingsRoundTripRetriesOrReports() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ask("60000");
        roundTripThroughSettings(false);
        // Still off after the round trip, so the call ends with this failure instead of asking
        // again.
        assertEquals("javascript:onPos('{\"status\":\"Fail\",\"message\":\"Not Use Gps Service\"}');", AppRun.lastUrl(web));

        ask("60000");
        // With GPS now on, the same kind of call goes on to wait, and the next reported fix
        // reaches onPos.
        roundTripThroughSettings(true);
        reportLocation(35.16, 129.16);
        assertEquals(FIX, AppRun.lastUrl(web));
    }

    @Test
    public void aBridgeCallThatNeedsAPermissionWaitsForTheUsersAnswer() throws Exception {
        // With both permissions denied, the call must request them and then wait for
        // onRequestPermissionsResult.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the page's calls come on the bridge's own thread, which waits for the user
        java.util.concurrent.FutureTask<String> call = new java.util.concurrent.FutureTask<>(() -> ask("60000"));
        new Thread(call).start();
        // The request is made from the other thread, so this polls for up to about 2 s until the
        // activity records it.
        for (int i = 0; i < 100 && shadowOf(web).getLastRequestedPermission() == null; i++) {
            Thread.sleep(20);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        // The result must carry the plugin's request code 999 to release the waiting call.
        assertEquals(999, request.requestCode);

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Grant results of 0 equal PackageManager.PERMISSION_GRANTED, and the shadow grant just
        // above makes later permission checks agree with them.
        web.onRequestPermissionsResult(999, request.requestedPermissions, new int[] { 0, 0 });
        // The bridge call only returns once the result is handled; a hang here shows as a timeout
        // after 10 s.
        assertEquals("{\"status\":\"SUCCESS\"}", call.get(10, java.util.concurrent.TimeUnit.SECONDS));
    }
}
