/*
 * Turns a web page's position request into a single JSON callback run in the WebView. The
 * constructor reads the request options, and getCurrentPosition then checks that GPS is on or asks
 * the user through dialogs. It starts a timeout timer and registers GPS and network listeners, and
 * it also tries a cached fix at once. returnCurrentLocation, onTimeout and notUseGpsCallback each
 * build a javascript: URL that calls the page function named in mCallback. stopLocationManager is
 * the shared teardown that cancels the timer, removes both listeners and clears the manager.
 */
package app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import b4.PluginManager;

import java.util.Timer;
import java.util.TimerTask;

import k4.ActivityUtils;
import k4.Logger;
import k4.Logger2;
import k4.DeviceUtil;

import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.location.WNInterfaceLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsLocator {
	private Activity activity = null;

	private LocationManager locationManager;

	/**
	 * Milliseconds before onTimeout reports failure; replaced by the "timeout" option in the
	 * constructor.
	 */
	private long timeoutMillis = 5000;
	/**
	 * Oldest cached fix, in milliseconds, that getCurrentPosition will still report; with 0,
	 * practically any cached fix is discarded.
	 */
	private long maximumAgeMillis = 0;
	private String enableHighAccuracy = null;
	/**
	 * Static, so every instance shares the page callback name and the last constructed locator's
	 * value wins.
	 */
	public static String mCallback;
	private PreferenceStore prefs = null;
	private boolean gotLocation = false;
	/**
	 * Static cache of the last non-null fix passed to returnCurrentLocation, used when the
	 * providers have no last known location.
	 */
	static Location lastLocation = null;

	/**
	 * One timer per instance; stopLocationManager cancels it, which also ends its thread.
	 */
	protected Timer timer = new Timer();
	private LocationListener gpsListener= null;
	private LocationListener networkListener= null;

	private Boolean agreementFlag = true;
	private final WebView webView;
	WNInterfaceLocation callbackTarget;

	/**
	 * Update thresholds passed to both providers: 10 metres and 100 milliseconds.
	 */
	final float minDistance = 10;
	final long minTime = 100;

	/**
	 * options must be a JSON string whose "timeout", "maximumAge", "enableHighAccuracy" and
	 * "callback" members are all present, and the first two must parse as longs. For example,
	 * {"timeout":"3000","maximumAge":"60000",...} gives a 3 s timeout and accepts fixes up to one
	 * minute old.
	 */
	public GpsLocator(Activity activity, WebView webView, String options, WNInterfaceLocation callbackTarget) throws JSONException {
		this.activity = activity;
		this.webView = webView;
		this.callbackTarget = callbackTarget;

		prefs = new PreferenceStore(activity);

		try {
			JSONObject jsData = new JSONObject(options);
			timeoutMillis = Long.parseLong(jsData.getString("timeout"));
			maximumAgeMillis = Long.parseLong(jsData.getString("maximumAge"));
			enableHighAccuracy = jsData.getString("enableHighAccuracy");
			mCallback = jsData.getString("callback");
		} catch (Exception ex) {
			// Any parse failure cancels the timer before the error is rethrown as a JSONException;
			// no listeners exist yet, so only the timer is affected.
			stopLocationManager();
			throw new JSONException(ex.toString());
		}
		
	}

	/**
	 * Only the GPS provider is checked. When it is off, a non-cancelable dialog is shown and false
	 * is returned at once, so getCurrentPosition registers nothing. The user's choice is then
	 * handled asynchronously by the dialog buttons.
	 */
	private boolean checkGpsEnabled() {
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			final String alertTitle = ActivityUtils.getResourceString((AbstractActivity) activity, "alert_title");
			final String alertMessage = ActivityUtils.getResourceString((AbstractActivity) activity, "check_gps_alert_message");
			String gpsOnLabel = ActivityUtils.getResourceString((AbstractActivity) activity, "gps_on");
			String gpsOffLabel = ActivityUtils.getResourceString((AbstractActivity) activity, "gps_off");
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DeviceUtil.getTheme(activity));			
			alertBuilder
			.setTitle(alertTitle)
			.setMessage(alertMessage)
			.setCancelable(false)			
			.setPositiveButton(gpsOnLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Stores the user's consent under KEY_AGREEMENT before leaving for the system
					// settings.
					prefs.put(PreferenceStore.KEY_AGREEMENT, true);					
					PluginManager.getInstance().setClass(callbackTarget);
					// Opens the location settings for a result with request code ACTY_LOCATION,
					// after handing callbackTarget to the PluginManager.
					activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), WNInterfaceLocation.ACTY_LOCATION);
				}
			}).setNegativeButton(gpsOffLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// A refusal is stored, and the page then receives the "Not Use Gps Service"
					// failure through showNotUseDialog.
					prefs.put(PreferenceStore.KEY_AGREEMENT, false);
					showNotUseDialog();
				}
			});

			AlertDialog alert = alertBuilder.create();
			alert.show();
			return false;
		} else {
			return true;
		}
	}

	// Returns the more recent of the last known GPS and network fixes.
	private Location getBestLastLocation() 
	{
		Location lastGpsLocation 		= locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location lastNetworkLocation 	= locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		long timeGps     = (lastGpsLocation	   == null ? 0 : lastGpsLocation.getTime());
		long timeNetwork = (lastNetworkLocation == null ? 0 : lastNetworkLocation.getTime());	

		// A missing fix counts as time 0, and a tie goes to the network fix. For example, GPS at
		// 1000 and network at 2000 returns the network fix; when both are null, null is returned.
		if (timeGps - timeNetwork > 0) {
			return lastGpsLocation;
		} else {
			return lastNetworkLocation;
		}
	}

	/**
	 * Runs on the Timer thread. The failure callback is posted to the UI thread only if no fix has
	 * been reported, but teardown always happens.
	 */
	private void onTimeout() {
		if (!this.gotLocation) {
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					JSONObject result = new JSONObject();
					try {
						result.put("status", "Fail");
						result.put("message", "TIMEOUT");

						StringBuffer url = new StringBuffer();
						// The failure JSON is wrapped in single quotes, so the page receives a
						// string rather than an object.
						url.append("javascript:" + mCallback + "('" + result.toString() + "');");

						webView.loadUrl(url.toString());
					} catch (Exception e) {
						stopLocationManager();
					}
				}
			});
		}

		stopLocationManager();
	}
	
	/**
	 * Does nothing when checkGpsEnabled returns false. Otherwise the timer is scheduled first,
	 * then live updates are requested, then a cached fix is tried, so whichever answers first is
	 * delivered.
	 */
	public void getCurrentPosition() 
	{
		if (this.checkGpsEnabled() == true) {
			Logger2.i("MyLocationManager", "MyLocationManager checkGpsService in");
			this.gotLocation = false;

			this.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					onTimeout();
				}
			}, timeoutMillis);

			// The manager is stored in the field because getBestLastLocation and
			// stopLocationManager both use it.
			locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

			// Two separate listener instances are used so that each can be removed on its own;
			// returnCurrentLocation delivers a fix only while both fields are still non-null.
			gpsListener= new GpsListener();
			networkListener = new GpsListener();
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance,  networkListener);
			
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					LocationManager loc = (LocationManager)activity.getSystemService(activity.LOCATION_SERVICE);
					Criteria c = new Criteria();
					c.setAccuracy(Criteria.ACCURACY_FINE);
					loc.getBestProvider(c, true);
					Location l = getBestLastLocation();
					// Falls back to the static lastLocation from an earlier request when neither
					// provider has a cached fix.
					if (l == null) {
						l = lastLocation;
					}
					// Drops a fix older than maximumAgeMillis. For example, with maximumAge 60000,
					// a fix taken 90 s ago becomes null.
					if (l != null && System.currentTimeMillis() - l.getTime() > maximumAgeMillis) {
						l = null;
					}
					Logger.i(""+l);
					// A null fix returns early, and the request then waits for a listener update
					// or the timeout.
					returnCurrentLocation(l);
				}
			});

		}
	}

	/**
	 * Tears down first so that no location can arrive after the refusal, then shows a confirmation
	 * that reports the failure when pressed.
	 */
	private void showNotUseDialog() {
		Logger2.i("MyLocationManager","notUseGpsService");
		this.stopLocationManager();
		String alertTitle = ActivityUtils.getResourceString((AbstractActivity) activity, "alert_title");
		String alertMessage = ActivityUtils.getResourceString((AbstractActivity) activity, "not_use_alert_message");
		String confirmButton = ActivityUtils.getResourceString((AbstractActivity) activity, "confirm_button");

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DeviceUtil.getTheme(activity));
		alertBuilder.setTitle(alertTitle);
		alertBuilder.setMessage(alertMessage);
		alertBuilder.setCancelable(false);

		alertBuilder.setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				notUseGpsCallback();
			}
		});

		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	public void notUseGpsCallback() {
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				JSONObject result = new JSONObject();

				try {
					result.put("status", "Fail");
					result.put("message", "Not Use Gps Service");

					StringBuffer url = new StringBuffer();
					url.append("javascript:" + mCallback + "('" + result.toString() + "');");

					webView.loadUrl(url.toString());
				} catch (Exception e) {
					stopLocationManager();
				}

			}
		});
	}

	/**
	 * Called both from the cached-fix check and from GpsListener.
	 */
	private void returnCurrentLocation(final Location loc) {
		Logger2.i("MyLocationManager", "returnCurrentLocation : loc " + loc);
		// Any non-null fix updates the shared cache, even one that arrives after the request has
		// already been answered.
		if (loc != null) {
			lastLocation = loc;
		}
		if (loc == null) {
			return ;
		}

		// Both listeners are non-null only until the first delivery, because stopLocationManager
		// nulls them. Later fixes are therefore not reported twice.
		if(this.gpsListener != null && this.networkListener != null) {
			// Setting gotLocation before teardown makes a timeout that fires afterwards skip its
			// failure callback.
			this.gotLocation = true;
			stopLocationManager();

			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					String strlat = String.valueOf(loc.getLatitude());
					String strlon = String.valueOf(loc.getLongitude());
					Logger2.i("MyLocationManager", "onLocationChanged"
							+ "[My current location is: " + "latitude = "
							+ loc.getLatitude() + "longitude = " + loc.getLongitude() + "]");

					JSONObject result = new JSONObject();
					JSONObject coords = new JSONObject();

					try {
						result.put("status", "SUCCESS");
						result.put("message", "SUCCESS");
						coords.put("latitude", strlat);
						coords.put("longitude", strlon);
						result.put("coords", coords);

						StringBuffer url = new StringBuffer();

						// Unlike the failure paths, the success JSON is passed unquoted, so the
						// page function receives an object literal.
						url.append("javascript:");
						url.append(mCallback + "(");
						url.append(result.toString());
						url.append(")");
						Logger2.i("MyLocationManager", "MyLocationManager returnCurrentLocation return value:: " + url.toString());
						Logger2.i("MyLocationManager", "MyLocationManager returnCurrentLocation isGottenLocationInfo:: " + gotLocation);
						webView.loadUrl(url.toString());
					} catch (Exception e) {
						stopLocationManager();
					}
				}
			});

		}

	}

	/**
	 * Used for both providers; only onLocationChanged takes part in delivery, and the other
	 * callbacks only log.
	 */
	public class GpsListener implements LocationListener {
		public void onLocationChanged(Location loc) {
			// Updates that arrive after stopLocationManager has nulled the manager are ignored.
			if (locationManager == null) return;	

			Logger2.i("MyLocationManager", "MyLocationListener2 onLocationChanged");

			try {
				returnCurrentLocation(loc);
			} catch (Exception e) {
				stopLocationManager();
			}
		}

		public void onProviderDisabled(String provider) {
			Logger2.i("MyLocationManager", "MyLocationListener2 onProviderDisabled");
			Logger2.i("MyLocationManager", "Gps Disabled..[" + provider + "]");
		}

		public void onProviderEnabled(String provider) {
			Logger2.i("MyLocationManager", "MyLocationListener2 onProviderEnabled");
			Logger2.i("MyLocationManager", "Gps Enabled..");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					Logger2.i("onProviderEnabled", "onProviderEnabled GPS_ENABLED GPS.");
				}
			});
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Logger2.i("onStatusChanged", "onStatusChanged.");
		}
	}

	/**
	 * Called from every exit path, including the constructor and the error handlers. The null
	 * checks on the listeners make repeated calls harmless.
	 */
	public void stopLocationManager()
	{
		Logger2.i("MyLocationManager", "stopLocationManager..");
		this.timer.cancel();
		if (this.gpsListener != null) {
			this.locationManager.removeUpdates(gpsListener);
			this.gpsListener = null;
		}

		if (this.networkListener != null) {
			this.locationManager.removeUpdates(networkListener);
			this.networkListener = null;
		}

		this.locationManager = null;
	}
}
