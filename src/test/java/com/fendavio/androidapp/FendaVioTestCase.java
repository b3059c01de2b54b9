/*
 * Base class for the app's Robolectric tests: each test gets a fresh stub server and the app's
 * static session and caches are reset. It also gives launch helpers and small view accessors.
 * Several helpers do by hand what Robolectric does not do on its own: starting the activity the
 * app last asked for, running its AsyncTasks on a worker without delivering their results, reading
 * what a WebView was given, and handing a finished activity's result back to an ActivityGroup page
 * through reflection.
 */
package com.fendavio.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fendavio.androidapp.model.MyAccountDetails;
import com.fendavio.androidapp.model.ServerResponse;
import com.fendavio.stubserver.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the stand-in server for each test and does Android's part that Robolectric leaves to the
 * test: starting recorded activities and handing their results back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FendaVioTestCase {
	/** The seed's account. */
	static final String EMAIL = "jordan.reyes@example.com", PASSWORD = "sunflower42";
	/** Inside San Francisco (market 1) and Denver (market 2) of the seed. */
	static final double[] SAN_FRANCISCO = { 37.7749, -122.4194 }, DENVER = { 39.7392, -104.9903 };

	/**
	 * A new server for every test, started in startServer and stopped in stopServer.
	 */
	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		server = ShopServer.start();
		// The proxy settings are system properties, so they must be reset for each server's new
		// port.
		FendaVioStart.pointAppAt(server);
		// The app keeps its session and caches in static fields; each test starts signed out.
		FendaVioProxy.signOutMyAccount();
		// Clearing the cached market list makes each test fetch markets from its own server.
		FendaVioProxy.mMarketList = null;
		FendaVio.isSignedInPageShownForAccount = false;
		FendaVio.isSignedInPageShownForStuff = false;
		DealViewController.isPurchaseProcessRunning = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Signs in with the seed's account, as the sign-in page does. */
	static ServerResponse signIn() {
		MyAccountDetails me = new MyAccountDetails();
		me.emailAddress = EMAIL;
		me.password = PASSWORD;
		return FendaVioProxy.signInToTheAccount(me);
	}

	/** Launches FendaVio with a location fix (or none when fix is null). */
	FendaVio launch(double[] fix) {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS is on only when a fix is given, and the network provider is always off, so no
		// location reaches the app unless it was simulated.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, fix != null);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// setup() takes the activity through create, start and resume before the fix is simulated.
		FendaVio app = Robolectric.buildActivity(FendaVio.class).setup().get();
		if (fix != null) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(fix[0]);
			location.setLongitude(fix[1]);
			location.setTime(System.currentTimeMillis());
			shadowOf(locationManager).simulateLocation(location);
		}
		return app;
	}

	/** Launches FendaVio in San Francisco and waits for today's deal. */
	DealViewController launchDeal() throws Exception {
		FendaVio app = launch(SAN_FRANCISCO);
		// text returns "" while the dealview page is still null, so this condition is false rather
		// than throwing until the deal has loaded.
		waitFor(() -> text(page(app, "dealview"), R.id.dealShortDescription).length() > 0);
		return (DealViewController) page(app, "dealview");
	}

	static Activity page(ActivityGroup group, String id) {
		return group.getLocalActivityManager().getActivity(id);
	}

	/**
	 * Returns "" for a missing activity or view. A view that is not a TextView throws
	 * ClassCastException.
	 */
	static String text(Activity activity, int id) {
		if (activity == null)
			return "";
		View view = activity.findViewById(id);
		return view == null ? "" : ((TextView) view).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static void waitFor(FendaVioStart.Condition condition) throws InterruptedException {
		FendaVioStart.waitFor(condition);
	}

	/** Starts the activity that the app last asked for, as Android would. */
	static Activity startRecorded(Activity anyActivity) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each call starts the next
		// recorded activity once.
		Intent intent = shadowOf(anyActivity).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity was started");
		// Only explicit intents work here; an intent without a component makes getComponent() null
		// and throws.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Starts the recorded activity with its AsyncTasks held, then runs their background work on a
	 * worker thread; the main looper does not run meanwhile, so their onPostExecute is still to come.
	 */
	static Activity startRecordedWorkDone(Activity anyActivity) throws Exception {
		List<Runnable> held = new ArrayList<>();
		// Until restored, AsyncTasks are collected in held instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Activity started;
		try {
			started = startRecorded(anyActivity);
		} finally {
			// The executor is restored even if starting fails, so later tasks run normally.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// Each task runs on its own thread and is joined before the next starts. Their results are
		// posted to the main looper, which nothing idles here.
		for (Runnable work : held) {
			Thread worker = new Thread(work);
			worker.start();
			worker.join();
		}
		return started;
	}

	/** What a WebView shows of its last load, or null: loadData's data is URL-encoded and ends at a '#'. */
	static String shown(View view) {
		ShadowWebView web = shadowOf((WebView) view);
		// loadDataWithBaseURL data is returned as given. Only plain loadData data is cut at the
		// first '#' and then URL-decoded, so "Save%2050%25" reads as "Save 50%".
		if (web.getLastLoadDataWithBaseURL() != null)
			return web.getLastLoadDataWithBaseURL().data;
		return web.getLastLoadData() == null ? null : Uri.decode(web.getLastLoadData().data.split("#", -1)[0]);
	}

	/** Hands a finished activity's result to the embedded page who of the group, as Android would. */
	static void deliverResult(ActivityGroup group, String who, int requestCode, Activity finished) throws Exception {
		// The lookup needs exactly this parameter list; a framework without it makes
		// getDeclaredMethod throw NoSuchMethodException.
		java.lang.reflect.Method dispatch = ActivityGroup.class.getDeclaredMethod("dispatchActivityResult", String.class,
				int.class, int.class, Intent.class, ComponentCaller.class, String.class);
		dispatch.setAccessible(true);
		// The result code and intent are the ones the finished activity set through setResult,
		// with no caller.
		dispatch.invoke(group, who, requestCode,
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent(), null, "test");
	}
}
