/*
 * Shows a panel of share options for one deal and sends each button down its own path: a Facebook
 * login and then a stream.publish dialog, a tweet handed to TwitterActivity, an email chooser, or
 * cancel. onCreate reads the deal fields and market id from the intent, and every message built
 * later reads them. The Facebook path runs through the inner listener classes. TestLoginListener
 * builds the attachment and opens the publish dialog with TestUiServerListener. When a post id
 * comes back, that listener fetches the post with TestPostRequestListener, which calls testLogout
 * and closes the screen. Cancel callbacks slide the panel back in, and error callbacks close the
 * screen.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.DealInfo;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

public class ShareDealActivity extends Activity implements View.OnClickListener {
	/**
	 * Created only when the Facebook button is pressed; the listeners and testLogout read it, so
	 * they depend on that press having happened first.
	 */
	private Facebook mFacebook;

	private DealInfo mDeal;
	
	/**
	 * Appended to the market link in the tweet, the email and the Facebook attachment.
	 */
	private int marketId;
	private int value=1;
	/**
	 * Becomes true after the first onResume; onResume uses it to tell a first showing from a
	 * return.
	 */
	private boolean isShown;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_deal_screen);
		Intent intent = getIntent();
		
		marketId = intent.getIntExtra("market_id", 1);
		// A missing extra leaves its field null, and string concatenation then puts the text
		// "null" into the tweet or email.
		mDeal = new DealInfo();
		String attrVal = intent.getStringExtra("company");
		mDeal.dealMerchantName = attrVal;

		attrVal = intent.getStringExtra("CompanyUrl");
		mDeal.dealMerchantWebSite = attrVal;

		attrVal = intent.getStringExtra("Title");
		mDeal.dealTitle = attrVal;

		attrVal = intent.getStringExtra("ImageUrl");
		mDeal.dealImageURL = attrVal;
		// Defaults to 1. A value of 0 skips the slide-in of the button panel below. Any value
		// other than 1 makes onResume close the screen when the user returns to it.
		value = intent.getIntExtra("value", 1);
		/* finding the buttons*/

		Button facebookButton = (Button)findViewById(R.id.shar_facebook);
		facebookButton.setOnClickListener(this);
		
		Button twitButton = (Button)findViewById(R.id.share_twit);
		twitButton.setOnClickListener(this);
		
		Button emailButton = (Button)findViewById(R.id.email_friend);
		emailButton.setOnClickListener(this);
		
	 
		Button cancelButton = (Button)findViewById(R.id.cancel_sharing);
		cancelButton.setOnClickListener(this);
		// With value 0 the panel is not touched here, so it keeps the visibility set by the
		// layout.
		if (value != 0)
		{
			findViewById(R.id.layout_buttons).setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
			findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
		}
		 
	}
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession( this, CommonConstants.FLURRY_KEY );

	}
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession( this );
	}
 
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.shar_facebook:
			
			mFacebook = new Facebook();

			// Only the login starts here; the post is built in TestLoginListener.onComplete. The
			// panel is hidden at once, and the cancel callbacks bring it back.
			mFacebook.authorize(this, "YOUR_FACEBOOK_APP_ID", CommonConstants.PERMISSIONS, new TestLoginListener());
			 animateTheScreen();
			break;
		case R.id.share_twit:
			
			String url = " ..find it here: " +"http://www.shopping-offers.example/markets/"+marketId;
			int len = url.length();
			// Room left for the title in a 140-character tweet. For example, if the link suffix is
			// 60 characters, the title is cut to 80 so that title plus suffix is exactly 140.
			int sapceLen = 140 - len;
			
			String title = "Offer Hunter: " +mDeal.dealTitle;
			if (title.length() > sapceLen)
			{
				title = title.substring(0, sapceLen);
			}
			title = title+url;
			Intent shareInetent = new Intent(this, TwitterActivity.class);
			// NO_HISTORY keeps TwitterActivity off the back stack once the user leaves it, and
			// finish below closes this screen too.
			shareInetent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			shareInetent.putExtra("tweet", title);
			startActivity(shareInetent);
			finish();
			
			break;
		case R.id.email_friend:
			sendEmailToFriend();
			// Hiding the buttons while going out of the dialog
			animateTheScreen();
			finish();

			break;
		case R.id.cancel_sharing:
			animateTheScreen();
			finish();
			break;

		}//switch
	}
	/**
	 * Slides the panel out. No animation listener is set, so each caller calls finish itself where
	 * the screen must close.
	 */
	private void animateTheScreen() {
		Animation animOut = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		findViewById(R.id.layout_buttons).setAnimation(animOut);
		findViewById(R.id.layout_buttons).setVisibility(View.GONE);
	}
	
	
	@Override
	protected void onResume() {
		
		super.onResume();
		try
		{
			Toast.makeText(this, "status updated", 300);
			// The first resume only sets isShown. When value is not 1, each later resume, such as
			// a return from the email chooser, closes the screen.
			if (value != 1 && isShown)
				finish();
			isShown = true;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("LOGS", " in on key down share the deal ");
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The message/rfc822 type makes the chooser offer mail apps. Any exception is only printed,
	 * and onClick still closes the screen afterwards.
	 */
	private void sendEmailToFriend() {

		try
		{
			Intent in = new Intent(Intent.ACTION_SEND);
			in.putExtra(Intent.EXTRA_SUBJECT, "Offer Hunter - Deal Share");
			String title = mDeal.dealTitle + " ... find it here " + "http://www.shopping-offers.example/markets/"+ marketId;
			in.putExtra(Intent.EXTRA_TEXT, title);
			in.setType("message/rfc822");
			startActivity(Intent.createChooser(in, "Send mail "));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns true only when the first logout returns "true", and then both a repeat logout and an
	 * anonymous logout fail with error 101 "Invalid API key", and a "me" request with the old
	 * token fails with "Error processing access token.". Any other outcome, or any Throwable (such
	 * as mFacebook being null), gives false. The caller in TestPostRequestListener ignores the
	 * result.
	 */
	public boolean testLogout() {
		boolean testPassed = false;
		try {
			// Read before logout, because the last check reuses this token after the session is
			// cleared.
			String accessToken = mFacebook.getAccessToken();

			String logoutString = mFacebook.logout(this);
			if (!logoutString.equals("true")) {

				testPassed = false;
			} else {
				try {
					Util.parseJson(mFacebook.logout(this));
				} catch (FacebookError err) {
					if (err.getErrorCode() == 101
							&& err.getMessage().equals("Invalid API key")) {

						Facebook anonymousFb = new Facebook();

						try {
							Util.parseJson(anonymousFb
									.logout(this));
						} catch (FacebookError er) {
							if (er.getErrorCode() == 101
									&& er.getMessage()
											.equals("Invalid API key")) {

								Facebook userFb = new Facebook();
								userFb.setAccessToken(accessToken);
								try {
									Util.parseJson(userFb
											.request("me"));
								} catch (FacebookError err2) {
									if (err2
											.getMessage()
											.equals("Error processing access token.")) {

										testPassed = true;
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return testPassed;
	}
	/**
	 * Receives the outcome of the stream.publish dialog opened by TestLoginListener.
	 */
	public class TestUiServerListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			 
			// Pass the values of PostId to Post API to get the Post details.
			final String postId = values.getString("post_id");

			// Without a post id the screen closes at once. With one, it closes later, when
			// TestPostRequestListener.onComplete runs.
			if (postId != null) {

				AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(
						mFacebook);

				TestPostRequestListener requestListener = new TestPostRequestListener();

				asyncRunner.request(postId, requestListener);
			} else {
				finish();

			}

			 
			Log.d("LOGS",
					"TestUiServerListener  onComplete ");
		}

		public void onFacebookError(FacebookError e) {
			 finish();
			Log.d("LOGS",
					"TestUiServerListener  onFacebookError ");
			e.printStackTrace();
		}

		public void onError(DialogError e) {
			finish();
			Log.d("LOGS",
					"TestUiServerListener  onError ");
			e.printStackTrace();
		}

		/**
		 * Brings the panel back so the user can choose another option instead of leaving.
		 */
		public void onCancel() {

			findViewById(R.id.layout_buttons).setAnimation(AnimationUtils.loadAnimation(ShareDealActivity.this, R.anim.push_up_in));
			findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
			
			Log.d("LOGS",
					"TestUiServerListener  onCancel ");
		}

	}

	public class TestPostRequestListener implements AsyncFacebookRunner.RequestListener {

		public void onComplete(final String response) {

			// The logout check and finish run through runOnUiThread, so this works even when the
			// callback arrives off the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					testLogout();
					finish();

				}
			});
			Log.d("LOGS",
					"TestPostRequestListener  onComplete ");
		}

		public void onFacebookError(FacebookError e) {
			finish();
			e.printStackTrace();

		}

		/**
		 * These three failures are only printed and leave the screen open, unlike onFacebookError,
		 * which closes it.
		 */
		public void onFileNotFoundException(FileNotFoundException e) {
			e.printStackTrace();
		}

		public void onIOException(IOException e) {
			e.printStackTrace();
		}

		public void onMalformedURLException(MalformedURLException e) {
			e.printStackTrace();
		}

		public void onCancel() {

			// adding the views once user comes back
			
			findViewById(R.id.layout_buttons).setAnimation(AnimationUtils.loadAnimation(ShareDealActivity.this, R.anim.push_up_in));
			findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
			
			Log.d("LOGS",
					"TestPostRequestListener  onCancel ");
		}
	}
	public class TestLoginListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {

			Bundle params = new Bundle();
			String address = "Offer Hunter: " + mDeal.dealTitle;
			String link = "http://www.shopping-offers.example/markets/"+marketId;
			// JSONObject.quote escapes the image URL and wraps it in quotes, so characters in the
			// URL cannot break the JSON.
			String media = "[{\"type\":\"image\",\"src\":" + JSONObject.quote(mDeal.dealImageURL)
					+ ",\"href\":\"http://www.shopping-offers.example/markets/"+marketId
					+ "\"}]";
			// Builds {"name": quoted title, "href": market link, "media": [image]}; with marketId
			// 7, both hrefs end in "/markets/7".
			String attached = "{\"name\":" + JSONObject.quote(address) + "," + "\"href\":\""
					+ link + "\"," + "\"media\":" + media + "}";
			// The whole JSON string is URL-encoded before it goes into the dialog parameters.
			attached = URLEncoder.encode(attached);
			params.putString("method", "stream.publish");
			params.putString("attachment", attached);
			Log.i("LOGS" , " attache mnet "+attached);

			mFacebook.dialog(ShareDealActivity.this, "stream.publish", params,
					new TestUiServerListener());
		

		}

		/**
		 * A failed login closes the screen, the same as the publish dialog's error callbacks.
		 */
		public void onFacebookError(FacebookError e) {
			finish();
			Log.d("LOGS",
					"TestUiServerListener  onFacebookError ");
			e.printStackTrace();
		}

		public void onError(DialogError e) {
			finish();
			Log.d("LOGS",
					"TestUiServerListener  onError ");
			e.printStackTrace();
		}

		/**
		 * A cancelled login slides the panel back in so another share option can be chosen.
		 */
		public void onCancel() {

			findViewById(R.id.layout_buttons).setAnimation(AnimationUtils.loadAnimation(ShareDealActivity.this, R.anim.push_up_in));
			findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
			 
			Log.d("LOGS",
					"TestUiServerListener  onCancel ");

		}

	}
}
