/*
 * Restarts the location-reporting service after the device finishes booting, but only if
 * preferences record that it was running. It rebuilds the start intent from values
 * GeofencingService saved through GeofencingPrefs.saveServiceInfo on its last start.
 */
package kr.co.zenmedor.lib.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.prefs.GeofencingPrefs;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, TAG + ".onReceive action = " + intent.getAction());
        // The toast appears for every broadcast this receiver gets, before the action is checked.
        if (GeofencingService.DEBUG_TOAST) Toast.makeText(context, TAG + " start GeofencingService", Toast.LENGTH_SHORT).show();

        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Without the started flag nothing is launched.
            if (GeofencingPrefs.isServiceStarted(context)) {
                if (GeofencingService.DEBUG_TOAST)
                    Toast.makeText(context, TAG + " PrefUtil.isServiceStarted(context)", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(context, GeofencingService.class);
                // These extras mirror what onStartCommand reads, so the restarted service gets the
                // same server URL, cuid, period and icon as before the reboot.
                i.putExtra(GeofencingService.PARAM_KEY_SERVER_URL, GeofencingPrefs.getServerUrl(context));
                i.putExtra(GeofencingService.PARAM_KEY_CUID, GeofencingPrefs.getCuid(context));
                i.putExtra(GeofencingService.PARAM_KEY_PERIOD, GeofencingPrefs.getPeriod(context));
                i.putExtra(GeofencingService.PARAM_KEY_NOTI_ICON_NAME, GeofencingPrefs.getNotiIconName(context));
                // From Android O a receiver must use startForegroundService, and the service then
                // has to call startForeground soon after; GeofencingService does that in onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(i);
                } else {
                    context.startService(i);
                }
            }
        }
    }
}
