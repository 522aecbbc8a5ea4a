/*
 * Stores and reads each widget's config text in a private SharedPreferences file, keyed by the
 * prefix plus the widget id; for example, id 12 uses "widget_config_12". A missing key reads as
 * null.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import util.CryptoUtil;

/**
 * Keeps one widget config JSON per appWidgetId in the app's SharedPreferences.
 */
public class WidgetConfigStore {

    private static final String PREF_NAME = "widget_config";
    private static final String KEY_PREFIX = "widget_config_";

    private static SharedPreferences getPrefs(Context context) {
        // The stored location code is encrypted; its readers decrypt right after reading, so the
        // key store gets the context here.
        CryptoUtil.init(context);
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored for the id.
     */
    public static String getWidgetConfigInfo(Context context, int appWidgetId) {
        return getPrefs(context).getString(KEY_PREFIX + appWidgetId, null);
    }

    public static void setWidgetConfigInfo(Context context, int appWidgetId, String widgetConfigInfo) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(KEY_PREFIX + appWidgetId, widgetConfigInfo);
        // commit writes synchronously on the caller's thread, so a read right after it sees the
        // new value.
        editor.commit();
    }
}
