package com.fendavio.androidapp;

/**
 * Stand-in for the Facebook SDK's DialogError: a dialog that could not be run.
 */
public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
