/*
 * Collects gift details for a deal purchase inside a DealViewController parent, checks them, and
 * submits the order on a worker thread. A tap on complete-my-order runs validateFields. Then
 * setValues copies the form into the parent's PurchaseDetails, and CompleteMyOrder sends it
 * through FendaVioProxy.completeOrder and reports back on the UI thread. A 302 response reaches
 * mHandler half a second later, which asks the parent for the purchase result page; other outcomes
 * open a dialog through showMessage. isPurchaseProcessRunning and its static twin on
 * DealViewController are raised and cleared together, and while raised they block button clicks
 * and back navigation.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.MyAccountDetails;
import com.fendavio.androidapp.model.PurchaseDetails;
import com.fendavio.androidapp.model.ServerResponse;

/**
 * Registers itself as click, radio-change and editor-action listener, so the buttons wired in
 * onCreate and the two text fields route into the methods below.
 */
public class YourGiftActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, TextView.OnEditorActionListener {

	private LinearLayout emailLayout;
	private RadioGroup radioGroup;
	/**
	 * Selected delivery mode, compared with EMAIL_TO_RECIPIENT or DELIVER_IT; its default 0 equals
	 * DELIVER_IT, so until the radio group changes, validation skips the email field and setValues
	 * picks "print".
	 */
	private int howToSend;
	/**
	 * Progress overlay: hidden in onCreate, shown in onPreExecute, made INVISIBLE again in
	 * onPostExecute.
	 */
	public View progressLayout;
	private MyAccountDetails myAccountDtls;
	private String[] mCardNumbers;
	/**
	 * Scratch reference reassigned by onCreate and by the enable and disable methods; hideKeyboard
	 * takes its window token, so it must point at a view of this window before any click.
	 */
	private EditText edtText;
	/**
	 * True from the moment an order is sent until its result comes back; while it is set, onClick
	 * ignores every button and onKeyDown keeps back from leaving.
	 */
	private boolean isPurchaseProcessRunning;
   private PurchaseDetails mPurchaseDetails;
   /**
    * What codes handled by mHandler; SUCCESS is also the argument given to removeGiftPage when the
    * user leaves normally.
    */
   private final int  SUCCESS     =    10;
	   private final int FAIL    =  0;
	   
	   private final int EMAIL_TO_RECIPIENT = 1;
	   
	   private final int DELIVER_IT = 0;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_deal);

        isPurchaseProcessRunning = false;
        // The static parent flag is reset along with the local one, so a new gift page starts
        // unlocked.
        DealViewController.isPurchaseProcessRunning = false;
        
        Button btn = (Button)findViewById(R.id.back_to_purchase);
        btn.setOnClickListener(this);
        
        btn = (Button)findViewById(R.id.my_account);
        btn.setOnClickListener(this);
        
        btn = (Button)findViewById(R.id.todays_deal);
        btn.setOnClickListener(this);

        btn = (Button)findViewById(R.id.my_stuff);
        btn.setOnClickListener(this);
        
        btn = (Button)findViewById(R.id.complete_my_order);
        btn.setOnClickListener(this);
        
        btn = (Button) findViewById(R.id.btn_support);
        btn.setOnClickListener(this); 
        
        progressLayout = (LinearLayout) findViewById(R.id.progres_layout); 
        progressLayout.setVisibility(View.GONE);
        
        radioGroup = (RadioGroup) findViewById(R.id.how_to_send_options);
        radioGroup.setOnCheckedChangeListener(this);
        emailLayout = (LinearLayout) findViewById(R.id.to_email_layout);
        
        // Account details whose billingInfo array onActivityResult indexes by the chosen card
        // position.
        myAccountDtls = FendaVioProxy.getMyAccountDetails();
        
        edtText = (EditText) findViewById(R.id.to_first_name);
        edtText.setOnEditorActionListener(this);
        
        edtText = (EditText) findViewById(R.id.to_message);
        edtText.setOnEditorActionListener(this);
        
        // The parent's purchase details; setValues and onActivityResult write into this object,
        // and CompleteMyOrder submits it.
        mPurchaseDetails = ((DealViewController)getParent()).getPurchaseDetails();
        isPurchaseProcessRunning = false;
    }

	@Override
    public void onStart() 
    { 
         super.onStart(); 
         // An analytics session is started in each onStart and ended in onStop, keeping the calls
         // paired.
         FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);
    }
    
    @Override
    public void onStop() 
    { 
         super.onStop(); 
         FlurryAgent.onEndSession(this); 
    }

	@Override
	public void onClick(View v) {
		try {
			
			int buttonId = v.getId();
			// While an order is in flight every button, navigation included, is ignored, so the
			// page cannot be left or the order sent twice.
			if(!isPurchaseProcessRunning)
			{
			
			switch (buttonId) {
			case R.id.todays_deal:
				((DealViewController)getParent()).onClick(v);
				break;
				
			case R.id.my_stuff:
				((DealViewController)getParent()).onClick(v);
				break;
				
			case R.id.my_account:
				((DealViewController)getParent()).onClick(v);
				break;
				
			case R.id.back_to_purchase:
			{	
				// The keyboard is hidden before leaving so it does not stay over the parent's next
				// page.
				hideKeyboard();
				((DealViewController)getParent()).removeGiftPage(SUCCESS);
				break;
			}
			case R.id.btn_support:
			{
				hideKeyboard();
				startActivity(new Intent(this,SupportDetailsActivity.class));
				break;
			}
			case R.id.complete_my_order:
			{
				hideKeyboard();
				/**
				 * validate the fields, then complete the order in the background
				 */
				boolean isvalid = validateFields();
				
				// setValues runs before the task starts because doInBackground reads
				// mPurchaseDetails; the flags are raised before execute so a second tap cannot
				// start another order.
				if (isvalid) {
					setValues();
					isPurchaseProcessRunning = true;
					DealViewController.isPurchaseProcessRunning = true;
					CompleteMyOrder cmo = new CompleteMyOrder(); 
					cmo.execute();
				} else {
					// On invalid input validateFields has already opened the error dialog; the
					// flags stay cleared so the user can correct the form.
					isPurchaseProcessRunning = false;
					DealViewController.isPurchaseProcessRunning = false;
				}
				break;
			}
			case R.id.btn_change_card_number:
				hideKeyboard();
					// The card list is handed to the dialog statically and the dialog is started
					// from the parent, so its result is delivered to the parent under
					// RESULT_FROM_GIFT_CREDIT_CARD_LIST.
					CustomAlertDialog.setData(mCardNumbers, "Select A Card", CommonConstants.RESULT_FROM_GIFT_CREDIT_CARD_LIST);
					getParent().startActivityForResult(
							new Intent(getParent(),
									CustomAlertDialog.class),
							CommonConstants.RESULT_FROM_GIFT_CREDIT_CARD_LIST);
				break;
			}	
			}
			
		} catch (Exception ex) {
			// Any exception from a handler is printed and the click is otherwise dropped.
			ex.printStackTrace();
		}
	}

	/**
	 * set the values of purchase details
	 */
	private void setValues() {
		// Copies four fields verbatim without trimming; the email address is copied only in email
		// mode, so in print mode emailAddress keeps whatever value it already had.
		String txtValue = "";
		//first name
		EditText txtView = (EditText) findViewById(R.id.to_first_name);
		txtValue = txtView.getText().toString();
		mPurchaseDetails.giftFistName = txtValue;
		
		//get last name
		txtView = (EditText) findViewById(R.id.to_last_name);
		txtValue = txtView.getText().toString();
		mPurchaseDetails.giftLastName = txtValue;
		
		// get from name
		txtView = (EditText) findViewById(R.id.from_name);
		txtValue = txtView.getText().toString();
		mPurchaseDetails.giftFrom = txtValue;
		
		//get gift message 
		txtView = (EditText) findViewById(R.id.to_message);
		txtValue = txtView.getText().toString();
		mPurchaseDetails.giftMessage = txtValue;
		
		// get email address if email radio is slected 
		if(howToSend == EMAIL_TO_RECIPIENT)
		{
			txtView = (EditText) findViewById(R.id.to_email_address);
			txtValue = txtView.getText().toString();
			mPurchaseDetails.emailAddress = txtValue;
			mPurchaseDetails.howToSend = "email";
		}else if(howToSend == DELIVER_IT)
		{
			mPurchaseDetails.howToSend = "print";
		}
		
	}
	
	/**
	 * apply the card chosen in the card dialog, or reset the purchase state
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code RESULT_FROM_COMPLTETE_GIFT only clears the purchase flags. Any other result is read as a card
		// choice: "position" (default 1) indexes billingInfo and sets both infoId and the shown
		// card text.
		if(resultCode != CommonConstants.RESULT_FROM_COMPLTETE_GIFT)
		{
		// get position from value
		int position = data.getIntExtra("position", 1);
		
		// set value in button 
		TextView txtCardNumberValue = (TextView) findViewById(R.id.card_number);
		// set  value and information id here
		mPurchaseDetails.infoId = myAccountDtls.billingInfo[position].id;
		// The label shows the masked number of the same billingInfo entry whose id went into
		// infoId, keeping display and payment in step.
		txtCardNumberValue.setText("Card Number " +myAccountDtls.billingInfo[position].maskedCreditCardNumber);
		}else
		{
			// This result comes from the error dialog opened after a refused order; the flags are
			// cleared again so another attempt can start.
			isPurchaseProcessRunning = false;
			DealViewController.isPurchaseProcessRunning = false;
		}
	}

	/**
	 * check all fields are valid or not
	 * @return true if all fields are valid
	 */
	private boolean validateFields() {
		
		// Every check runs even after one fails; isvalid only ever goes from true to false, and
		// str keeps the message of the last failing check.
		boolean isvalid = true;
		String str = "All fields are required to complete the order. Please try again.";
		
		//validate email edit text
		if (howToSend == EMAIL_TO_RECIPIENT) {
			// The email field is checked only in email mode; in delivery mode its leftover text is
			// ignored.
			EditText txtEmailAddress = (EditText) findViewById(R.id.to_email_address);
			String emailAddress = txtEmailAddress.getText().toString();
			if (emailAddress != null && !emailAddress.equals("")) {
				isvalid = true;
			} else {
				isvalid = false;
				str = "All fields are required to complete the order. Please try again.";
			}
		}
		
		//validate first name
		EditText txtFirstName = (EditText) findViewById(R.id.to_first_name);
		String txt = txtFirstName.getText().toString();
		if (txt != null && !txt.equals("")) {
			if(isvalid){
				isvalid = true;
			}
		}else
		{
			isvalid =  false;
			str = "All fields are required to complete the order. Please try again.";
		}

		//validate last name
		EditText txtLastName= (EditText) findViewById(R.id.to_last_name);
		txt = txtLastName.getText().toString();
		if (txt != null && !txt.equals("")) {
			if(isvalid){
					isvalid = true;
				}
		}else
		{
			isvalid =  false;
			str = "All fields are required to complete the order. Please try again.";
		}
		
		//validate from name
		EditText txtFromName= (EditText) findViewById(R.id.from_name);
		txt = txtFromName.getText().toString();
		if (txt != null && !txt.equals("")) {
			if(isvalid){
					isvalid = true;
				}
		}else
		{
			isvalid =  false;
			str = "All fields are required to complete the order. Please try again.";
		}
		
		//validate both the names -- should be different
		String recipientName = txtFirstName.getText().toString()+" "+txtLastName.getText().toString();
		// txt still holds the from name read above, so this compares "first last" with it,
		// ignoring case: first "Ann", last "Lee" and from "ann lee" fail. A later empty message
		// still replaces this text with the all-fields message.
		if(recipientName.equalsIgnoreCase(txt))
		{
			str = "You cannot send a gift to yourself";
			isvalid = false;
		}else if(isvalid)
		{
			isvalid = true;
		}
		//validate gift message
		EditText txtMessage= (EditText) findViewById(R.id.to_message);
		txt = txtMessage.getText().toString();
		if (txt != null && !txt.equals("")) {
			if(isvalid){
					isvalid = true;
				}
		}else
		{
			isvalid =  false;
			str = "All fields are required to complete the order. Please try again.";
		}

		// if there is an error then show the error message
		if (!isvalid) {
			// 250555 becomes both the dialog's request code and its "result" extra.
			showMessage(str, 250555,"Error");
		}

		return isvalid;
	}

	
	/**
	 * Opens DialogActivity from the parent, so the dialog's result goes to the parent with what as
	 * request code; the same value rides along as the "result" extra.
	 */
	private void showMessage(String str,int what,String title) {
		try {
			Intent intent = new Intent(this,DialogActivity.class);
			intent.putExtra("result", what);
			intent.putExtra("MSG", str);
			intent.putExtra("title", title);
			((DealViewController)getParent()).startActivityForResult(intent, what);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	/**
	 * disable all fields
	 */
	public void disableAllFields()
	{
		// Locks the five text fields while the order is sent; the radio group and buttons stay
		// enabled, and clicks are held back by isPurchaseProcessRunning instead. Leaves edtText
		// pointing at the message field.
		edtText = (EditText) findViewById(R.id.to_email_address);
		edtText.setEnabled(false);
		edtText.setFocusable(false);
		edtText.setFocusableInTouchMode(false);
		edtText.setClickable(false);
		
		edtText = (EditText) findViewById(R.id.to_first_name);
		edtText.setEnabled(false);
		edtText.setFocusable(false);
		edtText.setFocusableInTouchMode(false);
		edtText.setClickable(false);
		
		edtText = (EditText) findViewById(R.id.to_last_name);
		edtText.setEnabled(false);
		edtText.setFocusable(false);
		edtText.setFocusableInTouchMode(false);
		edtText.setClickable(false);
		edtText = (EditText) findViewById(R.id.from_name);
		edtText.setEnabled(false);
		edtText.setFocusable(false);
		edtText.setFocusableInTouchMode(false);
		edtText.setClickable(false);
		
	edtText = (EditText) findViewById(R.id.to_message);
		edtText.setEnabled(false);
		edtText.setFocusable(false);
		edtText.setFocusableInTouchMode(false);
		edtText.setClickable(false);
	
	}
	/**
	 * enable all fields again, so a refused order can be corrected
	 */
	public void enableAllFields()
	{
		// Mirror of disableAllFields, called from onPostExecute when the server answers with any
		// code other than 302.
		edtText = (EditText) findViewById(R.id.to_email_address);
		edtText.setEnabled(true);
		edtText.setFocusable(true);
		edtText.setFocusableInTouchMode(true);
		edtText.setClickable(true);
		
		edtText = (EditText) findViewById(R.id.to_first_name);
		edtText.setEnabled(true);
		edtText.setFocusable(true);
		edtText.setFocusableInTouchMode(true);
		edtText.setClickable(true);
		
		edtText = (EditText) findViewById(R.id.to_last_name);
		edtText.setEnabled(true);
		edtText.setFocusable(true);
		edtText.setFocusableInTouchMode(true);
		edtText.setClickable(true);
		edtText = (EditText) findViewById(R.id.from_name);
		edtText.setEnabled(true);
		edtText.setFocusable(true);
		edtText.setFocusableInTouchMode(true);
		edtText.setClickable(true);
		
		edtText = (EditText) findViewById(R.id.to_message);
		edtText.setEnabled(true);
		edtText.setFocusable(true);
		edtText.setFocusableInTouchMode(true);
		edtText.setClickable(true);
	}
	/**
	 * hide the keyboard
	 */
	private void hideKeyboard() {
		// Hides the soft keyboard for the window edtText belongs to; any view in this window gives
		// the same token.
		InputMethodManager mgr = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);

		mgr.hideSoftInputFromWindow(edtText.getApplicationWindowToken(),
				InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}

	/**
	 * Handle "back" button press.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		// Back is always consumed: it leaves through the parent when idle and does nothing while
		// an order runs, so the platform never finishes this child activity by itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPurchaseProcessRunning == false) {
				((DealViewController)getParent()).removeGiftPage(SUCCESS);
			}
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching to delivery hides the email row; its text stays but is skipped by validation
		// and setValues.
		if (checkedId == R.id.radio_deliver) {
			howToSend = DELIVER_IT;
			emailLayout.setVisibility(View.GONE);
		} else if (checkedId == R.id.radio_email) {
			howToSend = EMAIL_TO_RECIPIENT;
			emailLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sends the order off the UI thread: fields are locked in onPreExecute, the request runs in
	 * doInBackground, and onPostExecute unlocks and picks the follow-up. A new instance is needed
	 * per order, as an AsyncTask runs only once.
	 */
	protected class CompleteMyOrder extends AsyncTask<Void, Void, Void> {
		   
  	   /**
  	    * Server reply; stays null when the user is not signed in, which onPostExecute reads as the
  	    * signed-out case.
  	    */
  	   ServerResponse value = null;

         protected void onPreExecute() {
           super.onPreExecute();
           disableAllFields();
           
           TextView tv = (TextView) findViewById(R.id.txt_loading);
           tv.setText("Completing...");
           
           progressLayout.setVisibility(View.VISIBLE);
         }

         // automatically done on worker thread (separate from UI thread)
         protected Void doInBackground(Void... params) {
           if (FendaVioProxy.checkForSignedIn()) {
      	  	 	// Marks the purchase details as a gift just before they are sent.
      	  	 	mPurchaseDetails.isGift = true;
               value = FendaVioProxy.completeOrder(mPurchaseDetails);
           }
           
           return null;
         }

         // can use UI thread here
         protected void onPostExecute(Void result) {
           super.onPostExecute(result);
           progressLayout.setVisibility(View.INVISIBLE);
           
     	  	// Flags are cleared before the outcome is handled, so the page is usable again once
     	  	// any error dialog closes.
     	  	isPurchaseProcessRunning = false;
     	  	DealViewController.isPurchaseProcessRunning = false;
     	  	
           try
     	   {
                
     		   // No response means no order was sent because the user is signed out; SHOW_SIGN_IN_PAGE_FOR_DEAL takes
     		   // the parent to the sign-in page. Only response code 302 counts as success. Any
     		   // other code re-enables the form and shows the server's responseString, using
     		   // request code RESULT_FROM_COMPLTETE_GIFT, which onActivityResult treats as a reset.
     		   if(value == null)
     		   {
     			  	showMessage("You are no longer signin. please sign in again.", CommonConstants.SHOW_SIGN_IN_PAGE_FOR_DEAL, "Sign in required");
     		   }else if(value.responseCode != 302)
     		   {
     			  	enableAllFields();
     			  	showMessage(value.responseString,CommonConstants.RESULT_FROM_COMPLTETE_GIFT,"Invalid Email");
     		   }else
     		   {
     			  	// Success is passed on 500 ms later through mHandler; the handler clears the
     			  	// flags again and asks the parent for the result page.
     			  	mHandler.sendEmptyMessageDelayed(SUCCESS, 500);
     		   }
     		   	
     	   }catch (Exception ex) {
     		   ex.printStackTrace();
     	   }
         }
       }
	
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the UI
	 * thread and may touch the parent. Only SUCCESS is sent in this class; FAIL would remove the
	 * gift page with FAIL.
	 */
	Handler mHandler = new Handler() {

		
		@Override
		public void handleMessage(Message msg) {
			isPurchaseProcessRunning = false;
			DealViewController.isPurchaseProcessRunning = false;
			switch (msg.what) {
			case SUCCESS:
		 		((DealViewController)getParent()).showPurchaseResultPage();			
				break;
			case FAIL:
				((DealViewController)getParent()).removeGiftPage(FAIL);			
				break;
			}
		}
		
	};
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the first-name field gets special handling: its editor action moves focus to the
		// last-name field and is consumed, while other fields such as the message get the default
		// action.
		if(v.getId() == R.id.to_first_name)
		{
			EditText txtLastName = (EditText) findViewById(R.id.to_last_name);
			txtLastName.requestFocus();
			return true;
		}else 
		{
			return false;
		}
	}
	
}
