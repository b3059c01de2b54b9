/*
 * Shows the FAQ and contact pages in two WebViews. Each text is fetched once into a static
 * CommonConstants field and reused on later opens. onCreate shows a progress dialog when the FAQ
 * text is not cached, then runs GetSupportDataTask. The task fills whichever field is still null
 * and then loads both pages and slides the layout in, or closes the screen if either text is
 * missing. Leaving runs a slide-out animation whose end calls finish.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

public class SupportDetailsActivity extends Activity implements View.OnClickListener, Animation.AnimationListener {
  
    private ProgressDialog mProgressDialog;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_page);
		// Only a missing FAQ triggers the dialog; if only the contact text is missing, the fetch
		// runs with no dialog.
		if(null == CommonConstants.FAQ_TEXT){
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("loading...");
			mProgressDialog.show();
		}
		Button btn = (Button) findViewById(R.id.back_to_deal) ;
		btn.setOnClickListener(this);
		// Runs even when both texts are cached; then the background step does nothing and the page
		// is simply shown.
		GetSupportDataTask supportTask = new GetSupportDataTask();
		supportTask.execute();
		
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
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: it starts the slide-out, and the activity closes in onAnimationEnd.
		// Other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			animateTheScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
		
	}

	 

	public void onClick(View v) {
			if(R.id.back_to_deal == v.getId())
				animateTheScreen();
	}

	 private void animateTheScreen()
	    {
		 Animation animOut = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		 // The listener delays finish until the slide-out ends, in onAnimationEnd.
		 animOut.setAnimationListener(this);
			findViewById(R.id.support_page_layout).setAnimation(animOut);
			findViewById(R.id.support_page_layout).setVisibility(View.GONE);
			
	    }
	protected class GetSupportDataTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {

				// Each fetch runs only while its field is null, so a fetch that yields null is
				// retried the next time the screen opens.
				if(null == CommonConstants.FAQ_TEXT ){
				CommonConstants.FAQ_TEXT = FendaVioProxy
						.getDataFromTheUrl("http://www.shopping-offers.example/consumerfaq.json");
				}
				
				if(null == CommonConstants.SUPPORT_TEXT ){
				CommonConstants.SUPPORT_TEXT = FendaVioProxy
						.getDataFromTheUrl("http://www.shopping-offers.example/contactus.json");
				}
			return null;
		}
    	/**
    	 * Runs after the fetch, on the UI thread. Loads both pages, dismisses the dialog if one
    	 * exists and slides the page in.
    	 */
    	protected void onPostExecute(Void result) {
			 		// Both pages are required; if either text is null, nothing is loaded.
			 		if(null != CommonConstants.FAQ_TEXT &&  null != CommonConstants.SUPPORT_TEXT )
					{
					WebView supportWebView = (WebView) findViewById(R.id.web_view_support_dtls);
					 supportWebView.loadDataWithBaseURL(null, CommonConstants.SUPPORT_TEXT , "text/html", "UTF-8", null);
					 supportWebView.setBackgroundColor(Color.TRANSPARENT);
					 
					 WebView faqWebView = (WebView) findViewById(R.id.web_view_faqs);
					 faqWebView.loadDataWithBaseURL(null, CommonConstants.FAQ_TEXT , "text/html", "UTF-8", null);
					 faqWebView.setBackgroundColor(Color.TRANSPARENT);
					 
					}
					else
						finish();
    		// Runs even after finish above. mProgressDialog is null when the FAQ text was already
    		// cached in onCreate.
    		if (null != mProgressDialog)
    			mProgressDialog.dismiss();
    		Animation animIn = AnimationUtils.loadAnimation(SupportDetailsActivity.this, R.anim.push_up_in);
    		findViewById(R.id.support_page_layout).setAnimation(animIn);
 		findViewById(R.id.support_page_layout).setVisibility(View.VISIBLE);
     		super.onPostExecute(result);

    	};

	}
	public void onAnimationStart(Animation animation) {
		
	}
	/**
	 * Only the slide-out has this listener, so only the end of a slide-out closes the screen.
	 */
	public void onAnimationEnd(Animation animation) {
		finish();
		
	}
	public void onAnimationRepeat(Animation animation) {
		
	}
		
}
