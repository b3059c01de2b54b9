/*
 * Shared constants and static state used across the app. These include request and result codes
 * for list pickers and sign-in flows, intent extra keys, policy page ids, third-party keys, and
 * the log tag. The non-final fields are plain static variables that any class can reassign at
 * runtime, so they act as app-wide shared state rather than fixed values.
 */
package com.fendavio.androidapp;

public class CommonConstants {

	/**
	 * These picker codes are passed to CustomAlertDialog.setData, and the dialog returns the same
	 * code as its result code. Receivers such as CrediCardInfoActivity.onActivityResult therefore
	 * switch on resultCode to tell which list a choice came from.
	 */
	public static final int RESULT_FROM_MARKET_LIST = 1000;
	public static final int RESULT_FROM_LOCATION_LIST = 1001;
	public static final int RESULT_FROM_PURCHASE_CREDIT_CARD_LIST = 1002;
	public static final int RESULT_FROM_GIFT_CREDIT_CARD_LIST = 1003;
	public static final int RESULT_FROM_STATE_LIST = 1004;
	public static final int RESULT_FROM_MONTH_LIST = 1005;
	public static final int RESULT_FROM_YEAR_LIST = 1006;
	public static final int RESULT_FROM_TYPE_OF_CREDIT_CARD_LIST = 1007;

	public static final int RESULT_FROM_COMPLTETE_PURCHASE = 2004;
	public static final int RESULT_FROM_COMPLTETE_GIFT = 2005;
	public static final int SHOW_SIGN_IN_PAGE_FOR_DEAL = 2001;
	public static final int SHOW_SIGN_IN_PAGE_FOR_MY_STUFF = 2002;
	public static final int SHOW_SIGN_IN_PAGE_FOR_MY_ACCOUNT = 2003;

	/**
	 * Same value as Android's Activity.RESULT_CANCELED.
	 */
	public static final int RESULT_CANCEL = 0;

	public static final String MARKET_ID_INTENT_KEY = "market_id";
	public static final String MARKET_NAME_INTENT_KEY = "market_name";
	public static final int PRIVACY_POLICY = 1;
	public static final int TERMS_OF_USE = 2;

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Not final: readable and writable from anywhere.
	 */
	public static String LOG_TAG = "FendaVio";
	public static String FAQ_TEXT;
	public static String TERMS_OF_USE_TEXT;
	public static String PRIVACY_POLICY_TEXT;
	public static String SUPPORT_TEXT;
	public static String tweet_text;
	public static final long updateTimeConstant = 1080000;
	public static long lastUpdatedTime = 0;

	public static int DIALOG_FROM_SIGN_IN_UP = 2000;
	public static int DIALOG_FROM_PURCHASE = 2001;
	public static int DIALOG_FROM_GIFT = 2002;

	public static final String PERMISSIONS[] = { "publish_stream","read_stream","offline_access" };

	public static String FLURRY_KEY = "YOUR_FLURRY_KEY";

}
