/*
 * Checks that the back key first closes an open purchase page and only then finishes the app, and
 * that leaving the app, from the deal page or from My Stuff, clears the stored Twitter token. Each
 * test signs in and plants a token under the names TwitterActivity uses, then drives FendaVio
 * through the test case's helpers.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TableLayout;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BackAndExitTest extends FendaVioTestCase {

	/** Back as Android hands it to FendaVio when no view has the focus (touch mode). */
	private static void back(FendaVio app) {
		// Only the key-down event is sent, straight to onKeyDown, so no view can consume it first.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static SharedPreferences signInAndTweet() {
		assertEquals(302, signIn().responseCode);
		SharedPreferences twitter = RuntimeEnvironment.getApplication().getSharedPreferences("twitter", Context.MODE_PRIVATE);
		// Written under the preference names TwitterActivity checks, so an empty map at the end
		// shows that leaving removed them.
		twitter.edit().putString("token", "48151623-token").putString("secret", "secret").commit();
		return twitter;
	}

	@Test
	public void backClosesThePurchasePageThenLeavesTheAppSignedOutOfTwitter() throws Exception {
		SharedPreferences twitter = signInAndTweet();
		DealViewController deal = launchDeal();
		FendaVio app = (FendaVio) deal.getParent();
		click(deal, R.id.btn_buy);
		assertTrue(page(deal, "purchase") != null);
		// The first back closes only the purchase page and brings the deal layout back, leaving
		// the app running.
		back(app);
		assertNull(page(deal, "purchase"));
		assertEquals(View.VISIBLE, deal.findViewById(R.id.deal_layout).getVisibility());
		assertFalse(app.isFinishing());
		back(app);
		assertTrue(app.isFinishing());
		assertNull(page(app, "dealview"));
		assertTrue(twitter.getAll().isEmpty());
	}

	@Test
	public void backOnMyStuffLeavesTheApp() throws Exception {
		SharedPreferences twitter = signInAndTweet();
		DealViewController deal = launchDeal();
		FendaVio app = (FendaVio) deal.getParent();
		click(deal, R.id.my_stuff);
		// Waits until the deals table has rows, so back comes after the page has finished loading.
		waitFor(() -> ((TableLayout) page(app, "mystuff").findViewById(R.id.my_deals_table)).getChildCount() > 0);
		assertTrue(page(app, "mystuff").getWindow().getDecorView().isShown());
		back(app);
		assertTrue(app.isFinishing());
		assertNull(page(app, "mystuff"));
		assertTrue(twitter.getAll().isEmpty());
	}
}
