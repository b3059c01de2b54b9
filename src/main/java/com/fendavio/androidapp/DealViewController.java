/*
 * Shows the current deal for one market and hosts the purchase, gift, credit-card and
 * purchase-result pages as embedded child activities, whose window views are stacked in mFrame
 * over the deal layout. onCreate reads the market from the launching intent. It then either starts
 * GetDealInfoTask or opens the market list, whose result starts the task. The task fetches the
 * deal and its image off the UI thread, and onPostExecute calls updateViewFromDeal, which fills
 * the price labels, the ten progress icons and the tab content, and starts a Timer that refreshes
 * the time left through mHandler. mDeal, mSelectedMarket and isSuccessfullDeal are written by the
 * background task and read by the UI code. Back-key handling, onActivityResult and the show/remove
 * page methods push and pop embedded pages by the names "purchase", "gift", "card" and
 * "purchaseresult".
 */
package com.fendavio.androidapp;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.DealInfo;
import com.fendavio.androidapp.model.Market;
import com.fendavio.androidapp.model.PurchaseDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Embedded pages are started through getLocalActivityManager under fixed names and their decor
 * views are added to mFrame. Most buttons route to onClick here, but the my-stuff and my-account
 * tabs use listeners taken from the parent cast to FendaVio, so this activity must run inside a
 * FendaVio parent.
 */
public class DealViewController extends ActivityGroup implements View.OnClickListener
{
    private Button buyDealButton, cityButton, companyInfoTab, dealDetailsTab, 
    highligthsTab, myStuffTab, myAccountTab, todaysDealTab, shareDealButton, 
    moreInfoButton, reviewsButton, supportButton;
    private LinearLayout dealDetailsLayout, dealInfoTabs;
    private ImageView dealImage;
    private TextView dealTitle, savingsLabel, dealPrice;
    private WebView dealInfoWebView;
    private RelativeLayout dealLayout;
    private DealInfo mDeal;
    private PurchaseDetails mPurchaseDetails;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the market id this screen was created with and is set only in onCreate. onPostExecute
     * checks it for -1 to bind the full set of view handles when the first deal arrives after a
     * start with no market.
     */
    private int previuosId;
    /**
     * Codes passed as val to removeGiftPage and removeCreditCardPage. FAIL tears down every
     * embedded page, UPDATE refreshes the purchase page's account data, and SUCCESS only pops the
     * top page.
     */
    private final int SUCCESS = 10, UPDATE = 5, FAIL = 0;
    private Market mSelectedMarket;
    private boolean isSuccessfullDeal, isSignedInPageShown;
    private View newActivityView;
    private FrameLayout mFrame;
    /**
     * The ten progress icons, filled in layout order by initializeUIHandles. updateViewFromDeal
     * indexes them 0 to 9, so the order decides which icons turn blue first.
     */
    private ArrayList<ImageView> menIcons = new ArrayList<ImageView>(10);
    /**
     * Loaded in doInBackground so that updateViewFromDeal only has to set the drawable on the UI
     * thread.
     */
    private Drawable mDealImage;
    private Timer _timer;
    /**
     * The Message.what value that UpdateTimeTask sends and mHandler acts on.
     */
    private final int UPDATE_TIME_LEFT = 300;
    /**
     * Static, so it is shared across instances. Set true when Buy is pressed and cleared by
     * loadMainView or by reloadPage when signed out. While it is true, onKeyDown hands the back
     * key straight to super instead of popping embedded pages.
     */
    public static  boolean isPurchaseProcessRunning;
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_screen);
        // Stamps the shared refresh clock so that checkForRefresh measures the interval from when
        // this screen was created.
        CommonConstants.lastUpdatedTime = Calendar.getInstance().getTimeInMillis();
        mFrame = (FrameLayout) findViewById(R.id.frame_layout);
        Intent intent = getIntent();
        // A missing market_id extra falls back to 1, not -1, so only an explicit -1 leads to the
        // market-list path.
        mSelectedMarket = new Market(intent.getIntExtra("market_id", 1), intent.getStringExtra("market_name"));
        previuosId = mSelectedMarket.marketId;

        // A market id of -1 means none has been chosen. Only the tab and city handles are bound,
        // and the market list is opened with request code RESULT_FROM_MARKET_LIST. Its result starts
        // the first fetch.
        if (mSelectedMarket.marketId != -1) {
            
        	initializeUIHandles();
            GetDealInfoTask _task = new GetDealInfoTask(mSelectedMarket.marketId, mSelectedMarket.marketName, false);
            _task.execute();
            
        }else{
            // no market chosen yet, let the user pick one first
            initializeUIHandlesForNoCity();
            Intent mintent = new Intent(DealViewController.this, MarketListViewController.class);
            // An id of -1 tells the market list that no market is currently selected.
            mintent.putExtra("id", -1);
            startActivityForResult(mintent, CommonConstants.RESULT_FROM_MARKET_LIST);
          }
    } 
    
    @Override
	public void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);
    }

    @Override
	public void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }

    @Override
	protected void onDestroy() {
    	if (_timer != null)
    		_timer.cancel();
    	super.onDestroy();
    }
    
    /**
     * Minimal binding for the no-market state: only the city button and the three bottom tabs get
     * listeners, and map_it is hidden. The other fields stay null until initializeUIHandles runs.
     */
    private void initializeUIHandlesForNoCity(){
    	cityButton = (Button) findViewById(R.id.city_button);
        cityButton.setOnClickListener(this);
        Button btn = (Button) findViewById(R.id.map_it);
        btn.setVisibility(View.INVISIBLE);
    	
        todaysDealTab = (Button) findViewById(R.id.todays_deal);
        todaysDealTab.setOnClickListener(this);
        myStuffTab = (Button) findViewById(R.id.my_stuff);
        myStuffTab.setOnClickListener(((FendaVio)getParent()).my_stuff_click);
        myAccountTab = (Button) findViewById(R.id.my_account);
        myAccountTab.setOnClickListener(((FendaVio)getParent()).my_account_click);
    }
    
    /**
     * Must run before updateViewFromDeal, which dereferences these fields without null checks.
     * reviewsButton gets its listener later, in updateViewFromDeal, and only when the deal has a
     * review.
     */
    private void initializeUIHandles()	{		
    	
    	dealLayout = (RelativeLayout) findViewById(R.id.deal_layout);
		dealDetailsLayout = (LinearLayout) findViewById(R.id.deal_details_layout);
    	
		cityButton = (Button) findViewById(R.id.city_button);
        cityButton.setOnClickListener(this);
        
        buyDealButton = (Button) findViewById(R.id.btn_buy);
        buyDealButton.setClickable(true);
        buyDealButton.setOnClickListener(this);
        
        todaysDealTab = (Button) findViewById(R.id.todays_deal);
        todaysDealTab.setOnClickListener(this);
        myStuffTab = (Button) findViewById(R.id.my_stuff);
        myStuffTab.setOnClickListener(((FendaVio)getParent()).my_stuff_click);
        myAccountTab = (Button) findViewById(R.id.my_account);
        myAccountTab.setOnClickListener(((FendaVio)getParent()).my_account_click);

        companyInfoTab = (Button) findViewById(R.id.btn_company);
        companyInfoTab.setOnClickListener(this);
        dealDetailsTab = (Button) findViewById(R.id.btn_details);
        dealDetailsTab.setOnClickListener(this);
        highligthsTab = (Button) findViewById(R.id.btn_highlights);
        highligthsTab.setOnClickListener(this);
        
        Button btn = (Button)findViewById(R.id.map_it);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(this);
        
        shareDealButton = (Button) findViewById(R.id.shar_with_friends);
        shareDealButton.setOnClickListener(this);
        
        moreInfoButton = (Button) findViewById(R.id.more_info);
        moreInfoButton.setOnClickListener(this);
        
        reviewsButton = (Button) findViewById(R.id.reviews);
        
        supportButton = (Button) findViewById(R.id.support);
        supportButton.setOnClickListener(this);
     
        dealTitle = (TextView) findViewById(R.id.dealShortDescription);
        savingsLabel = (TextView) findViewById(R.id.saved_value);
        dealImage = (ImageView) findViewById(R.id.dealImage);
        dealPrice = (TextView) findViewById(R.id.dealPrice);
        dealInfoTabs = (LinearLayout) findViewById(R.id.tabs);

        dealInfoWebView = (WebView) findViewById(R.id.web_view_content);
        dealInfoWebView.setBackgroundResource(R.drawable.view_tab_content_bg);
        // Setting color 0 after the background resource makes the WebView's own background
        // transparent, so the tab drawable behind it shows through.
        dealInfoWebView.setBackgroundColor(0);
       
	    // The adding order fixes icon index to layout position. Calling this method again appends
	    // another ten entries.
	    menIcons.add((ImageView)findViewById(R.id.ImageView01));
	    menIcons.add((ImageView)findViewById(R.id.ImageView02));
	    menIcons.add((ImageView)findViewById(R.id.ImageView03));
	    menIcons.add((ImageView)findViewById(R.id.ImageView04));
	    menIcons.add((ImageView)findViewById(R.id.ImageView05));
	    menIcons.add((ImageView)findViewById(R.id.ImageView06));
	    menIcons.add((ImageView)findViewById(R.id.ImageView07));
	    menIcons.add((ImageView)findViewById(R.id.ImageView08));
	    menIcons.add((ImageView)findViewById(R.id.ImageView09));
	    menIcons.add((ImageView)findViewById(R.id.ImageView10));
    }

	/**
	 * Copies mDeal into the views and then shows a dialog if the last fetch failed. Each price
	 * string must contain a '.' because the substring calls split on it. For example, with
	 * dealPrice "25.00" and dealRegularPrice "50.00", the Buy button reads "Buy | $25", the value
	 * label "$50 value" and the savings label "save 50%".
	 */
	private void updateViewFromDeal() {

		if (mDeal != null) {
			dealTitle.setText(mDeal.dealTitle);
			float price = Float.parseFloat(mDeal.dealPrice);
			float reg_price = Float.parseFloat(mDeal.dealRegularPrice);
			int savePrecent = (int) ((price * 100)/reg_price);
			String decimal = mDeal.dealPrice.substring(mDeal.dealPrice.indexOf(".") + 1, mDeal.dealPrice.length());
			String intPart = mDeal.dealPrice.substring(0, mDeal.dealPrice.indexOf("."));
			dealImage.setImageDrawable(mDealImage);
			// A zero fraction drops the cents: "25.00" gives decval 0 and the label "$25".
			// Otherwise the float itself is printed, so "19.99" shows "$19.99".
			int decval = Integer.parseInt(decimal);
			if (decval == 0) {
				int price_val = Integer.parseInt(mDeal.dealPrice.substring(0, mDeal.dealPrice.indexOf(".")));
				buyDealButton.setText("Buy | $" + price_val);
			}
			else{
				buyDealButton.setText("Buy | $" + price);
			}
			// Same cents rule for the regular price, but a non-zero fraction is shown as the raw
			// string rather than a parsed float.
			String dec = mDeal.dealRegularPrice.substring(mDeal.dealRegularPrice.indexOf(".")+1, mDeal.dealRegularPrice.length());
			int regprice = Integer.parseInt(dec);
			if(regprice==0){
				int price_val = Integer.parseInt(mDeal.dealRegularPrice.substring(0, mDeal.dealRegularPrice.indexOf(".")));
				dealPrice.setText("$"+price_val+" value");
			}
			else{
			dealPrice.setText("$" + mDeal.dealRegularPrice+" value");
			}
			   
			savingsLabel.setText("save "+(100-savePrecent)+"%");
			
	        // Raises the tab strip above its siblings so that overlapping views do not hide it.
	        dealInfoTabs.bringToFront();
	        
	        // A newly fetched deal's fields are percent-encoded in place before loadData, so mDeal
	        // holds the encoded form from here on. The tab handlers load it as is; an old deal shown
	        // again after a failed fetch is encoded already.
	        if (isSuccessfullDeal) {
	        	mDeal.dealHighlight = Uri.encode(mDeal.dealHighlight);
	        	mDeal.dealCompany = Uri.encode(mDeal.dealCompany);
	        	mDeal.dealDetails = Uri.encode(mDeal.dealDetails);
	        }
	        dealInfoWebView.loadData(mDeal.dealHighlight,"text/html","text/html");

	        // Only the highlights tab is restyled here; the other tabs keep whatever background
	        // they had from earlier clicks.
	        highligthsTab.setBackgroundResource(R.drawable.tab_selected);
	        
	        // Fills the time-left labels at once; the timer below also fires with zero delay.
	        updateTimeLeftForDeal();

	        // A new Timer replaces the previous one every time a deal is shown, firing at once and
	        // then every 60 seconds; onDestroy cancels the last one.
	        try {
				if (_timer != null)
					_timer.cancel();
				_timer = new Timer();
				_timer.scheduleAtFixedRate(new UpdateTimeTask(), 0, 60000);
			} catch (Exception e) {
			    e.printStackTrace();
			}
	        
	        cityButton.setText(mSelectedMarket.marketName);
	        
	        TextView purchased = (TextView)findViewById(R.id.deal_purchased);
	        
	        String puchaseString = null;
	        // The purchased and minimum counts are parsed as plain integers, so a non-numeric
	        // value throws before the icons are drawn.
	        int purchaseVal =Integer.parseInt(mDeal.dealQuantityPurchased);
	        // Chooses singular or plural: 1 gives "1 deal bought!", while 0 or 5 give "0 deals
	        // bought!" or "5 deals bought!".
	        if (purchaseVal != 1) {
	        	puchaseString =  purchaseVal + " deals bought!";
			}else{
				puchaseString =  purchaseVal + " deal bought!";
			}
			
	        
	        purchased.setText(puchaseString);
	        int minQuantity =Integer.parseInt(mDeal.dealMinimumQuantity);
	        
	        // number of the ten icons shown as bought
	        int blueIcons =0;
	        // Once the minimum is reached, all ten icons turn blue. With minQuantity 0 and a
	        // non-negative count this branch is taken, so the division below is never reached with
	        // a zero divisor.
	        if (purchaseVal >= minQuantity) {
				blueIcons = 10;
				purchased= (TextView)findViewById(R.id.deal_type);
				purchased.setText("The deal is seized Keep buying");
				
			}else{
				// Scales progress to tenths by integer division. With 7 bought out of 20: 700/20 =
				// 35, 35/10 = 3, so three blue icons and the text "13 more required to seize the
				// deal".
				blueIcons = (purchaseVal*100)/minQuantity;
		        blueIcons = blueIcons/10;
		        purchased = (TextView)findViewById(R.id.deal_type);
		        int needForDeal = minQuantity - purchaseVal;
		        purchased.setText(needForDeal + " more required to seize the deal");
			}
			
	        
	        // The two loops together restyle all ten icons, so colours left from a previously
	        // shown deal are overwritten.
	        int i=0;
	        for (i = 0; i < blueIcons; i++) {
				menIcons.get(i).setBackgroundResource(R.drawable.blue_man);
			}
	        
	        for (i = blueIcons; i < 10; i++) {
				menIcons.get(i).setBackgroundResource(R.drawable.grey_man);
			}
	        
	        WebView _dealDescription = (WebView) findViewById(R.id.webview_more_info);
	      
	        // Installs a link handler on the more-info view that ignores any non-http(s) URL and
	        // lets http(s) links load inside the view. The more_info click replaces it with a
	        // handler that opens links externally.
	        _dealDescription.setWebViewClient(new WebViewClient() {
              
           	 @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) {
           		 Log.e("LOGS", " shouldOverrideUrlLoading url in more info "+url);
           		 
           		 if (!url.startsWith("http://") && !url.startsWith("https://")) {
           			 
					return true;
				} else{
	            	 return super.shouldOverrideUrlLoading(view, url);
				}
              }
	        });
	        
	        // Collapses the more-info and reviews panels so that a newly shown deal starts with
	        // both closed.
	        if (_dealDescription.getVisibility() == View.VISIBLE) {
	        	_dealDescription.setVisibility(View.GONE);
	        }
	        
	        WebView _dealReviews = (WebView) findViewById(R.id.webview_reviews);
	        if (_dealReviews.getVisibility() == View.VISIBLE) {
	        	_dealReviews.setVisibility(View.GONE);
	        }
	        
	        // The reviews button appears, and gets its click listener, only for a non-null,
	        // non-empty review. Otherwise it is removed from the layout with GONE.
	        if (mDeal.dealReview != null) {
	        	if (!mDeal.dealReview.equals("")) {
	        		reviewsButton.setVisibility(View.VISIBLE);
	    			reviewsButton.setOnClickListener(this);
					
				}else{
					reviewsButton.setVisibility(View.GONE);
				}
				
			}else{
				reviewsButton.setVisibility(View.GONE);
			}
	        
	        
	        dealDetailsLayout.setVisibility(View.VISIBLE);
	        dealTitle.requestFocus();
	        // Returns the deal scroll view to the top. A failed lookup or cast is printed and
	        // ignored.
	        try {
				ScrollView scrollView=(ScrollView) findViewById(R.id.ScrollView01);
				scrollView.scrollTo(0,0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Runs whether or not mDeal is set. After a failed fetch any earlier deal stays on screen,
		// with this notice shown over it.
		if (!isSuccessfullDeal) {
			 String message = "Check back again, more deals coming soon.";
			 
			 // Re-binds the today's-deal tab so it can be used to return to the deal view after
			 // the notice.
			 Button btn = (Button)findViewById(R.id.todays_deal);
			 btn.setOnClickListener(this);
			 
			 dealLayout.setVisibility(View.VISIBLE);
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	           builder.setMessage(message)
	                  .setCancelable(false)
	                  .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
				      public void onClick(DialogInterface dialog,int id){		            	  	        	
	                	  // Dismisses through the alert field, which holds the dialog built last.
	                	  alert.dismiss();
	                   }  
	                	  
	           });
	           alert = builder.create();
	           alert.show();
		}
		
	
	}
	

	/**
	 * Shows whole hours and leftover minutes until dealEndTime. The pattern's Z expects a numeric
	 * zone offset such as +0000. With 9000 seconds left: hour = 9000/3600 = 2 and min = (9000 %
	 * 3600)/60 = 30. On any parse or lookup failure the labels keep their previous text.
	 */
	private void updateTimeLeftForDeal() {	
		try{
			
			// A new formatter is made on each call; the method is invoked from the UI thread both
			// directly and through mHandler.
			SimpleDateFormat dte=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			long endTime = dte.parse(mDeal.dealEndTime).getTime();
			
			GregorianCalendar _cal=new GregorianCalendar();
			long currentTime=_cal.getTime().getTime();
			
			long sec = (endTime-currentTime)/1000;
			long hour = sec/3600;
			long min = (sec%3600)/60;
			
			TextView txt_hours = (TextView) findViewById(R.id.timer_value);
			TextView txt_minutes = (TextView) findViewById(R.id.min_value);
			txt_hours.setText(hour + " hours");
			txt_minutes.setText(min + " minutes");

		} catch (ParseException e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("LOGs", " in on resume of deal view controller ");
		
		// Each time the screen resumes, today's-deal is marked as the selected bottom tab and the
		// other two as unselected.
		findViewById(R.id.todays_deal).setBackgroundResource(R.drawable.todays_deal_tab_selected);
		findViewById(R.id.my_stuff).setBackgroundResource(R.drawable.my_stuff_tab_unselected);
		findViewById(R.id.my_account).setBackgroundResource(R.drawable.my_account_tab_unselected);
	
	}
	/**
	 * resultCode serves both as the "result" extra and as the request code, so DialogActivity
	 * receives the same number it may send back.
	 */
	private void showMessage(String message, int resultCode, String Title){
		try {
			Intent intent = new Intent(DealViewController.this, DialogActivity.class);
			intent.putExtra("result", resultCode);
			intent.putExtra("MSG", message);
			intent.putExtra("title", Title);
			startActivityForResult(intent, resultCode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The whole switch is wrapped in a try, so failures such as a null mDeal when a tab is pressed
	 * before any deal has loaded are printed and the click is ignored.
	 */
	public void onClick(View v) {

		try {
					int id=v.getId();
	
					switch (id) {
					case R.id.todays_deal:
						// Tears down embedded pages and restores the deal layout before the
						// parent's own today's-deal handler runs.
						showMainView();
						
						((FendaVio)getParent()).todays_deal_click.onClick(v);
						break;

			
					case R.id.my_stuff:
						((FendaVio)getParent()).my_stuff_click.onClick(v);
						break;
			
					case R.id.my_account:
						
						((FendaVio)getParent()).my_account_click.onClick(v);
						break;
				
					case R.id.map_it:
						try {
							// hasLocation is true only when mDeal and its dealMechantLocations
							// array are non-null and the array has at least one entry. Otherwise a
							// dialog with request code 10010 is shown.
							boolean hasLocation = false;
							if (mDeal != null) {
								if (mDeal.dealMechantLocations != null) {
									if (mDeal.dealMechantLocations.length >= 1) {
										hasLocation = true;
									} else {
										hasLocation = false;
									}
								} else {
									hasLocation = false;
								}
							} else {
								hasLocation = false;
							}
							
							if(hasLocation){
								Intent intent = new Intent(getApplicationContext(), MapDealActivity.class);
								// The map receives mDeal.dealMerchantLocation, together with a
								// type flag that marks the call as coming from a deal.
								intent.putExtra("data", mDeal.dealMerchantLocation);
								intent.putExtra("type", MapDealActivity.MAP_FROM_DEAL);
								startActivity(intent);
							}else{
								showMessage("No location found", 10010, "Location Error");
							}
							
						}catch(Exception ex) {
							ex.printStackTrace();
						}catch(Error e) {
							e.printStackTrace();
						}
						
						break;
					case R.id.btn_buy: {
						// The flag is set before the sign-in check, so back-key page popping is
						// disabled from here until loadMainView or reloadPage clears it.
						isPurchaseProcessRunning = true;
						boolean isSignedIn = FendaVioProxy.checkForSignedIn();
						
						if (!isSignedIn) {
							// When signed out, the sign-in page opens first. Its
							// CALL_FROM_TODAYS_DEAL result reaches onActivityResult, which then
							// calls showPurchasePage.
							showBuyPage();
						}else{
							showPurchasePage();	
						}	
					}
					    
						break;
					
					case R.id.shar_with_friends:
						Intent intents = new Intent(DealViewController.this,ShareDealActivity.class);
						intents.putExtra("market_id", mSelectedMarket.marketId);
						intents.putExtra("value", 1);
						intents.putExtra("company", mDeal.dealMerchantName);
						intents.putExtra("CompanyUrl", mDeal.dealMerchantWebSite);
						intents.putExtra("Title", mDeal.dealTitle);
						intents.putExtra("ImageUrl", mDeal.dealImageURL);
						startActivity(intents);
						break;
					
					case R.id.btn_highlights: {
						// Each content tab restyles all three tab buttons and loads the matching
						// deal field. These fields were already encoded by updateViewFromDeal, so
						// they are loaded unchanged.
						findViewById(R.id.btn_highlights).setBackgroundResource(R.drawable.tab_selected);
						findViewById(R.id.btn_details).setBackgroundResource(R.drawable.tab_unselected);
						findViewById(R.id.btn_company).setBackgroundResource(R.drawable.tab_unselected);
						WebView mDealDetails = (WebView) findViewById(R.id.web_view_content);
						Log.d("LOGS", " hightlight " + mDeal.dealHighlight);
						mDealDetails.loadData(mDeal.dealHighlight,"text/html","text/html");
						mDealDetails.setBackgroundResource(R.drawable.view_tab_content_bg);
						mDealDetails.setBackgroundColor(0);
					}
						break;
					
					case R.id.btn_details: {
						findViewById(R.id.btn_highlights).setBackgroundResource(R.drawable.tab_unselected);
						findViewById(R.id.btn_details).setBackgroundResource(R.drawable.tab_selected);
						findViewById(R.id.btn_company).setBackgroundResource(R.drawable.tab_unselected);
						
						WebView mDealDetails = (WebView) findViewById(R.id.web_view_content);
						mDealDetails.loadData(mDeal.dealDetails,"text/html","text/html");
						mDealDetails.setBackgroundResource(R.drawable.view_tab_content_bg);
						mDealDetails.setBackgroundColor(0);
					}
						break;
					
					case R.id.btn_company: {
						findViewById(R.id.btn_highlights).setBackgroundResource(R.drawable.tab_unselected);
						findViewById(R.id.btn_details).setBackgroundResource(R.drawable.tab_unselected);
						findViewById(R.id.btn_company).setBackgroundResource(R.drawable.tab_selected);
						
						WebView mDealDetails = (WebView) findViewById(R.id.web_view_content);
						mDealDetails.loadData(mDeal.dealCompany,"text/html","text/html");
						mDealDetails.setBackgroundResource(R.drawable.view_tab_content_bg);	
						mDealDetails.setBackgroundColor(0);
					}
						break;
					case R.id.more_info:
						// Toggles the more-info panel. Opening it reloads the long description
						// each time, prefixed with a line break and percent-encoded here because
						// that field is not stored encoded.
						RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.more_info_layout);
				        
				        WebView _dealDescription = (WebView) findViewById(R.id.webview_more_info);
				        
				        if (_dealDescription.getVisibility() == View.VISIBLE) {
				        	_dealDescription.setVisibility(View.GONE);
						}else{
							rlayout.bringChildToFront(v);
					        _dealDescription.setVisibility(View.VISIBLE);
					        _dealDescription.loadData("<br>" + Uri.encode(mDeal.dealLongDescription),"text/html","text/html");
					        // Replaces the client set in updateViewFromDeal: http(s) links open in
					        // an external app through ACTION_VIEW, and returning true keeps every
					        // URL, including other schemes, from loading inside the panel.
					        _dealDescription.setWebViewClient(new WebViewClient() {
			                    @Override
			                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

			                         if(url.startsWith("http://") || url.startsWith("https://")){
			                          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			                                     startActivity(i);
			                         }

			                         return true;
			                    }

			               });
			               _dealDescription.setBackgroundColor(0);
					        
						}
						
						break;
					case R.id.reviews:
						// Same toggle as more info for the review text, which is also encoded at
						// load time. A null review makes the click do nothing.
						if (mDeal.dealReview != null) {
							RelativeLayout rlayout1 = (RelativeLayout) findViewById(R.id.review_layout);
					        
					        WebView _dealReviews = (WebView) findViewById(R.id.webview_reviews);
					        
					        if (_dealReviews.getVisibility() == View.VISIBLE) {
					        	_dealReviews.setVisibility(View.GONE);
							}else{
								rlayout1.bringChildToFront(v);
								_dealReviews.setVisibility(View.VISIBLE);
								String review = Uri.encode(mDeal.dealReview);
								_dealReviews.loadData("<br>" + review,"text/html","text/html");
								_dealReviews.setWebViewClient(new WebViewClient() {
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url) {

										if(url.startsWith("http://") || url.startsWith("https://")){
											Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
											startActivity(i);
										}

										return true;
									}
	
								});
								_dealReviews.setBackgroundColor(0);
							}
							
						}
						
						break;
					case R.id.support:
						startActivity(new Intent(DealViewController.this, SupportDetailsActivity.class));
						break;
					case R.id.city_button:{
						Intent mintent = new Intent(DealViewController.this, MarketListViewController.class);
						// Passes the current market id to the list. The chosen market comes back
						// through the RESULT_FROM_MARKET_LIST case in onActivityResult.
						mintent.putExtra("id", mSelectedMarket.marketId);
						startActivityForResult(mintent, CommonConstants.RESULT_FROM_MARKET_LIST);
					}break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Every call ends up starting the sign-in page with request code 152. If the flag is false it
	 * starts the page and sets the flag; if it is true it clears the flag and calls itself once,
	 * which then starts the page and sets the flag again.
	 */
	private void showBuyPage() {
		if (!isSignedInPageShown) {
			Intent intent = new Intent(DealViewController.this, SignInUpActivity.class);
			intent.putExtra("parent", SignInUpActivity.CALL_FROM_TODAYS_DEAL);
			startActivityForResult(intent, 152);
			isSignedInPageShown = true;
		}else{
			isSignedInPageShown = false;
			showBuyPage();
		}
	}
	
	/**
	 * Dispatches on resultCode, not requestCode. Most cases forward the result to an embedded page
	 * found by name. If that page is absent, or data is null, the resulting exception is caught
	 * and printed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	try{
	
		// dispatch on the result code, forwarding to the embedded page that is waiting for it
		switch(resultCode) {
		    case SignInUpActivity.CALL_FROM_TODAYS_DEAL:
		    	showPurchasePage();	
		    	break;
		    case CommonConstants.RESULT_FROM_MARKET_LIST: {
				// A missing market_id extra defaults to 1. The refresh clock is reset before the
				// new fetch so that reloadPage does not refetch straight away.
				String name = data.getStringExtra("market_name");
				int id = data.getIntExtra("market_id", 1);
				CommonConstants.lastUpdatedTime = Calendar.getInstance().getTimeInMillis();
				
				GetDealInfoTask _task = new GetDealInfoTask(id, name, false);
	            _task.execute();

			}
			break;
		    case CommonConstants.RESULT_FROM_LOCATION_LIST: {
	        ((YourPurchaseActivity)getLocalActivityManager().getActivity("purchase")).onActivityResult(requestCode, resultCode, data);
			}break;
		    case CommonConstants.RESULT_FROM_PURCHASE_CREDIT_CARD_LIST: {
		     ((YourPurchaseActivity)getLocalActivityManager().getActivity("purchase")).onActivityResult(requestCode, resultCode, data);
			}break;
			case CommonConstants.RESULT_FROM_GIFT_CREDIT_CARD_LIST:{
			     ((YourGiftActivity)getLocalActivityManager().getActivity("gift")).onActivityResult(requestCode, resultCode, data);
				}break;
			case CommonConstants.RESULT_FROM_STATE_LIST:
			{
				 ((CrediCardInfoActivity)getLocalActivityManager().getActivity("card")).onActivityResult(requestCode, resultCode, data);
				
			}
			break;
		
			case CommonConstants.RESULT_FROM_MONTH_LIST:
			{
				 ((CrediCardInfoActivity)getLocalActivityManager().getActivity("card")).onActivityResult(requestCode, resultCode, data);
				
			}
			break;
			
			case CommonConstants.RESULT_FROM_YEAR_LIST:
			{
				 ((CrediCardInfoActivity)getLocalActivityManager().getActivity("card")).onActivityResult(requestCode, resultCode, data);
				
			}
			break;
			
			case CommonConstants.RESULT_FROM_TYPE_OF_CREDIT_CARD_LIST:
			{
				 ((CrediCardInfoActivity)getLocalActivityManager().getActivity("card")).onActivityResult(requestCode, resultCode, data);
				
			}
			break;
			
			case CommonConstants.RESULT_FROM_COMPLTETE_PURCHASE :{
				 ((YourPurchaseActivity)getLocalActivityManager().getActivity("purchase")).onActivityResult(requestCode, resultCode, data);
			}break;
			case CommonConstants.RESULT_FROM_COMPLTETE_GIFT :{
				 ((YourGiftActivity)getLocalActivityManager().getActivity("gift")).onActivityResult(requestCode, resultCode, data);
			}break;
			
			case CommonConstants.SHOW_SIGN_IN_PAGE_FOR_DEAL: {
				// FAIL tears down every embedded page before the sign-in page is shown again.
				removeGiftPage(FAIL);
				showBuyPage();
				
			}
			   break;
			   
			
		}
	  } catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Returns to the deal layout by hiding the soft keyboard, destroying the purchase page,
	 * clearing all embedded activities and emptying mFrame. Unlike loadMainView, it leaves
	 * isPurchaseProcessRunning unchanged.
	 */
	public void showMainView(){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);			
		dealLayout.setVisibility(View.VISIBLE);
		
		if (getLocalActivityManager().getActivity("purchase") != null) 
			getLocalActivityManager().destroyActivity("purchase", true);
		
		getLocalActivityManager().removeAllActivities();
		
		getLocalActivityManager().removeAllActivities();
		
		mFrame.removeAllViews();
	    newActivityView = null;
	}
	/**
	 * Same teardown as showMainView without the keyboard change, but it also clears
	 * isPurchaseProcessRunning so the back key pops pages again.
	 */
	public void loadMainView(){
		dealLayout.setVisibility(View.VISIBLE);
		isPurchaseProcessRunning = false;
		
		if (getLocalActivityManager().getActivity("purchase") != null) 
			getLocalActivityManager().destroyActivity("purchase", true);
		
		getLocalActivityManager().removeAllActivities();
		
		mFrame.removeAllViews();
	    newActivityView = null;
	}
	
	/**
	 * Back is always consumed while pages are stacked and no purchase is running. Popping checks
	 * card first, then purchaseresult, gift and purchase, and only the first one found is removed.
	 * With an empty frame, the parent's finishActivity runs before the default back handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("LOGS", " deal view on key down " +isPurchaseProcessRunning);
			if (!isPurchaseProcessRunning) {
			
				if (mFrame.getChildCount() > 0 ) {
					if (getLocalActivityManager().getActivity("card") != null) {
						removeCreditCardPage(SUCCESS);
					}else if(getLocalActivityManager().getActivity("purchaseresult") != null){
						removeAllActivities();
					}
					else if (getLocalActivityManager().getActivity("gift") != null) {
						removeGiftPage(SUCCESS);
					}
					else if (getLocalActivityManager().getActivity("purchase") != null) {
						removeAllActivities();
					}
					returnValue= true;
				}else{
					try {
						if (mFrame != null) {
							mFrame.removeAllViews();
						}
					}catch(Exception e1){
						e1.printStackTrace();
					}
					((FendaVio)getParent()).finishActivity();
					returnValue = super.onKeyDown(keyCode, event);
				}
			}else{
				returnValue = super.onKeyDown(keyCode, event);
			}
	    }else{
	    	returnValue = super.onKeyDown(keyCode, event);
	    }
		
		return returnValue;
	}
	
	/**
	 * Destroys the result, gift and purchase pages by name, empties mFrame, clears any remaining
	 * embedded activities such as the card page, and shows the deal layout again.
	 */
	private void removeAllActivities(){
		if (getLocalActivityManager().getActivity("purchaseresult") != null) 
			getLocalActivityManager().destroyActivity("purchaseresult", true);
		
		if (getLocalActivityManager().getActivity("gift") != null) 
			getLocalActivityManager().destroyActivity("gift", true);
		
		if (getLocalActivityManager().getActivity("purchase") != null) 
			getLocalActivityManager().destroyActivity("purchase", true);
		
		if (mFrame != null) {
			mFrame.removeAllViews();
		}
		newActivityView = null;
		getLocalActivityManager().removeAllActivities();
		dealLayout.setVisibility(View.VISIBLE);

	}
	public DealInfo getCurentDeal(){
		return mDeal;
	}
	/**
	 * Clears the frame first, so the purchase page is always the bottom entry of the page stack
	 * that gift and card pages are pushed onto.
	 */
	public void showPurchasePage() {
		mFrame.removeAllViews();
		newActivityView=null;
		Intent intent = new Intent(getApplicationContext(), YourPurchaseActivity.class);	
		newActivityView = getLocalActivityManager().startActivity("purchase", intent).getDecorView();
		mFrame.addView(newActivityView);
		dealLayout.setVisibility(View.INVISIBLE);
	}
	
	public void showPurchaseResultPage() {
		removeGiftPage(SUCCESS);
		removePurchasePage();
		mFrame.removeAllViews();
		newActivityView=null;
		Intent intent = new Intent(getApplicationContext(), YourPurchaseResultActivity.class);	
		intent.putExtra("market_id", mSelectedMarket.marketId);
		intent.putExtra("value", 1);
		intent.putExtra("company", mDeal.dealMerchantName);
		intent.putExtra("CompanyUrl", mDeal.dealMerchantWebSite);
		intent.putExtra("Title", mDeal.dealTitle);
		intent.putExtra("ImageUrl", mDeal.dealImageURL);
		intent.putExtra("quantity", mPurchaseDetails.quantity);
		newActivityView = getLocalActivityManager().startActivity("purchaseresult", intent).getDecorView();
		mFrame.addView(newActivityView);
		dealLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Saves the purchase page's details before destroying it, so getPurchaseDetails still returns
	 * them after the page is gone.
	 */
	public void removePurchasePage() {	
		dealLayout.setVisibility(View.VISIBLE);
		if (getLocalActivityManager().getActivity("gift") != null) 
			getLocalActivityManager().destroyActivity("gift", true);
		
		if (getLocalActivityManager().getActivity("purchase") != null) {
			mPurchaseDetails = ((YourPurchaseActivity)getLocalActivityManager().getActivity("purchase")).getPurchaseDetails();
			getLocalActivityManager().destroyActivity("purchase", true);
		}
		getLocalActivityManager().removeAllActivities();
		mFrame.removeAllViews();
		newActivityView = null;
	
	}
	public void removePurchaseResultPage() {	
		dealLayout.setVisibility(View.VISIBLE);
		if (getLocalActivityManager().getActivity("purchaseresult") != null) 
			getLocalActivityManager().destroyActivity("purchaseresult", true);
		
		getLocalActivityManager().removeAllActivities();
		mFrame.removeAllViews();
		newActivityView = null;
	
	}
	
/**
 * A refetch happens only while the deal layout is visible and the refresh interval has passed.
 * Otherwise a signed-in user returns to the deal view unless a purchase or result page is open, in
 * which case the deal layout stays hidden. A signed-out user has every embedded page torn down.
 */
public void reloadPage() {

	    boolean value = false;
		
		if (dealLayout.getVisibility() == View.VISIBLE) {
			value = checkForRefresh();
		}else{
			value = false;
		}
		if (!value) {
			boolean isSignedIn = FendaVioProxy.checkForSignedIn();
			
			if (isSignedIn) {
				if (getLocalActivityManager().getActivity("purchase") == null &&  getLocalActivityManager().getActivity("purchaseresult") == null) {
					showMainView();
				}
				else{
					dealLayout.setVisibility(View.INVISIBLE);
				}
			}else{
				isPurchaseProcessRunning = false;
				removeGiftPage(FAIL);
				dealLayout.setVisibility(View.VISIBLE);
			}

			
		}else{
			GetDealInfoTask _task = new GetDealInfoTask(mSelectedMarket.marketId, mSelectedMarket.marketName, true);
            _task.execute();
		}
    	
	}

/**
 * Returns true, and moves the shared stamp to now, only when at least
 * CommonConstants.updateTimeConstant milliseconds have passed since the last stamp. A false result
 * leaves the stamp unchanged, so elapsed time keeps adding up across calls.
 */
private boolean checkForRefresh(){
		
		boolean value=false;
		Calendar cal = Calendar.getInstance();
		long currentTime = cal.getTimeInMillis();
		long previousTime = CommonConstants.lastUpdatedTime;
		long timeDiff = currentTime - previousTime;
		Log.d("LOG1", " refresh curent time " + currentTime + " prev time  " +previousTime + " tiem ddiff " + timeDiff + "  3hours  1080000");
		if (timeDiff >= CommonConstants.updateTimeConstant) {
			value = true;
			CommonConstants.lastUpdatedTime = currentTime;
		}
		
		return value;
	}
	
	/**
	 * Drops all embedded activities and their views without touching the deal layout's visibility.
	 */
	public void finishActivity(){
		getLocalActivityManager().removeAllActivities();
		mFrame.removeAllViews();
	}
	
	/**
	 * Created and executed on the UI thread. The constructor shows a non-cancelable progress
	 * dialog only when none exists, and onPostExecute dismisses it and sets it back to null.
	 */
	class GetDealInfoTask extends AsyncTask<Void, Void, Void>{

		private int mMarketId=-1;
		private String mMarketName;
		private boolean isDealRefresh;
		public GetDealInfoTask(int marketId, String marketName, boolean isRefresh) {
			super();
			mMarketId = marketId;
			mMarketName = marketName;
			isDealRefresh =isRefresh;
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(DealViewController.this);
				mProgressDialog.setCancelable(false);

				mProgressDialog.setMessage("Getting Current Deal...");
				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread. On success it replaces the deal, the market id and name, and
			// the image, and stores the market as preferred. On a null result the earlier deal and
			// market stay and only the success flag drops to false.
			final DealInfo aDeal = FendaVioProxy.getDealForMarket(mMarketId);
			if(aDeal != null){
				mDeal = aDeal;
				isSuccessfullDeal = true;
				mSelectedMarket.marketId = mMarketId;
				mSelectedMarket.marketName = mMarketName;
				mDealImage = Utilities.LoadImageFromWebOperations(mDeal.dealImageURL);
				UserPreferrences.setPreferredMarket(DealViewController.this, mSelectedMarket);
			}else{
				isSuccessfullDeal = false;
			}	
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// When the screen started with no market, only the minimal handles were bound, so the
			// full set is bound here before updateViewFromDeal uses it.
			if (previuosId == -1) {
				
				initializeUIHandles();
			}
			
			updateViewFromDeal();
			
			// The dialog is dismissed only after the views are updated, so the user cannot
			// interact with a half-filled screen.
			mProgressDialog.dismiss();
			mProgressDialog = null;
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Pushes the gift page on top of the purchase page, which must exist: it hides the current top
	 * view and copies the purchase details first so the gift page can read them through
	 * getPurchaseDetails.
	 */
	public void showGiftPage() {
		View v = mFrame.getChildAt(mFrame.getChildCount()-1);
		v.setVisibility(View.INVISIBLE);
		
		mPurchaseDetails = ((YourPurchaseActivity)getLocalActivityManager().getActivity("purchase")).getPurchaseDetails();
		newActivityView = null;
		Intent intent = new Intent(getApplicationContext(), YourGiftActivity.class);	
		newActivityView = getLocalActivityManager().startActivity("gift", intent).getDecorView();
		mFrame.addView(newActivityView);
		dealLayout.setVisibility(View.INVISIBLE);
		
	}
	
	public PurchaseDetails getPurchaseDetails() {
		return mPurchaseDetails;
	}
	
	/**
	 * mFrame is used as a stack of page views, with the visible page on top. A val of FAIL tears
	 * every embedded page down. Any other value pops the gift page, if present (its view and its
	 * activity), and re-shows the view under it, which showGiftPage had hidden. The frame must not
	 * be empty in that case.
	 */
	public void removeGiftPage(int val) {
		if (getLocalActivityManager().getActivity("gift") != null) {
			View v = mFrame.getChildAt(mFrame.getChildCount()-1);
			mFrame.removeView(v);
			getLocalActivityManager().destroyActivity("gift", true);
		}
		
		if (val == FAIL) {
			removeAllActivities();
		}else{
			mFrame.getChildAt(mFrame.getChildCount()-1).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Pops the card view, ends the card activity and re-shows the page beneath it. val UPDATE then
	 * pushes fresh account details into the "purchase" page, which must exist. val FAIL tears
	 * everything down. Other values, such as SUCCESS from the back key, only pop.
	 */
	public void removeCreditCardPage(int val) {
		if (getLocalActivityManager().getActivity("card") != null) {
			View v = mFrame.getChildAt(mFrame.getChildCount()-1);
			mFrame.removeView(v);
			// After the card view is removed, the last child is the page that showCreditCardPage
			// had hidden.
			v = mFrame.getChildAt(mFrame.getChildCount()-1);
			v.setVisibility(View.VISIBLE);	
			getLocalActivityManager().destroyActivity("card", true);
		}
		if (val == UPDATE) {
			((YourPurchaseActivity)getLocalActivityManager().getActivity("purchase")).updateMyAccount(FendaVioProxy.getMyAccountDetails());
		}
		else if(val == FAIL)
		{
			removeAllActivities();
		}
	}
	

	/**
	 * Hides the current top page and pushes the card page; removeCreditCardPage pops it and shows
	 * the page beneath again.
	 */
	public void showCreditCardPage() {
		View v = mFrame.getChildAt(mFrame.getChildCount()-1);
		v.setVisibility(View.INVISIBLE);
		
		Intent intent = new Intent(getApplicationContext(), CrediCardInfoActivity.class);	
		newActivityView = getLocalActivityManager().startActivity("card", intent).getDecorView();
		mFrame.addView(newActivityView);
		dealLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Only UPDATE_TIME_LEFT (300) is handled here. Any other what value is ignored.
	 */
	Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
          case UPDATE_TIME_LEFT: 
    	       // The handler is created when the activity is constructed on the main thread, so
    	       // this update runs there, where views may be changed.
    	       updateTimeLeftForDeal();
            break;
          }
        }

      };
      
      // posts a time-left refresh to the UI thread
      class UpdateTimeTask extends TimerTask {
	    /**
	     * Runs on the Timer's own thread, so it only posts a message and leaves all view work to
	     * mHandler.
	     */
	    public void run() {
	           mHandler.sendEmptyMessage(UPDATE_TIME_LEFT);
	        }
	    }
}
