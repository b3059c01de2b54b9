/*
 * Checks how MyAccountDetails and BillingInformation read account JSON: absent, null and wrongly
 * typed keys keep their defaults, present ones are copied, and only a true value marks a card as
 * the default. The JSON uses single quotes, which org.json accepts.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fendavio.androidapp.model.BillingInformation;
import com.fendavio.androidapp.model.MyAccountDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountModelTest {

	@Test
	public void accountDetailsKeepTheirDefaultsForAbsentNullAndMalformedKeys() throws Exception {
		// Three answers: an empty object, every key null with an empty card list, and a number
		// plus a string where the card array belongs.
		String[] answers = { "{}",
				"{'login':null,'first_name':null,'last_name':null,'zip_code':null,'bucks':null,'billing_informations':[]}",
				"{'bucks':30,'first_name':'Jordan','billing_informations':'none'}" };
		// Each line joins seven fields with |: empty segments are empty strings, the balance reads
		// 0.0 by default and 30 when given, and billingInfo stays null for an empty or a non-array
		// card list.
		String[] expected = { "||||0.0|null|pw", "||||0.0|null|pw", "|Jordan|||30|null|pw" };
		for (int i = 0; i < answers.length; i++) {
			MyAccountDetails account = new MyAccountDetails(new JSONObject(answers[i]), "pw");
			// The JSON text is the failure message, so a failing case names itself.
			assertEquals(answers[i], expected[i], account.loginName + "|" + account.firstName + "|" + account.lastName + "|"
					+ account.zipCode + "|" + account.dealBuckBalance + "|" + account.billingInfo + "|" + account.password);
		}
		MyAccountDetails account = new MyAccountDetails(new JSONObject("{'email':'j@example.com','id':1,'referral_id':'FV1001',"
				+ "'billing_informations':[{'id':11,'billing_city':'San Francisco','masked_credit_card':'XXXX-XXXX-XXXX-1111'}]}"), "pw");
		assertEquals("j@example.com|1|FV1001", account.emailAddress + "|" + account.id + "|" + account.refferalId);
		BillingInformation card = account.billingInfo[0];
		assertEquals("11|San Francisco|XXXX-XXXX-XXXX-1111", card.id + "|" + card.billingCity + "|" + card.maskedCreditCardNumber);
		// A card key missing from the JSON stays null, and isDefault stays false.
		assertNull(card.billingState);
		assertEquals(false, card.isDefault);
	}

	@Test
	public void aCardIsTheDefaultOnlyForTrue() throws Exception {
		String[] values = { "true", "'TRUE'", "'false'", "'yes'", "1", "null" };
		// A boolean true and the string TRUE give true; 'false', 'yes', 1 and null do not.
		boolean[] expected = { true, true, false, false, false, false };
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], expected[i],
					new BillingInformation(new JSONObject("{'is_default':" + values[i] + "}")).isDefault);
	}
}
