/*
 * Plain holder of the values a purchase needs: deal, buyer, quantity, price and optional gift
 * details. Callers fill the public fields directly.
 */
package com.fendavio.androidapp.model;

public class PurchaseDetails {

	public String dealId;
	public String infoId;
	public String title;
	public String locationId;
	public int maxQuantity;

	public String firstName;
	public String lastName;
	public String emailAddress;

	public boolean isGift;
	public String howToSend;

	public String giftFistName;
	public String giftLastName;
	public String giftFrom;
	public String giftMessage;
	// howToSend values: EMAIL (0) or PRINT (1)
	public static int EMAIL = 0;
	public static int PRINT = 1;
	public String quantity;
	public String price;
	
	/**
	 * Kept as the text "false" or "true" rather than a boolean.
	 */
	public String useDealBucks = "false";

}
