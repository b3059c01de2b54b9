// Stand-in for the Facebook SDK's FacebookError (stubs/, see README.md).
package com.fendavio.androidapp;

/**
 * Stand-in for the Facebook SDK's FacebookError: an error answered by the service, with its code.
 */
public class FacebookError extends Exception {
	private final int errorCode;

	/**
	 * The SDK's constructor that takes a code also takes an error type between message and code.
	 */
	public FacebookError(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
