/*
 * Starts the app against the stub server, waits for today's deal to be shown, prints its visible
 * text and saves a screenshot. Its static helpers are shared with the other tests: pointAppAt
 * routes the app's HTTP to a ShopServer, waitFor polls a Condition while draining the main looper,
 * and visibleTexts collects shown text in tree order. The server is started before anything else
 * and always stopped in finally.
 */
package com.fendavio.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendavio.stubserver.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the stand-in server, points the app at it, gives a location fix (system property
 * fendavio.fix, "latitude,longitude"), launches FendaVio, waits for today's deal, prints every
 * visible text and writes target/fendavio-start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FendaVioStart {

	/**
	 * The class's NATIVE graphics mode is what lets decor.draw put real pixels into the bitmap
	 * written below.
	 */
	@Test
	public void start() throws Exception {
		ShopServer server = ShopServer.start();
		try {
			pointAppAt(server);
			// The property must hold two comma-separated numbers. Without a comma, fix[1] throws
			// ArrayIndexOutOfBoundsException, and text that is not a number throws
			// NumberFormatException.
			String[] fix = System.getProperty("fendavio.fix", DEFAULT_FIX).split(",");
			LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
					.getSystemService(android.content.Context.LOCATION_SERVICE);
			// The GPS provider is enabled before setup, and the fix is simulated only after setup,
			// once the activity has been created and resumed.
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			ActivityController<FendaVio> controller = Robolectric.buildActivity(FendaVio.class).setup();
			FendaVio app = controller.get();
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(fix[0].trim()));
			location.setLongitude(Double.parseDouble(fix[1].trim()));
			// The fix is stamped with the current time so it reads as a fresh reading, not an old
			// one.
			location.setTime(System.currentTimeMillis());
			shadowOf(locationManager).simulateLocation(location);
			View decor = app.getWindow().getDecorView();
			waitFor(() -> {
				// The deal page is an embedded activity of FendaVio's LocalActivityManager and is
				// null until created, so the condition must handle null rather than throw.
				android.app.Activity deal = app.getLocalActivityManager().getActivity("dealview");
				TextView title = deal == null ? null : (TextView) deal.findViewById(R.id.dealShortDescription);
				return title != null && title.isShown() && title.getText().length() > 0;
			});
			StringBuilder texts = new StringBuilder();
			visibleTexts(decor, texts);
			System.out.println("FendaVio shows:\n" + texts);
			// The bitmap takes the decor's laid-out size; a zero width or height would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/fendavio-start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen written to target/fendavio-start.png");
		} finally {
			server.stop();
		}
	}

	/**
	 * Same coordinates as FendaVioTestCase.SAN_FRANCISCO, used when fendavio.fix is not set.
	 */
	static final String DEFAULT_FIX = "37.7749,-122.4194";

	/** Sends every http:// request of the app, and twitter4j's, to the stand-in server. */
	static void pointAppAt(ShopServer server) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("twitter4j.restBaseURL", "http://api.twitter.com/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", "http://api.twitter.com/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", "http://api.twitter.com/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", "http://api.twitter.com/oauth/access_token");
	}

	/**
	 * Lets waitFor take a lambda that is re-checked after every drain of the main looper.
	 */
	interface Condition {
		boolean holds();
	}

	/** Lets background work finish and the main looper run until the condition holds. */
	static void waitFor(Condition condition) throws InterruptedException {
		// A 30-second deadline, measured on the wall clock, not on Robolectric's looper clock.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Runs every main-looper task already due, which delivers results that background work
			// has posted back to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return;
			// The condition is checked before the deadline, so a condition that becomes true
			// exactly at the deadline still passes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Sleeping gives real background threads time to finish between drains.
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first, parent before children. A hidden view ends the walk of its whole subtree, and
	 * only TextViews with non-empty text add a line.
	 */
	static void visibleTexts(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				visibleTexts(((ViewGroup) view).getChildAt(i), out);
	}
}
