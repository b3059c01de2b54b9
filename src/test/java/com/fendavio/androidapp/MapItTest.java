/*
 * Tests the map screen opened from a deal. openMap clicks "map it", starts the recorded
 * MapDealActivity and advances the looper clock until overlays appear. The tests then check marker
 * positions, snippets, centre and zoom for one and for several locations, a tap's address dialog,
 * back-key handling, and the error dialog for a deal with no locations.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fendavio.androidapp.model.MerchantLocation;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class MapItTest extends FendaVioTestCase {

	/** Opens the map of the deal page's deal and waits for its markers. */
	private static MapView openMap(Activity deal) throws Exception {
		// The click only records the start intent; startRecorded then creates the activity the app
		// asked for.
		click(deal, R.id.map_it);
		Activity map = startRecorded(deal);
		assertEquals(MapDealActivity.class, map.getClass());
		MapView view = (MapView) map.findViewById(R.id.mapView);
		waitFor(() -> {
			// Each round moves the looper clock on 100 ms, so messages the map posts with a delay
			// come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !view.getOverlays().isEmpty();
		});
		return view;
	}

	private static void assertAt(double latitude, double longitude, GeoPoint point) {
		// GeoPoint stores microdegrees, so 39.7508 is compared with 39750800, within one
		// microdegree.
		assertEquals(latitude * 1e6, point.getLatitudeE6(), 1);
		assertEquals(longitude * 1e6, point.getLongitudeE6(), 1);
	}

	@Test
	public void severalLocationsGetAMarkerEachAroundTheirMiddle() throws Exception {
		FendaVio app = launch(DENVER);
		waitFor(() -> text(page(app, "dealview"), R.id.dealShortDescription).length() > 0);
		MapView map = openMap(page(app, "dealview"));
		// All markers sit in one MapItemizedOverlay, the map's first overlay.
		MapItemizedOverlay markers = (MapItemizedOverlay) map.getOverlays().get(0);
		assertEquals(3, markers.size());
		assertAt(39.7508, -104.9997, markers.getItem(0).getPoint());
		assertAt(39.6556, -104.9877, markers.getItem(1).getPoint());
		assertAt(39.7402, -105.0811, markers.getItem(2).getPoint());
		assertEquals("3300 South Broadway Englewood CO 80113", markers.getItem(1).getSnippet());
		// The centre is the middle of the markers' extent, not their average. Latitude runs from
		// 39.6556 to 39.7508, giving 39.7032. Longitude runs from −105.0811 to −104.9877, giving
		// −105.0344.
		assertAt((39.7508 + 39.6556) / 2, (-104.9877 + -105.0811) / 2, map.getMapCenter());
	}

	@Test
	public void oneLocationIsCentredAtZoom13AndATapShowsItsAddress() throws Exception {
		// San Francisco's deal has one location, so the map is centred on it.
		MapView map = openMap(launchDeal());
		assertEquals(1, map.getOverlays().size());
		assertAt(37.7578, -122.4211, map.getMapCenter());
		assertEquals(13, map.getZoomLevel());
		long now = SystemClock.uptimeMillis();
		// The map is centred on the single location, so a tap 5 px above the centre lands by its
		// marker and brings up the address dialog.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.getWidth() / 2f,
				map.getHeight() / 2f - 5, 0));
		assertEquals("CA", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("2150 Valencia Street San Francisco CA 94110",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A held key repeats its key down before the map is gone.
		Activity activity = (Activity) map.getContext();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aDealWithoutLocationsSaysNoLocationFound() throws Exception {
		DealViewController deal = launchDeal();
		// The seed's deals all have locations: this one is as a deal with "merchant_locations": [] reads.
		deal.getCurentDeal().dealMechantLocations = new MerchantLocation[0];
		click(deal, R.id.map_it);
		Activity dialog = startRecorded(deal);
		// With no locations, a DialogActivity is started instead of the map.
		assertEquals(DialogActivity.class, dialog.getClass());
		assertEquals("No location found", text(dialog, R.id.text));
		assertEquals("Location Error", text(dialog, R.id.msg_title));
	}
}
