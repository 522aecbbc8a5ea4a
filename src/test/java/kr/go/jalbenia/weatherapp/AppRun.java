/*
 * Helpers shared by the tests that start the app under Robolectric and talk to it through the page
 * bridge. startWebScreen follows the launcher intent through Startup to the BaseActivity it opens.
 * bridge, call and lastUrl work on any MainActivity's WebView. runStartedScreen runs whatever
 * screen an activity started last and hands back its result, so tests can go through flows that
 * leave the web screen. freshPushDb clears a static field of PushMessageDb.
 */
package kr.go.jalbenia.weatherapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.push2.PushMessageDb;

import java.lang.reflect.Field;

import m.client.android.library.core.control.WebNativeInterface;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the app as Android would, and drives its page side as the page would.
 */
public class AppRun {
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the app from its launcher intent and returns the web screen that Startup opened. */
    public static BaseActivity startWebScreen() {
        Startup startup = Robolectric.buildActivity(Startup.class, launcherIntent()).setup().get();
        // Startup starts the web screen for a result, so the intent is read from the for-result
        // queue. Startup must also be finishing by then.
        Intent next = shadowOf(startup).getNextStartedActivityForResult().intent;
        assertTrue(startup.isFinishing());
        return Robolectric.buildActivity(BaseActivity.class, next).setup().get();
    }

    /** As in a fresh process, the push DB opens in this run's files. */
    public static void freshPushDb() throws ReflectiveOperationException {
        // set(null, null) writes the static field, with no instance, back to null.
        Field helper = PushMessageDb.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    public static WebNativeInterface bridge(MainActivity activity) {
        return (WebNativeInterface) shadowOf(activity.getWebView()).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    /** The page's call WNInterface.wnCommonInterface(method, JSON.stringify(args)). */
    public static String call(MainActivity activity, String method, Object... args) throws Exception {
        // new JSONArray(args) turns the varargs into the array text the page would pass. For
        // example, call(web, "m", "a", 1) sends ["a",1].
        return bridge(activity).wnCommonInterface(method, new JSONArray(args).toString());
    }

    public static String lastUrl(MainActivity activity) {
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    /**
     * Runs the screen that the activity started last, and hands its result back when it was
     * started for one.
     */
    public static Activity runStartedScreen(Activity activity) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(screen, started.intent).setup().get();
        // A plain startActivity is recorded with request code -1. Only screens started for a
        // result hand their result code and data back through receiveResult.
        if (started.requestCode >= 0) {
            shadowOf(activity).receiveResult(started.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        }
        // Runs what the result handling posted to the main thread before the caller checks the
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }
}
