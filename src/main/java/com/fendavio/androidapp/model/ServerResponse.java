/*
 * Pairs an integer response code with the response body text.
 */
package com.fendavio.androidapp.model;

public class ServerResponse {

	public int responseCode;
	public String responseString;
}
