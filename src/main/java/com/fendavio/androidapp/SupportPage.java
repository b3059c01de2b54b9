/*
 * Inflates the support layout into itself as a LinearLayout and fills its two WebViews from the
 * cached texts in CommonConstants, without fetching them. The back button's click goes to the
 * listener given to the constructor.
 */
package com.fendavio.androidapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class SupportPage extends LinearLayout implements View.OnClickListener {

	private OnButtonClickListener listener;
	public SupportPage(Context context,
			OnButtonClickListener listener) {
		super(context);

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.support_page, this);

		this.listener = listener;

		// initialize fields
		initilizeFields();
		 
	}
	/**
	 * The texts are read only here, so values cached after construction do not appear in an
	 * existing page.
	 */
	private void initilizeFields(){
		Button btn = (Button) findViewById(R.id.back_to_deal) ;
		btn.setOnClickListener(this);
		
		WebView supportWebView = (WebView) findViewById(R.id.web_view_support_dtls);
		 
		 supportWebView.loadDataWithBaseURL(null, CommonConstants.SUPPORT_TEXT, "text/html", "UTF-8", null);
		 supportWebView.setBackgroundColor(Color.TRANSPARENT);
		 
		 WebView faqWebView = (WebView) findViewById(R.id.web_view_faqs);
		 faqWebView.loadDataWithBaseURL(null, CommonConstants.FAQ_TEXT, "text/html", "UTF-8", null);
		 faqWebView.setBackgroundColor(Color.TRANSPARENT);
	}
	/**
	 * Only the back button is registered with this handler, so each call reports that button; the
	 * listener must not be null.
	 */
	public void onClick(View v) {
		listener.onClick();
		
	}
}
