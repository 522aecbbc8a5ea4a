/*
 * Launches the app under Robolectric the way the launcher would and prints each screen it reaches.
 * start installs AndroidKeyStoreStandIn, then brings up StandInServer on port 18080 and the
 * UpnsBroker. It stops both in reverse order even if launching throws. launch follows the chain of
 * started activities from the launcher intent, building each one and reading the next intent it
 * started, until a screen starts none.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import keystore.AndroidKeyStoreStandIn;

/**
 * The README's start command: launches the app in Robolectric as Android would (the application,
 * then the launcher activity and each screen it starts) and prints what each screen shows. The
 * stand-in server of stubs/standin answers for the app's servers meanwhile, and Moquette is the
 * UPNS broker.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        StandInServer server = StandInServer.start(18080);
        UpnsBroker broker = UpnsBroker.start();
        try {
            launch();
        } finally {
            broker.stop();
            server.stop();
        }
    }

    private void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
        // getLaunchIntentForPackage returns null when no launcher activity is declared. In that
        // case the loop never runs and only the application class is printed.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, postCreate, resume and visible. Everything the screen does
            // when shown has therefore happened before its next intent is read.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("screen: " + screen.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            if (activity instanceof MainActivity) {
                WebView webView = ((MainActivity) activity).getWebView();
                System.out.println("  page: " + shadowOf(webView).getLastLoadedUrl());
                // Reads back the object added to the WebView under BRIDGE_NAME, which shows
                // whether the page received its bridge.
                Object bridge = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
                System.out.println("  bridge '" + MainActivity.BRIDGE_NAME + "': " + (bridge == null ? "none" : bridge.getClass().getName()));
            }
            // Returns and consumes the next intent this screen started, or null when it started
            // none, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
