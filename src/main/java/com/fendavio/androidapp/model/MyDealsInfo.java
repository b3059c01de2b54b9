/*
 * Parses one purchased-deal JSON object into public fields, building a nested DealInfo when a
 * "deal" object is present. Each key is copied only if present. Any exception is printed and stops
 * parsing, leaving later fields null.
 */
package com.fendavio.androidapp.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDealsInfo {

	public String bar_code_value;
	public String purchasedDate;
	/**
	 * Not set by the constructor; it stays false unless a caller assigns it.
	 */
	public boolean isDealExpire;
	public String stuffId;
	public String merchantLocationId;
	public String used;
	public String merchantLocation;
	public String purchaseDealDetails;
	public DealInfo deal;
	public String howToUse;

	private String FIELD_BAR_CODE_VALUE = "bar_code_value";
	private String FIELD_WHEN_PURCHASED = "when_purchased_in_ISO";
	private String FIELD_MERCHANT_LOCATION_ID = "merchant_location_id";
	private String FIELD_MERCHANT_LOCATION = "merchant_location";
	private String FIELD_DEAL_DETAILS = "formattedDealDetails";
	private String FIELD_USED = "used";
	private String FIELD_HOW_TO_USE = "how_to_use";
	private String ID = "id";

	private String FIELD_DEAL_OBJECT = "deal";
	/**
	 * The "deal" object is parsed before "merchant_location". If DealInfo throws, merchantLocation
	 * stays null even when its key exists.
	 */
	public MyDealsInfo(JSONObject _myStuffObject) {

		try {
			if (_myStuffObject.has(FIELD_BAR_CODE_VALUE)) {
				bar_code_value = _myStuffObject.getString(FIELD_BAR_CODE_VALUE);
			}
			if (_myStuffObject.has(FIELD_WHEN_PURCHASED)) {
				purchasedDate = _myStuffObject.getString(FIELD_WHEN_PURCHASED);

				Log.d("LOGS" , " when_purchased "+purchasedDate);
			}
			if (_myStuffObject.has(FIELD_DEAL_DETAILS)) {
				purchaseDealDetails = _myStuffObject.getString(FIELD_DEAL_DETAILS);
			}
			if (_myStuffObject.has(ID)) {
				stuffId = _myStuffObject.getString(ID);
			}
			if (_myStuffObject.has(FIELD_MERCHANT_LOCATION_ID)) {
				 merchantLocationId= _myStuffObject.getString(FIELD_MERCHANT_LOCATION_ID);
			}
			if (_myStuffObject.has(FIELD_USED)) {
				 used = _myStuffObject.getString(FIELD_USED);
			}
			if (_myStuffObject.has(FIELD_HOW_TO_USE)) {
				 howToUse = _myStuffObject.getString(FIELD_HOW_TO_USE);
			}
			if (_myStuffObject.has(FIELD_DEAL_OBJECT)) {
				JSONObject dealObjjObject = _myStuffObject.getJSONObject(FIELD_DEAL_OBJECT);
				deal = new DealInfo(dealObjjObject);
			}
			if (_myStuffObject.has(FIELD_MERCHANT_LOCATION)) {
				merchantLocation = _myStuffObject.getString(FIELD_MERCHANT_LOCATION);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
