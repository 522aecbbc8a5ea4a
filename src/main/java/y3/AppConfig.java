/*
 * Holds the app-wide configuration in one lazily created singleton whose public fields loadConfig
 * fills from an XML asset and from the package manager. processAppInit stores the application
 * context and parses the asset. For an Activity, it then opens the start page and finishes the
 * caller. getServerUrl and requestDataUsingNetworkInfo both read the parsed server table
 * netConnInfos: the first rewrites URLs onto a configured server and can trigger the load itself,
 * and the second hands a request to a per-server manager that is created by reflection and cached.
 * Only the manager cache is guarded by a lock; the other fields are plain shared state.
 */
package y3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

import d4.ErrorInfo;

import k4.ActivityUtils;
import k4.DeviceUtil;
import k4.Logger2;

import m.client.android.library.core.common.MorpheusApplication;
import m.client.android.library.core.control.ActivityNavigator;
import m.client.android.library.core.receiver.EventReceiver;
import m.client.android.library.core.view.AbstractActivity;

import org.xmlpull.v1.XmlPullParser;

/**
 * The framework's configuration, read from the asset res/Manifest.xml: the start page, the
 * bridge classes, the orientation and the servers. processAppInit(Activity) opens the start page.
 */
public class AppConfig {
    private static final String TAG = "AppConfig";
    private static final String CONFIG_ASSET = "res/Manifest.xml";

    public static boolean DEBUG = false;
    public static int s_indexClassId = 0;

    /**
     * Created on first getInstance under the class lock, and then shared by every caller in the
     * process.
     */
    private static AppConfig instance = null;

    public boolean m_bIsOldVersion = false;
    public boolean willMoveOtherActivity = false;
    public String g_Orientation = "DEFAULT";
    public int m_iDefaultAnimation = 0;
    public boolean g_bFirstExecuting = true;
    public String g_strRootDir = null;
    public String g_strHTMLDirForWeb = "file:///android_asset/";
    public String g_strStartPage = null;
    public String[] g_strAddonWNIClassPackageName = null;
    public String[] g_strPluginWNIClassPackageName = null;
    public String g_strExtWNIClassPackageName = null;
    public HashMap<String, HashMap<String, Object>> netConnInfos = null;
    public boolean g_bUsingHttpCookie = false;
    public String g_strNetworkDataType = "json";
    public String g_strAppVersion = null;
    public String g_strAppName = null;
    public String g_strAppID = null;
    public String g_strDeviceOsVersion = Build.VERSION.RELEASE;
    public String g_strAppSystemName = "Android";
    public String g_strDeviceID = null;
    public String g_strDeviceModelName = Build.MODEL;
    public BroadcastReceiver receiver = new EventReceiver();

    private Context applicationContext = null;
    private String backParameter = null;
    /**
     * One manager object per server name, created on first use and reused for later requests;
     * every access holds this map's lock.
     */
    private final HashMap<String, Object> networkManagers = new HashMap<String, Object>();

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Loads the configuration and opens the start page in place of the calling screen.
     */
    public void processAppInit(Activity activity) {
        processAppInit(activity, true);
    }

    /**
     * The context is stored before loadConfig runs, and navigation happens only after the fields
     * are filled, because the start page and orientation come from the parsed asset. A
     * non-Activity context, such as the application passed by getServerUrl, only loads.
     */
    public void processAppInit(Context context, boolean openStartPage) {
        setApplicationContext(context);
        loadConfig(context);
        if (openStartPage && context instanceof Activity) {
            Activity activity = (Activity) context;
            ParamMap params = new ParamMap();
            // The asset base and the start page are joined as they stand, with no separator added,
            // so the configured start page must be a path relative to that base.
            params.putParam("TARGET_URL", g_strHTMLDirForWeb + g_strStartPage);
            params.putParam("IS_START_PAGE", "true");
            params.putParam("ORIENT_TYPE", g_Orientation);
            ActivityNavigator.getInstance().actionMoveActivity(61442, 0, activity, "NONE", params);
            // Finishing the caller leaves the start page in its place, so going back does not
            // return to the launching screen.
            activity.finish();
        }
    }

    /**
     * Lists and the server map are built locally and assigned to the fields at the end. A parse
     * that fails partway still publishes what it read up to the error. A setting absent from the
     * asset keeps its earlier or default value.
     */
    private void loadConfig(Context context) {
        ArrayList<String> addons = new ArrayList<String>();
        ArrayList<String> plugins = new ArrayList<String>();
        HashMap<String, HashMap<String, Object>> servers = new HashMap<String, HashMap<String, Object>>();
        try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            boolean inSettings = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                // This check precedes the START_TAG filter because the closing settings tag must
                // clear the flag, so elements after it are no longer read as settings.
                if (event == XmlPullParser.END_TAG && "settings".equals(name)) {
                    inSettings = false;
                }
                if (event != XmlPullParser.START_TAG) continue;
                if ("settings".equals(name)) {
                    inSettings = true;
                } else if ("http".equals(name)) {
                    HashMap<String, Object> server = new HashMap<String, Object>();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // Attribute names are upper-cased, so name, url and manager become the
                        // NAME, URL and MANAGER keys that getServerUrl and
                        // requestDataUsingNetworkInfo read.
                        server.put(parser.getAttributeName(i).toUpperCase(), parser.getAttributeValue(i));
                    }
                    // A second http element with the same NAME replaces the first; one without a
                    // name is stored under the null key.
                    servers.put((String) server.get("NAME"), server);
                } else if (inSettings) {
                    // nextText returns the element's text and moves to its end tag. An element
                    // with child elements makes it throw, which ends the whole parse at the catch
                    // below.
                    String value = parser.nextText().trim();
                    if ("start-page".equals(name)) g_strStartPage = value;
                    else if ("orientation".equals(name)) g_Orientation = value;
                    else if ("ext-wni".equals(name)) g_strExtWNIClassPackageName = value;
                    else if ("addon-wni".equals(name)) addons.add(value);
                    else if ("plugin-wni".equals(name)) plugins.add(value);
                }
            }
        } catch (Exception e) {
            // A missing or malformed asset is only logged, and the package details below are still
            // read.
            Logger2.printTrace(e);
        }
        try {
            // A separate try keeps a package lookup failure from discarding the settings already
            // parsed.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            g_strAppVersion = info.versionName;
            g_strAppName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            g_strAppID = context.getPackageName();
            g_strDeviceID = DeviceUtil.getDeviceId(context);
        } catch (Exception e) {
            Logger2.printTrace(e);
        }
        // Both arrays are always non-null after a load, and empty when the asset lists no such
        // classes.
        g_strAddonWNIClassPackageName = addons.toArray(new String[0]);
        g_strPluginWNIClassPackageName = plugins.toArray(new String[0]);
        netConnInfos = servers;
    }

    public void setApplicationContext(Context context) {
        // Only the application context is kept, so the singleton does not keep the calling
        // Activity alive.
        applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setBackParameter(String backParameter) {
        this.backParameter = backParameter;
    }

    public String getBackParameter() {
        return backParameter;
    }

    public String getVariable(String key) {
        return ActivityUtils.getVariable(key);
    }

    public void setVariable(String key, String value) {
        ActivityUtils.setVariable(key, value);
    }

    public HashMap<String, Object> getSelectedNetInfo(String serverName) {
        // Returns null both before any load and for a name the asset does not define.
        return netConnInfos == null ? null : netConnInfos.get(serverName);
    }

    /**
     * The URL moved onto the server that the config names: its scheme, host and port become that
     * server's URL, its path and query stay. The config is loaded first when nothing has loaded it
     * yet (a receiver's process); a server that the config lacks is an IllegalStateException.
     */
    public String getServerUrl(String serverName, String url) {
        // The load is attempted only when the server is unknown and the application object exists,
        // so a server found earlier never causes a second parse.
        if (getSelectedNetInfo(serverName) == null && MorpheusApplication.getInstance() != null) {
            processAppInit(MorpheusApplication.getInstance(), false);
        }
        HashMap<String, Object> netInfo = getSelectedNetInfo(serverName);
        if (netInfo == null || netInfo.get("URL") == null) {
            throw new IllegalStateException("no server " + serverName + " in " + CONFIG_ASSET);
        }
        // Trailing slashes are stripped from the server URL, so a server URL ending in
        // /english-alerts/ plus the path /noti/a.xml gives /english-alerts/noti/a.xml with exactly
        // one slash.
        String base = ((String) netInfo.get("URL")).replaceAll("/+$", "");
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(base));
    }

    /**
     * Sends a request through the network manager of the server that options.targetServerName
     * names; the manager answers the caller's responseData or handlingError.
     */
    public void requestDataUsingNetworkInfo(String trCode, String sendData, DataRequestListener listener,
            AbstractActivity caller, ErrorInfo options) {
        try {
            Object manager;
            // Lookup and creation happen under one lock, so two threads asking for a new server
            // create only one manager. The request itself runs outside the lock.
            synchronized (networkManagers) {
                manager = networkManagers.get(options.targetServerName);
                if (manager == null) {
                    // The MANAGER class needs a public no-argument constructor. An unknown server
                    // or a missing MANAGER entry throws here, and the catch below turns that into
                    // an error for the caller.
                    String className = (String) getSelectedNetInfo(options.targetServerName).get("MANAGER");
                    manager = Class.forName(className).getConstructor().newInstance();
                    networkManagers.put(options.targetServerName, manager);
                }
            }
            // The manager is found by its method signature, not by a type. Note that its argument
            // order puts the listener before sendData.
            manager.getClass()
                    .getMethod("requestData", String.class, DataRequestListener.class, String.class, Object.class, ErrorInfo.class)
                    .invoke(manager, trCode, listener, sendData, caller, options);
        } catch (Exception e) {
            Logger2.printTrace(e);
            // Every failure, whether reflective or thrown inside requestData, reaches the caller
            // as code "-1" with the exception's text, so caller must not be null.
            caller.handlingError(sendData, trCode, "-1", String.valueOf(e), options);
        }
    }

    /**
     * Decrypts a web file. The cipher that hides the app's web files is not in this tree: nothing
     * is decrypted, and the answer is false.
     */
    public boolean decryptHtmlFromFilePath(String path) {
        return false;
    }
}
