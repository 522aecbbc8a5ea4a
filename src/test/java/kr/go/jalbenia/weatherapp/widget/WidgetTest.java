/*
 * Runs the whole widget flow under Robolectric. A widget id is bound with a provider and the
 * configure activity, and the configure screen fills its location list from StandInServer on port
 * 18080 using a simulated GPS fix. A list row is then chosen and saved, and the widget's drawn
 * view is read back from ShadowAppWidgetManager. Results arrive through background work, so every
 * check goes through await(), which drains the main looper between short sleeps. setUp grants
 * location, sets ANDROID_ID and enables GPS before any screen starts, and lastWidgetId numbers the
 * widgets bound within one test.
 */
package kr.go.jalbenia.weatherapp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import k4.ActivityUtils;

import kr.go.jalbenia.weatherapp.AppRun;
import kr.go.jalbenia.weatherapp.BaseActivity;
import kr.go.jalbenia.weatherapp.Startup;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.go.jalbenia.weatherapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import prefs.WidgetConfigStore;

import standin.StandInServer;

/**
 * Home-screen widgets as a launcher adds them: the configure screen's server chain, the saved
 * config, and the widget drawn from the stand-in server's weather.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used both to bind widgets and to read the views the providers applied to them.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Every provider size put through the same configure and save flow by the first test.
     */
    private static final List<Class<? extends AppWidgetProvider>> SIZES = Arrays.asList(WidgetProvider_2x2.class,
            WidgetProvider_4x1.class, WidgetProvider_4x2.class, WidgetProvider_4x2_2.class, WidgetProvider_4x3.class);

    private StandInServer server;
    /**
     * Highest id bound so far in this test; tests that ignore save()'s return read the newest
     * widget through it.
     */
    private int lastWidgetId = 0;

    @Before
    public void setUp() {
        server = StandInServer.start(18080);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "run-device-1");
        // Permission, device id and an enabled GPS provider are all in place before configure()
        // starts the screen that waits for a fix.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 polls 20 ms apart, about 8 seconds; the final assert fails without a message
        // if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The run's location, as the device's GPS reports it. */
    private void reportLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands this fix to any listeners registered at that moment.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private String text(int widgetId, int viewId) {
        View widget = widgets.getViewFor(widgetId);
        // Null until a provider has applied views for this id, which await() treats as not yet
        // drawn.
        return widget == null ? null : ((TextView) widget.findViewById(viewId)).getText().toString();
    }

    /** Adds a widget as a launcher does and runs its configure screen up to the location list. */
    private AppWidgetConfigureActivity configure(Class<? extends AppWidgetProvider> provider) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        info.configure = new ComponentName(app, AppWidgetConfigureActivity.class);
        // Pre-increment, so the first widget in a test gets id 1 and lastWidgetId names the widget
        // just bound.
        int widgetId = ++lastWidgetId;
        widgets.addBoundWidget(widgetId, info);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        AppWidgetConfigureActivity screen = Robolectric.buildActivity(AppWidgetConfigureActivity.class, intent).setup().get();
        // join, then a fix of the run's location, then location and favourite list
        RecyclerView list = screen.findViewById(R.id.rv_favorite_location_list);
        // The fix is reported on every poll because the screen may register for it only after
        // earlier requests return. The list counts as ready once it has more than one row.
        await(() -> {
            reportLocation(37.58, 126.97);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 1;
        });
        return screen;
    }

    private int save(AppWidgetConfigureActivity screen, int row) throws Exception {
        RecyclerView list = screen.findViewById(R.id.rv_favorite_location_list);
        list.measure(0, 0);
        // Without measure and layout no view holders exist, and findViewHolderForAdapterPosition
        // returns null.
        list.layout(0, 0, 2000, 200);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        screen.findViewById(R.id.txt_save).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result intent's widget id is returned so the caller can wait on that widget's
        // drawing.
        return shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    @Test
    public void eachSizeIsConfiguredAndDrawsTheChosenAreasWeather() throws Exception {
        for (Class<? extends AppWidgetProvider> size : SIZES) {
            // Row 2 is the same favourite area for every size, so each widget must come to show
            // its address.
            int widgetId = save(configure(size), 2);
            await(() -> "부산광역시 해운대구 우1동".equals(text(widgetId, R.id.txt_addr)));
        }
    }

    @Test
    public void currentLocationWidgetShowsTheRunsAreaAndRefreshTakesANewFix() throws Exception {
        // Row 0 follows the device: it shows the configure fix's area first, then the area of the
        // fix taken after the refresh click.
        int widgetId = save(configure(WidgetProvider_4x2.class), 0);
        await(() -> "서울특별시 종로구 청운효자동".equals(text(widgetId, R.id.txt_addr)));

        // the run has moved to Busan; the refresh button takes a new fix and its area
        widgets.getViewFor(widgetId).findViewById(R.id.rlayout_refresh).performClick();
        await(() -> {
            reportLocation(35.16, 129.16);
            return "부산광역시 해운대구 우1동".equals(text(widgetId, R.id.txt_addr));
        });
    }

    @Test
    public void tappingTheWidgetStartsTheAppWithItsLocation() throws Exception {
        int widgetId = save(configure(WidgetProvider_4x1.class), 2);
        await(() -> "부산광역시 해운대구 우1동".equals(text(widgetId, R.id.txt_addr)));

        // The tap starts Startup; running that screen stores the widget's location code as
        // widgetLocCd.
        widgets.getViewFor(widgetId).findViewById(R.id.layout_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Startup.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(Startup.class, started).setup();
        assertEquals("2635052000", ActivityUtils.getUserConfigInfomation("widgetLocCd", app));
    }

    @Test
    public void addLocationOpensTheFavouritesPageAndListsWhatItReturns() throws Exception {
        AppWidgetConfigureActivity screen = configure(WidgetProvider_4x2.class);
        screen.findViewById(R.id.txt_add_location).performClick();
        // Add location starts a web screen for a result; it is built from the same intent to check
        // which page it loads.
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        BaseActivity web = Robolectric.buildActivity(BaseActivity.class, page.intent).setup().get();
        assertEquals("file:///android_asset/www/html/SCR_PSH5490.html", AppRun.lastUrl(web));

        // The page's favourites-changed call finishes it with a result, which is then handed back
        // to the configure screen.
        AppRun.call(web, "exWNFavoriteChanged", "{\"result_cd\":\"0000\",\"widgetBookmark\":{\"fullName\":\"\",\"locCd\":\"\"},"
                + "\"list\":[{\"name\":\"대전광역시 서구 둔산1동\",\"name2\":\"둔산1동\",\"loc_cd\":\"3017063000\"}]}");
        assertTrue(web.isFinishing());
        shadowOf(screen).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

        RecyclerView list = screen.findViewById(R.id.rv_favorite_location_list);
        // After the page's answer naming one area, the list has two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        save(screen, 1);
        await(() -> "대전광역시 서구 둔산1동".equals(text(lastWidgetId, R.id.txt_addr)));
    }

    @Test
    public void backingOutOfTheFavouritesPageKeepsTheListAndAListWithoutBookmarkShowsEveryArea() throws Exception {
        AppWidgetConfigureActivity screen = configure(WidgetProvider_4x2.class);
        RecyclerView list = screen.findViewById(R.id.rv_favorite_location_list);
        int shown = list.getAdapter().getItemCount();
        screen.findViewById(R.id.txt_add_location).performClick();
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Neither a cancel nor an OK without a result extra may change the list.
        shadowOf(screen).receiveResult(page, Activity.RESULT_CANCELED, null);
        shadowOf(screen).receiveResult(page, Activity.RESULT_OK, new Intent());
        assertEquals(shown, list.getAdapter().getItemCount());

        // This result has no widgetBookmark, and its two areas become the list's two rows in the
        // order returned.
        shadowOf(screen).receiveResult(page, Activity.RESULT_OK, new Intent().putExtra("result", "{\"result_cd\":\"0000\",\"list\":["
                + "{\"name\":\"대전광역시 서구 둔산1동\",\"loc_cd\":\"3017063000\"},{\"name\":\"부산광역시 해운대구 우1동\",\"loc_cd\":\"2635052000\"}]}"));
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 2000, 200);
        assertEquals("대전광역시 서구 둔산1동", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txt_favorite_location)).getText().toString());
        save(screen, 1);
        await(() -> "부산광역시 해운대구 우1동".equals(text(lastWidgetId, R.id.txt_addr)));
    }

    @Test
    public void cancelAndCloseLeaveWithoutSaving() throws Exception {
        // Both buttons must finish with RESULT_CANCELED and leave no config stored for the widget
        // just bound.
        for (int button : new int[] { R.id.txt_cancel, R.id.img_close }) {
            AppWidgetConfigureActivity screen = configure(WidgetProvider_2x2.class);
            screen.findViewById(button).performClick();
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            assertEquals(null, WidgetConfigStore.getWidgetConfigInfo(app, lastWidgetId));
        }
    }

    @Test
    public void thePageRefreshesEveryWidget() throws Exception {
        int widgetId = save(configure(WidgetProvider_4x3.class), 1);
        BaseActivity web = AppRun.startWebScreen();
        // Cleared so that only broadcasts caused by the page call are examined.
        shadowOf(app).clearBroadcastIntents();
        AppRun.call(web, "exWNUpdateWidget");
        boolean updated = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // Only an update whose id array is exactly the one saved widget counts; other
            // broadcasts are skipped.
            updated |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && ids != null
                    && ids.length == 1 && ids[0] == widgetId;
        }
        assertTrue(updated);
    }
}
