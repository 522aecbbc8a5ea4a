/*
 * A WebView JavaScript bridge for location requests. wn2PluginLocationGetCurrentPosition builds a
 * GpsLocator from the caller, web view, JSON arguments and this plugin, then asks it for the
 * current position. When an activity result carries ACTY_LOCATION, the GPS provider state decides
 * whether that same locator retries or gets notUseGpsCallback. A JavaScript call must therefore
 * come before that result, because locationHelper stays null until then.
 */
package m.client.library.plugin.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.location.GpsLocator;

import k4.Logger;
import k4.TagLogger;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native interface for the location plugin.
 */
public class WNInterfaceLocation extends PluginInterface {
    /**
     * Set once at class initialisation from the class object's hash code; the int sum wraps on
     * overflow.
     */
    public final static int ACTY_LOCATION = WNInterfaceLocation.class.hashCode() + 0xff01;

    /** Release 단위 */
    String version = "version [ 2.0.0.8 ]";
    String releaseDate = "release_date\t[ 2020.01.22 ]";
    String pluginName = "name\t[ Plug-In Location ]";

    /**
     * Shared between the JavaScript call that creates it and the activity result that reuses it.
     */
    private GpsLocator locationHelper = null;

    public WNInterfaceLocation(AbstractActivity _containerActivity,
        WebView _container) {
        super(_containerActivity, _container);
    }

    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, String data) {
        // This string-data variant only logs the request code.
        Logger.e("" + requestCode);
    }

    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
        super.onPluginActivityResult(requestCode, resultCode, data);

        // ACTY_LOCATION is computed at runtime, so it cannot be a switch case label
        if (requestCode == ACTY_LOCATION) {
            // The GPS check runs after the returned activity, so it reflects the provider state at
            // that moment.
            final LocationManager locationManager = (LocationManager) callerObject
                .getSystemService(Context.LOCATION_SERVICE);
            final boolean gpsEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (gpsEnabled) {
                locationHelper.getCurrentPosition();
            } else {
                locationHelper.notUseGpsCallback();
            }
        }

    }

    @Override
    public void onPluginCreate(Activity activity) {
        // Logs the release strings above once, when the plugin is created.
        Logger.w("==================================\n" + pluginName + "\n" + version + "\n"
            + releaseDate);
    }

    @JavascriptInterface
    public String wn2PluginLocationGetCurrentPosition(String _jsonData) {
        TagLogger.i("MyLocationManager", "MyLocationManager jsonData:: " + _jsonData);

        JSONObject jsonOut = new JSONObject();

        try {
            // Each call replaces any previous locator. A JSONException here or from
            // getCurrentPosition yields FAIL.
            locationHelper = new GpsLocator(callerObject, webView, _jsonData, this);
            locationHelper.getCurrentPosition();
            // SUCCESS only means the request was issued; the returned JSON carries no position.
            jsonOut.put("status", "SUCCESS");
        } catch (JSONException e) {
            try {
                jsonOut.put("status", "FAIL");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return jsonOut.toString();
    }
}
