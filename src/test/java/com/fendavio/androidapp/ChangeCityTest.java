/*
 * Walks the city picker opened from the city button, which lists three markets. A launched city
 * sends its choice back to the deal page, which loads that market's deal and stores the market. An
 * unlaunched city answers with a coming-soon dialog and closes the list cancelled.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class ChangeCityTest extends FendaVioTestCase {

	@Test
	public void aLaunchedCityLoadsItsDealAndIsStored() throws Exception {
		DealViewController deal = launchDeal();
		click(deal, R.id.city_button);
		Activity list = startRecorded(deal);
		waitFor(() -> ((ListView) list.findViewById(android.R.id.list)).getCount() == 3);
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// Position 1 is the launched city, whose market id the last assertion expects to be 2.
		rows.performItemClick(rows, 1, 1);
		// Lets delayed main-looper work run, such as the list finishing after the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(list.isFinishing());
		// Hands the list's result to the dealview page under the market-list request code.
		deliverResult((FendaVio) deal.getParent(), "dealview", CommonConstants.RESULT_FROM_MARKET_LIST, list);
		waitFor(() -> text(deal, R.id.city_button).equals("Denver"));
		assertEquals("Buy | $12.5", text(deal, R.id.btn_buy));
		assertEquals(2, UserPreferrences.getPreferredMarket(deal).marketId);
	}

	@Test
	public void anUnlaunchedCitySaysDealsAreComingSoon() throws Exception {
		DealViewController deal = launchDeal();
		click(deal, R.id.city_button);
		Activity list = startRecorded(deal);
		waitFor(() -> ((ListView) list.findViewById(android.R.id.list)).getCount() == 3);
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		rows.performItemClick(rows, 2, 3);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Deals coming soon. If you are not already registered, click \"Sign Up\" now to be one of the first"
				+ " to know about deals in your city.", shadowOf(alert).getMessage().toString());
		// Confirming the dialog closes the list without choosing a market.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}
}
