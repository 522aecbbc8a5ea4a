/*
 * Checks whether the agent package is installed. Installs it by copying the bundled APK from
 * assets into cache/agent, then launching the system installer on a FileProvider URI. Every
 * failure (no name, missing asset, no directory, no installer activity) is logged and ends the
 * call without throwing.
 */
package pushcommon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.common.PushLog;

/**
 * The external UPNS agent app (config upns/agent-service-type "agent"): whether it is installed,
 * and installing it from the APK the app ships in its assets (upns/agent-apk-name), through the
 * system installer and the app's FileProvider.
 */
public class AgentInstaller {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Context context;

    public AgentInstaller(Context context) {
        // Keeps the application context so the object can outlive an activity, and falls back to
        // the given context when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Copies assets/apkName to the cache and opens the system installer on it; logs and does
     * nothing when the app ships no such APK.
     */
    public void installPushAgent(String apkName) {
        if (TextUtils.isEmpty(apkName)) {
            PushLog.e("[AgentInstaller] no agent apk name in the config");
            return;
        }
        File dir = new File(context.getCacheDir(), "agent");
        // getName drops any folder part of the asset path; for example, "apk/agent.apk" is saved
        // as cache/agent/agent.apk, overwriting an earlier copy.
        File apk = new File(dir, new File(apkName).getName());
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (InputStream in = context.getAssets().open(apkName);
                 OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which stops the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            PushLog.e("[AgentInstaller] agent apk " + apkName + " not available: " + e.getMessage());
            return;
        }

        // The authority must match a provider declared for this package that shares the
        // cache/agent path, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, APK_TYPE);
        // NEW_TASK is needed to start an activity from an application context; the read grant lets
        // the installer open the content URI.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(install);
        } catch (RuntimeException e) {
            PushLog.e("[AgentInstaller] no installer: " + e.getMessage());
        }
    }

    /** Whether a package of that name is installed. */
    public boolean isInstalledPushAgent(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 asks only for basic package info; the exception is what signals that the
            // package is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
