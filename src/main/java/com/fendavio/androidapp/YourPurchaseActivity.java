/*
 * Shows the purchase form for the deal held by the parent DealViewController and submits the
 * order. onCreate wires the buttons and starts GetMyAccountDetails; its onPostExecute copies names
 * and billing data into a PurchaseDetails, reads the deal from the parent, builds the location and
 * card arrays, then calls initializeFields to fill the views. Clicks pass through onClick, which
 * ignores everything while isPurchaseProcessRunning is true; "complete my order" runs
 * validateFields and then either opens the parent's gift page or runs CompleteMyOrder in the
 * background. Dialog results are matched in onActivityResult, and mHandler switches the parent's
 * page after a purchase succeeds or fails. afterTextChanged recomputes the shown total from
 * quantity times price.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.DealInfo;
import com.fendavio.androidapp.model.MerchantLocation;
import com.fendavio.androidapp.model.MyAccountDetails;
import com.fendavio.androidapp.model.PurchaseDetails;
import com.fendavio.androidapp.model.ServerResponse;

import java.util.Locale;

public class YourPurchaseActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {


	/**
	 * Null until GetMyAccountDetails or updateMyAccount stores an account; initializeFields,
	 * setBillingInfoDetails and showBuckDetails dereference it and run only after a non-null
	 * result.
	 */
	private  MyAccountDetails myAccountDtls =  null;
	/**
	 * Built in GetMyAccountDetails.onPostExecute in the same index order as
	 * deal.dealMechantLocations, so a position returned by the location dialog indexes that array
	 * directly.
	 */
	private String[]		mLocationAddresses; 
	/**
	 * Same index order as myAccountDtls.billingInfo, so a position from the card dialog indexes
	 * billingInfo.
	 */
	private String[] 		mCardNumbers;
	private String[]		mLocationIds;
	private LinearLayout progressLayout;
	/**
	 * Defaults to the first merchant location's id, so a deal with a single location needs no
	 * pick.
	 */
	public String locId;
	/**
	 * Both parsed from the deal's strings in initializeFields; price stays 0.0 until then, so
	 * earlier totals come out as $0.
	 */
	private int				maxQuantity;
	private double			price;

	/**
	 * Hold YES_SELECTED (1) or NO_SELECTED (0). Both start at the int default 0, which matches the
	 * "No" buttons drawn as selected in initializeFields and showBuckDetails.
	 */
	private int	giveDealAsGift;
	private int useFendaVioBucks;
	private double			totalAmount;
	private PurchaseDetails		mPurchaseDetails;

	private int purchaseQuantity;
	private DealInfo deal;
	private boolean bucksPresent;
	private EditText txtQuantity;

	/**
	 * While true, onClick ignores every button and the back key does not navigate. It is set
	 * before CompleteMyOrder runs and cleared in its onPostExecute, in mHandler and on
	 * RESULT_FROM_COMPLTETE_PURCHASE, always together with the static copy in DealViewController.
	 */
	private boolean isPurchaseProcessRunning;
	/**
	 * Static so other classes can read the chosen card through getUsedCreditCardNumber without
	 * holding this activity; it holds the masked number last shown on screen.
	 */
	private static String creditCardUsedForPurchase;


	/**
	 * Used as Handler message codes and, for FAIL, also as a resultCode in onActivityResult; 0 is
	 * also Activity.RESULT_CANCELED, so a cancelled result takes the FAIL path.
	 */
	private final int SUCCESS = 10;
	private final int FAIL = 0;
	private final int YES_SELECTED = 1;
	private final int NO_SELECTED = 0;


	/**
	 * Returns null until setBillingInfoDetails or the card-list result has stored a masked number.
	 */
	public static String getUsedCreditCardNumber(){
		return creditCardUsedForPurchase;
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.your_purchase);

		// A fresh PurchaseDetails for each creation; the account task and later the form fill it
		// in step by step.
		mPurchaseDetails = new PurchaseDetails();
		isPurchaseProcessRunning = false;
		DealViewController.isPurchaseProcessRunning = false;
		
		Button btnBackToDeal = (Button)findViewById(R.id.back_to_deal);
		btnBackToDeal.setOnClickListener(this);

		Button btnMyAccount = (Button)findViewById(R.id.my_account);
		btnMyAccount.setOnClickListener(this);

		Button btnTodaysDeal = (Button)findViewById(R.id.todays_deal);
		btnTodaysDeal.setOnClickListener(this);

		Button btnMyStuff = (Button)findViewById(R.id.my_stuff);
		btnMyStuff.setOnClickListener(this);

		Button btnCompleteOrder  = (Button)findViewById(R.id.complete_my_order);
		btnCompleteOrder.setOnClickListener(this);

		Button btnSupport =(Button)findViewById(R.id.btn_support);
		btnSupport.setOnClickListener(this);

		// Hidden until a background task's onPreExecute shows it.
		progressLayout = (LinearLayout)findViewById(R.id.progres_layout);
		progressLayout.setVisibility(View.GONE);

		txtQuantity = (EditText)findViewById(R.id.quantity);
		txtQuantity.addTextChangedListener(this);
		txtQuantity.setOnEditorActionListener(this);

		isPurchaseProcessRunning = false;
		bucksPresent = false;
		// Everything else on the screen depends on this fetch, since initializeFields is called
		// only from its onPostExecute.
		GetMyAccountDetails accDtls = new GetMyAccountDetails();
		accDtls.execute();



	}

	/**
	 * Requires deal and myAccountDtls to be set. It fills the description, limits and price, and
	 * draws the gift, location, card and bucks controls.
	 */
	private void initializeFields() {
		// Integer.parseInt throws NumberFormatException when the string is not a plain integer.
		maxQuantity = Integer.parseInt(deal.dealMaxQuantityPerPerson);
		LinearLayout middleLayout = (LinearLayout)findViewById(R.id.middle_layout);
		middleLayout.setVisibility(View.VISIBLE);

		TextView txtDescription = (TextView)findViewById(R.id.deal_description);
		txtDescription.setText(mPurchaseDetails.title);

		TextView txtMaxQty = (TextView) findViewById(R.id.max_qty);
		txtMaxQty.setText("Max Qty : "+maxQuantity);

		TextView txtPrice = (TextView) findViewById(R.id.txt_price);
		String priceStr  = deal.dealPrice;
		// Whole prices drop their cents: "12.00" gives decimalPart "00", cense 0, and "$12" is
		// shown, while "12.50" is shown as "$12.50".
		String decimalPart = priceStr.substring(priceStr.indexOf(".")+1, priceStr.length());
		int cense = Integer.parseInt(decimalPart);
		if(cense==0){
			int intVal= Integer.parseInt(deal.dealPrice.substring(0, deal.dealPrice.indexOf(".")));
			txtPrice.setText("$"+intVal);

		}else{
			txtPrice.setText("$"+deal.dealPrice);
		}


		Button btnYesForGift = (Button)findViewById(R.id.btn_yes_for_gift);
		// Padding is set again after the background because a new background drawable can replace
		// the view's padding.
		btnYesForGift.setPadding(6, 6, 6, 6);
		btnYesForGift.setBackgroundResource(R.drawable.segmentcontrol_left_unselected);
		btnYesForGift.setPadding(6, 6, 6, 6);
		btnYesForGift.setOnClickListener(this);

		Button btnNoForGift = (Button)findViewById(R.id.btn_no_for_gift);
		btnNoForGift.setPadding(6, 6, 6, 6);
		// "No" is drawn selected to match the initial giveDealAsGift of 0.
		btnNoForGift.setBackgroundResource(R.drawable.segmentcontrol_right_selected);
		btnNoForGift.setPadding(6, 6, 6, 6);
		btnNoForGift.setOnClickListener(this);

		// The location picker appears only for two or more locations; with exactly one, locId
		// already holds that location's id.
		if(mLocationAddresses != null && mLocationAddresses.length > 1){
			Button btnLocation = (Button)findViewById(R.id.btn_location);
			btnLocation.setVisibility(View.VISIBLE);
			btnLocation.setOnClickListener(this);
			btnLocation.setText("Select your location");
		}
		// Billing goes first; showBuckDetails then parses the bucks balance, which throws if the
		// string is not a number.
		setBillingInfoDetails();
		showBuckDetails();
		TextView txtTotal = (TextView)findViewById(R.id.txt_total);
		priceStr  = deal.dealPrice;
		decimalPart = priceStr.substring(priceStr.indexOf(".")+1, priceStr.length());
		cense = Integer.parseInt(decimalPart);
		if(cense==0){
			int intVal= Integer.parseInt(deal.dealPrice.substring(0, deal.dealPrice.indexOf(".")));
			txtTotal.setText("$"+ intVal);

		}else{
			txtTotal.setText("$"+deal.dealPrice);
		}

		// limit the quantity field to as many digits as the max quantity has
		priceStr = ""+maxQuantity;
		// A max of 10 gives a length of 2, so at most two digits can be typed; 99 passes the
		// filter and is rejected later by validateFields.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(priceStr.length());
		txtQuantity.setFilters(FilterArray);

		// Stored for afterTextChanged, which multiplies it by the quantity for the total.
		price = Double.parseDouble(deal.dealPrice);


	}

	private void showBuckDetails() {
		// The bucks choice is offered only for a positive balance. Otherwise useFendaVioBucks
		// stays 0 (NO_SELECTED) and "false" is sent.
		float bucks = Float.parseFloat(myAccountDtls.dealBuckBalance);
		if(bucks >0.0){
			bucksPresent = true;

			LinearLayout bucksLayout = (LinearLayout) findViewById(R.id.bucks_layout);
			bucksLayout.setVisibility(View.VISIBLE);

			Button btnYesForBucks = (Button)findViewById(R.id.btn_yes_for_bucks);
			btnYesForBucks.setPadding(6, 6, 6, 6);
			btnYesForBucks.setBackgroundResource(R.drawable.segmentcontrol_left_unselected);
			btnYesForBucks.setPadding(6, 6, 6, 6);
			btnYesForBucks.setOnClickListener(this);

			Button btnNoForBucks = (Button)findViewById(R.id.btn_no_for_bucks);
			btnNoForBucks.setPadding(6, 6, 6, 6);
			btnNoForBucks.setBackgroundResource(R.drawable.segmentcontrol_right_selected);
			btnNoForBucks.setPadding(6, 6, 6, 6);
			btnNoForBucks.setOnClickListener(this);
		}
	}

	/**
	 * A non-empty billing list with a masked number on its first entry preselects that card,
	 * storing its id and number. An empty or null list shows the "enter card" button instead. With
	 * a list whose first entry has no masked number, the views are left as they are.
	 */
	private void setBillingInfoDetails() {
		if(myAccountDtls.billingInfo != null)
		{
			if(myAccountDtls.billingInfo.length > 0)
			{
				if(myAccountDtls.billingInfo[0].maskedCreditCardNumber != null)
				{
					mPurchaseDetails.infoId = myAccountDtls.billingInfo[0].id;
					Button btnEnterCardInfo = (Button)findViewById(R.id.enter_card_info);
					btnEnterCardInfo.setVisibility(View.GONE);
					RelativeLayout cardDetailsLayout = (RelativeLayout) findViewById(R.id.card_dtls_layout);
					cardDetailsLayout.setVisibility(View.VISIBLE);
					TextView cardNumberText = (TextView) findViewById(R.id.card_number);
					cardNumberText.setText("Card Number "+myAccountDtls.billingInfo[0].maskedCreditCardNumber);
					creditCardUsedForPurchase =  myAccountDtls.billingInfo[0].maskedCreditCardNumber; 
					Button btnChangeCardNumber = (Button) findViewById(R.id.btn_change_card_number);
					// The Change button is offered only when more than one card exists to choose
					// from.
					if(myAccountDtls.billingInfo.length > 1)
					{
						btnChangeCardNumber.setPadding(6, 6, 6, 6);
						btnChangeCardNumber.setBackgroundResource(R.drawable.default_button_bg);
						btnChangeCardNumber.setPadding(6, 6, 6, 6);
						btnChangeCardNumber.setVisibility(View.VISIBLE);
						btnChangeCardNumber.setOnClickListener(this);
					}
					else
					{
						btnChangeCardNumber.setVisibility(View.GONE);
						// With one card and no Change button, the number text is stretched to full
						// width and centered.
						ViewGroup.LayoutParams params = cardNumberText.getLayoutParams();
						params.width = ViewGroup.LayoutParams.FILL_PARENT;
						cardNumberText.setLayoutParams(params);
						cardNumberText.setGravity(Gravity.CENTER_HORIZONTAL);

					}
				}
			}
			else
			{
				RelativeLayout cardDetailsLayout = (RelativeLayout) findViewById(R.id.card_dtls_layout);
				cardDetailsLayout.setVisibility(View.GONE);
				Button btnEnterCardInfo = (Button)findViewById(R.id.enter_card_info);
				btnEnterCardInfo.setOnClickListener(this);
				btnEnterCardInfo.setVisibility(View.VISIBLE);
			}

		}else{
			RelativeLayout cardDetailsLayout = (RelativeLayout) findViewById(R.id.card_dtls_layout);
			cardDetailsLayout.setVisibility(View.GONE);
			Button btnEnterCardInfo = (Button)findViewById(R.id.enter_card_info);
			btnEnterCardInfo.setVisibility(View.VISIBLE);
			btnEnterCardInfo.setOnClickListener(this);
		}
	}

	/**
	 * Only the billing area is redrawn; mCardNumbers keeps the values built when the account first
	 * loaded.
	 */
	public void updateMyAccount(MyAccountDetails dtls){
		myAccountDtls = dtls;
		Log.d("LOGS", " in update account ");
		setBillingInfoDetails();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Analytics sessions follow the visible lifetime, with one start in onStart and one end in
		// onStop.
		FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);

	}
	@Override
	public void onClick(View  v) {
		// Exceptions are printed and swallowed so a failing click does not crash the activity,
		// which includes failed casts of getParent().
		try{

			int id = v.getId();

			if(!isPurchaseProcessRunning){
				switch(id){
				case R.id.todays_deal:
				{
					((DealViewController)getParent()).onClick(v);
					Log.d("LOGS", " todays deal clicked ");
					break;
				}
				case R.id.my_stuff:
					((DealViewController)getParent()).onClick(v);
					break;
				case R.id.my_account:
					((DealViewController)getParent()).onClick(v);
					break;
				case R.id.btn_support:
					Intent i = new Intent(this, SupportDetailsActivity.class);
					startActivity(i);
					break;
				case R.id.complete_my_order:
				{
					// The bucks flag is written before validation, so it is present in the details
					// on the gift path too.
					if(useFendaVioBucks == YES_SELECTED){
						mPurchaseDetails.useDealBucks ="true";
					}else {
						mPurchaseDetails.useDealBucks ="false";
					}
					boolean isValid = validateFields();
					if(isValid)
					{
						// The gift path leaves the running flags unset and hands over to the
						// parent's gift page.
						if(giveDealAsGift == YES_SELECTED){
							((DealViewController)getParent()).showGiftPage();
						}else 
						{
							// Both flags are set before execute so further clicks and the back key
							// are blocked while the request runs.
							isPurchaseProcessRunning = true;
							DealViewController.isPurchaseProcessRunning = true;
							CompleteMyOrder order = new CompleteMyOrder();
							order.execute();
						}

					}else {
						DealViewController.isPurchaseProcessRunning = false;
					}
					break;
				}
				case R.id.back_to_deal:
					// clearCache sets mPurchaseDetails to null, so getPurchaseDetails returns null
					// after leaving through this button.
					clearCache();
					hideKeyboard();
					((DealViewController)getParent()).loadMainView();
					break;
				case R.id.btn_location:
					// The dialog reads its items through a static setter before it starts. The
					// same constant is used as request code and as the resultCode that
					// onActivityResult switches on.
					CustomAlertDialog.setData( mLocationAddresses, "Select A Location", CommonConstants.RESULT_FROM_LOCATION_LIST);
					getParent().startActivityForResult(new Intent(getParent(), CustomAlertDialog.class), CommonConstants.RESULT_FROM_LOCATION_LIST);

					break;
				case R.id.btn_yes_for_gift:
				{
					giveDealAsGift= YES_SELECTED ;
					v.setPadding(6, 6, 6, 6);
					v.setBackgroundResource(R.drawable.segmentcontrol_left_selected);
					v.setPadding(6, 6, 6, 6);

					Button btnNoForGift = (Button)findViewById(R.id.btn_no_for_gift);
					btnNoForGift.setPadding(6, 6, 6, 6);
					btnNoForGift.setBackgroundResource(R.drawable.segmentcontrol_right_unselected);
					btnNoForGift.setPadding(6, 6, 6, 6);
					break;
				}

				case R.id.btn_no_for_gift:
				{
					giveDealAsGift= NO_SELECTED ;
					Button btnYesForGift = (Button)findViewById(R.id.btn_yes_for_gift);
					btnYesForGift.setPadding(6, 6, 6, 6);
					btnYesForGift.setBackgroundResource(R.drawable.segmentcontrol_left_unselected);
					btnYesForGift.setPadding(6, 6, 6, 6);
					v.setPadding(6, 6, 6, 6);
					v.setBackgroundResource(R.drawable.segmentcontrol_right_selected);
					v.setPadding(6, 6, 6, 6);
					break;
				}
				// The choice is stored in every case, but the buttons are redrawn only when a
				// positive bucks balance was found.
				case R.id.btn_yes_for_bucks:
					useFendaVioBucks= YES_SELECTED ;
					if(bucksPresent){
						v.setPadding(6, 6, 6, 6);
						v.setBackgroundResource(R.drawable.segmentcontrol_left_selected);
						v.setPadding(6, 6, 6, 6);

						Button btnNoForBucks = (Button)findViewById(R.id.btn_no_for_bucks);
						btnNoForBucks.setPadding(6, 6, 6, 6);
						btnNoForBucks.setBackgroundResource(R.drawable.segmentcontrol_right_unselected);
						btnNoForBucks.setPadding(6, 6, 6, 6);
					}
					break;

				case R.id.btn_no_for_bucks:
					useFendaVioBucks= NO_SELECTED ;
					if(bucksPresent){
						Button btnYesForBucks = (Button)findViewById(R.id.btn_yes_for_bucks);
						btnYesForBucks.setPadding(6, 6, 6, 6);
						btnYesForBucks.setBackgroundResource(R.drawable.segmentcontrol_left_unselected);
						btnYesForBucks.setPadding(6, 6, 6, 6);

						v.setPadding(6, 6, 6, 6);
						v.setBackgroundResource(R.drawable.segmentcontrol_right_selected);
						v.setPadding(6, 6, 6, 6);

					}
					break;
				case R.id.btn_change_card_number:
					// Positions in mCardNumbers match billingInfo, so the returned position picks
					// the card's id in onActivityResult.
					CustomAlertDialog.setData( mCardNumbers, "Select A Card", CommonConstants.RESULT_FROM_PURCHASE_CREDIT_CARD_LIST);
					getParent().startActivityForResult(new Intent(getParent(), CustomAlertDialog.class), CommonConstants.RESULT_FROM_PURCHASE_CREDIT_CARD_LIST);
					break;
				case R.id.enter_card_info:
					((DealViewController)getParent()).showCreditCardPage();
					break;
				}

			}


		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		// The switch is on resultCode, not requestCode; the dialogs report which list they came
		// from through it.
		switch(resultCode){
		case FAIL:
			// The 500 ms delay lets the closing dialog finish before mHandler asks the parent to
			// remove this page.
			mHandler.sendEmptyMessageDelayed(FAIL, 500);
			break;
		case CommonConstants.RESULT_FROM_LOCATION_LIST:
		{
			try{
				// A missing extra falls back to position 0, the first location. A bad index or a
				// null intent throws and is caught below, leaving the earlier choice.
				int id = data.getIntExtra("position", 0);
				MerchantLocation locs = deal.dealMechantLocations[id];
				locId = locs.id;
				mPurchaseDetails.locationId = locId;
				Log.d("LOGS", " onActivityResult " +id+"  "+locs.id + "  " + locs.address );
				Button btnLocation = (Button)findViewById(R.id.btn_location);
				btnLocation.setText(locs.address);
			}catch(Exception e){
				e.printStackTrace();

			}
			break;

		}
		case CommonConstants.RESULT_FROM_PURCHASE_CREDIT_CARD_LIST:
		{

			// Here a missing extra falls back to index 1, the second card.
			int id = data.getIntExtra("position", 1);
			TextView txt = (TextView) findViewById(R.id.card_number);
			mPurchaseDetails.infoId = myAccountDtls.billingInfo[id].id;
			creditCardUsedForPurchase =  myAccountDtls.billingInfo[id].maskedCreditCardNumber; 
			txt.setText("Card Number "+myAccountDtls.billingInfo[id].maskedCreditCardNumber);
			break;
		}
		
		case CommonConstants.RESULT_FROM_COMPLTETE_PURCHASE:
		{
			// The error dialog shown after a failed order returns this code, which unblocks the
			// form for another try.
			isPurchaseProcessRunning = false;
			DealViewController.isPurchaseProcessRunning = false;
			break;
		}
		default:
			break;

		}
	}

	/**
	 * Created with the activity on the main thread, so messages run there and may touch views.
	 * Both outcomes clear the running flags after the parent switches its page.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case FAIL:
			{
				((DealViewController)getParent()).removePurchasePage();
				break;
			}
			case SUCCESS:
			{
				((DealViewController)getParent()).showPurchaseResultPage();

				break;
			}

			}
			isPurchaseProcessRunning  = false;
			DealViewController.isPurchaseProcessRunning = false;
		}
	};

	/**
	 * Checks run in this order: quantity present and numeric, at most the max, at least 1, a card
	 * on file, a location picked, and first and last name set. Later checks set their message only
	 * while isValid is still true, so the first failure is usually shown. The exception is the
	 * lower-bound check, which overrides earlier messages.
	 */
	private boolean validateFields() {
		boolean isValid = true;
		String msg = null;
		String title = null;
		// When parsing fails, purchaseQuantity keeps the value afterTextChanged last stored; an
		// empty field left it at 0, so it fails the lower bound.
		String str = txtQuantity.getText().toString();
		
		// Both conditions hold exactly when the field is empty.
		if(str.equals("")  && str.length() <1){
			msg = "Please enter valid quantity to purchase. Please try again";
			title = "Invalid Quantity" ;
		}
		else{
			try{
				int qty = Integer.parseInt(str);
				purchaseQuantity = qty ;
				mPurchaseDetails.quantity = purchaseQuantity + "";
			}catch(NumberFormatException e){
				msg = "Please enter valid quantity to purchase. Please try again";
				title = "Invalid Quantity" ;
				e.printStackTrace();
			}
			
		}

		// The max check decides isValid here, and its else keeps it true only when the field
		// parsed above (msg is still null). The lower-bound check below can then only turn it
		// false, so a quantity of 0 fails with the "greater than 0" message.
		if(purchaseQuantity > maxQuantity){
			msg = "The quantity you selected is too large. Please try again";
			title = "Invalid Quantity" ;
			isValid = false;
		}
		else {
			isValid = msg == null;
		}
		if(purchaseQuantity  < 1){
			msg = "Quantity must be greater than 0. Please try again";
			title = "Invalid Quantity" ;
			isValid = false;
		}
		// to check whether credit card information is there in my account
		if(myAccountDtls.billingInfo != null)
		{
			if(myAccountDtls.billingInfo.length < 1){
				if(isValid){
					msg = "You must enter a valid credit card to make a purchase. Please try again";
					title = "Credit card required" ;
					isValid = false;
				}
			}else{
				if(isValid){
					isValid = true;
				}
			}
		}else
		{
			if(isValid){
				msg = "You must enter a valid credit card to make a purchase. Please try again";
				title = "Credit card required" ;
				isValid = false;
			}
		}
		// The location counts as picked once the label no longer reads "Select your location", the
		// text initializeFields sets and a selected address replaces.
		Button btn = (Button)findViewById(R.id.btn_location);
		String btnText = btn.getText().toString();
		if(!btnText.equals("Select your location")){
			if(isValid)
				isValid = true;
		}else{
			if(isValid){
				isValid =false;
				title = "Location required" ;
				msg = "You must select a merchant location before making a purchase. Please try again";
			}
		}
		if(isValid){
			// The names are copied into the details only here, after all other checks passed.
			if(!myAccountDtls.firstName.equals("") && !myAccountDtls.lastName.equals("")){
				mPurchaseDetails.firstName = myAccountDtls.firstName;
				mPurchaseDetails.lastName = myAccountDtls.lastName;
			}else {
				isValid = false;
				title = "Update Account";
				msg = "Please update your first and last name under \"My Account\" before you proceed with your purchase.";
			}
		}
		if(!isValid){
			// 10001 is sent both as the dialog's "result" extra and as its request code.
			showMessage(msg, 10001, title);
		}
		return isValid;
	}




	/**
	 * The dialog is started through the parent, with val serving as the extra and the request code
	 * so the caller can tell the dialogs apart.
	 */
	private void showMessage(String msg, int val, String title) {
		try {

			Intent intent = new Intent(getParent(), DialogActivity.class);
			intent.putExtra("result", val);
			intent.putExtra("MSG", msg);
			intent.putExtra("title", title);
			((DealViewController)getParent()).startActivityForResult(intent, val);


		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Drops the purchase details and blanks the description and price texts.
	 */
	private void clearCache() {
		mPurchaseDetails = null;
		TextView txt = (TextView)findViewById(R.id.deal_description);
		txt.setText("");
		TextView txtLocation = (TextView)findViewById(R.id.txt_price);
		txtLocation.setText("");
	}
	public PurchaseDetails getPurchaseDetails() {
		return mPurchaseDetails;
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		hideKeyboard();
		// Returning false lets the editor's default action run after the keyboard is hidden.
		return false;
	}
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtQuantity.getApplicationWindowToken(), 0);
		// Besides closing the keyboard now, this keeps it hidden when the window regains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		// The back key is always consumed, and it navigates only when no order is running, so
		// during a purchase it does nothing.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(!isPurchaseProcessRunning){
				hideKeyboard();
				((DealViewController)getParent()).loadMainView();
			}
			returnValue = true;
		}else
		{
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}


	@Override
	public void afterTextChanged(Editable s) {
		// Changing the text with setText inside this callback triggers it again with the shortened
		// value.
		String str = txtQuantity.getText().toString();
		if(str != null )
		{
			if(!str.equals("") ){
				try{
					purchaseQuantity = Integer.parseInt(str);

				}catch(NumberFormatException e){
					// A bad last character is dropped, so "12a" is rewritten as "12" and parsed on
					// the next callback. A lone bad character would leave an empty string, so the
					// field is not rewritten then.
					str = str.substring(0, str.length()-1);
					if(str.length() != 0){
						txtQuantity.setText(str);
					}
					showMessage("Quantity must be numeric ", 245, "Invalid Quantity");
					e.printStackTrace();


				}catch(Exception e){
					str = str.substring(0, str.length()-1);
					if(str.length() != 0){
						txtQuantity.setText(str);
					}
					e.printStackTrace();


				}

				// After a failed parse purchaseQuantity still holds the previous value, so the
				// total shown is the earlier one.
				TextView txtTotal = (TextView)findViewById(R.id.txt_total);
				// The total is rounded to two decimals. For example, 3 × 12.0 gives "36.00",
				// whose decimal part is 0, so "$36" is shown; 2 × 12.25 gives "$24.5".
				totalAmount = purchaseQuantity * price;
				String amount =    String.format(Locale.US, "%.2f", totalAmount);
				String decimalPart = amount.substring(amount.indexOf(".")+1, amount.length());
				int cense = Integer.parseInt(decimalPart);
				if(cense==0){
					int intVal= Integer.parseInt(amount.substring(0, amount.indexOf(".")));
					txtTotal.setText("$"+intVal);

				}else{
					txtTotal.setText("$"+Double.parseDouble(amount));
				}

			}else {
				// An empty field gives a quantity of 0 but leaves the total text as it was.
				purchaseQuantity = 0;
			}
		}else {
			purchaseQuantity = 0;
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * onPreExecute shows the progress view. doInBackground sends mPurchaseDetails only when the
	 * user is signed in. onPostExecute hides the progress view, clears the running flags and
	 * reports the outcome.
	 */
	protected class CompleteMyOrder extends AsyncTask<Void, Void, Void>{
		ServerResponse value = null;
		private boolean isDone = false ;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			TextView txt=(TextView)findViewById(R.id.txt_loading);
			txt.setText("Completing...");
			progressLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(FendaVioProxy.checkForSignedIn()){
				value =  FendaVioProxy.completeOrder(mPurchaseDetails);
				// isDone tells onPostExecute whether a request was sent, since value stays null
				// otherwise.
				isDone = true;
			}else 
			{
				isDone = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressLayout.setVisibility(View.INVISIBLE);
			isPurchaseProcessRunning= false;
			DealViewController.isPurchaseProcessRunning = false;
			try{
				if(isDone){
					// A response code of 302 is the only one treated as success; it posts SUCCESS
					// after 500 ms. Any other code shows the server's text with
					// RESULT_FROM_COMPLTETE_PURCHASE as the dialog code.
					if(value.responseCode != 302){
						showMessage(value.responseString, CommonConstants.RESULT_FROM_COMPLTETE_PURCHASE, "Purchase Error");
						
					}
					else
						mHandler.sendEmptyMessageDelayed(SUCCESS, 500);

				}else {
					// When the user is not signed in, the sign-in dialog is raised through the
					// parent.
					showMessage("You are no longer signin. please sign in again.", CommonConstants.SHOW_SIGN_IN_PAGE_FOR_DEAL, "Sign in required");
				}

			}catch(Exception ex){
				ex.printStackTrace();
			}	
		}
	}


	/**
	 * Loads the account off the main thread, then builds the form on the main thread in
	 * onPostExecute.
	 */
	protected class GetMyAccountDetails extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try{
				
				progressLayout.setVisibility(View.VISIBLE);
			}catch(Exception e){
				
				
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(FendaVioProxy.checkForSignedIn()){
				// When the user is not signed in, the field is not written and keeps its earlier
				// value, null on first load.
				myAccountDtls = 	FendaVioProxy.getMyAccountDetails();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressLayout.setVisibility(View.INVISIBLE);
			if(myAccountDtls != null){
				mPurchaseDetails.firstName = myAccountDtls.firstName;
				mPurchaseDetails.lastName = myAccountDtls.lastName;
				// The first card's id is stored here only when there are two or more cards; with
				// exactly one, setBillingInfoDetails stores it later.
				if(myAccountDtls.billingInfo != null && myAccountDtls.billingInfo.length > 1)
				{
					mPurchaseDetails.infoId = myAccountDtls.billingInfo[0].id;
				}
			}else {
				// No account could be read (signed out, or the server no longer knows the session).
				showMessage("You are no longer signin. please sign in again.", CommonConstants.SHOW_SIGN_IN_PAGE_FOR_DEAL, "Sign in required");
				// Returning here skips initializeFields, so the middle layout stays hidden.
				return;
			}

			// The deal comes from the parent only at this point, so deal is null until the account
			// has loaded.
			deal =((DealViewController) getParent()).getCurentDeal();
			mPurchaseDetails.dealId = deal.dealId;
			mPurchaseDetails.title = deal.dealTitle;
			int len = 0;
			if(deal.dealMechantLocations != null){
				len = deal.dealMechantLocations.length ;
				mLocationAddresses= new String[len];
				mLocationIds = new String[len];
				for(int i =0;i <len;i++){
					MerchantLocation loc = deal.dealMechantLocations[i];
					mLocationAddresses[i] = loc.address;
					mLocationIds[i] = loc.id ;
					Log.d("LOGS", " lcoations " +i
							+"  "+loc.id+"  " +loc.address);
				}
				// The first location is the default, later replaced by a pick from the location
				// dialog.
				locId = deal.dealMechantLocations[0].id;
			}
			if(myAccountDtls.billingInfo != null ){
				len = myAccountDtls.billingInfo.length;
				mCardNumbers = new String[len];
				for(int i = 0 ; i<len ; i++){
					mCardNumbers[i] =myAccountDtls.billingInfo[i].maskedCreditCardNumber;
				}

			}
			
			// The location and price are copied into the details before initializeFields, which
			// reads deal and mPurchaseDetails.title.
			mPurchaseDetails.locationId = locId;
			mPurchaseDetails.price = deal.dealPrice;
			initializeFields();
		}		
	}
}
