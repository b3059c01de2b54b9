// Stand-in for Google Maps v1's MapView (stubs/, see README.md).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps v1's MapView. It draws no tiles, only its overlays, placed by a linear
 * projection around the centre: at zoom level z, 360 degrees take 256 * 2^z pixels on both axes.
 * A tap goes to the overlays, topmost first.
 */
public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Accepted; this map draws no zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return controller.center;
	}

	public int getZoomLevel() {
		return controller.zoom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			// Each overlay is drawn once with shadow false; Maps draws each overlay twice, the
			// shadow pass first.
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger lift counts, as a tap; a drag does not pan the map, unlike Maps, where it
		// scrolls.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}

	/**
	 * The pixel of the view where p falls.
	 */
	Point toPixels(GeoPoint p) {
		double scale = pixelsPerE6(controller.zoom);
		GeoPoint c = controller.center;
		return new Point(
				(int) Math.round(widthPixels() / 2.0 + (p.getLongitudeE6() - c.getLongitudeE6()) * scale),
				(int) Math.round(heightPixels() / 2.0 - (p.getLatitudeE6() - c.getLatitudeE6()) * scale));
	}

	/**
	 * The position shown at pixel (x, y) of the view.
	 */
	GeoPoint fromPixels(int x, int y) {
		double scale = pixelsPerE6(controller.zoom);
		GeoPoint c = controller.center;
		return new GeoPoint(
				(int) Math.round(c.getLatitudeE6() - (y - heightPixels() / 2.0) / scale),
				(int) Math.round(c.getLongitudeE6() + (x - widthPixels() / 2.0) / scale));
	}

	/**
	 * The microdegrees that the given number of pixels spans at the zoom level.
	 */
	double spanE6(int pixels, int zoomLevel) {
		return pixels / pixelsPerE6(zoomLevel);
	}

	/**
	 * The view's width, or the screen's before the view is laid out.
	 */
	int widthPixels() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int heightPixels() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	private static double pixelsPerE6(int zoomLevel) {
		return 256.0 * Math.pow(2, zoomLevel) / 360e6;
	}
}
