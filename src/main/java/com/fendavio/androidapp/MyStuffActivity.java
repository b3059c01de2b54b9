/*
 * Shows the user's purchased deals and gifts as table rows, each with a View button that opens the
 * item's details in an embedded child activity. startDownloadingStuffDetails binds the views on a
 * new load, GetMyStuffDetails fetches both arrays from FendaVioProxy off the main thread, and
 * initilseFields then builds the tables and picks the visible tab. All deal filters share the
 * single myDeals array through index arrays that getFilteredArray builds. getCurrentStuff maps a
 * clicked row back through the active filter's index. Filter clicks rebuild the deal table through
 * ShowWaitScreen, and reloadPageAfterUsing marks a deal used and switches to the used filter.
 * stuffType selects the current list everywhere, so it must match the table on screen whenever a
 * row is looked up.
 */
package com.fendavio.androidapp;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.MyDealsInfo;
import com.fendavio.androidapp.model.MyGiftsInfo;
import com.fendavio.androidapp.model.ServerResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * The My Stuff tab. It lists purchased deals under four filters (available, used, expired, all)
 * and lists gifts, and it opens a details activity embedded in this ActivityGroup. The parent must
 * be FendaVio, because the tab buttons and the back key call into it.
 */
public class MyStuffActivity extends ActivityGroup implements View.OnClickListener{
	
	/**
	 * Hidden when the views are bound, and hidden again after every table build.
	 */
	private LinearLayout progressLayout;
	/**
	 * Receives the details activity's window. finishActivity sets it to null, so the details
	 * cannot open again until initilizeUI rebinds it.
	 */
	private FrameLayout mFrame;
	private View subActivityView;
	private RelativeLayout mainLayout;

	/**
	 * Load modes. Code only ever tests for equality with REFRESH, so NEW matters only because it
	 * differs from REFRESH.
	 */
	public static final int REFRESH = 0;
	public static final int NEW = 3;
	

	/**
	 * Only GetMyStuffDetails sets these, and only when the proxy returns non-null, so a failed
	 * fetch keeps the previous arrays. Gifts are held as MyDealsInfo, but gift rows cast each
	 * element to MyGiftsInfo.
	 */
	private MyDealsInfo[] myDeals, myGifts;
	/**
	 * Positions into myDeals, in myDeals order, for each deal filter. Each stays null until
	 * getFilteredArray builds it.
	 */
	private int[] myDealsAvailable, myDealsUsed,myDealsExpired;

	/**
	 * Row buttons in both tables are numbered from 1, so onClick tells them apart by which table
	 * is visible.
	 */
	private TableLayout dealTableLayout, giftsTableLayout;
	
	/**
	 * The shown code only ever sets these to true, after a load returns the matching array.
	 */
	private boolean giftsPresent;
	private boolean dealsPresent;
	
	/**
	 * Set by initilseFields after any load. reloadPageAfterSignin loads only while it is false.
	 */
	private boolean isSignedIn;
	
	private ProgressDialog mProgressDialog;
	/**
	 * rowId, buttonId and rowNumber are reset at the start of every table build. lastStuffType
	 * remembers the last deal filter, so the My Deals tab can go back to it after the gifts tab.
	 */
	private int rowId, buttonId,rowNumber,lastStuffType;

	/**
	 * selectedRow is a position within the list that stuffType names, not within myDeals.
	 */
	private int selectedRow,stuffType;

	/**
	 * Filter codes.
	 */
	private static final int ALL = 0;
	private static final int AVAILABLE = 1;
	private static final int USED = 2;
	private static final int EXPIRED = 3;
	private static final int MY_GIFTS = 4;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the layout is set here. Views and listeners are bound in initilizeUI, so
		// startDownloadingStuffDetails must run with a non-REFRESH value before anything touches
		// the view fields.
		setContentView(R.layout.my_stuff_screen);
	}
	
	/**
	 * Looks up the frame, layouts and tables, and registers this activity as click listener for
	 * every tab and filter button. It also resets the filter to AVAILABLE with only that button
	 * drawn as selected. It runs on every non-REFRESH load, so a new load discards the current
	 * filter choice.
	 */
	private void initilizeUI() {
		rowId = 10;
		buttonId = 1;
		rowNumber = 0;

		mFrame = (FrameLayout) findViewById(R.id.frame_layout);
		mainLayout = (RelativeLayout) findViewById(R.id.my_stuff_layout);
		
		
		
		final LinearLayout ll = (LinearLayout) findViewById(R.id.tabs);
		// bringToFront moves the tab strip to the top of its parent's drawing order, so
		// overlapping siblings do not cover it.
		ll.bringToFront();
		
		
		
		Button btn = (Button) findViewById(R.id.my_account);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.todays_deal);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.my_stuff);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.btn_support);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.btn_my_gift);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.btn_my_deals);
		btn.setOnClickListener(this);
		

		
		btn = (Button) findViewById(R.id.btn_available);
		// Padding is applied again after the background is set, because setting a background
		// drawable can replace the view's padding with the drawable's own.
		btn.setPadding(6, 6, 6, 6);
		btn.setBackgroundResource(R.drawable.mystuff_left_button_selected);
		btn.setPadding(6, 6, 6, 6);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.btn_used);
		btn.setPadding(6, 6, 6, 6);
		btn.setBackgroundResource(R.drawable.mystuff_middle_button_unselected);
		btn.setPadding(6, 6, 6, 6);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.btn_expired);
		btn.setPadding(6, 6, 6, 6);
		btn.setBackgroundResource(R.drawable.mystuff_middle_button_unselected);
		btn.setPadding(6, 6, 6, 6);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.btn_all);
		btn.setPadding(6, 6, 6, 6);
		btn.setBackgroundResource(R.drawable.mystuff_right_button_unselected);
		btn.setPadding(6, 6, 6, 6);
		btn.setOnClickListener(this);
		
		
		btn = (Button) findViewById(R.id.btn_refresh);
		btn.setOnClickListener(this);
		
		


		// Both start on AVAILABLE to match the button drawn as selected above.
		stuffType = AVAILABLE;
		lastStuffType = AVAILABLE;
		
		dealTableLayout = (TableLayout) findViewById(R.id.my_deals_table);
		giftsTableLayout = (TableLayout) findViewById(R.id.my_gitfts_table);
		progressLayout = (LinearLayout) findViewById(R.id.progres_layout);
		progressLayout.setVisibility(View.GONE);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Opened here and closed in onStop, so each start is paired with one end.
		FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	
	@Override
	public void onClick(View v) {
		// The fixed tab and filter ids have their own cases. Any other id is taken to be a row's
		// View button.
		int id = v.getId();
		
		switch (id) {
		case R.id.todays_deal:
			((FendaVio) getParent()).todays_deal_click.onClick(v);
			break;
			
		case R.id.my_stuff:
			((FendaVio) getParent()).my_stuff_click.onClick(v);
			break;
			
		case R.id.my_account:
			((FendaVio) getParent()).my_account_click.onClick(v);
			break;
			
		case R.id.btn_support:
			startActivity(new Intent(this, SupportDetailsActivity.class));
			break;
		case R.id.btn_refresh:
			// REFRESH keeps the bound views and the chosen filter. initilseFields rebuilds
			// lastStuffType's list afterwards.
			startDownloadingStuffDetails(REFRESH);
			break;
			
		case R.id.btn_my_deals:
			// Goes back to the last deal filter. The deal table is not rebuilt here, so it shows
			// the rows it held before.
			stuffType = lastStuffType;
			findViewById(R.id.deal_dtls).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_my_gift).setBackgroundResource(R.drawable.big_tab_unselected);
			findViewById(R.id.btn_my_deals)
					.setBackgroundResource(R.drawable.big_tab_selected);
			dealTableLayout.setVisibility(View.VISIBLE);			
			giftsTableLayout.setVisibility(View.GONE);
			break;
			
		case R.id.btn_my_gift:
			// The gifts table is built during a load, so switching tabs only changes visibility.
			if(stuffType != MY_GIFTS){
				stuffType = MY_GIFTS;
				findViewById(R.id.deal_dtls).setVisibility(View.GONE);
				findViewById(R.id.btn_my_gift).setBackgroundResource(R.drawable.big_tab_selected);
				findViewById(R.id.btn_my_deals).setBackgroundResource(R.drawable.big_tab_unselected);
				
				dealTableLayout.setVisibility(View.GONE);
				
				giftsTableLayout.setVisibility(View.VISIBLE);
				
			}
			break;
			
		case R.id.btn_available:
			// Each filter case ignores a click on the filter already active. Otherwise it opens
			// the dialog first, so it is already showing while the table is rebuilt, and it
			// restyles all four buttons.
			if(stuffType != AVAILABLE){
				stuffType = AVAILABLE;
				lastStuffType = AVAILABLE;

				showProgressDialog();
				// This task's onPostExecute rebuilds the table for the new stuffType and dismisses
				// the dialog opened just above.
				ShowWaitScreen wait = new ShowWaitScreen();
				wait.execute();

				Button btn = (Button) findViewById(R.id.btn_available);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_left_button_selected);
				btn.setPadding(6, 6, 6, 6);

				btn = (Button) findViewById(R.id.btn_used);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_middle_button_unselected);
				btn.setPadding(6, 6, 6, 6);

				btn = (Button) findViewById(R.id.btn_expired);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_middle_button_unselected);
				btn.setPadding(6, 6, 6, 6);
				
				btn = (Button) findViewById(R.id.btn_all);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_right_button_unselected);
				btn.setPadding(6, 6, 6, 6);
				
				
				findViewById(R.id.deal_dtls).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_my_gift).setBackgroundResource(R.drawable.big_tab_unselected);
				findViewById(R.id.btn_my_deals).setBackgroundResource(R.drawable.big_tab_selected);
				
				giftsTableLayout.setVisibility(View.GONE);
				
			}
			break;
		case R.id.btn_used:
			// The same steps as the available case, with only the used button selected.
			if(stuffType != USED){
				lastStuffType=USED;
				stuffType = USED;
				
				showProgressDialog();
				ShowWaitScreen wait = new ShowWaitScreen();
				wait.execute();

				Button btn = (Button) findViewById(R.id.btn_available);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_left_button_unselected);
				btn.setPadding(6, 6, 6, 6);

				btn = (Button) findViewById(R.id.btn_used);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_middle_button_selected);
				btn.setPadding(6, 6, 6, 6);

				btn = (Button) findViewById(R.id.btn_expired);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_middle_button_unselected);
				btn.setPadding(6, 6, 6, 6);
				
				btn = (Button) findViewById(R.id.btn_all);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_right_button_unselected);
				btn.setPadding(6, 6, 6, 6);
				findViewById(R.id.deal_dtls).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_my_gift).setBackgroundResource(R.drawable.big_tab_unselected);
				findViewById(R.id.btn_my_deals).setBackgroundResource(R.drawable.big_tab_selected);
				
				giftsTableLayout.setVisibility(View.GONE);

			}
			break;
		case R.id.btn_expired:
			// The same steps, with only the expired button selected.
			if (stuffType != EXPIRED) {
				stuffType = EXPIRED;
				lastStuffType=EXPIRED;

				showProgressDialog();
				ShowWaitScreen wait = new ShowWaitScreen();
				wait.execute();
				
				Button btn = (Button) findViewById(R.id.btn_available);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_left_button_unselected);
				btn.setPadding(6, 6, 6, 6);

				btn = (Button) findViewById(R.id.btn_used);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_middle_button_unselected);
				btn.setPadding(6, 6, 6, 6);

				btn = (Button) findViewById(R.id.btn_expired);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_middle_button_selected);
				btn.setPadding(6, 6, 6, 6);

				btn = (Button) findViewById(R.id.btn_all);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_right_button_unselected);
				btn.setPadding(6, 6, 6, 6);
				findViewById(R.id.deal_dtls).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_my_gift).setBackgroundResource(R.drawable.big_tab_unselected);
				findViewById(R.id.btn_my_deals).setBackgroundResource(R.drawable.big_tab_selected);
				
				giftsTableLayout.setVisibility(View.GONE);
				
			}
			break;
		case R.id.btn_all:
			// The same steps, with only the all button selected. The ALL list draws myDeals
			// directly and builds no index.
			if(stuffType != ALL){
				stuffType = ALL;
				lastStuffType=ALL;
				
				showProgressDialog();
				ShowWaitScreen wait = new ShowWaitScreen();
				wait.execute();

				Button btn = (Button) findViewById(R.id.btn_available);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_left_button_unselected);
				btn.setPadding(6, 6, 6, 6);

				btn = (Button) findViewById(R.id.btn_used);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_middle_button_unselected);
				btn.setPadding(6, 6, 6, 6);

				btn = (Button) findViewById(R.id.btn_expired);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_middle_button_unselected);
				btn.setPadding(6, 6, 6, 6);
				
				btn = (Button) findViewById(R.id.btn_all);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_right_button_selected);
				btn.setPadding(6, 6, 6, 6);

				findViewById(R.id.deal_dtls).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_my_gift).setBackgroundResource(R.drawable.big_tab_unselected);
				findViewById(R.id.btn_my_deals).setBackgroundResource(R.drawable.big_tab_selected);
				
				giftsTableLayout.setVisibility(View.GONE);
				
			}
			break;

		
		default:
			
			// Row "View" buttons are numbered from 1
			if(dealTableLayout.getVisibility() == View.VISIBLE){
				selectedRow = id - 1;
				int type = AVAILABLE;
				MyDealsInfo deal = getCurrentStuff();
				
				if(deal !=null){
				
					// Under ALL the row's state is worked out from the deal itself, and expiry is
					// checked first. So a deal with used "true" whose end time has passed opens as
					// EXPIRED, and only an unexpired one opens as USED.
					if(stuffType == ALL){
						String str = deal.deal.dealExpires;
						boolean isExpired = isCurrentDateGreaterThanThis(str);
						if(isExpired){
							type = EXPIRED;
						}else{
							// This test is case-sensitive, while getFilteredArray uses
							// equalsIgnoreCase.
							if(getCurrentStuff().used.equals("true")){
								type = USED;
							}else{
								type = AVAILABLE;
							}
						}
					}
					
					// For the three single filters the details type is simply the filter. None of
					// these branches runs under ALL.
					if(stuffType == USED){
						type = USED;
					}else if(stuffType == EXPIRED){
						type = EXPIRED;
					}else if(stuffType == AVAILABLE){
						type = AVAILABLE;
					}
					showMyStuffDetails(type);
				}
			}else if(giftsTableLayout.getVisibility() == View.VISIBLE){
				// Gift rows use the same 1-based button ids. getCurrentStuff reads myGifts only
				// when stuffType is MY_GIFTS.
				selectedRow = id - 1;
				MyDealsInfo deal = getCurrentStuff();
				if(deal !=null){
					showMyStuffDetails(MY_GIFTS);
				}
				
			}
				
			break;
		}

	}


	@Override
	protected void onPause() {
		super.onPause();
		try {
			System.gc();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the string parses and the current time is past it. A null or
	 * unparseable value counts as not expired. The pattern reads HH as a 0 to 23 hour and Z as a
	 * numeric zone such as -0700.
	 */
	private boolean isCurrentDateGreaterThanThis(String dealEndTime){
		boolean isTrue = false;
		long endTime, currentTime;
		Date endDate;
		try {
			String str = dealEndTime;
			// A new formatter on each call matters, because this method runs both on the main
			// thread and inside ShowWaitScreen's background work, and SimpleDateFormat instances
			// are not thread-safe.
			SimpleDateFormat dte = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			endDate = dte.parse(str);
			endTime = endDate.getTime();
			GregorianCalendar cal = new GregorianCalendar();
			currentTime = cal.getTime().getTime();
			// The comparison is strict, so an end time equal to the current millisecond is not yet
			// expired.
			if(currentTime > endTime){
				isTrue = true;
			}
		
		} catch (ParseException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return isTrue;
		
	}


	/**
	 * Runs the details activity inside this group under the key "mystuffdtls" and shows its window
	 * in mFrame over the list. The "type" extra tells it which kind of item it shows. A non-null
	 * subActivityView marks the details as open, and the back key checks this.
	 */
	private void showMyStuffDetails(int value) {

		Intent intent = new Intent(this,MyStuffDetailsActivity.class);
		intent.putExtra("type", value);
		subActivityView = this.getLocalActivityManager().startActivity("mystuffdtls",intent).getDecorView();
		mFrame.addView(subActivityView);
		// INVISIBLE keeps the list's layout in place, so it comes back unchanged when the details
		// close.
		mainLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Removes the details window, destroys every activity in the local manager and shows the list
	 * again. The null checks let it run after clearAllData or finishActivity have cleared those
	 * fields.
	 */
	public void finishMyStuffDetails() {

		if(mFrame != null){
			mFrame.removeAllViews();
		}
		getLocalActivityManager().removeAllActivities();
		subActivityView = null;
		
		if(mainLayout!=null){
			mainLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the deal table and draws one row per item for the given type. Every listed case
	 * replaces stuffArray, so the passed array is drawn only for an unlisted type. Because the
	 * deal table is cleared for every type, MY_GIFTS included, gifts must be built before deals.
	 * Example: if the AVAILABLE index is [1, 3], rows come from myDeals[1] and myDeals[3], with
	 * buttons 1 and 2.
	 */
	private void getTableForTheType(int type, MyDealsInfo[] deals) {

		rowNumber = 0;
		buttonId = 1;
		rowId = 0;
		try {
		dealTableLayout.removeAllViews();
		MyDealsInfo[] stuffArray = deals;
		switch (type) {
		case ALL:
			
			stuffArray = myDeals;
			
			break;
		case AVAILABLE:
			
			// The index is recomputed on each build, so expiry reflects the current time, not the
			// time of the last fetch.
			getFilteredArray(AVAILABLE);
			stuffArray = new MyDealsInfo[myDealsAvailable.length];
			
			for(int i=0; i<myDealsAvailable.length; i++){
				stuffArray[i] = myDeals[myDealsAvailable[i]];
			}
			break;
		case USED:
			
			getFilteredArray(USED);
			
			stuffArray = new MyDealsInfo[myDealsUsed.length];
			
			for(int i=0; i<myDealsUsed.length; i++){
				stuffArray[i] = myDeals[myDealsUsed[i]];
			}
			break;
		case EXPIRED:
			
			getFilteredArray(EXPIRED);
			
			stuffArray = new MyDealsInfo[myDealsExpired.length];
			
			for(int i=0; i<myDealsExpired.length; i++){
				stuffArray[i] = myDeals[myDealsExpired[i]];
			}
			
			break;
		case MY_GIFTS:
			
			// Only this case clears the gifts table.
			giftsTableLayout.removeAllViews();
			stuffArray = myGifts;
			break;

		default:
			break;
		}
		
		if (stuffArray != null) {

			for (int count = 0; count < stuffArray.length; count++) {

				MyDealsInfo info = stuffArray[count];

				// Table row starts
				
				final TableRow tableRow = new TableRow(this);
				tableRow.setOrientation(TableRow.VERTICAL);
				TableLayout.LayoutParams params = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 5, 0, 0);
				tableRow.setLayoutParams(params);
				tableRow.setFadingEdgeLength(0);

				tableRow.setId(rowId++);
				// The post-increment gives rows 0, 2, 4 odd_row_bg and rows 1, 3 even_row_bg.
				if (rowNumber++ % 2 != 0) {
					tableRow.setBackgroundResource(R.drawable.even_row_bg);
				} else {
					tableRow.setBackgroundResource(R.drawable.odd_row_bg);
				}
				// Subject name	
				TextView txtSubject = new TextView(this);
				txtSubject.setTypeface(Typeface.SERIF);
				txtSubject.setWidth( (int)getResources().getDimension(R.dimen.text_width));
				txtSubject.setPadding(5, 0, 5, 0);
				txtSubject.setMaxLines(2);
				txtSubject.setTextColor(Color.BLACK);

				

				txtSubject.setText(info.deal.dealTitle);

				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				
				LinearLayout layout1 = new LinearLayout(this);
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lParams.setMargins(0, 0, 0, 0);
				layout1.setLayoutParams(lParams);
				layout1.setPadding(0, 0, 5, 0);

				LinearLayout dateLayout = new LinearLayout(this);
				dateLayout.setOrientation(LinearLayout.VERTICAL);
				dateLayout.setPadding(0, 5, 5, 5);
				
			
				
				// Purchased Date Time
				final TextView txtPurchase = new TextView(this);
				txtPurchase.setTypeface(Typeface.SERIF);

				String purchase = null;
				String str;
				// Deal rows show the purchase date. Gift rows show the recipient, so every gift
				// element must be a MyGiftsInfo.
				if (type != MY_GIFTS)
				{
					
					Date dateObj = null;
					
					try {
						String dealExpires = info.purchasedDate;
						SimpleDateFormat dte = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						// On a ParseException dateObj stays null, and the formatted text becomes
						// null.
						dateObj = dte.parse(dealExpires);
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
					purchase = getFormattedDateStringFrom(dateObj);
					str ="Purchased: "+purchase;

				} 
					else {

					str = "To: "+((MyGiftsInfo)info).giftTo;

				}
				txtPurchase.setWidth((int)getResources().getDimension(R.dimen.text_field_width));
				txtPurchase.setPadding(5, 0, 5, 0);
				txtPurchase.setMaxLines(2);
				txtPurchase.setTextColor(Color.BLACK);
				txtPurchase.setText(str);

				txtPurchase.setTextColor(Color.BLACK);
				
				// Expired Date Time
				
				TextView txtExpire = new TextView(this);
				
				Date dateObj = null;
				try {
					// Gift rows also read deal.dealExpires, so gift entries carry a deal as well.
					String dealExpires = info.deal.dealExpires;
					SimpleDateFormat dte = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					dateObj = dte.parse(dealExpires);
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				String expire = getFormattedDateStringFrom(dateObj);
				txtExpire.setTypeface(Typeface.SERIF);
				txtExpire.setWidth((int)getResources().getDimension(R.dimen.text_field_width));
				txtExpire.setPadding(5, 0, 5, 0);
				txtExpire.setMaxLines(2);
				txtExpire.setTextColor(Color.BLACK);
				txtExpire.setText("Exp Date: "+expire);
				
				
				dateLayout.addView(txtPurchase);
				dateLayout.addView(txtExpire);
				

				final Button btn = new Button(this);
				
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
						(int)getResources().getDimension(R.dimen.view_button_width), 
						(int)getResources().getDimension(R.dimen.view_button_height)
						);
				
				btn.setTypeface(Typeface.SERIF);

				params1.setMargins((int)getResources().getDimension(R.dimen.view_left_margin), 0, 0, 0);
				
				params1.gravity = Gravity.CENTER_VERTICAL;
				btn.setLayoutParams(params1);
				btn.setGravity(Gravity.CENTER_VERTICAL);
				// Ids run 1, 2, 3 within this build. onClick subtracts one to get the row's
				// position in the drawn list.
				btn.setId(buttonId++);
				
				btn.setText(" View ");
				 
				btn.setTextColor(Color.WHITE);
				
				
				

				btn.setPadding(6, 6, 6, 6);
				
				btn.setBackgroundResource(R.drawable.default_button_bg);
				btn.setPadding(6, 6, 6, 6);
				btn.setGravity(Gravity.CENTER);
				btn.setOnClickListener(this);

				layout.addView(txtSubject);
				layout1.addView(dateLayout);
				layout1.addView(btn);
		
				layout.addView(layout1);
				
				
				
				
				tableRow.addView(layout);
				tableRow.setFadingEdgeLength(0);
				// End of table row

				if(type != MY_GIFTS)
				{
					dealTableLayout.addView(tableRow);
				}
				else
				{
					giftsTableLayout.addView(tableRow);
				}

				
			}
		}
		
		// The deal table is shown after a deal build. Callers set the gifts table's visibility.
		if(type != MY_GIFTS)
		{
			dealTableLayout.setVisibility(View.VISIBLE);
		}
		
		progressLayout.setVisibility(View.GONE);
		System.gc();
		}catch (Exception e) {
				
		}
	}

	
	private String getFormattedDateStringForPurchaseFrom(String purchasedDate) {
		return null;
		
	}

	/**
	 * Builds month/day/year from the Date's getters, which read the device's default time zone.
	 * getMonth counts from zero, hence the +1, and getYear counts from 1900. A null date returns
	 * null, and string concatenation prints that as the word null.
	 */
	private String getFormattedDateStringFrom(Date dateObj) {
		String formattedDate = null;
		
		if(dateObj!=null){
			formattedDate = (dateObj.getMonth()+1) + "/" + dateObj.getDate() + "/" + (dateObj.getYear()+1900);
		}
		
		Log.d("LOG1"," date   "+ formattedDate);
		return formattedDate;
	}

	/**
	 * Each call replaces mProgressDialog. The dialog cannot be cancelled, so it stays until a task
	 * dismisses it.
	 */
	private void showProgressDialog() {
		try {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Fills one filter's index array with positions into myDeals, so every list shares the same
	 * MyDealsInfo objects. Available means neither used nor expired. Used means used and not
	 * expired. Expired means expired, used or not. ALL needs no index and is skipped.
	 * Each call also refreshes isDealExpire on every deal.
	 */
	private void getFilteredArray(int type) {
		// Example: if myDeals holds [used and unexpired, unused and unexpired, expired], AVAILABLE
		// gives [1], USED gives [0] and EXPIRED gives [2].
		if(myDeals!=null && type!=ALL){
			Vector<Integer> v = new Vector<Integer>(1,1);
			for(int i=0; i < myDeals.length; i++){
				MyDealsInfo info = myDeals[i];
				// isDealExpire is refreshed on every deal, whichever filter is asked for.
				info.isDealExpire = isCurrentDateGreaterThanThis(info.deal.dealExpires);
				
				boolean isUsed = false;
				if(info.used.equalsIgnoreCase("true")){
					isUsed = true;
				}
				switch (type) {
				case AVAILABLE:

					if(!isUsed && !info.isDealExpire){
						v.add(i);
					}
				
					break;
					
				case USED:
					if((isUsed && !info.isDealExpire)){
						v.add(i);
					}
					
					break;
					
				case EXPIRED:
					if(( info.isDealExpire)){
						v.add(i);
					}
					
					break;

				default:
					break;
				}
				
			}
			// Only the asked-for array is replaced, sized exactly to the matches. The other two
			// keep their earlier contents.
			switch (type) {
			case AVAILABLE:
				myDealsAvailable = new int[v.size()];
				break;
				
			case USED:
				myDealsUsed = new int[v.size()];
				break;
				
			case EXPIRED:
				myDealsExpired = new int[v.size()];
				break;
			default:
				break;
			}
			for(int i=0; i<v.size(); i++){
				if(type == AVAILABLE){
					myDealsAvailable[i] = v.get(i);
				}else{
					if(type == USED){
						myDealsUsed[i] = v.get(i);
					}else{
						if(type == EXPIRED){
							myDealsExpired[i] = v.get(i);
						}
					}
				}
			}
			v.removeAllElements();
		}
		try {
			System.gc();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Maps selectedRow through the active filter. It returns null when the row is out of range or
	 * that filter's index has not been built. ALL and MY_GIFTS index myDeals and myGifts directly.
	 */
	public MyDealsInfo getCurrentStuff() {
		MyDealsInfo deal = null;
		switch (stuffType) {
		case ALL:
			if(selectedRow<myDeals.length){
				deal = myDeals[selectedRow];
			}
			
			break;
		case AVAILABLE:
			if(myDealsAvailable!=null){
				if(selectedRow<myDealsAvailable.length){
					deal = myDeals[myDealsAvailable[selectedRow]];
				}
			}
			
			break;
		case USED:
			if(myDealsUsed!=null){
				if(selectedRow<myDealsUsed.length){
					deal = myDeals[myDealsUsed[selectedRow]];
				}
			}
			
			break;
		case EXPIRED:
			if(myDealsExpired!=null){
				if(selectedRow<myDealsExpired.length){
					deal = myDeals[myDealsExpired[selectedRow]];
				}
			}
			
			break;
			
		case MY_GIFTS:
			if(selectedRow<myGifts.length){
				deal = myGifts[selectedRow];
			}
			
			break;

		default:
			break;
		}
		
		return deal;
	}

	
	/**
	 * REFRESH keeps the current views and filter. Any other value, such as NEW from
	 * reloadPageAfterSignin, looks the views up again and resets the filter to AVAILABLE. Any open
	 * details view is closed first so the list shows while loading.
	 */
	public void startDownloadingStuffDetails(int type) {
		
		if(type !=REFRESH){
			initilizeUI();
		}
		// Any open details are closed first, so the list is what shows under the loading dialog.
		finishMyStuffDetails();
		showMainView();
		
		GetMyStuffDetails stufDtls = new GetMyStuffDetails(type);
		stufDtls.execute();
		
	}
	
	/**
	 * Drops every table row, data array and view reference. Afterwards the view fields are null,
	 * so the next load must be non-REFRESH so initilizeUI rebinds them.
	 */
	public void clearAllData(){
		
		if(dealTableLayout!=null){
			dealTableLayout.removeAllViews();
		}
		if(giftsTableLayout!=null){
			giftsTableLayout.removeAllViews();
		}
		dealTableLayout = null;
		giftsTableLayout = null;
		progressLayout = null;
		
		myDeals = null;
		myGifts = null;
		myDealsExpired = myDealsUsed = null;
		myDealsAvailable = null;
		
		
		mProgressDialog = null;
		
		mainLayout = null;
		subActivityView = null;
		mFrame = null;
		
	}

	/**
	 * val follows startDownloadingStuffDetails. Non-zero is a fresh load showing AVAILABLE, or the
	 * gifts tab when only gifts came back. REFRESH keeps lastStuffType, and keeps the gifts tab if it
	 * was open. Setting isSignedIn stops reloadPageAfterSignin from loading again.
	 */
	public void initilseFields(int val) {
		
		boolean success = false;
		if(val!=REFRESH){
			stuffType= AVAILABLE;
		}
		
		buttonId = 1;
		isSignedIn = true;
		
		
		if(myDeals!=null){
			dealsPresent = true;
			success = true;
		}
		
		
		if(myGifts!=null){
			giftsPresent =true;
			success = true;
		}
	
		
		if(success){
			
			
			// my gifts
			if(giftsPresent){
				getTableForTheType(MY_GIFTS, myGifts);
			
				// On a fresh load that returned only gifts, the gifts tab opens instead of an
				// empty deals tab.
				if(myDeals==null && myGifts!=null){
					if(val!=REFRESH){
						stuffType = MY_GIFTS;
						findViewById(R.id.deal_dtls).setVisibility(View.GONE);
						findViewById(R.id.btn_my_gift).setBackgroundResource(R.drawable.big_tab_selected);
						findViewById(R.id.btn_my_deals).setBackgroundResource(R.drawable.big_tab_unselected);
						dealTableLayout.setVisibility(View.GONE);
						giftsTableLayout.setVisibility(View.VISIBLE);
						
					}
				
				}else{
					dealTableLayout.setVisibility(View.VISIBLE);
					giftsTableLayout.setVisibility(View.GONE);
				}
			}
			
			if(dealsPresent){
				
				// A fresh load draws AVAILABLE. REFRESH redraws lastStuffType, so refreshing while
				// on USED redraws the used list.
				if(val!=REFRESH){
					getFilteredArray(AVAILABLE);
					getTableForTheType(AVAILABLE, myDeals);
				}else{
					getFilteredArray(lastStuffType);
					getTableForTheType(lastStuffType, myDeals);
				}
				
				// If the gifts tab was open during a refresh, it stays in front even though the
				// deal table was rebuilt behind it.
				if(val == REFRESH && stuffType == MY_GIFTS){
					if (stuffType == MY_GIFTS) {
						
						findViewById(R.id.btn_my_gift).setBackgroundResource(R.drawable.big_tab_selected);
						findViewById(R.id.btn_my_deals)
								.setBackgroundResource(R.drawable.big_tab_unselected);
						dealTableLayout.setVisibility(View.GONE);

						giftsTableLayout.setVisibility(View.VISIBLE);
						
					}
				}else{
					dealTableLayout.setVisibility(View.VISIBLE);
					giftsTableLayout.setVisibility(View.GONE);
				}
			}
			
			//if activity is lauched fresh
			if(val!=REFRESH){
			
				// On a fresh load the tab area and the list are revealed, and the tab strip is
				// brought to the front.
				final RelativeLayout l1 = (RelativeLayout) findViewById(R.id.tabs_details);
				
				l1.setVisibility(View.VISIBLE);
				
				
				mainLayout.setVisibility(View.VISIBLE);

				final LinearLayout ll = (LinearLayout) findViewById(R.id.tabs);
				ll.bringToFront();
				
				l1.bringChildToFront(ll);
				
				
			}

			
			
		
		}else{

			// Nothing was fetched, but the screen is still revealed, with the deal table showing
			// whatever it holds.
			final RelativeLayout l1 = (RelativeLayout) findViewById(R.id.tabs_details);
			
			l1.setVisibility(View.VISIBLE);
			
			
			mainLayout.setVisibility(View.VISIBLE);

			final LinearLayout ll = (LinearLayout) findViewById(R.id.tabs);
			ll.bringToFront();
			
			l1.bringChildToFront(ll);
			
			dealTableLayout.setVisibility(View.VISIBLE);

		}
			

		// The dialog is dismissed here. GetMyStuffDetails.onPostExecute therefore finds
		// mProgressDialog already null.
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
		
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean isPressed = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the details are loading, the back key is consumed and does nothing.
			if(MyStuffDetailsActivity.isLoading){
				isPressed = true;
			}else{
				// With details open, back closes only the details and returns to the list.
				if (subActivityView != null) {
					finishMyStuffDetails();
					isPressed = true;
				} else {
					try {
						if (mFrame != null) {
							removeAllActivities();
							mFrame.removeAllViews();
							subActivityView = null;
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					// With no details open, the frame and local activities are torn down and the
					// parent is told to finish before default back handling runs.
					final FendaVio fendaVio = (FendaVio) this.getParent();
					fendaVio.finishActivity();
					isPressed = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			
			isPressed = super.onKeyDown(keyCode, event);
		}

		
		
		return isPressed;
	}

	/**
	 * Loads only once a sign-in exists and no load has completed yet. The NEW value rebinds the
	 * views.
	 */
	public void reloadPageAfterSignin() {
		if(FendaVioProxy.checkForSignedIn() && !isSignedIn){
			startDownloadingStuffDetails(NEW);
		}
	}

	/**
	 * Closes the details and clears the details loading flag for any response. Only a 200 response
	 * with deals loaded changes the data.
	 */
	public void reloadPageAfterUsing(ServerResponse response) {

		try {
			finishMyStuffDetails();
			MyStuffDetailsActivity.isLoading = false;
			if(response.responseCode==200 && myDeals!=null){
				
				// getCurrentStuff is read before stuffType becomes USED, because it indexes the
				// list the details were opened from. The match uses object identity, which works
				// because every filter list holds the same objects as myDeals.
				if(getCurrentStuff()!=null){
					for(int i=0;i<myDeals.length;i++){
						// The deal shown in the details is the one at selectedRow of the list it
						// was opened from (available or all). The entry is marked with the same
						// "true" string the filters compare.
						if(myDeals[i] == getCurrentStuff()){
							myDeals[i].used = "true";
							break;
						}
					}
				}
			
				stuffType = USED;
				
				// The index is dropped because the used deal has left the available set.
				// getFilteredArray rebuilds it on the next available draw.
				myDealsAvailable = null;
				
				Button btn = (Button) findViewById(R.id.btn_available);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_left_button_unselected);
				btn.setPadding(6, 6, 6, 6);

				btn = (Button) findViewById(R.id.btn_used);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_middle_button_selected);
				btn.setPadding(6, 6, 6, 6);

				btn = (Button) findViewById(R.id.btn_expired);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_middle_button_unselected);
				btn.setPadding(6, 6, 6, 6);
				
				btn = (Button) findViewById(R.id.btn_all);
				btn.setPadding(6, 6, 6, 6);
				btn.setBackgroundResource(R.drawable.mystuff_right_button_unselected);
				btn.setPadding(6, 6, 6, 6);

				// The table is rebuilt for USED, so the just-used deal appears in the list now
				// shown.
				getFilteredArray(USED);
				getTableForTheType(USED, myDeals);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	private void showMainView() {
		// mainLayout must be bound, so a load must have run initilizeUI first.
		mainLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * Carries the load mode from startDownloadingStuffDetails through the fetch to initilseFields.
	 */
	protected class GetMyStuffDetails extends AsyncTask<Void, Void, Void>{

		private int value;

		public GetMyStuffDetails(int type){
			this.value = type;
		}
		
	    @Override
	    protected void onPreExecute(){
	        super.onPreExecute();
	        
	        try{
	            // Replaces any dialog still held in mProgressDialog.
	            mProgressDialog = new ProgressDialog(MyStuffActivity.this);
				mProgressDialog.setCancelable(false);
	            mProgressDialog.setMessage("Loading...");
	            mProgressDialog.show();
	            
	        }catch (Exception e){
	              e.printStackTrace();
	        }
	
	    }
		@Override
		protected Void doInBackground(Void... params) {

			// When no user is signed in, both arrays keep their earlier values, and initilseFields
			// still runs.
			if(FendaVioProxy.checkForSignedIn()){
				MyDealsInfo[] deals = FendaVioProxy.getMyDeals();
				if(deals!=null){
					myDeals = deals;
							
				}
				
				deals = FendaVioProxy.getMyGifts();
				if(deals!=null){
					myGifts = deals;
							
				}
			}
				
			return null;
		}
		
		@Override 
		protected void onPostExecute( Void result ){
		    super.onPostExecute(result);
		    
		    // Runs on the main thread, where the table views can be built.
		    initilseFields(value);
		    
		    if(mProgressDialog!=null){
		    	mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		    
		}

	}
	
	/**
	 * Computes the filter index that stuffType needs if it is missing, then rebuilds the deal
	 * table on the main thread. getTableForTheType computes the index again there.
	 */
	protected class ShowWaitScreen extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// stuffType is read on the worker thread, so the filter drawn is the value current
			// when this runs.
			switch (stuffType) {
			case AVAILABLE:
				if(myDealsAvailable==null){
					getFilteredArray(AVAILABLE);
				}
				
				break;
				
			case USED:
				if(myDealsUsed==null){
					getFilteredArray(USED);
				}
				break;
				
			case EXPIRED:
				if(myDealsExpired==null){
					getFilteredArray(EXPIRED);
				}
				break;
				

			default:
				break;
			}
			
			return null;
		}
		@Override 
		protected void onPostExecute( Void result ){
		    super.onPostExecute(result);
		   
		    // myDeals is passed, but every deal filter case draws from its own source, as
		    // getTableForTheType shows.
		    getTableForTheType(stuffType, myDeals);
		    
		    if(mProgressDialog!=null){
		    	mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		    
		}

	}

	/**
	 * Destroys the local activities and drops mFrame. After this, details can only open again
	 * after a non-REFRESH load rebinds the frame.
	 */
	public void finishActivity() {
		getLocalActivityManager().removeAllActivities();
		if(mFrame !=null){
			mFrame.removeAllViews();
		}
		mFrame = null;
		
		
	}

	/**
	 * Closes the details before tearing down the frame, because finishMyStuffDetails still needs
	 * mFrame and mainLayout to restore the list.
	 */
	public void removeAllActivities(){
		finishMyStuffDetails();
		finishActivity();
		
	}
		
}
