/*
 * Static helpers shared by the framework's screens. Variables live in a synchronized in-memory map
 * and, on request, in the private preferences file mcore_storage, which also holds config keys;
 * user config has its own file. The storage methods take any Context and use its application
 * context, while the persist overloads and isAvailableNetwork get their context from AppConfig, so
 * AppConfig must be ready first. Screen helpers act on the Activity passed in and use
 * ActivityStack for the list of screens and for the loading dialog.
 */
package k4;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

import b4.ActivityStack;

import y3.AppConfig;

import kr.go.jalbenia.weatherapp.R;

import m.client.android.library.core.view.AbstractActivity;

/**
 * Framework utilities: app-wide variables in memory, persistent storage and user config, screen
 * animations and orientation.
 */
public class ActivityUtils {
    /**
     * Names of the two SharedPreferences files: variables and app config share the first one, user
     * config uses the second.
     */
    private static final String STORAGE = "mcore_storage";
    private static final String USER_CONFIG = "mcore_user_config";

    /**
     * Every access synchronizes on the map itself, so threads always see one consistent table.
     */
    private static final Map<String, String> variables = new HashMap<String, String>();

    /**
     * Java-side callback handed to a bridge method as an extra argument.
     */
    public interface ExtNativeCallback {
    }

    public static String getVariable(String key) {
        synchronized (variables) {
            return variables.get(key);
        }
    }

    public static void setVariable(String key, String value) {
        synchronized (variables) {
            variables.put(key, value);
        }
    }

    /**
     * With persist set, a variable also outlives the process: it is kept in storage too.
     */
    public static String getVariable(String key, boolean persist) {
        // Memory wins. A value found in storage is returned but not copied into memory, so later
        // calls read storage again.
        String value = getVariable(key);
        if (value == null && persist) {
            value = getVariableFromStorage(key, AppConfig.getInstance().getApplicationContext());
        }
        return value;
    }

    public static void setVariable(String key, String value, boolean persist) {
        // A null value maps the key to null in memory and, with persist set, removes it from
        // storage.
        setVariable(key, value);
        if (persist) {
            setVariableToStorage(key, value, AppConfig.getInstance().getApplicationContext());
        }
    }

    /**
     * The variable that holds the session cookie.
     */
    public static String getSessionKey(Object unused) {
        return "JSESSIONID";
    }

    public static SocketFactory getSocketFactory(URL url, boolean acceptInvalidCert) {
        // A null URL is handled as https.
        return getSocketFactory(url == null ? "https" : url.getProtocol(), acceptInvalidCert);
    }

    /**
     * A plain factory for http; for https the system's SSL factory, which takes any host name
     * when acceptInvalidCert is set.
     */
    public static SocketFactory getSocketFactory(String scheme, boolean acceptInvalidCert) {
        // Only "http", in any letter case, gets the plain factory. Every other scheme, null
        // included, gets the SSL one.
        if ("http".equalsIgnoreCase(scheme)) {
            return PlainSocketFactory.getSocketFactory();
        }
        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        if (acceptInvalidCert) {
            factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        }
        return factory;
    }

    /**
     * Whether the device has a network connection now.
     */
    public static boolean isAvailableNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AppConfig.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network.
        return info != null && info.isConnected();
    }

    public static String getVariableFromStorage(String key, Context context) {
        return prefs(context, STORAGE).getString(key, null);
    }

    public static void setVariableToStorage(String key, String value, Context context) {
        // apply() updates the in-memory preferences at once and writes the file later, so a read
        // right after the call already sees the value.
        prefs(context, STORAGE).edit().putString(key, value).apply();
    }

    /**
     * App config keys (CF_*) live in the same storage that getVariableFromStorage reads.
     */
    public static void setConfigInfomation(String key, String value, Context context) {
        setVariableToStorage(key, value, context);
    }

    public static String getUserConfigInfomation(String key, Context context) {
        return prefs(context, USER_CONFIG).getString(key, null);
    }

    public static void setUserConfigInfomation(String key, String value, Context context) {
        prefs(context, USER_CONFIG).edit().putString(key, value).apply();
    }

    public static void removeUserConfigInfomation(String key, Context context) {
        prefs(context, USER_CONFIG).edit().remove(key).apply();
    }

    private static SharedPreferences prefs(Context context, String name) {
        // Going through the application context gives the same file whichever Context is passed;
        // MODE_PRIVATE keeps it to this app.
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Finishes every screen of the app.
     */
    public static void exitProgram(Activity activity) {
        Activity top;
        // The loop ends only if removeActivity takes that activity off the stack; otherwise
        // getTopActivity would keep returning it.
        while ((top = ActivityStack.getInstance().getTopActivity()) != null) {
            ActivityStack.getInstance().removeActivity(top);
        }
        // Finishes this activity and the ones below it in its task that share its affinity.
        activity.finishAffinity();
    }

    public static void activityAnimation(String animType, Activity activity) {
        // DEFAULT (1) leaves the system's transition in place.
        switch (getAnimationType(animType)) {
            case 0:
                // Zero for both resources turns the transition off.
                activity.overridePendingTransition(0, 0);
                break;
            case 2:
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case 3:
                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            default:
                break;
        }
    }

    /**
     * NONE 0, DEFAULT 1, SLIDE_LEFT 2, SLIDE_RIGHT 3; anything else is DEFAULT.
     */
    public static int getAnimationType(String animType) {
        // Matching is case-sensitive, so "slide_left" or null gives 1.
        if ("NONE".equals(animType)) return 0;
        if ("SLIDE_LEFT".equals(animType)) return 2;
        if ("SLIDE_RIGHT".equals(animType)) return 3;
        return 1;
    }

    /**
     * The action types AbstractController knows: SINGLE_TOP 1, NEW_TASK 2, NO_HISTORY 3,
     * REORDER_TO_FRONT 4, CLEAR_TOP 5; anything else 0.
     */
    public static int getActionType(String actionType) {
        String[] names = { "SINGLE_TOP", "NEW_TASK", "NO_HISTORY", "REORDER_TO_FRONT", "CLEAR_TOP" };
        for (int i = 0; i < names.length; i++) {
            // The result is the position plus one: "NO_HISTORY" is at index 2 and gives 3.
            if (names[i].equals(actionType)) return i + 1;
        }
        return 0;
    }

    /**
     * Shows the loading dialog that the next screen's onResume removes.
     */
    public static void showLoadingProgress(Activity activity) {
        // A finishing activity may have no window left to attach a dialog to, so nothing is shown
        // or stored.
        if (activity.isFinishing()) return;
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.show();
        // Kept in ActivityStack so that another screen can dismiss it. It is not cancelable, so
        // the back key does not close it.
        ActivityStack.getInstance().setLoadingDialog(dialog);
    }

    /**
     * A string resource of the app by its name.
     */
    public static String getResourceString(AbstractActivity activity, String name) {
        // getDynamicID gives 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return activity.getString(DeviceUtil.getDynamicID(activity, "string", name));
    }

    public static void setOrientation(Activity activity, String oriType) {
        // Case-insensitive; null or any other value lets the system choose the orientation.
        if ("PORTRAIT".equalsIgnoreCase(oriType)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("LANDSCAPE".equalsIgnoreCase(oriType)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
