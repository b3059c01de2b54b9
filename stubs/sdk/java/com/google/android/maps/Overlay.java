// Stand-in for Google Maps v1's Overlay (stubs/, see README.md).
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for Google Maps v1's Overlay: something drawn over a MapView that may answer taps.
 */
public abstract class Overlay {
	/**
	 * Draws this overlay on the map's canvas.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * A tap on the map at p; true when this overlay handled it.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
