/*
 * Extends purchased-deal parsing with four gift fields read from the same JSON object. The parent
 * constructor fills the deal fields first. Gift keys are then copied if present, with exceptions
 * printed and swallowed.
 */
package com.fendavio.androidapp.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGiftsInfo extends MyDealsInfo {

	private String FIELD_GIFT_TO = "gift_to";
	private String FIELD_GIFT_FROM = "gift_from";
	private String FIELD_GIFT_EMAIL = "gift_email";
	private String FIELD_GIFT_MESSAGE = "gift_message";
	public String giftTo;
	public String giftFrom;
	public String giftMEssage;
	public String giftEmailAddress;

	public MyGiftsInfo(JSONObject _myGiftsObject) {
		// The parent must finish first. This class's key fields are initialized only after super
		// returns, yet still before the try block reads them.
		super(_myGiftsObject);
		try {
			
			if (_myGiftsObject.has(FIELD_GIFT_EMAIL)) {
				giftEmailAddress = _myGiftsObject.getString(FIELD_GIFT_EMAIL);
			}
			if (_myGiftsObject.has(FIELD_GIFT_FROM)) {
				giftFrom = _myGiftsObject.getString(FIELD_GIFT_FROM);
			}
			if (_myGiftsObject.has(FIELD_GIFT_TO)) {
				giftTo = _myGiftsObject.getString(FIELD_GIFT_TO);
			}
			if (_myGiftsObject.has(FIELD_GIFT_MESSAGE)) {
				giftMEssage = _myGiftsObject.getString(FIELD_GIFT_MESSAGE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
