/*
 * Holds a user's account profile, parsed from an account JSON object plus a separately supplied
 * password. It also holds an array of BillingInformation built from the nested billing entries.
 * updateBillingInformation replaces only that array from a differently shaped response.
 * updateDetails copies profile fields from another instance.
 */
package com.fendavio.androidapp.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountDetails {

	public String loginName;
	public String firstName;
	public String lastName;
	public String emailAddress;
	public String password;
	public String zipCode;
	public String city;
	
	public BillingInformation[] billingInfo;
	/**
	 * Keeps "0.0" when the JSON lacks "bucks" or holds null for it.
	 */
	public String dealBuckBalance = "0.0";
	public String refferalId = "";
	public String id;

	private static String FIELD_ZIP_CODE = "zip_code";
	private static String FIELD_LAST_NAME = "last_name";
	private static String FIELD_FIRST_NAME = "first_name";
	private static String FIELD_EMAIL_ADDRESS = "email";
	private static String FIELD_LOGIN_NAME = "login";
	private static String FIELD_DEAL_BUCKS_BALANCE = "bucks";
	private static String FIELD_BILLING_INFORMATION = "billing_informations";
	private static String FIELD_REFFERAL_ID = "referral_id";
	private static String FIELD_ID = "id";

	/**
	 * All profile strings start empty rather than null; id and billingInfo stay null.
	 */
	public MyAccountDetails() {
		this.loginName = "";
		this.firstName = "";
		this.lastName = "";
		this.emailAddress = "";
		this.password = "";
		this.zipCode = "";
		this.emailAddress = "";
		this.refferalId = "";
		this.city = "";
	}

	/**
	 * Fields are reset to "" first, so an absent or JSON-null key leaves "" rather than null.
	 * Email and id are read without the null check that the other keys use.
	 */
	public MyAccountDetails(JSONObject _myAccountDtls, String pwd) {
		this.loginName = "";
		this.firstName = "";
		this.lastName = "";
		this.emailAddress = "";
		this.password = "";
		this.zipCode = "";
		this.emailAddress = "";
		this.refferalId = "";
		this.city = "";
		try {

			if (_myAccountDtls.has(FIELD_FIRST_NAME) && !_myAccountDtls.isNull(FIELD_FIRST_NAME)) {
				firstName = _myAccountDtls.getString(FIELD_FIRST_NAME);
			}
			if (_myAccountDtls.has(FIELD_LAST_NAME) && !_myAccountDtls.isNull(FIELD_LAST_NAME)) {
				lastName = _myAccountDtls.getString(FIELD_LAST_NAME);
			}
			if (_myAccountDtls.has(FIELD_ZIP_CODE) && !_myAccountDtls.isNull(FIELD_ZIP_CODE)) {
				zipCode = _myAccountDtls.getString(FIELD_ZIP_CODE);
			}
			if (_myAccountDtls.has(FIELD_EMAIL_ADDRESS)) {
				emailAddress = _myAccountDtls.getString(FIELD_EMAIL_ADDRESS);
			}
			if (_myAccountDtls.has(FIELD_LOGIN_NAME) && !_myAccountDtls.isNull(FIELD_LOGIN_NAME)) {
				loginName = _myAccountDtls.getString(FIELD_LOGIN_NAME);
			}
			// A present, non-null value replaces the "0.0" default as given, without numeric
			// checks.
			if (_myAccountDtls.has(FIELD_DEAL_BUCKS_BALANCE) && !_myAccountDtls.isNull(FIELD_DEAL_BUCKS_BALANCE)) {
				
				dealBuckBalance = _myAccountDtls.getString(FIELD_DEAL_BUCKS_BALANCE);
			}
			if (_myAccountDtls.has(FIELD_REFFERAL_ID) && !_myAccountDtls.isNull(FIELD_REFFERAL_ID)) {
				
				refferalId = _myAccountDtls.getString(FIELD_REFFERAL_ID);
			}
			if (_myAccountDtls.has(FIELD_ID)) {
				id = _myAccountDtls.getString(FIELD_ID);
			}

			if (_myAccountDtls.has(FIELD_BILLING_INFORMATION)) {
				JSONArray array = _myAccountDtls.getJSONArray(FIELD_BILLING_INFORMATION);
				// An empty billing array leaves billingInfo null, not a zero-length array.
				if (array != null && array.length() > 0) {
					this.billingInfo = new BillingInformation[array.length()];
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						// Each element is passed to BillingInformation as is; there is no
						// "billing_information" wrapper here, unlike in updateBillingInformation.
						billingInfo[i] = new BillingInformation(obj);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the try block, so the password is stored even when parsing failed partway.
		this.password = pwd;
	}

	/**
	 * Each element must wrap its data in a "billing_information" object. For example, two such
	 * elements give a new array of length 2 and return true. A null or empty array returns false
	 * and keeps the old billingInfo. On a JSONException it returns false, but the old array is
	 * already replaced and later slots stay null.
	 */
	public boolean updateBillingInformation(JSONArray array) {
		boolean isUpdate = false;
		try {
			if (array != null && array.length() > 0) {
				Log.i("LOGS", " updateBillingInformation array " + array.toString());
				this.billingInfo = new BillingInformation[array.length()];
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					JSONObject obj1 = obj.getJSONObject("billing_information");
					Log.i("LOGS", " updateBillingInformation object " + obj.toString());
					billingInfo[i] = new BillingInformation(obj1);
					isUpdate= true;
				}
			}
		} catch (JSONException e) {
			isUpdate = false;
			e.printStackTrace();
		}
		return isUpdate;
	}
	/**
	 * Copies seven profile fields from dtls; id, refferalId, city and billingInfo keep their own
	 * values. It always returns true.
	 */
	public boolean updateDetails(MyAccountDetails dtls) {
		dealBuckBalance = dtls.dealBuckBalance;
		loginName = dtls.loginName;
		firstName = dtls.firstName;
		lastName = dtls.lastName;
		emailAddress = dtls.emailAddress;
		password = dtls.password;
		zipCode = dtls.zipCode;
		return true;
	}
}
