// Stand-in for the Facebook SDK's Util (stubs/, see README.md).
package com.fendavio.androidapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Util: reads the service's JSON answers.
 */
public final class Util {
	/**
	 * The answer as a JSONObject; an error answer ("error_code", "error_msg") is thrown.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// A bare "true" or "false" throws JSONException here; the SDK reads "true" as {value:
		// true} and throws FacebookError for "false".
		JSONObject json = new JSONObject(response);
		if (json.has("error_code")) {
			throw new FacebookError(json.getString("error_msg"), json.getInt("error_code"));
		}
		return json;
	}
}
