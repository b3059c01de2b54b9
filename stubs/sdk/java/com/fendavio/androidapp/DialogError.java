// Stand-in for the Facebook SDK's DialogError (stubs/, see README.md).
package com.fendavio.androidapp;

/**
 * Stand-in for the Facebook SDK's DialogError: a dialog that could not be run.
 */
public class DialogError extends Exception {
	/**
	 * Only a message here; the SDK's DialogError also takes an error code and a failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
