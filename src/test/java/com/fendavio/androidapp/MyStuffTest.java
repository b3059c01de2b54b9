/*
 * Tests the My Stuff page: opening a purchase's details, voucher, map and "mark as used", the five
 * filter buttons, a use made elsewhere that the server then refuses, date and detail display, and
 * model parsing. Most tests sign in through the proxy first, then open My Stuff from the deal
 * page. listed() turns the visible rows into the seed titles they contain, and until() advances
 * the looper clock while waiting, so the app's delayed messages run.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fendavio.androidapp.model.MyDealsInfo;
import com.fendavio.androidapp.model.MyGiftsInfo;
import com.fendavio.androidapp.model.PurchaseDetails;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/** Job 10 (My Stuff), its filters, the server's "already used", and the parsing of purchases and gifts. */
public class MyStuffTest extends FendaVioTestCase {
	/** The seed's purchases: available, used, expired, and the gift. */
	static final String[] TITLES = { "Wood-Fired", "Kayak", "Pottery", "Climbing" };

	@Test
	public void aPurchaseShowsItsVoucherAndMapAndIsUsed() throws Exception {
		DealViewController deal = launchDeal();
		FendaVio app = (FendaVio) deal.getParent();
		click(deal, R.id.my_stuff);
		// Signed out, My Stuff starts the sign-in activity. The test signs in through the proxy
		// and hands back a result under CALL_FROM_MY_STUFF, as if the sign-in page had finished.
		Intent signIn = shadowOf((Activity) app).getNextStartedActivity();
		assertEquals(SignInUpActivity.class.getName(), signIn.getComponent().getClassName());
		signIn();
		shadowOf((Activity) app).receiveResult(signIn, SignInUpActivity.CALL_FROM_MY_STUFF, signIn);
		MyStuffActivity stuff = (MyStuffActivity) page(app, "mystuff");
		until(() -> listed(stuff).equals("Wood-Fired"));
		Activity details = details(stuff);
		assertNotNull(((ImageView) details.findViewById(R.id.bar_code_image)).getDrawable());
		// loadData's data is URL-encoded, so it is decoded before the text is searched.
		String howToUse = shadowOf((WebView) details.findViewById(R.id.txt_how_to_use)).getLastLoadData().data;
		assertTrue(howToUse, Uri.decode(howToUse).contains("Show the voucher to your server"));
		click(details, R.id.btn_map_stuff);
		MapView map = (MapView) startRecorded(details).findViewById(R.id.mapView);
		until(() -> !map.getOverlays().isEmpty());
		OverlayItem marker = ((MapItemizedOverlay) map.getOverlays().get(0)).getItem(0);
		assertEquals("2150 Valencia Street San Francisco CA 94110", marker.getSnippet());
		// Marker points are stored in microdegrees, so dividing by 1e6 gives degrees, checked to
		// within 1e-5.
		assertEquals(37.7578, marker.getPoint().getLatitudeE6() / 1e6, 1e-5);
		assertEquals(-122.4211, marker.getPoint().getLongitudeE6() / 1e6, 1e-5);
		// Marking the available purchase used moves it into the list that already showed Kayak.
		click(details, R.id.btn_mark_as_use);
		until(() -> listed(stuff).equals("Wood-Fired Kayak"));
		assertEquals("true", FendaVioProxy.getMyDeals()[0].used);
	}

	@Test
	public void filtersSplitAvailableUsedExpiredAllAndGifts() throws Exception {
		signIn();
		// Using an expired voucher keeps it under expired only.
		assertEquals(200, FendaVioProxy.useTheDeal("503").responseCode);
		MyStuffActivity stuff = openMyStuff();
		until(() -> listed(stuff).equals("Wood-Fired"));
		// Buttons and expected lists pair by index, ending on Available so the page finishes in
		// its starting filter.
		int[] buttons = { R.id.btn_used, R.id.btn_expired, R.id.btn_all, R.id.btn_my_gift, R.id.btn_available };
		String[] shown = { "Kayak", "Pottery", "Wood-Fired Kayak Pottery", "Climbing", "Wood-Fired" };
		for (int i = 0; i < buttons.length; i++) {
			// Copied into a local so the lambda captures a fixed value and not the loop index.
			String expected = shown[i];
			click(stuff, buttons[i]);
			until(() -> listed(stuff).equals(expected));
			if (buttons[i] == R.id.btn_my_gift)
				assertTrue(rows(stuff), rows(stuff).contains("To: Maya Lindqvist"));
		}
	}

	@Test
	public void aDealUsedMeanwhileIsRefusedAndRefreshMovesIt() throws Exception {
		signIn();
		MyStuffActivity stuff = openMyStuff();
		until(() -> listed(stuff).equals("Wood-Fired"));
		Activity details = details(stuff);
		// The details page's voucher, 501, is used directly on the server before the page's own
		// button is pressed.
		assertEquals(200, FendaVioProxy.useTheDeal("501").responseCode);
		click(details, R.id.btn_mark_as_use);
		// The refused use closes the details page.
		until(() -> stuff.getLocalActivityManager().getActivity("mystuffdtls") == null);
		// The list still shows the purchase until it is refreshed.
		assertEquals("Wood-Fired", listed(stuff));
		click(stuff, R.id.btn_refresh);
		until(() -> listed(stuff).isEmpty());
		click(stuff, R.id.btn_used);
		until(() -> listed(stuff).equals("Wood-Fired Kayak"));
	}

	@Test
	public void aDealEndingAtNoonPlainDatesAndDetailsWithPercentAndHashShow() throws Exception {
		signIn();
		MyStuffActivity stuff = openMyStuff();
		until(() -> listed(stuff).equals("Wood-Fired"));
		// Within the hour, at 12 o'clock in its zone; as a 12-hour clock's midnight it would be over.
		ZonedDateTime soon = ZonedDateTime.now(ZoneOffset.UTC).plusHours(1).withNano(0);
		String noon = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")
				.format(soon.withZoneSameInstant(ZoneOffset.ofHours(12 - soon.getHour())));
		// The listed purchase is edited in place; switching to Used and back to Available redraws
		// the rows from the edited object.
		MyDealsInfo first = stuff.getCurrentStuff();
		first.deal.dealExpires = noon;
		first.purchasedDate = "2026-12-15";
		first.deal.dealDetails = "<p>Save 50% on menu #2</p>";
		click(stuff, R.id.btn_used);
		click(stuff, R.id.btn_available);
		until(() -> listed(stuff).equals("Wood-Fired"));
		Activity details = details(stuff);
		// The expiry shows only the date part, the first ten characters of the noon-zone text.
		assertEquals(noon.substring(0, 10) + "|2026-12-15", text(details, R.id.expire_date) + "|" + text(details, R.id.redeem_date));
		assertEquals("<p>Save 50% on menu #2</p>", shown(details.findViewById(R.id.condition)));
	}

	@Test
	public void aDealOpenedFromAllIsTheOneMarkedUsed() throws Exception {
		signIn();
		// A completed order is answered with a 302 redirect, and the new purchase becomes the
		// fourth of getMyDeals().
		PurchaseDetails order = new PurchaseDetails();
		order.dealId = "101";
		order.quantity = "1";
		order.locationId = "1011";
		order.infoId = "11";
		assertEquals(302, FendaVioProxy.completeOrder(order).responseCode);
		MyStuffActivity stuff = openMyStuff();
		until(() -> listed(stuff).equals("Wood-Fired"));
		click(stuff, R.id.btn_all);
		until(() -> listed(stuff).equals("Wood-Fired Kayak Pottery"));
		// The new purchase is the fourth row of all, the second of available.
		MyDealsInfo bought = FendaVioProxy.getMyDeals()[3];
		// Rows have their position in the list as view id, so id 4 is the fourth row under All.
		stuff.findViewById(R.id.my_deals_table).findViewById(4).performClick();
		Activity details = page(stuff, "mystuffdtls");
		// Waiting for the new purchase's bar code shows that this row opened that purchase, not
		// the seed's.
		until(() -> text(details, R.id.txt_bar_code).equals(bought.bar_code_value));
		click(details, R.id.btn_mark_as_use);
		until(() -> listed(stuff).equals("Wood-Fired Kayak"));
		click(stuff, R.id.btn_available);
		until(() -> listed(stuff).equals("Wood-Fired"));
	}

	@Test
	public void purchasesAndGiftsParseAbsentNullAndMalformedKeys() throws Exception {
		// A gift built from an empty object leaves every field null.
		MyGiftsInfo absent = new MyGiftsInfo(new JSONObject());
		assertNull(absent.stuffId);
		assertNull(absent.used);
		assertNull(absent.deal);
		assertNull(absent.merchantLocation);
		assertNull(absent.giftTo);
		// A null "used" is text the filters can compare, and not "true".
		MyDealsInfo nulls = new MyDealsInfo(new JSONObject("{\"used\":null}"));
		assertNotNull(nulls.used);
		assertNotEquals("true", nulls.used);
		// A deal that is no object ends the purchase's parsing, but not the gift's own keys.
		MyGiftsInfo bad = new MyGiftsInfo(new JSONObject(
				"{\"id\":7,\"used\":\"false\",\"deal\":\"soon\",\"merchant_location\":{\"id\":\"1\"},\"gift_to\":\"Ana Silva\"}"));
		assertEquals("7|false|null|null|Ana Silva",
				bad.stuffId + "|" + bad.used + "|" + bad.deal + "|" + bad.merchantLocation + "|" + bad.giftTo);
		MyDealsInfo good = new MyDealsInfo(new JSONObject("{\"deal\":{\"subject\":\"Kayak\"},\"merchant_location\":{\"id\":\"1\"}}"));
		assertEquals("Kayak", good.deal.dealTitle);
		// The location is kept as its JSON text, not parsed.
		assertEquals("{\"id\":\"1\"}", good.merchantLocation);
	}

	/**
	 * The callers sign in first, so My Stuff opens directly instead of starting the sign-in
	 * activity.
	 */
	private MyStuffActivity openMyStuff() throws Exception {
		DealViewController deal = launchDeal();
		click(deal, R.id.my_stuff);
		return (MyStuffActivity) page((FendaVio) deal.getParent(), "mystuff");
	}

	/** Opens the first listed purchase (the seed's available one) and waits for its voucher. */
	private static Activity details(MyStuffActivity stuff) throws Exception {
		// Row id 1 is the first row, which is what the Available filter lists first.
		stuff.findViewById(R.id.my_deals_table).findViewById(1).performClick();
		Activity details = page(stuff, "mystuffdtls");
		// The seed's available purchase, voucher 501, shows this bar code.
		until(() -> text(details, R.id.txt_bar_code).equals("010100000501"));
		return details;
	}

	/** The visible rows' texts. */
	private static String rows(Activity stuff) {
		StringBuilder texts = new StringBuilder();
		// Deals and gifts are in separate tables, so both are read.
		FendaVioStart.visibleTexts(stuff.findViewById(R.id.my_deals_table), texts);
		FendaVioStart.visibleTexts(stuff.findViewById(R.id.my_gitfts_table), texts);
		return texts.toString();
	}

	/** Which of the seed's deals the visible rows show. */
	private static String listed(Activity stuff) {
		// Titles come out in TITLES order, space-joined and matched as substrings. Rows holding
		// Kayak and Wood-Fired give "Wood-Fired Kayak", and no match gives "".
		String rows = rows(stuff), listed = "";
		for (String title : TITLES)
			if (rows.contains(title))
				listed += " " + title;
		return listed.trim();
	}

	/** waitFor, letting the app's delayed messages come due. */
	private static void until(FendaVioStart.Condition condition) throws InterruptedException {
		waitFor(() -> {
			// Each round moves the looper clock on 100 ms before checking, so the app's delayed
			// messages come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.holds();
		});
	}
}
