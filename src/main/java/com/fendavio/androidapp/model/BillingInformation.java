/*
 * Turns one JSON object into a flat record of billing fields. The constructor copies each key only
 * when it is present. A key that is absent leaves its String field null and isDefault false. Any
 * exception during parsing is printed and swallowed, so the caller always gets an object, possibly
 * only partly filled.
 */
package com.fendavio.androidapp.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingInformation {

	public String id;
	public String billingCity;
	public String billingState;
	public boolean isDefault;
	public String maskedCreditCardNumber;
	public String billingAddress;
	public String billingPostalCode;

	private static String FIELD_IS_DEFAULT = "is_default";
	private static String FIELD_BILLING_CITY = "billing_city";
	private static String FIELD_BILLING_STATE = "billing_state";
	private static String FIELD_MASKED_CREDIT_CARD_NUMBER = "masked_credit_card";
	private static String FIELD_BILLING_ID = "id";
	private static String FIELD_BIILING_ADDRESS = "billing_address";
	private static String FIELD_BILLING_POSTAL_CODE = "billing_postal_code";

	/**
	 * Fields are read in a fixed order: id, city, state, default flag, masked card, address,
	 * postal code. If a read throws, the fields after it keep their initial values.
	 */
	public BillingInformation(JSONObject _billingInfo) {
		try {
			if (_billingInfo.has(FIELD_BILLING_ID)) {
				id = _billingInfo.getString(FIELD_BILLING_ID);
			}
			if (_billingInfo.has(FIELD_BILLING_CITY)) {
				billingCity = _billingInfo.getString(FIELD_BILLING_CITY);
			}
			if (_billingInfo.has(FIELD_BILLING_STATE)) {
				billingState = _billingInfo.getString(FIELD_BILLING_STATE);
			}
			
			// The value is read as text and compared ignoring case, so "TRUE" or "true" gives
			// true. Any other present value, such as "false" or "1", gives false.
			if (_billingInfo.has(FIELD_IS_DEFAULT)) {
				String value = _billingInfo.getString(FIELD_IS_DEFAULT);
				if(value.equalsIgnoreCase("true")) {
					isDefault = true;
				}else {
					isDefault = false;
				}
			}
			if (_billingInfo.has(FIELD_MASKED_CREDIT_CARD_NUMBER)) {
				maskedCreditCardNumber = _billingInfo.getString(FIELD_MASKED_CREDIT_CARD_NUMBER);
			}
			if (_billingInfo.has(FIELD_BIILING_ADDRESS)) {
				billingAddress = _billingInfo.getString(FIELD_BIILING_ADDRESS);
			}
			if (_billingInfo.has(FIELD_BILLING_POSTAL_CODE)) {
				billingPostalCode = _billingInfo.getString(FIELD_BILLING_POSTAL_CODE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e2) {
			e2.printStackTrace();
		}
	}
}
