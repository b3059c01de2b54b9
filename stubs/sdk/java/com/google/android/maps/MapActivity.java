// Stand-in for Google Maps v1's MapActivity (stubs/, see README.md).
package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for Google Maps v1's MapActivity: the Activity a MapView lives in.
 */
public abstract class MapActivity extends Activity {
	/**
	 * Whether the map shows a route.
	 */
	protected abstract boolean isRouteDisplayed();
}
