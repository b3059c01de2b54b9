/*
 * Builds a deal record from a JSON object of deal fields. The constructor copies each known key
 * only if present and then lets a nested "market" object override the time zone. It then parses
 * the "merchant_locations" array into MerchantLocation objects while also keeping its raw JSON
 * text. Merchant name and website are not read from JSON here; callers supply them afterwards
 * through setMerchantDetails.
 */
package com.fendavio.androidapp.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealInfo {

	/**
	 * Keys of the deal JSON object; each constant names the field it fills below.
	 */
	private static String DEAL_ID = "id";
	private static String DEAL_EXPIRES = "expiresTime";
	private static String DEAL_CACHED_SLUG = "cached_slug";
	private static String DEAL_SALES_PERSON_ID = "sales_person_id";
	private static String DEAL_DETAILS_FIELD = "details";
	private static String DEAL_HIGHLIGHT_FIELD = "highlights";
	private static String DEAL_COMPANY_FIELD = "company";
	private static String DEAL_DESCRIPTION_FIELD = "information";
	private static String DEAL_TITLE_FIELD = "subject";
	private static String DEAL_REGULAR_PRICE_FIELD = "regular_price";
	private static String DEAL_PRICE_FIELD = "discount_price";
	private static String DEAL_IMAGE_FIELD = "image_url";
	private static String DEAL_END_TIME_FIELD = "end_time";
	private static String DEAL_REVIEWS_FIELD = "reviews";
	private static String DEAL_MINIMUM_QUANTITY_FIELD = "minimum_quantity";
	private static String DEAL_QUANTITY_PURCHASED_FIELD = "quantity_purchased";
	private static String DEAL_MAX_QUANTITY_PER_PERSON = "maximum_quantity_per_person";
	public String dealEndTime;
	public String dealImageURL;
	public String dealPrice;
	public String dealMinimumQuantity;
	public String dealQuantityPurchased;
	public String dealRegularPrice;
	public String dealTitle;
	public String dealDetails;
	public String dealLongDescription;
	public String dealHighlight;
	public String dealTimeZone;
	public String dealCompany;
	public String dealId;
	public String dealExpires;
	public String dealCachedSlug;
	public String dealSalesPersonId;
	public String dealMaxQuantityPerPerson;
	/**
	 * Stays null when the JSON has no "reviews" key, so readers must check for null.
	 */
	public String dealReview = null;
	public String dealMerchantName;
	public String dealMerchantWebSite;
	public String dealURL;
	public String dealHowToUse;
	
	/**
	 * Instance fields rather than static ones; they are still set before the constructor body
	 * runs.
	 */
	private String FIELD_HOW_TO_USE = "how_to_use";
	private String TIME_ZONE = "time_zone";
	
	public MerchantLocation[] dealMechantLocations;
	public String dealMerchantLocation;
	
	/**
	 * Leaves every field null, for callers that fill the public fields themselves.
	 */
	public DealInfo() {

	}

	/**
	 * Scalar fields are copied first, with JSONException passed to the caller, unlike the location
	 * block, whose errors are swallowed. A key that is absent leaves its field null.
	 */
	public DealInfo(JSONObject _dealJSON) throws JSONException {

		if (_dealJSON.has(DEAL_PRICE_FIELD)) {
			dealPrice = _dealJSON.getString(DEAL_PRICE_FIELD);
		}

		// This top-level time zone is only a fallback: getTimeZone runs later and replaces it when
		// the "market" object carries its own "time_zone".
		if (_dealJSON.has(TIME_ZONE)) {
			dealTimeZone = _dealJSON.getString(TIME_ZONE);
		}
		if (_dealJSON.has(DEAL_IMAGE_FIELD)) {
			dealImageURL = _dealJSON.getString(DEAL_IMAGE_FIELD);
		}
		if (_dealJSON.has(DEAL_TITLE_FIELD)) {
			dealTitle = _dealJSON.getString(DEAL_TITLE_FIELD);
		}
		if (_dealJSON.has(DEAL_DESCRIPTION_FIELD)) {
			dealLongDescription = _dealJSON.getString(DEAL_DESCRIPTION_FIELD);
		}

		if (_dealJSON.has(DEAL_HIGHLIGHT_FIELD)) {
			dealHighlight = _dealJSON.getString(DEAL_HIGHLIGHT_FIELD);
		}
		if (_dealJSON.has(DEAL_DETAILS_FIELD)) {
			dealDetails = _dealJSON.getString(DEAL_DETAILS_FIELD);
		}
		if (_dealJSON.has(DEAL_REGULAR_PRICE_FIELD)) {
			dealRegularPrice = _dealJSON.getString(DEAL_REGULAR_PRICE_FIELD);
		}
		if (_dealJSON.has(DEAL_END_TIME_FIELD)) {
			dealEndTime = _dealJSON.getString(DEAL_END_TIME_FIELD);
		}
		if (_dealJSON.has(DEAL_MINIMUM_QUANTITY_FIELD)) {
			dealMinimumQuantity = _dealJSON.getString(DEAL_MINIMUM_QUANTITY_FIELD);
		}

		if (_dealJSON.has(DEAL_QUANTITY_PURCHASED_FIELD)) {
			dealQuantityPurchased = _dealJSON.getString(DEAL_QUANTITY_PURCHASED_FIELD);
		}
		if (_dealJSON.has(DEAL_COMPANY_FIELD)) {
			dealCompany = _dealJSON.getString(DEAL_COMPANY_FIELD);
		}
		if (_dealJSON.has(DEAL_REVIEWS_FIELD)) {
			dealReview = _dealJSON.getString(DEAL_REVIEWS_FIELD);
		}
		if (_dealJSON.has(DEAL_CACHED_SLUG)) {
			dealCachedSlug = _dealJSON.getString(DEAL_CACHED_SLUG);
		}
		if (_dealJSON.has(DEAL_EXPIRES)) {
			dealExpires = _dealJSON.getString(DEAL_EXPIRES);
			Log.d("LOGS1" , " deal expires date "+dealExpires);
		}
		if (_dealJSON.has(DEAL_SALES_PERSON_ID)) {
			dealSalesPersonId = _dealJSON.getString(DEAL_SALES_PERSON_ID);
		}
		if (_dealJSON.has(DEAL_ID)) {
			dealId = _dealJSON.getString(DEAL_ID);
		}
		if (_dealJSON.has(DEAL_MAX_QUANTITY_PER_PERSON)) {
			dealMaxQuantityPerPerson = _dealJSON.getString(DEAL_MAX_QUANTITY_PER_PERSON);
		}
		if (_dealJSON.has(FIELD_HOW_TO_USE)) {
			dealHowToUse = _dealJSON.getString(FIELD_HOW_TO_USE);
		}
		// Must stay after the top-level time_zone read. For example, top-level "A" and market "B"
		// give dealTimeZone "B".
		getTimeZone(_dealJSON);
		try {
			// Stays null when the key is absent, so both location fields then stay null.
			JSONArray dealLocations = null;
			if (_dealJSON.has("merchant_locations")) {
				dealLocations = _dealJSON.getJSONArray("merchant_locations");
			}
			if (dealLocations != null) {
				int length = dealLocations.length();
				// The array is sized before any element is parsed. If element i throws, slots i
				// and later stay null while the raw string is already stored.
				dealMechantLocations = new MerchantLocation[length];
				// Keeps the whole array as JSON text next to the parsed objects.
				dealMerchantLocation = dealLocations.toString();
				for (int i = 0; i < length; i++) {
					JSONObject jobj = dealLocations.getJSONObject(i);
					dealMechantLocations[i] = new MerchantLocation(jobj);
				}
			}
		}catch (Exception e) {

		}
	}

	/**
	 * Reads "market" as a nested object. If "market" is not an object, the JSONException is
	 * printed and dealTimeZone keeps its earlier value.
	 */
	private void getTimeZone(JSONObject _dealJSON) {
		try {
			if (_dealJSON.has("market")) {
				JSONObject market = _dealJSON.getJSONObject("market");
				if (market.has(TIME_ZONE)) {
					dealTimeZone = market.getString(TIME_ZONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only way the merchant name and website are set; both are replaced, even by null.
	 */
	public void setMerchantDetails(String mName, String mWebSite) {
		dealMerchantName = mName;
		dealMerchantWebSite = mWebSite;
	}

}
