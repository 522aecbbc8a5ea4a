package kr.go.jalbenia.weatherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import m.client.android.library.core.control.WebNativeInterface;
import m.client.android.library.core.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import y3.ParamMap;

/**
 * The start as Android runs it: launcher intent, Startup, then the web screen with its bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the app and returns the web screen that Startup opened. */
    static BaseActivity startWebScreen() {
        Startup startup = Robolectric.buildActivity(Startup.class, launcherIntent()).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertTrue(startup.isFinishing());
        return Robolectric.buildActivity(BaseActivity.class, next).setup().get();
    }

    static WebNativeInterface bridge(MainActivity activity) {
        return (WebNativeInterface) shadowOf(activity.getWebView()).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    @Test
    public void launcherOpensStartPageWithBridge() {
        Intent launch = launcherIntent();
        assertEquals(Startup.class.getName(), launch.getComponent().getClassName());

        BaseActivity web = startWebScreen();
        ParamMap params = (ParamMap) web.getIntent().getSerializableExtra("PARAMS");
        assertEquals("file:///android_asset/www/html/index.html", params.getParam("TARGET_URL"));
        WebView webView = web.getWebView();
        assertEquals("file:///android_asset/www/html/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertNotNull(bridge(web));
    }

    @Test
    public void pageCallsReachTheExtBridgeClass() throws Exception {
        WebNativeInterface bridge = bridge(startWebScreen());
        assertEquals("I received [hi]", bridge.wnCommonInterface("exWNTestReturnString", "[\"hi\"]"));
        assertEquals("", bridge.wnCommonInterface("noSuchBridgeMethod", "[]"));
    }

    @Test
    public void rootedDeviceIsRefused() {
        ShadowBuild.setTags("test-keys");
        Startup startup = Robolectric.buildActivity(Startup.class, launcherIntent()).setup().get();

        assertEquals("잘못된 접근입니다. 앱을 종료합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue((startup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(startup.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
