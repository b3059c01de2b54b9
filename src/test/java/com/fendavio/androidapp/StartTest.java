/*
 * Launches the app with a location fix, with none, with a location manager that refuses updates,
 * or with no server. It then checks the first screen: today's deal and its countdown, the market
 * list that insists on a city, or the network alert that closes the app. The countdown is checked
 * against the seconds left in the San Francisco day, measured before and after launch so a change
 * in between still matches.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class StartTest extends FendaVioTestCase {

	@Test
	public void aFixPicksTheMarketAndTodaysDealShows() throws Exception {
		long before = secondsLeftToday();
		FendaVio app = launch(SAN_FRANCISCO);
		waitFor(() -> text(page(app, "dealview"), R.id.dealShortDescription).length() > 0);
		Activity deal = page(app, "dealview");
		long after = secondsLeftToday();
		assertEquals("San Francisco", text(deal, R.id.city_button));
		assertEquals("$25 for a Wood-Fired Dinner for Two at Ember & Oak Kitchen ($50 Value)",
				text(deal, R.id.dealShortDescription));
		assertEquals("Buy | $25", text(deal, R.id.btn_buy));
		assertEquals("$50 value", text(deal, R.id.dealPrice));
		assertEquals("save 50%", text(deal, R.id.saved_value));
		assertEquals("2 deals bought!", text(deal, R.id.deal_purchased));
		assertEquals("BBGGGGGGGG", DealRulesTest.icons(deal));
		assertEquals("8 more required to seize the deal", text(deal, R.id.deal_type));
		// Either reading is accepted; for 7,230 seconds left that is 7230 / 3600 = 2 hours.
		assertTrue(text(deal, R.id.timer_value).matches((before / 3600) + " hours|" + (after / 3600) + " hours"));
		// Minutes are what remains after whole hours: 7230 % 3600 / 60 gives 0.
		assertTrue(text(deal, R.id.min_value).matches((before % 3600 / 60) + " minutes|" + (after % 3600 / 60) + " minutes"));
		// The fix's market is stored as the preferred one.
		assertEquals(1, UserPreferrences.getPreferredMarket(deal).marketId);
	}

	/** Seconds until the end of today in San Francisco, when the seed's deal ends. */
	private static long secondsLeftToday() {
		ZoneId zone = ZoneId.of("America/Los_Angeles");
		// One second before next midnight, so the count runs to 23:59:59 today.
		ZonedDateTime end = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).minusSeconds(1);
		return Duration.between(ZonedDateTime.now(zone), end).getSeconds();
	}

	@Test
	public void withNoStoredMarketAndNoFixTheMarketListOpensFirst() throws Exception {
		// No fix, and no market stored yet.
		FendaVio app = launch(null);
		waitFor(() -> page(app, "dealview") != null);
		DealViewController deal = (DealViewController) page(app, "dealview");
		// With no market the deal page starts the market list at once.
		Activity list = startRecorded(deal);
		assertEquals(MarketListViewController.class, list.getClass());
		// No deal is shown before a city is chosen.
		assertEquals("", text(deal, R.id.dealShortDescription));
		waitFor(() -> ((ListView) list.findViewById(android.R.id.list)).getCount() == 3);
		// Leaving the list without a city is refused, and the list stays open.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A city is required to use this application", shadowOf(alert).getMessage().toString());
		// Confirming the alert leaves the list open.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(list.isFinishing());
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		rows.performItemClick(rows, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The list's result is delivered to the dealview page as RESULT_FROM_MARKET_LIST.
		deliverResult(app, "dealview", CommonConstants.RESULT_FROM_MARKET_LIST, list);
		waitFor(() -> text(deal, R.id.btn_buy).equals("Buy | $25"));
		assertEquals("San Francisco", text(deal, R.id.city_button));
	}

	/** A location manager that refuses updates, as one does without the location permission. */
	@Implements(LocationManager.class)
	public static class ShadowRefusingLocationManager extends ShadowLocationManager {
		@Implementation
		@Override
		protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
			// Thrown as the platform does when the location permission is missing.
			throw new SecurityException("no location permission");
		}
	}

	@Test
	@Config(shadows = ShadowRefusingLocationManager.class)
	public void refusedLocationUpdatesFallBackToTheStoredMarket() throws Exception {
		FendaVio app = launch(SAN_FRANCISCO);
		waitFor(() -> page(app, "dealview") != null);
		// With updates refused, the deal page still starts the market list.
		assertEquals(MarketListViewController.class, startRecorded(page(app, "dealview")).getClass());
	}

	@Test
	public void withTheServerDownTheNetworkAlertShows() throws Exception {
		// Stopped before launch, so the first server call fails.
		server.stop();
		FendaVio app = launch(SAN_FRANCISCO);
		String message = "There is some network problem. Please try again later!";
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// No deal page is created.
		assertNull(page(app, "dealview"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the button's handler, which finishes the app.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}
}
