// Stand-in for Google Maps v1's MapController (stubs/, see README.md).
package com.google.android.maps;

/**
 * Stand-in for Google Maps v1's MapController: moves and zooms its MapView, keeping the centre and
 * the zoom level. Nothing is animated.
 */
public class MapController {
	static final int MAX_ZOOM = 21;

	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.invalidate();
	}

	public void setZoom(int zoomLevel) {
		// Not clamped and nothing returned, unlike Maps' setZoom, which keeps the level between 1
		// and 21 and returns it.
		zoom = zoomLevel;
		mapView.invalidate();
	}

	/**
	 * Zooms to the closest level at which the given spans (microdegrees) fit in the view.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int level = MAX_ZOOM;
		while (level > 1 && (latSpanE6 > mapView.spanE6(mapView.heightPixels(), level)
				|| lonSpanE6 > mapView.spanE6(mapView.widthPixels(), level))) {
			level--;
		}
		setZoom(level);
	}
}
