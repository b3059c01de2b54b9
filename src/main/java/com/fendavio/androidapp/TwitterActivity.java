/*
 * Posts a status to Twitter through twitter4j, signing in with OAuth first when no access token is
 * stored. A click builds a new Twitter client; with a stored token it runs TweetTask, otherwise
 * AuthTask fetches a request token and showAuthorizationPage loads its page. When that page
 * redirects to the callback, a second AuthTask run trades the verifier for an access token, stores
 * it and starts TweetTask. The client and the request token are fields shared by these steps, so
 * both AuthTask runs must happen on the same activity after the same click.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Posts the text of the "tweet" extra to Twitter. Without a stored access token the user first
 * signs in with OAuth on the authorization page, shown in a WebView inside web_view_layout.
 */
public class TwitterActivity extends Activity implements View.OnClickListener {
	/**
	 * TOKEN and SECRET live in this private preferences file; logoutFromTwitter and the tests use
	 * the same names.
	 */
	private static final String PREFS = "twitter";
	private static final String TOKEN = "token";
	private static final String SECRET = "secret";
	/**
	 * The authorization page redirects here, and the WebView catches it by prefix without loading
	 * it.
	 */
	private static final String CALLBACK_URL = "fendavio://twitter";

	private EditText mTweet;
	private Twitter mTwitter;
	/**
	 * Set by the first AuthTask run and read by the second, which needs the same token to get the
	 * access token.
	 */
	private RequestToken mRequestToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_activity);
		mTweet = (EditText) findViewById(R.id.tweet);
		mTweet.setText(getIntent().getStringExtra("tweet"));
		Button postButton = (Button) findViewById(R.id.post);
		postButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		// Text of only whitespace counts as empty, so nothing is signed in or sent for it.
		if (mTweet.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.tweet_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// twitter4j's own settings (system properties, twitter4j.properties) still apply.
		mTwitter = new TwitterFactory(new ConfigurationBuilder()
				.setOAuthConsumerKey(Keys.TWITTER_CONSUMER_KEY)
				.setOAuthConsumerSecret(Keys.TWITTER_CONSUMER_SECRET).build()).getInstance();
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		// Only the token key is checked; the secret is read alongside it.
		if (prefs.contains(TOKEN)) {
			mTwitter.setOAuthAccessToken(new AccessToken(prefs.getString(TOKEN, null), prefs.getString(SECRET, null)));
			// The text is read at click time here; on the sign-in path it is read again after
			// authorization, so edits made meanwhile are posted.
			new TweetTask().execute(mTweet.getText().toString());
		} else {
			new AuthTask().execute();
		}
	}

	/** Forgets the stored access token, so the next tweet signs in again. */
	public static void logoutFromTwitter(Context context) {
		// commit writes synchronously, so a check right after sees both keys gone.
		context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(TOKEN).remove(SECRET).commit();
	}

	/**
	 * Opens the authorization page. Its redirect to CALLBACK_URL carries the verifier, which is
	 * traded for the access token.
	 */
	private void showAuthorizationPage(String url) {
		final ViewGroup webLayout = (ViewGroup) findViewById(R.id.web_view_layout);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every other page of the sign-in itself.
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				// The WebView is removed and its layout hidden before the token exchange starts,
				// so the callback URL is never shown.
				webLayout.removeAllViews();
				webLayout.setVisibility(View.GONE);
				// The verifier from the callback's query starts the second AuthTask run.
				new AuthTask().execute(Uri.parse(url).getQueryParameter("oauth_verifier"));
				return true;
			}
		});
		// Clearing first keeps a single WebView when the page is opened again.
		webLayout.removeAllViews();
		webLayout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webLayout.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
	}

	/**
	 * Without a parameter gets a request token and returns the authorization URL; with the
	 * verifier gets the access token, stores it and returns "". Returns null on failure.
	 */
	private class AuthTask extends AsyncTask<String, Void, String> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(TwitterActivity.this, getString(R.string.auth_progress_title),
					getString(R.string.auth_progress_text));
		}

		@Override
		protected String doInBackground(String... verifier) {
			try {
				// execute() with no arguments gives an empty array, which selects the
				// request-token step.
				if (verifier.length == 0) {
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					return mRequestToken.getAuthorizationURL();
				}
				AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier[0]);
				// Stored so later clicks skip the sign-in until logoutFromTwitter removes it.
				getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(TOKEN, accessToken.getToken())
						.putString(SECRET, accessToken.getTokenSecret()).commit();
				// The empty string tells onPostExecute to go on to posting, distinct from a URL or
				// from null.
				return "";
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.dismiss();
			if (result == null) {
				Toast.makeText(TwitterActivity.this, R.string.tweet_error, Toast.LENGTH_LONG).show();
			} else if (result.length() > 0) {
				showAuthorizationPage(result);
			} else {
				new TweetTask().execute(mTweet.getText().toString());
			}
		}
	}

	/** Posts the status; on success says so and closes the screen. */
	private class TweetTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(TwitterActivity.this, getString(R.string.tweet_progress_title),
					getString(R.string.tweet_progress_text));
		}

		@Override
		protected Boolean doInBackground(String... text) {
			try {
				// Runs off the main thread; only TwitterException is turned into false.
				mTwitter.updateStatus(text[0]);
				return true;
			} catch (TwitterException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean posted) {
			mProgressDialog.dismiss();
			// finish closes the screen only on success, so after a failure the text stays for
			// another try.
			if (posted) {
				Toast.makeText(TwitterActivity.this, "Status updated", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(TwitterActivity.this, R.string.tweet_error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
