/*
 * Downloads a picture from a URL into a Drawable on the calling thread, turning any failure into
 * null.
 */
package com.fendavio.androidapp;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

public class Utilities {

	/**
	 * The picture at url as a Drawable, or null when it cannot be read.
	 */
	public static Drawable LoadImageFromWebOperations(String url) {
		try {
			InputStream is = new URL(url).openStream();
			Drawable d = Drawable.createFromStream(is, "src");
			is.close();
			return d;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
