/*
 * Wraps LocationManager for the service. startTracking asks every enabled provider for a single
 * update with this object as listener. Each fix that arrives is kept in lastLocation, saved as
 * float latitude and longitude in GeofencingPrefs, and passed to the registered
 * TrackingResultListener, but only once. Static helpers read the cached last known location, GPS
 * first, then network, then passive, or fall back to the saved coordinates. Without
 * ACCESS_FINE_LOCATION, tracking and lookup return without doing anything.
 */
package kr.co.zenmedor.lib.geofencing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

import app.prefs.GeofencingPrefs;

public class LocationTracker implements LocationListener {
    private static final String TAG = LocationTracker.class.getSimpleName();

    /**
     * The most recent fix given to onLocationChanged.
     */
    private Location lastLocation;
    /**
     * Application context used for the permission check and the preference writes.
     */
    private Context context;

    public LocationTracker(Context context) {
        super();
        this.context = context;
    }

    public interface TrackingResultListener {
        void onResult(Location location);
    }

    private TrackingResultListener trackingResultListener;

    // The listener is one-shot: it is cleared after delivering a result
    private void notifyTrackingResult(Location location) {
        // Later fixes from other providers still update the preferences but reach no listener
        // until a new one is set.
        if (trackingResultListener != null) {
            trackingResultListener.onResult(location);
            trackingResultListener = null;
        }
    }

    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation(Context context) {
        Log.i(TAG, "getLastKnownLocation(Context context)");
        android.location.LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;

        int checkSelfPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ACCESS_FINE_LOCATION PERMISSION_DENIED");
            return null;
        }

        Location gpsLastKnownLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Log.e(TAG, "gpsLastKnownLocation = " + gpsLastKnownLocation);
        Location netLastKnownLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Log.e(TAG, "netLastKnownLocation = " + netLastKnownLocation);
        Location passiveLastKnownLocation = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        Log.e(TAG, "passiveLastKnownLocation = " + passiveLastKnownLocation);

        if (gpsLastKnownLocation != null) return gpsLastKnownLocation;
        if (netLastKnownLocation != null) return netLastKnownLocation;
        return passiveLastKnownLocation;
    }

    /**
     * Prefers a live cached fix. Otherwise it returns the latitude saved by onLocationChanged, so
     * it still gives a value when permission is missing.
     */
    public static double getLastLatitude(Context context) {
        Location lastKnownLocation = getLastKnownLocation(context);
        if (lastKnownLocation != null) {
            return lastKnownLocation.getLatitude();
        } else {
            return GeofencingPrefs.getLastLatitude(context);
        }
    }

    public static double getLastLongitude(Context context) {
        Location lastKnownLocation = getLastKnownLocation(context);
        if (lastKnownLocation != null) {
            return lastKnownLocation.getLongitude();
        } else {
            return GeofencingPrefs.getLastLongitude(context);
        }
    }

    /**
     * Reads preferences only. The values were stored as floats, so they carry float precision.
     */
    public static double getSavedLastLatitude(Context context) {
        return GeofencingPrefs.getLastLatitude(context);
    }

    public static double getSavedLastLongitude(Context context) {
        return GeofencingPrefs.getLastLongitude(context);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged(Location location)");
        lastLocation = location;
        // The float cast rounds to about 0.000002 degrees near 37.5; for example, 37.5665351 is
        // stored within that distance of its true value.
        GeofencingPrefs.setLastLatitude(context, (float) location.getLatitude());
        GeofencingPrefs.setLastLongitude(context, (float) location.getLongitude());
        notifyTrackingResult(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i(TAG, "onProviderDisabled(String provider)");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i(TAG, "onProviderEnabled(String provider)");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i(TAG, "onStatusChanged(String provider, int status, Bundle extras)");
    }

    public void setOnTrackingResultListener(TrackingResultListener l) {
        trackingResultListener = l;
    }

    @SuppressLint("MissingPermission")
    public void startTracking(Context context) {
        Log.i(TAG, "startTracking(Context context)");
        android.location.LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;

        int checkSelfPermission = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ACCESS_FINE_LOCATION PERMISSION_DENIED");
            return;
        }

        List<String> allProviders = manager.getAllProviders();
        List<String> enabledProviders = manager.getProviders(true);
        Log.e(TAG, "allProviders = " + allProviders);
        Log.e(TAG, "enabledProviders = " + enabledProviders);

        for (String provider : enabledProviders) {
            manager.requestSingleUpdate(provider, this, null);
            // This lookup is only logged; the result comes through onLocationChanged.
            Log.e(TAG, provider + ".getLastKnownLocation = " + manager.getLastKnownLocation(provider));
        }
    }

    @SuppressLint("MissingPermission")
    public void stopTracking(Context context) {
        Log.i(TAG, "stopTracking(Context context)");
        android.location.LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        manager.removeUpdates(this);
    }
}
