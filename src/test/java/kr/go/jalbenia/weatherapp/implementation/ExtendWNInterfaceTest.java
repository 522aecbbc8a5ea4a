/*
 * Tests the native methods the page reaches through ExtendWNInterface, each through the bridge of
 * a freshly started web screen. Each test checks what the call hands back: its return value, the
 * last javascript: URL loaded, the last evaluated script, or the intent or permission request left
 * on the activity. Permissions are granted through the shadow application, and request results are
 * fed back by calling onRequestPermissionsResult directly. The HTTP test runs its own loopback
 * server and waits in awaitScript, because that answer arrives from a background request.
 */
package kr.go.jalbenia.weatherapp.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import k4.ActivityUtils;

import kr.go.jalbenia.weatherapp.AppRun;
import kr.go.jalbenia.weatherapp.BaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The page's native calls served by ExtendWNInterface, reached through the bridge of the web
 * screen that the app's start opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtendWNInterfaceTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built per test instance, so every test starts from a new launch of the app.
     */
    private final BaseActivity web = AppRun.startWebScreen();

    /**
     * Some answers go through evaluateJavascript rather than loadUrl, and this reads those.
     */
    private String lastScript() {
        return shadowOf(web.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void permissionCheckAnswersThePage() throws Exception {
        // Camera is not granted yet, so the callback named in the first argument receives NO.
        AppRun.call(web, "NA_PermissionCheck", "onCheck", CAMERA);
        assertEquals("javascript:onCheck('NO')", AppRun.lastUrl(web));
        // the storage write permission in the page's list is skipped, wherever it stands
        AppRun.call(web, "NA_PermissionCheck", "onCheck", STORAGE + "," + CAMERA);
        assertEquals("javascript:onCheck('NO')", AppRun.lastUrl(web));
        shadowOf(app).grantPermissions(CAMERA);
        AppRun.call(web, "NA_PermissionCheck", "onCheck", CAMERA + "," + STORAGE);
        assertEquals("javascript:onCheck('YES')", AppRun.lastUrl(web));

        // With all of ExtendWNInterface.PERMISSIONS granted, a call with no arguments answers the
        // fixed callback JS_PermissionCheck.
        shadowOf(app).grantPermissions(ExtendWNInterface.PERMISSIONS);
        AppRun.call(web, "NA_PermissionCheck", "onCheck", CAMERA);
        assertEquals("javascript:onCheck('YES')", AppRun.lastUrl(web));
        AppRun.call(web, "NA_PermissionCheck");
        assertEquals("javascript:JS_PermissionCheck('YES')", AppRun.lastUrl(web));
    }

    @Test
    public void permissionRegisterAsksAndAnswersThroughBaseActivity() throws Exception {
        AppRun.call(web, "NA_PermissionRegi", CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        // NA_PermissionRegi asks with request code 100, and BaseActivity routes the result for
        // that code back to the page.
        assertEquals(100, request.requestCode);
        assertEquals(CAMERA, request.requestedPermissions[0]);

        // refused for good: Android shows no rationale any more
        web.onRequestPermissionsResult(100, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("javascript:JS_PermissionRegister('NO_DONT_ASK')", AppRun.lastUrl(web));

        shadowOf(app).grantPermissions(CAMERA);
        web.onRequestPermissionsResult(100, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("javascript:JS_PermissionRegister('YES')", AppRun.lastUrl(web));
    }

    @Test
    public void permissionManagerRequestsAndCallsBack() throws Exception {
        assertEquals("N", AppRun.call(web, "exWNHasPermissionYN", CAMERA));

        AppRun.call(web, "exWNRequestPermissions", "[\"" + CAMERA + "\"]", "onPermissions");
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        // The permission manager uses its own request code, 1000, distinct from the 100 used by
        // NA_PermissionRegi.
        assertEquals(1000, request.requestCode);
        shadowOf(app).grantPermissions(CAMERA);
        web.onRequestPermissionsResult(1000, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

        String script = lastScript();
        assertTrue(script, script.startsWith("javascript:onPermissions({"));
        // Cuts the JSON argument out of the script, from the first opening parenthesis to the last
        // closing one, then drops the parenthesis itself. For onPermissions({...}) this leaves
        // {...}.
        JSONObject result = new JSONObject(script.substring(script.indexOf('('), script.lastIndexOf(')')).substring(1));
        assertEquals("SUCCESS", result.getString("result"));
        assertEquals("GRANTED", result.getJSONObject("permissions").getString(CAMERA));
        assertEquals("exWNRequestPermissions", result.getString("call_exWN_method_name"));
        assertEquals("Y", AppRun.call(web, "exWNHasPermissionYN", CAMERA));
    }

    @Test
    public void malformedPermissionListFailsWithoutAsking() throws Exception {
        // The list argument is not JSON, so no permission request is made and the callback's
        // result is FAIL.
        AppRun.call(web, "exWNRequestPermissions", "not a list", "onPermissions");
        assertEquals(null, shadowOf(web).getLastRequestedPermission());
        assertTrue(lastScript(), lastScript().contains("\"result\":\"FAIL\""));
    }

    @Test
    public void appSettingsScreenOpens() throws Exception {
        // Both method names open the system details settings page for this app's package.
        for (String method : new String[] { "NA_AppSetting", "exWNGoAppSettings" }) {
            AppRun.call(web, method);
            Intent intent = shadowOf(web).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
            assertEquals("package:" + app.getPackageName(), intent.getDataString());
        }
    }

    @Test
    public void customHttpGetCallsBackWithTheBodyOrFail() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"temp\":21}".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/weather");
            // A length of -1 sends no body, so /nowhere answers 404 with nothing in it.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            AppRun.call(web, "exWNCustomHttpGet", base + "/weather", "onGet");
            // On success the body goes in unquoted as the second script argument, so JSON text
            // arrives as an object.
            assertEquals("javascript:onGet('SUCCESS', {\"temp\":21});", awaitScript());
            AppRun.call(web, "exWNCustomHttpGet", base + "/nowhere", "onGet");
            // On failure the second argument is empty, leaving nothing after the comma in the
            // script.
            assertEquals("javascript:onGet('FAIL', );", awaitScript());
        } finally {
            server.stop(0);
        }
        // With the server stopped, the same URL fails on connection. A URL without a scheme fails
        // too.
        AppRun.call(web, "exWNCustomHttpGet", base + "/weather", "onDown");
        assertEquals("javascript:onDown('FAIL', );", awaitScript());
        AppRun.call(web, "exWNCustomHttpGet", "weather", "onBadUrl");
        assertEquals("javascript:onBadUrl('FAIL', );", awaitScript());
    }

    private String awaitScript() throws InterruptedException {
        // Waits for a script that differs from the one present at the start, trying up to 100
        // times at 50 ms each. If none arrives it returns the old script, and the caller's
        // assertion fails on it.
        String before = lastScript();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (lastScript() != null && !lastScript().equals(before)) return lastScript();
            Thread.sleep(50);
        }
        return before;
    }

    @Test
    public void areaCodeIsStoredAndExitFinishes() throws Exception {
        AppRun.call(web, "exWNSaveAreaCode", "4511000000");
        // The area code is stored under area_code in the user config that ActivityUtils reads.
        assertEquals("4511000000", ActivityUtils.getUserConfigInfomation("area_code", app));

        AppRun.call(web, "exWNExitApp");
        assertTrue(web.isFinishing());
    }

    @Test
    public void keyHashIsTheSigningCertificatesSha1() throws Exception {
        // Signs the shadow package with the bytes 1, 2, 3. The expected key hash is the SHA-1
        // digest of those bytes in Base64 without line breaks.
        byte[] certificate = { 1, 2, 3 };
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(certificate) };
        String expected = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(certificate), Base64.NO_WRAP);
        assertEquals(expected, AppRun.call(web, "getKeyHash"));
    }

    @Test
    public void sharesStartTheirTargets() throws Exception {
        AppRun.call(web, "exWNSMSShare", "맑음 21℃");
        Intent sms = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("맑음 21℃", sms.getStringExtra("sms_body"));

        // Text that is already percent-encoded goes into the share URL unchanged.
        AppRun.call(web, "exWNBandShare", "weather.example", "%EB%A7%91%EC%9D%8C");
        assertTrue(shadowOf(web).getNextStartedActivity().getDataString().contains("%EB%A7%91%EC%9D%8C"));

        // This share targets one app package and carries the text in EXTRA_TEXT.
        AppRun.call(web, "exWNKakaoShare", "{\"text\":\"맑음\",\"url\":\"https://weather.example/\"}");
        Intent kakao = shadowOf(web).getNextStartedActivity();
        assertEquals("com.kakao.talk", kakao.getPackage());
        assertTrue(kakao.getStringExtra(Intent.EXTRA_TEXT).contains("맑음"));

        // The shared link is percent-encoded into the data URL, so its slash appears as %2F.
        AppRun.call(web, "exWNFacebookShare", "https://weather.example/today");
        assertTrue(shadowOf(web).getNextStartedActivity().getDataString().contains("weather.example%2Ftoday"));
    }

    @Test
    public void socialLoginsAnswerThePageWithATokenAndLogOut() throws Exception {
        // Each service runs the same cycle: logged out, log in through the screen the call starts,
        // then receive a token of at least 16 letters, digits or dashes through the named
        // callback. After that it logs out.
        for (String service : new String[] { "Kakao", "Naver", "Google", "Facebook" }) {
            assertEquals(service, "false", AppRun.call(web, "exWNIs" + service + "Login"));
            AppRun.call(web, "exWN" + service + "Login", "on" + service);
            AppRun.runStartedScreen(web);
            String url = AppRun.lastUrl(web);
            assertTrue(url, url.matches("javascript:on" + service + "\\('SUCCESS', \"[-0-9a-zA-Z]{16,}\"\\);"));
            assertEquals(service, "true", AppRun.call(web, "exWNIs" + service + "Login"));

            AppRun.call(web, "exWN" + service + "Logout");
            // The login state is checked only after the looper runs what the logout call posted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(service, "false", AppRun.call(web, "exWNIs" + service + "Login"));
        }
    }
}
