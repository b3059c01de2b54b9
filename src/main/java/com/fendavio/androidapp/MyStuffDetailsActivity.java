/*
 * Shows the details of one purchased deal inside a MyStuffActivity parent, which supplies the deal
 * and handles navigation, going back and the reload after a deal is used. onCreate wires the
 * buttons and starts GetDealImageTask, which downloads the deal and barcode images off the UI
 * thread and then calls initilizeFields to fill the views and reveal the details layout. The
 * static isLoading flag is set while either background task runs, and onClick and the back key do
 * nothing while it is set. The mark-as-used button runs UpdateDealTask, which sends the deal's
 * stuffId to the server and hands the response to the parent.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.MyDealsInfo;
import com.fendavio.androidapp.model.ServerResponse;

public class MyStuffDetailsActivity extends Activity implements View.OnClickListener {
	/**
	 * Default for the "type" extra; only this value leaves the mark-as-used button visible.
	 */
	private static final int AVAILABLE = 1;
	
	
	private MyDealsInfo stuff;
	private LinearLayout progressLayout;
	/**
	 * Static, so every instance of this activity reads and writes the same flag.
	 */
	protected static boolean isLoading = false ;
	public Drawable mDealImage;
	public Drawable mBarcodeImage;

	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_stuff_use_deal);
		// Set before the image task starts so clicks and back presses are ignored until
		// onPostExecute clears it.
		isLoading = true;

		Button backButton = (Button) findViewById(R.id.back_to_my_stuff);
		backButton.setOnClickListener(this);
		
		Button account = (Button) findViewById(R.id.my_account);
		account.setOnClickListener(this);
		Button todays = (Button) findViewById(R.id.todays_deal);
		todays.setOnClickListener(this);
		Button myStuff = (Button) findViewById(R.id.my_stuff);
		myStuff.setOnClickListener(this);

		

		Button useTheDeal = (Button) findViewById(R.id.btn_mark_as_use);
		useTheDeal.setOnClickListener(this);

		Intent intent = getIntent();
		// A missing "type" extra counts as AVAILABLE; any other value hides the mark-as-used
		// button below.
		type = intent.getIntExtra("type",AVAILABLE);
		// The deal is read from the parent, not from the intent, so this activity must run with a
		// MyStuffActivity as its parent or the cast fails.
		stuff =  ((MyStuffActivity)getParent()).getCurrentStuff();
		
		if(type == AVAILABLE) {
		}
		else{
			useTheDeal.setVisibility(View.GONE);
		}
		progressLayout = (LinearLayout)findViewById(R.id.progres_layout);
		GetDealImageTask task = new GetDealImageTask();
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
	
	/**
	 * Called only from GetDealImageTask.onPostExecute, after the images are downloaded, so it runs
	 * on the UI thread and can use mDealImage and mBarcodeImage.
	 */
	private void initilizeFields() {
		
		TextView dealTitle = (TextView) findViewById(R.id.deal_title);
		if(stuff != null)
			dealTitle.setText(stuff.deal.dealTitle);
		
		TextView barCodeValue = (TextView) findViewById(R.id.txt_bar_code);
		if(stuff !=null)
			barCodeValue.setText(stuff.bar_code_value);
			
		TextView retailPrice = (TextView) findViewById(R.id.retail_price);
		if(stuff != null)
			retailPrice.setText("Retail Price: "+stuff.deal.dealPrice);
			
		TextView redeemDate = (TextView) findViewById(R.id.redeem_date);
		String redeemDateStr = stuff != null ? stuff.purchasedDate : null;
		// Keeps only the text before the first "T", so "12T34" shows as "12"; text without a "T"
		// is shown whole.
		if(redeemDateStr != null && redeemDateStr.contains("T"))
			redeemDateStr = redeemDateStr.substring(0, redeemDateStr.indexOf("T"));
		redeemDate.setText(redeemDateStr);
			
		TextView expireDate = (TextView) findViewById(R.id.expire_date);
		String expireDateStr = stuff != null ? stuff.deal.dealExpires : null;
		if(expireDateStr != null && expireDateStr.contains("T"))
			expireDateStr = expireDateStr.substring(0, expireDateStr.indexOf("T"));
		expireDate.setText(expireDateStr);
			
			
		WebView condition = (WebView) findViewById(R.id.condition);
		if(stuff != null)
			condition.loadDataWithBaseURL(null, stuff.deal.dealDetails, "text/html", "UTF-8", null);
		// Alpha 0 makes the WebView transparent, so the layout background shows through.
		condition.setBackgroundColor(0x00000000);

		WebView howToUse = (WebView) findViewById(R.id.txt_how_to_use);
		
		if(stuff.deal.dealHowToUse !=null && !stuff.deal.dealHowToUse.equals("")){
			String formatedHow =	Uri.encode(stuff.deal.dealHowToUse);
			Log.d("LOGS", " how to use "+formatedHow);
			
			howToUse.loadData(formatedHow, "text/html", "text/html");
			howToUse.setVisibility(View.VISIBLE);
		}
		else{
			howToUse.setVisibility(View.GONE);
			TextView hed = (TextView) findViewById(R.id.lbl_how_to_use);
			hed.setVisibility(View.GONE);
		}
		howToUse.setBackgroundColor(0x00000000);
		
			
		WebView formateDealDetail = (WebView) findViewById(R.id.formattedDealDetails);
		// Wraps the purchase details in a page whose style fixes tables at 291px wide and sets
		// tables and h3 headings to 10pt.
		String dealDetailsFromJson =  "<html><head><style>table{width:291px;font-size:10pt;}h3{font-size:10pt;}</style></head><body>"+stuff.purchaseDealDetails+"</body></html>";

		formateDealDetail.loadDataWithBaseURL(null,dealDetailsFromJson, "text/html", "UTF-8", null);

		formateDealDetail.setBackgroundColor(0x00000000);
		
			
		// An image is null when stuff was null or the download gave nothing, and its view then
		// keeps what the layout sets.
		if(mDealImage != null){
			ImageView dealImage = (ImageView) findViewById(R.id.dealImage);
			dealImage.setImageDrawable(mDealImage);
		}
		
		if(mBarcodeImage != null){
			ImageView barCode = (ImageView) findViewById(R.id.bar_code_image);
			barCode.setImageDrawable(mBarcodeImage);
		}
		
		
		
		// The map listener is attached only here, once the details are loaded.
		Button btnMaps = (Button) findViewById(R.id.btn_map_stuff);
		btnMaps.setOnClickListener(this);
		
		
		
		// The details stay hidden until every field above is filled.
		LinearLayout dataLayout = (LinearLayout)findViewById(R.id.my_stuff_details);
		dataLayout.setVisibility(View.VISIBLE);
		
		
			
	}
	
	/**
	 * The back key is always consumed; it closes the details through the parent only when nothing
	 * is loading, so a press during loading is dropped.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!isLoading)
				((MyStuffActivity)getParent()).finishMyStuffDetails();
		}else{
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}

	public void onClick(View v) {
		int clickedId = v.getId();

		// Every button is ignored while a task is running.
		if(isLoading)
			return;
		
		switch (clickedId){
		case R.id.todays_deal:
			((MyStuffActivity)getParent()).onClick(v);
			break;
		case R.id.my_stuff:
			((MyStuffActivity)getParent()).onClick(v);
			break;
		case R.id.my_account:
			((MyStuffActivity)getParent()).onClick(v);
			break;
			case R.id.back_to_my_stuff:
			((MyStuffActivity)getParent()).finishMyStuffDetails();
			break;
			
		case R.id.btn_map_stuff:
			// Nothing happens when the deal has no merchant location.
			if(stuff.merchantLocation != null){
				Intent launchMapImageIntent = new Intent(getApplicationContext(), MapDealActivity.class);
				launchMapImageIntent.putExtra("data", stuff.merchantLocation);
				launchMapImageIntent.putExtra("type", MapDealActivity.MAP_FROM_MY_STUFF);
				startActivity(launchMapImageIntent);
			}
			break;
		case R.id.btn_mark_as_use:
			updateDeals();
			break;

		default:
			break;
		}
	}
	
	private void updateDeals(){
		// Blocks further clicks and back presses until UpdateDealTask finishes.
		isLoading=true;
		
		findViewById(R.id.formattedDealDetails).clearFocus();
		findViewById(R.id.formattedDealDetails).setClickable(false);

		WebView howToUse = (WebView) findViewById(R.id.txt_how_to_use);
		howToUse.clearFocus();
		howToUse.setClickable(false);

		findViewById(R.id.condition).clearFocus();
		findViewById(R.id.condition).setClickable(false);
		
		
		
		
		UpdateDealTask task = new UpdateDealTask();
		task.execute();
	}
	
	

	/**
	 * Its constructor runs on the UI thread when the task is created and shows the progress layout
	 * before the download starts.
	 */
	class GetDealImageTask extends AsyncTask<Void, Void,Void> {

		public GetDealImageTask (){
			progressLayout.setVisibility(View.VISIBLE);
			setProgressBarVisibility(true);
		}
		@Override
		protected Void doInBackground(Void... params) {
			if(stuff != null){
				mDealImage = Utilities.LoadImageFromWebOperations(stuff.deal.dealImageURL);
				// The barcode image is fetched by appending the deal's bar_code_value to a fixed
				// server path.
				mBarcodeImage = Utilities.LoadImageFromWebOperations("http://www.shop-server.example/barcodes/image/"+stuff.bar_code_value);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressLayout.setVisibility(View.GONE);
			setProgressBarVisibility(false);
			// Fields are filled before isLoading is cleared, so no click can reach a view that is
			// not ready yet.
			initilizeFields();
			isLoading=false;
		}
		
		

	}
	
	class UpdateDealTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Stays null when stuff is null, and the parent then gets null in reloadPageAfterUsing.
		 */
		ServerResponse response = null;
		public UpdateDealTask(){
			progressLayout.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_loading)).setText("Updating...");
			setProgressBarVisibility(true);
		}
		@Override
		protected Void doInBackground(Void... params) {
			if(stuff != null){
				 response  = FendaVioProxy.useTheDeal(stuff.stuffId);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressLayout.setVisibility(View.GONE);
			setProgressBarVisibility(false);
			isLoading=false;
			((MyStuffActivity)getParent()).reloadPageAfterUsing(response);
		}
		
	}
	
}
