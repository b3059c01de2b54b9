// Stand-in for Google Maps v1's ItemizedOverlay (stubs/, see README.md).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps v1's ItemizedOverlay: draws a marker at each item's point, the focused
 * item on top, and turns a tap on a marker into onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the marker's bounds so that its bottom centre sits on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again through createItem; call it after the items change.
	 */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	public void setFocus(Item item) {
		focus = item;
	}

	/**
	 * Called when the marker of the item at index is tapped; true when handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Every item gets defaultMarker and shadow is ignored, unlike Maps, which uses an item's
		// own marker when it has one and draws its shadow.
		for (Item item : drawOrder()) {
			Point at = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(at.x, at.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		List<Item> order = drawOrder();
		for (int i = order.size() - 1; i >= 0; i--) {
			Point at = mapView.toPixels(order.get(i).getPoint());
			if (defaultMarker.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(items.indexOf(order.get(i)));
			}
		}
		return false;
	}

	/**
	 * The items in drawing order: the focused one last, so it is on top.
	 */
	private List<Item> drawOrder() {
		List<Item> order = new ArrayList<Item>(items);
		if (order.remove(focus)) {
			order.add(focus);
		}
		return order;
	}
}
