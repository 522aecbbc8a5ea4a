/*
 * Logs a warning on every call and returns an empty app id. Any real id must therefore come from
 * the config, through PushSettings.getAppId.
 */
package app.util;

import android.content.Context;

import app.common.PushLog;

/**
 * The app id from a push-library licence. This app ships no licence (and no key to read one), so
 * there is never an app id here: the config names it instead (project-id or app-id in
 * assets/res/Manifest.xml), and PushSettings.getAppId falls back to the package name.
 */
public final class LicenseUtil {
    private LicenseUtil() {
    }

    /** Always "": no licence is shipped. */
    public static String getAppIdFromLicense(Context context) {
        PushLog.w("no push licence in this app: name the app id in the config (project-id or app-id)");
        return "";
    }
}
