/*
 * Opens the share page from a deal, or directly with an intent, and follows each channel to where
 * its output lands. Those are the email chooser intent, the posts the Facebook class records, and
 * the tweets the stub server receives. The Twitter leg plays the authorization round trip
 * explicitly: it fetches the authorize URL without following redirects and feeds the callback to
 * the page's WebViewClient.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.fendavio.androidapp.model.DealInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;

public class ShareDealTest extends FendaVioTestCase {
	/**
	 * The seed deal's title, which every channel quotes.
	 */
	static final String TITLE = "$25 for a Wood-Fired Dinner for Two at Ember & Oak Kitchen ($50 Value)";
	static final String LINK = "http://www.shopping-offers.example/markets/1";

	@Test
	public void theDealIsSharedByEmailOnFacebookAndOnTwitter() throws Exception {
		DealViewController deal = launchDeal();

		Activity share = openShare(deal);
		// The share page holds the seed deal itself, read from its mDeal field.
		assertEquals("Ember & Oak Kitchen", ((DealInfo) ReflectionHelpers.getField(share, "mDeal")).dealMerchantName);
		click(share, R.id.email_friend);
		// The email goes through a chooser, so the SEND intent sits inside EXTRA_INTENT.
		Intent email = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(TITLE + " ... find it here " + LINK, email.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.isFinishing());

		// Cleared so the count below sees only this share's post.
		Facebook.getPosts().clear();
		share = openShare(deal);
		click(share, R.id.shar_facebook);
		// An effectively final copy, since share is reassigned and the lambda needs a fixed
		// reference.
		Activity facebookShare = share;
		waitFor(facebookShare::isFinishing);
		assertEquals(1, Facebook.getPosts().size());
		Bundle post = Facebook.getPosts().values().iterator().next();
		// The attachment is URL-encoded JSON.
		JSONObject attachment = new JSONObject(URLDecoder.decode(post.getString("attachment"), "UTF-8"));
		assertEquals("Offer Hunter: " + TITLE, attachment.getString("name"));
		assertEquals(LINK, attachment.getString("href"));

		share = openShare(deal);
		click(share, R.id.share_twit);
		Activity twitter = startRecorded(share);
		EditText tweet = (EditText) twitter.findViewById(R.id.tweet);
		String text = tweet.getText().toString();
		// A tweet of only whitespace is refused with a toast.
		tweet.setText(" ");
		click(twitter, R.id.post);
		assertEquals("Please enter a tweet.", ShadowToast.getTextOfLatestToast());
		tweet.setText(text);
		click(twitter, R.id.post);
		// Posting adds a WebView for the authorization page to this layout.
		ViewGroup web = (ViewGroup) twitter.findViewById(R.id.web_view_layout);
		waitFor(() -> web.getChildCount() == 1);
		WebView page = (WebView) web.getChildAt(0);
		HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		authorize.setInstanceFollowRedirects(false);
		String callback = authorize.getHeaderField("Location");
		// The client claims the callback URL instead of loading it, after which the tweet reaches
		// the server.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
		waitFor(() -> server.tweets().size() == 1);
		// The title is cut short before the link is appended.
		assertEquals(Collections.singletonList("Offer Hunter: $25 for a Wood-Fired Dinner for Two at Ember & Oak Kitchen ($50 V"
				+ " ..find it here: " + LINK), server.tweets());
		waitFor(twitter::isFinishing);
	}

	@Test
	public void aShareWithoutSlideInStaysOpenAndQuotesReachFacebookWhole() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareDealActivity.class)
				.putExtra("value", 0).putExtra("Title", "Say \"cheese\" \\ smile").putExtra("ImageUrl", "http://img.example/1.png");
		Activity share = Robolectric.buildActivity(ShareDealActivity.class, intent).setup().get();
		assertFalse(share.isFinishing());
		Facebook.getPosts().clear();
		click(share, R.id.shar_facebook);
		waitFor(share::isFinishing);
		Bundle post = Facebook.getPosts().values().iterator().next();
		JSONObject attachment = new JSONObject(URLDecoder.decode(post.getString("attachment"), "UTF-8"));
		assertEquals("Offer Hunter: Say \"cheese\" \\ smile", attachment.getString("name"));
		// The image URL extra becomes the src of the first media entry.
		assertEquals("http://img.example/1.png", attachment.getJSONArray("media").getJSONObject(0).getString("src"));
	}

	/**
	 * Presses share on the deal and returns the share activity it starts.
	 */
	private static Activity openShare(DealViewController deal) throws Exception {
		click(deal, R.id.shar_with_friends);
		return startRecorded(deal);
	}
}
