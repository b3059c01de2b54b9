// Stand-in for the Flurry analytics SDK's FlurryAgent (stubs/, see README.md).
package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK's FlurryAgent. Nothing is sent anywhere; it only counts the
 * sessions that are open.
 */
public class FlurryAgent {
	private static int openSessions;

	/**
	 * Opens a session for the screen in context, under the app's analytics key.
	 */
	public static synchronized void onStartSession(Context context, String apiKey) {
		// Context and apiKey are ignored here.
		openSessions++;
	}

	/**
	 * Closes a session opened by onStartSession.
	 */
	public static synchronized void onEndSession(Context context) {
		openSessions--;
	}
}
