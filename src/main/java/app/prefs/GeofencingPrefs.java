/*
 * Stores the geofencing service settings (server URL, cuid, period, notification icon name and
 * debug toast flag) in plain SharedPreferences, and keeps the last latitude and longitude through
 * SecurePrefs. Every setter commits on its own, so saveServiceInfo and resetServerInfo each make
 * five separate commits. isServiceStarted reads the stored URL, cuid and period to decide whether
 * a configuration is present. The location getters return 0 when nothing usable is stored.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import kr.co.zenmedor.lib.geofencing.GeofencingService;

public class GeofencingPrefs {

    /**
     * The log tag reuses GeofencingService's simple name, so these log lines share that service's
     * tag.
     */
    static final private String TAG = GeofencingService.class
            .getSimpleName();

    /**
     * Every getter and setter here opens this private preferences file. The field has no access
     * modifier, so other classes in this package can open the same file.
     */
    static final String PREF_NAME = "kr.co.zenmedor.lib.geofencing";

    static final private String KEY_SERVER_URL = "KEY_SERVER_URL";
    static final private String KEY_CUID = "KEY_CUID";
    static final private String KEY_PERIOD = "KEY_PERIOD";
    static final private String KEY_LAST_LATITUDE = "KEY_LAST_LATITUDE";
    static final private String KEY_LAST_LONGITUDE = "KEY_LAST_LONGITUDE";
    static final private String KEY_NOTI_ICON_NAME = "KEY_NOTI_ICON_NAME";
    static final private String KEY_DEBUG_TOAST = "KEY_DEBUG_TOAST";

    static private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    static private SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    static public void removeAll(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.clear();
        editor.commit();
    }

    /**
     * Each put helper opens a fresh editor and calls commit, which writes to disk before
     * returning.
     */
    static private void putStringPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value);
        editor.commit();
    }

    static private void putIntPref(Context context, String key, int value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, value);
        editor.commit();
    }

    static private void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Blanks the settings rather than removing them: empty strings, period 0 and debug false.
     * Afterwards isServiceStarted returns false, because all three of its checks fail.
     */
    static public void resetServerInfo(Context context) {
        setServerUrl(context, "");
        setCuid(context, "");
        setPeriod(context, 0);
        setNotiIconName(context, "");
        setDebugToast(context, false);
    }

    static public void saveServiceInfo(Context context, String serverUrl, String cuid, int period,
                                       String noti_icon_name, boolean debug_toast) {
        Log.i(TAG, "saveServiceInfo()");

        setServerUrl(context, serverUrl);
        setCuid(context, cuid);
        setPeriod(context, period);
        setNotiIconName(context, noti_icon_name);
        setDebugToast(context, debug_toast);
    }

    /**
     * Returns true only when the URL and cuid are non-empty (TextUtils.isEmpty treats null as
     * empty) and the period is non-zero. For example, a set URL and cuid with period 0 gives
     * false, and a missing period also reads as 0.
     */
    static public boolean isServiceStarted(Context context) {
        boolean result = true;
        if (TextUtils.isEmpty(getServerUrl(context)))
            result = false;
        if (TextUtils.isEmpty(getCuid(context)))
            result = false;
        if (getPeriod(context) == 0)
            result = false;

        return result;
    }

    static private String getStringWithDefault(Context context, String name, String defaultValue) {
        return getPrefs(context).getString(name, defaultValue);
    }

    /**
     * Unset string keys read as null, so getServerUrl, getCuid and getNotiIconName return null
     * until a value is saved.
     */
    static private String getStringPref(Context context, String name) {
        return getStringWithDefault(context, name, null);
    }

    static private int getIntPref(Context context, String name, int defaultValue) {
        return getPrefs(context).getInt(name, defaultValue);
    }

    static private boolean getBooleanWithDefault(Context context, String name, boolean defaultValue) {
        return getPrefs(context).getBoolean(name, defaultValue);
    }

    static private boolean getBooleanPref(Context context, String name) {
        return getBooleanWithDefault(context, name, false);
    }

    /*
     * Service Info
     */
    static public String getServerUrl(Context context) {
        return getStringPref(context, KEY_SERVER_URL);
    }

    static public void setServerUrl(Context context, String value) {
        putStringPref(context, KEY_SERVER_URL, value);
    }

    static public String getCuid(Context context) {
        return getStringPref(context, KEY_CUID);
    }

    static public void setCuid(Context context, String value) {
        putStringPref(context, KEY_CUID, value);
    }

    static public int getPeriod(Context context) {
        return getIntPref(context, KEY_PERIOD, 0);
    }

    static public void setPeriod(Context context, int value) {
        putIntPref(context, KEY_PERIOD, value);
    }

    static public String getNotiIconName(Context context) {
        return getStringPref(context, KEY_NOTI_ICON_NAME);
    }

    static public void setNotiIconName(Context context, String value) {
        putStringPref(context, KEY_NOTI_ICON_NAME, value);
    }

    static public boolean getDebugToast(Context context) {
        return getBooleanPref(context, KEY_DEBUG_TOAST);
    }

    static public void setDebugToast(Context context, boolean value) {
        putBooleanPref(context, KEY_DEBUG_TOAST, value);
    }

    /*
     * Last Location (stored in encrypted preferences)
     */
    static public double getLastLatitude(Context context) {
        // Constructing SecurePrefs repoints its static preferences object, which loadString needs
        // first. A missing key yields null, and Float.parseFloat(null) throws, so an unset
        // latitude returns 0 like any other failure. The stored text is parsed as a float and then
        // widened to double.
        try {
            new SecurePrefs(context);
            return Float.parseFloat(SecurePrefs.loadString(KEY_LAST_LATITUDE));
        }catch(Exception e){
            return 0;
        }

    }

    /**
     * Stores the float as its String.valueOf text, e.g. 37.5f becomes "37.5", which is the form
     * the getter parses back. Any exception from opening the encrypted store is swallowed, so the
     * call simply returns.
     */
    static public void setLastLatitude(Context context, float value) {
        try{
            new SecurePrefs(context);
            SecurePrefs.saveString(KEY_LAST_LATITUDE, String.valueOf(value));
        }catch(Exception e){
            // failure to store the location is ignored
        }


    }

    /**
     * Follows the same path as getLastLatitude: a fresh SecurePrefs, a float parse, and 0 on any
     * exception, including an unset key.
     */
    static public double getLastLongitude(Context context) {
        try{
            new SecurePrefs(context);
            return Float.parseFloat(SecurePrefs.loadString(KEY_LAST_LONGITUDE));
        }catch(Exception e){
            return 0;
        }

    }

    static public void setLastLongitude(Context context, float value) {
        try{
            new SecurePrefs(context);
            SecurePrefs.saveString(KEY_LAST_LONGITUDE, String.valueOf(value));
        }catch(Exception e){
            // failure to store the location is ignored
        }
    }

    /**
     * Clears every key in the plain preferences file with one commit, the same as removeAll.
     */
    static public void clearSharedPreference(Context aContext) {
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.clear();
        editor.commit();
    }
}
