/*
 * Answers one question per call and caches nothing beyond the context. isConnected first asks the
 * older NetworkInfo. Only when that reports no connection does it, on API 23 and later, check
 * whether the active network has the internet capability. A missing context, a missing service or
 * a denied permission all end in false.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Whether the device has a network that can carry the MQTT connection right now (needs
 * ACCESS_NETWORK_STATE).
 */
public class NetworkChecker {
    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    /**
     * @param context the context to ask with; the one given at construction when null
     * @return true when the active network is connected or offers internet access
     */
    @SuppressWarnings("deprecation")
    public boolean isConnected(Context context) {
        // The argument takes precedence over the stored context, so a caller may pass null to
        // reuse the constructor's context.
        Context ctx = context != null ? context : this.context;
        if (ctx == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
            // getActiveNetwork exists only from API 23, so on older devices a negative NetworkInfo
            // answer stands.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
                return capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state can't be read: report no network.
        }
        return false;
    }
}
