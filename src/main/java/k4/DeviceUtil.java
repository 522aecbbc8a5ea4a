/*
 * Static helpers that cut URLs down to a path or a file name, look up resources by name, theme an
 * activity from stored config and read the device id.
 */
package k4;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

/**
 * Device and URL helpers of the framework.
 */
public class DeviceUtil {
    /**
     * The screen name of a page: its URL without query and fragment.
     */
    public static String makePath(String url) {
        int end = url.length();
        for (char mark : new char[] { '?', '#' }) {
            int at = url.indexOf(mark);
            // The earliest of '?' and '#' ends the path: "a/b.html?x=1#top" and "a/b.html#t?q"
            // both give "a/b.html".
            if (at >= 0 && at < end) end = at;
        }
        return url.substring(0, end);
    }

    /**
     * The last path segment of a URL, without query and fragment.
     */
    public static String getFileNameFromUrl(String url) {
        String path = makePath(url);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static int getDynamicID(Context context, String type, String name) {
        // 0 when no resource of that type and name exists in the app's package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The activity themed with the dialog theme that Startup keeps under KEY_THEME.
     */
    public static Context getTheme(Activity activity) {
        String theme = ActivityUtils.getVariableFromStorage("KEY_THEME", activity);
        // The stored value must be a style resource id written in decimal; other text makes
        // parseInt throw NumberFormatException.
        return theme == null ? activity : new ContextThemeWrapper(activity, Integer.parseInt(theme));
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
