/*
 * Parses one merchant location JSON object into six public string fields. Keys that are absent
 * leave their fields null.
 */
package com.fendavio.androidapp.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantLocation {

	public String id, city, state, address, postalCode, phone;

	private static String FIELD_ID = "id";
	private static String FIELD_CITY = "city";
	private static String FIELD_STATE = "state";
	private static String FIELD_ADDRESS = "address";
	private static String FIELD_POSTAL_CODE = "postal_code";
	private static String FIELD_PHONE = "phone";

	/**
	 * Fields are read in the order city, state, address, postal code, phone, id. A JSONException
	 * stops parsing there and leaves the remaining fields null. It is printed and not rethrown.
	 */
	public MerchantLocation(JSONObject _merchantLocation) {
		try {
			if (_merchantLocation.has(FIELD_CITY)) {
				city = _merchantLocation.getString(FIELD_CITY);
			}
			if (_merchantLocation.has(FIELD_STATE)) {
				state = _merchantLocation.getString(FIELD_STATE);
			}
			if (_merchantLocation.has(FIELD_ADDRESS)) {
				address = _merchantLocation.getString(FIELD_ADDRESS);
			}
			if (_merchantLocation.has(FIELD_POSTAL_CODE)) {
				postalCode = _merchantLocation.getString(FIELD_POSTAL_CODE);
			}
			if (_merchantLocation.has(FIELD_PHONE)) {
				phone = _merchantLocation.getString(FIELD_PHONE);
			}
			if (_merchantLocation.has(FIELD_ID)) {
				id = _merchantLocation.getString(FIELD_ID);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves all six fields null, for callers that set them directly.
	 */
	public MerchantLocation() {
	}

}
