/*
 * Stores and reads back one market's id and name in a private preferences file, so the same market
 * can be found again on a later run.
 */
package com.fendavio.androidapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendavio.androidapp.model.Market;

/**
 * The market the user last got a deal for, kept in SharedPreferences.
 */
public class UserPreferrences {

	private static final String PREFS_NAME = "FendaVio";
	private static final String MARKET_ID = "market_id";
	private static final String MARKET_NAME = "market_name";

	/**
	 * The stored market, or a market with id -1 and an empty name when none is stored.
	 */
	public static Market getPreferredMarket(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// An id of -1 tells callers that nothing was stored yet.
		return new Market(prefs.getInt(MARKET_ID, -1), prefs.getString(MARKET_NAME, ""));
	}

	public static void setPreferredMarket(Context context, Market market) {
		// commit writes synchronously, so a getPreferredMarket right after reads the new values,
		// as ChangeCityTest relies on.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(MARKET_ID, market.marketId).putString(MARKET_NAME, market.marketName).commit();
	}
}
