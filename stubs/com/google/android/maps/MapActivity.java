// Stand-in for Google Maps Android API v1's MapActivity (the v1 add-on is not served here): a
// plain Activity, without a map.
package com.google.android.maps;

import android.app.Activity;

/**
 * Declares no isRouteDisplayed, which the v1 MapActivity makes subclasses implement.
 */
public abstract class MapActivity extends Activity {
}
