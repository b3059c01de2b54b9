/*
 * Checks how the deal page renders its figures by editing the current deal in place and
 * re-rendering it. The test launches the app to a real deal, then for each table row writes five
 * DealInfo fields and invokes the private updateViewFromDeal through reflection, so no new fetch
 * happens. It then compares six widgets' texts, the ten-icon row and the reviews button's
 * visibility against that row. Last, it writes one end time in two zones and checks the
 * countdown's hours and minutes.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fendavio.androidapp.model.DealInfo;

import org.junit.Test;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

public class DealRulesTest extends FendaVioTestCase {

	/** The ten people icons, B for blue and G for grey. */
	static String icons(Activity deal) {
		int[] ids = { R.id.ImageView01, R.id.ImageView02, R.id.ImageView03, R.id.ImageView04, R.id.ImageView05,
				R.id.ImageView06, R.id.ImageView07, R.id.ImageView08, R.id.ImageView09, R.id.ImageView10 };
		StringBuilder icons = new StringBuilder();
		for (int id : ids) {
			// getCreatedFromResId gives the drawable resource the background was made from, so the
			// icon's colour is compared by resource and not by pixels. Any other resource shows as
			// '?', which makes the row mismatch instead of throwing.
			int res = shadowOf(deal.findViewById(id).getBackground()).getCreatedFromResId();
			icons.append(res == R.drawable.blue_man ? 'B' : res == R.drawable.grey_man ? 'G' : '?');
		}
		return icons.toString();
	}

	/** Figures the seed has none of, put into the page's deal and shown again. */
	@Test
	public void theDealPageWorksOutPricesSavingsAndPeople() throws Exception {
		DealViewController deal = launchDeal();
		// updateViewFromDeal is private, so it is looked up and made accessible once, then invoked
		// after every edit to redraw from the edited deal.
		Method show = DealViewController.class.getDeclaredMethod("updateViewFromDeal");
		show.setAccessible(true);
		// Blue icons in these rows are ten times bought over minimum, dropped to a whole number
		// and capped at ten: 1 of 3 gives 3, 19 of 20 gives 9, 31 of 20 gives 10. Savings round
		// 100 × (1 − price/value): 9.99 of 28.50 is 64.95, shown as 65%.
		String[][] cases = {
				// price, value, bought, minimum, reviews -> Buy, value, save, bought, icons, needed, reviews button
				{ "9.99", "28.50", "0", "3", "", "Buy | $9.99", "$28.50 value", "save 65%", "0 deals bought!",
						"GGGGGGGGGG", "3 more required to seize the deal", "hidden" },
				{ "10.00", "30.00", "1", "3", null, "Buy | $10", "$30 value", "save 67%", "1 deal bought!",
						"BBBGGGGGGG", "2 more required to seize the deal", "hidden" },
				{ "19.00", "20.00", "19", "20", "<p>Fun</p>", "Buy | $19", "$20 value", "save 5%", "19 deals bought!",
						"BBBBBBBBBG", "1 more required to seize the deal", "shown" },
				{ "5.50", "11.00", "20", "20", "<p>Fun</p>", "Buy | $5.5", "$11 value", "save 50%", "20 deals bought!",
						"BBBBBBBBBB", "The deal is seized Keep buying", "shown" },
				{ "7.00", "10.00", "31", "20", "", "Buy | $7", "$10 value", "save 30%", "31 deals bought!",
						"BBBBBBBBBB", "The deal is seized Keep buying", "hidden" } };
		for (String[] c : cases) {
			// Every row sets all five fields, so nothing carries over from the previous row into
			// the same deal object.
			DealInfo info = deal.getCurentDeal();
			info.dealPrice = c[0];
			info.dealRegularPrice = c[1];
			info.dealQuantityPurchased = c[2];
			info.dealMinimumQuantity = c[3];
			info.dealReview = c[4];
			show.invoke(deal);
			String[] shown = { text(deal, R.id.btn_buy), text(deal, R.id.dealPrice), text(deal, R.id.saved_value),
					text(deal, R.id.deal_purchased), icons(deal), text(deal, R.id.deal_type),
					deal.findViewById(R.id.reviews).isShown() ? "shown" : "hidden" };
			for (int i = 0; i < shown.length; i++)
				assertEquals(c[0] + " of " + c[1] + ", " + c[2] + " of " + c[3], c[5 + i], shown[i]);
		}
		// 2 hours 30 minutes and 30 seconds left, written in this zone and in one where the end is in the noon hour.
		Date end = new Date(System.currentTimeMillis() + 9030000);
		// The Z pattern writes the zone as a numeric offset such as +0900, so the same instant can
		// be written with any offset.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		// Picks the whole-hour offset, from −12 to +11, that puts the end's hour at 12. For a UTC
		// hour of 3 it gives floorMod(21, 24) − 12 = 9, and 3 + 9 = 12. For hour 20 it gives
		// floorMod(4, 24) − 12 = −8.
		int noonOffset = Math.floorMod(12 - end.toInstant().atZone(ZoneOffset.UTC).getHour() + 12, 24) - 12;
		for (TimeZone zone : new TimeZone[] { TimeZone.getDefault(), TimeZone.getTimeZone(ZoneOffset.ofHours(noonOffset)) }) {
			format.setTimeZone(zone);
			deal.getCurentDeal().dealEndTime = format.format(end);
			show.invoke(deal);
			// The format drops milliseconds and time passes before rendering, but the extra 30
			// seconds keep the remaining time above 2:30:00, so both readings stay stable.
			assertEquals(deal.getCurentDeal().dealEndTime, "2 hours", text(deal, R.id.timer_value));
			assertEquals("30 minutes", text(deal, R.id.min_value));
		}
	}
}
