/*
 * Plots merchant locations on a map from JSON passed in the "data" extra. For type MAP_FROM_DEAL
 * the JSON is an array of locations; for any other type it is a single object. A background thread
 * parses each entry, adds it to itemOverlay and widens a bounding box kept in microdegrees. It
 * then posts a delayed message to mHandler on the main thread. The handler attaches the overlay,
 * centres and zooms the map, and dismisses the progress dialog, or finishes the activity if no
 * item was added.
 */
package com.fendavio.androidapp;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.fendavio.androidapp.model.MerchantLocation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapDealActivity extends MapActivity {
	private MapView mapView;
	private MapController mapController;
	/**
	 * Returns false: the map draws markers only, with no route.
	 */
	protected boolean isRouteDisplayed() {
		
		return false;
	}
	private List<Overlay> mapOverlays;
	private MapItemizedOverlay itemOverlay;
	/**
	 * Bounds are in microdegrees (degrees × 1e6). A value of 0 is treated as unset, so the first
	 * point seeds all four.
	 */
	private int minLatitude;
	private int maxLatitude;
	private int minLongitude;
	private int maxLongitude;
	public static final int MAP_FROM_DEAL = 0;
	public static final int MAP_FROM_MY_STUFF = 1;
	
	private String locationDetails;
	private int mapType = 0;
	private ProgressDialog dialog;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mapviewlayout);
		this.locationDetails = getIntent().getStringExtra("data");
		// A missing "type" extra falls back to MAP_FROM_DEAL, the array form.
		mapType = getIntent().getIntExtra("type", MAP_FROM_DEAL);
		Log.d("LOGS", " map "+locationDetails);
		try{
			dialog = new ProgressDialog(this);
			dialog.setMessage("Getting Map info. Please wait... ");
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mapView = (MapView)findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(true);
		mapOverlays =  mapView.getOverlays();
		
		Drawable marker =  getResources().getDrawable(R.drawable.marker);
		// Collects items on the background thread; it is added to the map's overlays only in
		// mHandler.
		itemOverlay = new MapItemizedOverlay(marker,getApplicationContext());
		
		getData();
	}
	
	 public void onStart(){
	    super.onStart();
	    FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);
	  }
	  public void onStop(){
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	  }
	  
	  private void getData() {
		new Thread() {
			public void run() {

				try {
					if (mapType == MAP_FROM_DEAL) {

						// Each element must have the keys city, state, address, postal_code,
						// phone, id, latitude and longitude. A missing key throws and stops the
						// loop, but items already added stay.
						JSONArray array = new JSONArray(locationDetails);
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObj = array.getJSONObject(i);
							MerchantLocation ml = new MerchantLocation();
							ml.city = jsonObj.getString("city");
							ml.state = jsonObj.getString("state");
							ml.address = jsonObj.getString("address");
							ml.postalCode = jsonObj.getString("postal_code");
							ml.phone = jsonObj.getString("phone");
							ml.id = jsonObj.getString("id");
							// Coordinates arrive as strings and are parsed to doubles.
							double latitude = Double.parseDouble(jsonObj
									.getString("latitude"));
							double longittude = Double.parseDouble(jsonObj
									.getString("longitude"));
							Log.d("LOGS", " longittude " + longittude
									+ " latitude " + latitude);
							String address = ml.address + " " + ml.city + " "
									+ ml.state + " " + ml.postalCode;

							// Converts degrees to microdegrees for GeoPoint. For example, 40.7128
							// becomes 40712800.0, and the int cast truncates toward zero, giving
							// 40712800; -74.0060 gives -74006000.
							latitude *= 1e6;
							longittude *= 1e6;
							int lat = (int) latitude;
							int lon = (int) longittude;

							// Any bound that is exactly 0 is re-seeded from the current point.
							if (minLatitude == 0) {
								minLatitude = lat;
							}
							if (maxLatitude == 0) {
								maxLatitude = lat;
							}
							if (minLongitude == 0) {
								minLongitude = lon;
							}
							if (maxLongitude == 0) {
								maxLongitude = lon;
							}

							// The else is enough because the seeding above already put the first
							// point in both min and max. Latitudes 40000000 then 41000000 give min
							// 40000000 and max 41000000.
							if (minLatitude > lat) {
								minLatitude = lat;
							} else {
								if (lat > maxLatitude) {
									maxLatitude = lat;
								}
							}

							if (minLongitude > lon) {
								minLongitude = lon;
							} else {
								if (lon > maxLongitude) {
									maxLongitude = lon;
								}
							}

							Log.d("LOGS", " server longittude " + lon
									+ " latitude " + lat);
							// The marker's title is the state and its snippet is the joined
							// address line.
							GeoPoint point = new GeoPoint(lat, lon);
							OverlayItem item = new OverlayItem(point, ml.state,
									address);
							itemOverlay.addOverlay(item);
							// Focus moves to each item in turn, so the last one added ends up
							// focused.
							itemOverlay.setFocus(item);
						}
					} else {
						// Single-object form used for MAP_FROM_MY_STUFF and any other type, with
						// the same keys as the array form.
						JSONObject jObj = new JSONObject(locationDetails);
						MerchantLocation ml = new MerchantLocation();
						ml.city = jObj.getString("city");
						ml.state = jObj.getString("state");
						ml.address = jObj.getString("address");
						ml.postalCode = jObj.getString("postal_code");
						ml.phone = jObj.getString("phone");
						ml.id = jObj.getString("id");
						double latitude = Double.parseDouble(jObj
								.getString("latitude"));
						double longittude = Double.parseDouble(jObj
								.getString("longitude"));
						Log.d("LOGS", " longittude " + longittude
								+ " latitude " + latitude);
						String address = ml.address + " " + ml.city + " "
								+ ml.state + " " + ml.postalCode;

						latitude *= 1e6;
						longittude *= 1e6;
						int lat = (int) latitude;
						int lon = (int) longittude;

						if (minLatitude == 0) {
							minLatitude = lat;
						}
						if (maxLatitude == 0) {
							maxLatitude = lat;
						}
						if (minLongitude == 0) {
							minLongitude = lon;
						}
						if (maxLongitude == 0) {
							maxLongitude = lon;
						}

						if (minLatitude > lat) {
							minLatitude = lat;
						} else {
							if (lat > maxLatitude) {
								maxLatitude = lat;
							}
						}

						if (minLongitude > lon) {
							minLongitude = lon;
						} else {
							if (lon > maxLongitude) {
								maxLongitude = lon;
							}
						}

						Log.d("LOGS", " server longittude " + lon
								+ " latitude " + lat);
						GeoPoint point = new GeoPoint(lat, lon);
						OverlayItem item = new OverlayItem(point, ml.state,
								address);
						itemOverlay.addOverlay(item);
						itemOverlay.setFocus(item);
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
				// Runs after success or failure alike, so the handler always runs and always
				// dismisses the dialog. The handler does not check the message code.
				mHandler.sendEmptyMessageDelayed(100, 100);
			}
		}.start();
		
	}
	  
	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs on
	 * that thread, where the MapView may be touched.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// itemOverlay is null when onKeyDown cleared it before this message arrived; in that
			// case the activity just finishes.
			if (itemOverlay!=null) {
				if (itemOverlay.size() > 0) {
					mapOverlays.add(itemOverlay);
					mapController = mapView.getController();
					GeoPoint gp = itemOverlay.getItem(0).getPoint();
					
					if (itemOverlay.size() > 1) {
						// Example: latitudes 40000000 and 41000000 with longitudes -74000000 and
						// -73000000 give a span of 1000000 × 1000000 and a centre of 40500000,
						// -73500000. The zoom span gets 10000 (0.01°) of margin on each axis.
						GeoPoint span = new GeoPoint(
								(maxLatitude-minLatitude),
								(maxLongitude-minLongitude));
						GeoPoint center = new GeoPoint(
								(maxLatitude+minLatitude)/2,
								(maxLongitude+minLongitude)/2);
						mapController.animateTo(center);
						mapController.zoomToSpan(span.getLatitudeE6() + 10000,
								span.getLongitudeE6() + 10000);
					} else {
						// A single location is centred at a fixed zoom level of 13.
						mapController.setCenter(gp);
						mapController.setZoom(13);
					}
					mapView.setVisibility(View.VISIBLE);
					mapView.invalidate();
				} else {
					finish();
				}	
			}
			else {
				finish();
				
			}
			try {
				if (dialog != null) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Nulled after dismissal so the dialog is never dismissed twice.
			dialog = null;
		}
	};
	/**
	 * Any key, not only back, detaches the overlay, clears the fields and finishes. Clearing
	 * itemOverlay also makes a still-pending handler message finish instead of drawing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mapOverlays != null)
			mapOverlays.remove(itemOverlay);
		mapOverlays = null;
		mapController = null;
		itemOverlay = null;
		finish();
		return super.onKeyDown(keyCode, event);
	}
	
}
