/*
 * Holds a market's numeric id, name and a tri-state launched flag. It is built either directly
 * from values or from a JSON object.
 */
package com.fendavio.androidapp.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Market {

	private static String MARKET_ID_FIELD = "id";
	private static String MARKET_NAME_FIELD = "name";
	private static String LAUNCHED_FIELD = "launched";
	public int marketId;
	public String marketName;
	/**
	 * -1 means the JSON had no "launched" key; 0 means false and 1 means true.
	 */
	public int launched = -1;

	public Market(int _id, String _marketName) {
		marketId = _id;
		marketName = _marketName;
	}
	
	public Market(JSONObject _jsonObject) throws JSONException {
		// The id is read as text and then parsed, so "12" and 12 both give 12. A non-numeric id
		// throws NumberFormatException.
		marketId = Integer.parseInt(_jsonObject.getString(MARKET_ID_FIELD));
		marketName = _jsonObject.getString(MARKET_NAME_FIELD);
		if(_jsonObject.has(LAUNCHED_FIELD)) {
			if(_jsonObject.getBoolean(LAUNCHED_FIELD) == false) {
				launched = 0;
			}else {
				launched = 1;
			}
		}
	}
	
	@Override
	public String toString() {
		return marketName;
	}

}
