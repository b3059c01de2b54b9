// Stand-in for the Facebook SDK's AsyncFacebookRunner (stubs/, see README.md).
package com.fendavio.androidapp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

/**
 * Stand-in for the Facebook SDK's AsyncFacebookRunner: runs Facebook.request on a background
 * thread and reports to the RequestListener from that thread.
 */
public class AsyncFacebookRunner {
	private final Facebook fb;

	/**
	 * Receives the result of request, on the runner's thread.
	 */
	public interface RequestListener {
		void onComplete(String response);

		void onFacebookError(FacebookError e);

		void onFileNotFoundException(FileNotFoundException e);

		void onIOException(IOException e);

		void onMalformedURLException(MalformedURLException e);

		void onCancel();
	}

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/**
	 * Requests graphPath; the answer goes to onComplete, an error answer to onFacebookError.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			public void run() {
				String response = fb.request(graphPath);
				try {
					// The SDK hands the raw answer to onComplete unparsed; here error answers go
					// to onFacebookError and unreadable ones to onIOException.
					Util.parseJson(response);
					listener.onComplete(response);
				} catch (FacebookError e) {
					listener.onFacebookError(e);
				} catch (JSONException e) {
					listener.onIOException(new IOException(e));
				}
			}
		}.start();
	}
}
