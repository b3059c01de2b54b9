package com.fendavio.androidapp;

//Twitter OAuth keys (Twitter Consumer Key, Twitter Consumer Secret)
//Retrieve the key and secret from your Twitter Application
public class Keys {
	/**
	 * Compile-time constants are inlined into callers, so changing them means recompiling those
	 * callers.
	 */
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
}
