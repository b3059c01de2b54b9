/*
 * Shows either the privacy policy or the terms of use in a WebView, chosen by the "type" extra.
 * The text is fetched once in GetDataTask and stored in a static field of CommonConstants, so a
 * later launch shows the stored text without a fetch or a progress dialog. The layout stays hidden
 * until the text is loaded and then slides in. The Done button and the back key both slide it out,
 * and finish runs in onAnimationEnd, once the exit animation has played.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class PolicyTermsActivity extends Activity implements
		View.OnClickListener, Animation.AnimationListener {

	private ProgressDialog mProgressDialog;
	private String url;
	private int dataType;
	private String webViewText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.policy_terms_screen);

		
		Button done = (Button) findViewById(R.id.btn_done); 

		View layout = findViewById(R.id.policy_terms_layout);

		layout.setVisibility(View.VISIBLE);
		done.setOnClickListener(this);

		// Unpack the data
		Intent launchActivity = getIntent();
		// A missing extra means the privacy policy; any other value selects the terms of use.
		dataType = launchActivity.getIntExtra("type",CommonConstants.PRIVACY_POLICY);
		
		if(dataType != CommonConstants.PRIVACY_POLICY){
			url = "http://www.shop-server.example/termsofuse.json";
			TextView title = (TextView) findViewById(R.id.txt_policy_terms);
			title.setText("Terms Of Use");
			// Null until a first fetch has stored the text, which decides below whether a dialog
			// is shown and whether GetDataTask fetches.
			webViewText = CommonConstants.TERMS_OF_USE_TEXT;
		}
		else{
			url = "http://www.shop-server.example/privacystatement.json";
			TextView title = (TextView) findViewById(R.id.txt_policy_terms);
			title.setText("Privacy Policy");
			webViewText = CommonConstants.PRIVACY_POLICY_TEXT;
		}
		
		// Kept hidden so that onPostExecute can slide the filled layout in.
		findViewById(R.id.policy_terms_layout).setVisibility(View.INVISIBLE);
		//start the animation only after getting the data.
		if(webViewText ==  null){
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("loading...");
			mProgressDialog.show();
		}
		// Always started; when text is already stored its background step does nothing and it only
		// loads the WebView and animates.
		GetDataTask task = new GetDataTask();
		task.execute();

	}

	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Back is consumed and slides the screen out rather than closing it at once.
		case KeyEvent.KEYCODE_BACK:
			animateTheScreen();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public void onClick(View v) {
		int destId = v.getId();

		switch (destId) {

		case R.id.btn_done:
			animateTheScreen();
			break;
		

		}

	}
	
	private void animateTheScreen() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		animation.setAnimationListener(this);
		findViewById(R.id.policy_terms_layout).setAnimation(animation);
		// Setting GONE starts the attached animation; the activity is finished only when
		// onAnimationEnd fires.
		findViewById(R.id.policy_terms_layout).setVisibility(View.GONE);
		
		
	}

	public void onAnimationStart(Animation animation) {

	}

	public void onAnimationEnd(Animation animation) {
		finish();

	}

	public void onAnimationRepeat(Animation animation) {

	}

	protected class GetDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Fetches only when no text was stored, then keeps the result in the CommonConstants
			// field that matches dataType for later launches.
			if(webViewText ==  null){
				webViewText = FendaVioProxy.getDataFromTheUrl(url);
				if(dataType != CommonConstants.PRIVACY_POLICY){
					CommonConstants.TERMS_OF_USE_TEXT = webViewText;
				}else{
					CommonConstants.PRIVACY_POLICY_TEXT = webViewText;
				}
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			WebView wv = (WebView) findViewById(R.id.webview_terms_policy);

			wv.loadDataWithBaseURL(null, webViewText, "text/html", "UTF-8", null);

			// The dialog is null when stored text was shown, because none was created in onCreate.
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			Animation animation = AnimationUtils.loadAnimation(PolicyTermsActivity.this,
					R.anim.push_up_in);
			findViewById(R.id.policy_terms_layout).setAnimation(animation);
			findViewById(R.id.policy_terms_layout).setVisibility(View.VISIBLE);

			super.onPostExecute(result);

		}

	}

}
