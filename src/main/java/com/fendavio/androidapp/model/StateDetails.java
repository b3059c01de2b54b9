/*
 * Pairs a state's full name with its abbreviation; put overwrites both fields.
 */
package com.fendavio.androidapp.model;

public class StateDetails {

	public String stateFullName;
	public String stateAbbreviation;
	
	public void put(String key, String value) {
		this.stateFullName = key;
		this.stateAbbreviation = value;
	}
	
}
