/*
 * Checks the app's start path as Android runs it, one scenario per test. The launcher intent
 * reaches Startup, Startup opens BaseActivity with the start page and its bridge, and an unknown
 * bridge method returns empty text. A device whose build tags read test-keys is refused, and
 * screen-off and screen-on broadcasts reach the page as script URLs.
 */
package kr.go.jalbenia.weatherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;


import java.time.Duration;

import m.client.android.library.core.control.WebNativeInterface;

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
    @Test
    public void launcherOpensStartPageWithBridge() {
        Intent launch = AppRun.launcherIntent();
        assertEquals(Startup.class.getName(), launch.getComponent().getClassName());

        BaseActivity web = AppRun.startWebScreen();
        // Startup passes the target page to the web screen as a serialized ParamMap under PARAMS.
        ParamMap params = (ParamMap) web.getIntent().getSerializableExtra("PARAMS");
        assertEquals("file:///android_asset/www/html/index.html", params.getParam("TARGET_URL"));
        WebView webView = web.getWebView();
        assertEquals("file:///android_asset/www/html/index.html", shadowOf(webView).getLastLoadedUrl());
        // The WebView's text zoom is pinned at 100 percent.
        assertEquals(100, webView.getSettings().getTextZoom());
        assertNotNull(AppRun.bridge(web));
    }

    @Test
    public void pageCallsReachTheExtBridgeClass() throws Exception {
        WebNativeInterface bridge = AppRun.bridge(AppRun.startWebScreen());
        assertEquals("I received [hi]", bridge.wnCommonInterface("exWNTestReturnString", "[\"hi\"]"));
        // An unknown method name returns empty text rather than throwing.
        assertEquals("", bridge.wnCommonInterface("noSuchBridgeMethod", "[]"));
    }

    @Test
    public void rootedDeviceIsRefused() {
        // Build tags of test-keys make Startup treat the device as rooted.
        ShadowBuild.setTags("test-keys");
        Startup startup = Robolectric.buildActivity(Startup.class, AppRun.launcherIntent()).setup().get();

        assertEquals("잘못된 접근입니다. 앱을 종료합니다.", ShadowToast.getTextOfLatestToast());
        // The window is made untouchable at once. After five seconds of looper time the activity
        // is finishing and the process has been killed.
        assertTrue((startup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(startup.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void screenOffAndOnReachThePage() {
        BaseActivity web = AppRun.startWebScreen();
        // The broadcast is delivered only when the main looper idles, which must happen before the
        // page's last URL is read.
        web.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onPause();", AppRun.lastUrl(web));
        web.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onResume();", AppRun.lastUrl(web));
    }
}
