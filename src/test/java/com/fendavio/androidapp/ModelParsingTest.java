/*
 * Checks how the model classes read server JSON, building each one straight from a JSONObject with
 * no server involved. DealInfo leaves missing keys null, reads numbers as text, takes the market's
 * time zone when there is one and keeps the raw location array text. MerchantLocation reads only
 * the keys present. Market's constructor throws NumberFormatException or JSONException on bad or
 * missing keys, which the test expects.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fendavio.androidapp.model.DealInfo;
import com.fendavio.androidapp.model.Market;
import com.fendavio.androidapp.model.MerchantLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

	@Test
	public void aDealReadsWhatItIsGivenAndLeavesTheRestNull() throws Exception {
		// Every field read from JSON stays null when its key is absent, including the location
		// array.
		DealInfo empty = new DealInfo(new JSONObject("{}"));
		for (String field : new String[] { empty.dealId, empty.dealTitle, empty.dealPrice, empty.dealRegularPrice,
				empty.dealEndTime, empty.dealMinimumQuantity, empty.dealQuantityPurchased, empty.dealReview,
				empty.dealTimeZone, empty.dealMerchantLocation })
			assertNull(field);
		assertNull(empty.dealMechantLocations);

		// Numbers sent as numbers read as their text; the market's time zone wins over the deal's own.
		DealInfo deal = new DealInfo(new JSONObject("{\"id\": 101, \"minimum_quantity\": 10, \"quantity_purchased\": 0,"
				+ " \"time_zone\": \"America/Denver\", \"market\": {\"time_zone\": \"America/Los_Angeles\"}}"));
		assertEquals("101", deal.dealId);
		assertEquals("10", deal.dealMinimumQuantity);
		assertEquals("0", deal.dealQuantityPurchased);
		assertEquals("America/Los_Angeles", deal.dealTimeZone);

		// A market that is null, not an object or without a time zone leaves the deal's own.
		for (String market : new String[] { "null", "\"Denver\"", "{}" })
			assertEquals(market, "America/Denver", new DealInfo(new JSONObject(
					"{\"time_zone\": \"America/Denver\", \"market\": " + market + "}")).dealTimeZone);
	}

	@Test
	public void aDealsLocationsStopAtTheFirstOneThatIsNotAnObject() throws Exception {
		// The second element is the string "closed", so the third is left null even though it is
		// an object.
		String locations = "[{\"id\": 1021, \"city\": \"Denver\", \"postal_code\": 80202}, \"closed\","
				+ " {\"id\": \"1023\", \"city\": \"Lakewood\"}]";
		DealInfo deal = new DealInfo(new JSONObject("{\"merchant_locations\": " + locations + "}"));
		// The array keeps the JSON array's length, with nulls for entries not parsed.
		assertEquals(3, deal.dealMechantLocations.length);
		assertEquals("1021", deal.dealMechantLocations[0].id);
		assertEquals("80202", deal.dealMechantLocations[0].postalCode);
		assertNull(deal.dealMechantLocations[1]);
		assertNull(deal.dealMechantLocations[2]);
		// The map still gets the whole list as sent.
		assertEquals(new JSONArray(locations).toString(), deal.dealMerchantLocation);

		assertEquals(0, new DealInfo(new JSONObject("{\"merchant_locations\": []}")).dealMechantLocations.length);
		// A location value that is null, a string or an object leaves both the parsed array and
		// the raw text null.
		for (String none : new String[] { "null", "\"none\"", "{}" }) {
			DealInfo without = new DealInfo(new JSONObject("{\"merchant_locations\": " + none + "}"));
			assertNull(none, without.dealMechantLocations);
			assertNull(none, without.dealMerchantLocation);
		}

		MerchantLocation bare = new MerchantLocation(new JSONObject("{\"address\": \"1440 Blake Street\"}"));
		assertEquals("1440 Blake Street", bare.address);
		for (String field : new String[] { bare.id, bare.city, bare.state, bare.postalCode, bare.phone })
			assertNull(field);
	}

	@Test
	public void aMarketNeedsAnIntegerIdAndAName() throws Exception {
		// Without "launched", the market reads −1. The id "2" is a string and is still read as an
		// integer.
		assertEquals(-1, new Market(new JSONObject("{\"id\": \"2\", \"name\": \"Denver\"}")).launched);
		Market boise = new Market(new JSONObject("{\"id\": 3, \"name\": \"Boise\", \"launched\": false}"));
		assertEquals(3, boise.marketId);
		assertEquals("Boise", boise.marketName);
		assertEquals(0, boise.launched);
		// The text "true" reads as 1, just as a JSON boolean would.
		assertEquals(1, new Market(new JSONObject("{\"id\": \"1\", \"name\": \"SF\", \"launched\": \"true\"}")).launched);
		// An id that is not text or a number of whole value is expected to throw
		// NumberFormatException.
		for (String bad : new String[] { "{\"id\": \"x\", \"name\": \"Boise\"}", "{\"id\": null, \"name\": \"Boise\"}",
				"{\"id\": 2.5, \"name\": \"Boise\"}" })
			try {
				new Market(new JSONObject(bad));
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		// A missing id or name, or a launched value that is neither a boolean nor its text, is
		// expected to throw JSONException.
		for (String bad : new String[] { "{\"name\": \"Boise\"}", "{\"id\": \"3\"}",
				"{\"id\": \"3\", \"name\": \"Boise\", \"launched\": \"soon\"}" })
			try {
				new Market(new JSONObject(bad));
				fail(bad);
			} catch (JSONException expected) {
			}
	}
}
