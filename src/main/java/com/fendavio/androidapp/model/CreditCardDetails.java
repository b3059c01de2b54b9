/*
 * Plain holder of card, card holder and billing address values, all kept as strings with no
 * parsing or checks. Callers set and read the public fields directly.
 */
package com.fendavio.androidapp.model;

public class CreditCardDetails {
	
	public String billingCardType;
	public String billingCardNumber;
	public String billingExpYear;
	public String billingExpMonth;
	public String billingSecurity;
	public String cardHolderFirstName;
	public String cardHolderLastName;
	public String cardHoldersName;
	public String billingState;
	public String billingAddress;
	public String billingZip;
	public String deafaultCard;
	public String billingCity;
	
	public String billingStateAbbreviation;
	
}
