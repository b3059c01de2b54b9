/*
 * Collects credit-card and billing details in a form hosted inside a DealViewController parent,
 * validates them, and sends them to the server on a background task. onCreate wires the buttons
 * and starts GetStatesList to load the state list. The state, card type, month and year pickers go
 * through CustomAlertDialog: static setData primes the list, the parent starts the dialog, and
 * onActivityResult maps the returned index back onto the matching button. Saving, from the save
 * button or the keyboard action on the security code, runs getValues, then locks the form with
 * isProcessRunning and disableAllFields until AddCardDetails reports back.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.CreditCardDetails;
import com.fendavio.androidapp.model.ServerResponse;
import com.fendavio.androidapp.model.StateDetails;

import java.util.Calendar;

public class CrediCardInfoActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

	/**
	 * Null until GetStatesList finishes, and stays null if the fetch returns null; read by
	 * getValues and onActivityResult through statePosition.
	 */
	private StateDetails[] stateList;
	/**
	 * Full state names at the same indices as stateList, so an index picked from the dialog
	 * addresses both arrays.
	 */
	private String[] mStateList;
	/**
	 * Index of the chosen state, set in onActivityResult; getValues reads it only once the state
	 * button no longer shows "State".
	 */
	private int statePosition;
	private LinearLayout progressLayout;
	/**
	 * Passed to removeCreditCardPage: SUCCESS when leaving without saving (cancel or back), UPDATE
	 * only after the server accepted the card.
	 */
	private final int SUCCESS = 10;
	private final int UPDATE = 5;
	private EditText securityCode;
	/**
	 * True from a valid save until AddCardDetails.onPostExecute; while set, onClick ignores every
	 * button, including cancel and navigation, and onEditorAction skips validation.
	 */
	private boolean isProcessRunning;
	private CreditCardDetails cardInfo;
	/**
	 * The chosen entry's text is copied unchanged into cardInfo, e.g. month "03" becomes
	 * billingExpMonth "03".
	 */
	private String typeOfCards[] = { "Visa", "Master Card", "Discover" };
	private String months[] = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
	/**
	 * Rebuilt on each year-button click, so onActivityResult indexes the list most recently shown.
	 */
	private String years[];

	@Override
	protected void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.credit_card_details);
		cardInfo = new CreditCardDetails();
		Button btn = (Button) findViewById(R.id.cancel_card);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.my_account);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.todays_deal);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.my_stuff);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.card_expiry_month);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.card_expiry_year);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.type_of_card);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.state_list);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.save_card);
		btn.setOnClickListener(this);
		securityCode = (EditText) findViewById(R.id.security_code);
		securityCode.setOnEditorActionListener(this);
		progressLayout = (LinearLayout) findViewById(R.id.progres_layout);
		progressLayout.setVisibility(View.GONE);
		// States load off the UI thread; until this finishes, mStateList is null and the state
		// picker has no items to show.
		GetStatesList list = new GetStatesList();
		list.execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Session opened here is closed in onStop, pairing with the activity's visible lifetime.
		FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void onClick(View v) {
		int id = v.getId();
		// The whole switch is skipped while a save is in flight.
		if (!isProcessRunning) {
			switch (id) {
			case R.id.cancel_card:
				((DealViewController) getParent()).removeCreditCardPage(SUCCESS);
				break;
			case R.id.save_card:
				boolean valid = getValues();
				if (valid) {
					// The flag and the disabled fields are set before execute so a second tap
					// cannot start a parallel upload.
					isProcessRunning = true;
					disableAllFields();
					AddCardDetails cardDtls = new AddCardDetails();
					cardDtls.execute();
				}
				break;
			case R.id.state_list:
				// setData must run before the launch because CustomAlertDialog reads these static
				// values in its onCreate; the dialog is started from the parent activity.
				CustomAlertDialog.setData(mStateList, " Select State", CommonConstants.RESULT_FROM_STATE_LIST);
				getParent().startActivityForResult(
						new Intent(getParent(), CustomAlertDialog.class),
						CommonConstants.RESULT_FROM_STATE_LIST);
				break;
			case R.id.type_of_card:
				CustomAlertDialog.setData(typeOfCards, "Select A Type",
						CommonConstants.RESULT_FROM_TYPE_OF_CREDIT_CARD_LIST);
				getParent().startActivityForResult(
						new Intent(getParent(), CustomAlertDialog.class),
						CommonConstants.RESULT_FROM_TYPE_OF_CREDIT_CARD_LIST);
				break;
			case R.id.card_expiry_month:
				CustomAlertDialog.setData(months, " Select Month",
						CommonConstants.RESULT_FROM_MONTH_LIST);
				getParent().startActivityForResult(
						new Intent(getParent(), CustomAlertDialog.class),
						CommonConstants.RESULT_FROM_MONTH_LIST);
				break;
			case R.id.card_expiry_year:
				// Builds 11 entries, the current year and the next ten: if the year is Y, the list
				// is Y through Y+10.
				int yr = Calendar.getInstance().get(Calendar.YEAR);
				years = new String[11];
				for (int i = 0; i < 11; i++) {
					years[i] = yr + "";
					yr = yr + 1;
				}
				CustomAlertDialog.setData(years, " Select Year",
						CommonConstants.RESULT_FROM_YEAR_LIST);
				getParent().startActivityForResult(
						new Intent(getParent(), CustomAlertDialog.class),
						CommonConstants.RESULT_FROM_YEAR_LIST);
				break;
			case R.id.todays_deal:
				((DealViewController) getParent()).onClick(v);
				break;
			case R.id.my_stuff:
				((DealViewController) getParent()).onClick(v);
				break;
			case R.id.my_account:
				((DealViewController) getParent()).onClick(v);

				break;
			}
		}
	}

	/**
	 * Sends cardInfo only when the user is signed in. Otherwise, or when the server cannot be
	 * reached, response stays null, and onPostExecute re-enables the form and says so.
	 */
	protected class AddCardDetails extends AsyncTask<Void, Void, Void> {
		boolean value = false;
		private ServerResponse response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((TextView) findViewById(R.id.txt_loading)).setText("Loading...");
			progressLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (FendaVioProxy.checkForSignedIn()) {
				// response is assigned on the background thread and read in onPostExecute on the
				// UI thread after the task completes.
				response = FendaVioProxy.addCard(cardInfo);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressLayout.setVisibility(View.INVISIBLE);
			// Cleared before branching so clicks work again on both the success and the error
			// path.
			isProcessRunning = false;
			if (response != null) {
				// Only 302 counts as success and closes the page with UPDATE; any other code shows
				// the server's responseString and leaves the entered data in place for retry.
				if (response.responseCode == 302) {
					((DealViewController) getParent()).removeCreditCardPage(UPDATE);
				} else {
					enableAllFields();
					showMessage(response.responseString, 10898, "Error");
				}
			} else {
				enableAllFields();
				showMessage("Your card could not be saved. Please try again.", 10898, "Error");
			}
		}
	}

	private void disableAllFields() {
		// Hides the keyboard using the security field's window token, then sets
		// SOFT_INPUT_STATE_HIDDEN so the keyboard does not reappear while the fields are locked.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				securityCode.getApplicationWindowToken(), 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		EditText txt = (EditText) findViewById(R.id.card_holder_first_name);
		txt.setFocusable(false);
		txt.setFocusableInTouchMode(false);
		txt.setClickable(false);
		txt.setEnabled(false);
		txt = (EditText) findViewById(R.id.card_holder_last_name);
		txt.setFocusable(false);
		txt.setFocusableInTouchMode(false);
		txt.setClickable(false);
		txt.setEnabled(false);
		txt = (EditText) findViewById(R.id.billing_address);
		txt.setFocusable(false);
		txt.setFocusableInTouchMode(false);
		txt.setClickable(false);
		txt.setEnabled(false);
		txt = (EditText) findViewById(R.id.billing_city);
		txt.setFocusable(false);
		txt.setFocusableInTouchMode(false);
		txt.setClickable(false);
		txt.setEnabled(false);
		txt = (EditText) findViewById(R.id.biiling_zip_code);
		txt.setFocusable(false);
		txt.setFocusableInTouchMode(false);
		txt.setClickable(false);
		txt.setEnabled(false);
		txt = (EditText) findViewById(R.id.card_number);
		txt.setFocusable(false);
		txt.setFocusableInTouchMode(false);
		txt.setClickable(false);
		txt.setEnabled(false);
		securityCode.setFocusable(false);
		securityCode.setFocusableInTouchMode(false);
		securityCode.setClickable(false);
		securityCode.setEnabled(false);
		// Picker buttons only lose clickability and stay enabled; save, cancel and navigation
		// buttons are untouched here and rely on isProcessRunning in onClick.
		Button btn = (Button) findViewById(R.id.state_list);
		btn.setClickable(false);
		btn = (Button) findViewById(R.id.type_of_card);
		btn.setClickable(false);
		btn = (Button) findViewById(R.id.card_expiry_month);
		btn.setClickable(false);
		btn = (Button) findViewById(R.id.card_expiry_year);
		btn.setClickable(false);
	}

	private void enableAllFields() {
		// Reverses disableAllFields field by field; the keyboard is not brought back.
		EditText txt = (EditText) findViewById(R.id.card_holder_first_name);
		txt.setFocusable(true);
		txt.setFocusableInTouchMode(true);
		txt.setClickable(true);
		txt.setEnabled(true);
		txt = (EditText) findViewById(R.id.card_holder_last_name);
		txt.setFocusable(true);
		txt.setFocusableInTouchMode(true);
		txt.setClickable(true);
		txt.setEnabled(true);
		txt = (EditText) findViewById(R.id.billing_address);
		txt.setFocusable(true);
		txt.setFocusableInTouchMode(true);
		txt.setClickable(true);
		txt.setEnabled(true);
		txt = (EditText) findViewById(R.id.billing_city);
		txt.setFocusable(true);
		txt.setFocusableInTouchMode(true);
		txt.setClickable(true);
		txt.setEnabled(true);
		txt = (EditText) findViewById(R.id.biiling_zip_code);
		txt.setFocusable(true);
		txt.setFocusableInTouchMode(true);
		txt.setClickable(true);
		txt.setEnabled(true);
		txt = (EditText) findViewById(R.id.card_number);
		txt.setFocusable(true);
		txt.setFocusableInTouchMode(true);
		txt.setClickable(true);
		txt.setEnabled(true);
		securityCode.setFocusable(true);
		securityCode.setFocusableInTouchMode(true);
		securityCode.setClickable(true);
		securityCode.setEnabled(true);
		Button btn = (Button) findViewById(R.id.state_list);
		btn.setClickable(true);
		btn = (Button) findViewById(R.id.type_of_card);
		btn.setClickable(true);
		btn = (Button) findViewById(R.id.card_expiry_month);
		btn.setClickable(true);
		btn = (Button) findViewById(R.id.card_expiry_year);
		btn.setClickable(true);
	}

	protected class GetStatesList extends AsyncTask<Void, Void, Void> {
		boolean value = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// When the result is non-null, copies each stateFullName into mStateList at the same
			// index for the picker; when it is null, both arrays stay null.
			stateList = FendaVioProxy.getStatesList(getApplicationContext());
			if (stateList != null) {
				int len = stateList.length;
				mStateList = new String[len];
				for (int i = 0; i < stateList.length; i++)
					mStateList[i] = stateList[i].stateFullName;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Hides the progress panel.
			progressLayout.setVisibility(View.INVISIBLE);
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and closes the page with SUCCESS, the same as the cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((DealViewController) getParent()).removeCreditCardPage(SUCCESS);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Checks every field in a fixed order, copying each filled value into cardInfo, and shows at
	 * most one error dialog. The message is the one from the last failing check, except for the
	 * security-code check. Example: an empty first name plus a 10-digit card number shows "Credit
	 * card number must be 16 digit number.", because the card check runs later and overwrites the
	 * generic message.
	 */
	private boolean getValues() {
		// valid becomes true only at the name check; every later check can only clear it, so a
		// single failure anywhere makes the result false.
		boolean valid = false;
		String msg = null;
		EditText txt = (EditText) findViewById(R.id.card_holder_first_name);
		String str = txt.getText().toString();
		txt = (EditText) findViewById(R.id.card_holder_last_name);
		String str2 = txt.getText().toString();
		// Both names are required and are joined with one space, e.g. "Ann" and "Lee" give
		// cardHoldersName "Ann Lee".
		if (str != null && !str.equals("") && !str2.equals("")) {
			cardInfo.cardHoldersName = str + " " + str2;
			cardInfo.cardHolderFirstName = str;
			cardInfo.cardHolderLastName = str2;
			valid = true;
		} else if (str.equalsIgnoreCase("") || str2.equals("")) {
			msg = "All fields are required to add a credit card. Please try again.";
			valid = false;
		}
		txt = (EditText) findViewById(R.id.billing_address);
		str = txt.getText().toString();
		if (str != null && !str.equals("")) {
			cardInfo.billingAddress = str;
			if (valid)
				valid = true;
		} else if (str.equalsIgnoreCase("")) {
			msg = "All fields are required to add a credit card. Please try again.";
			valid = false;
		}
		txt = (EditText) findViewById(R.id.billing_city);
		str = txt.getText().toString();
		if (str != null && !str.equals("")) {
			cardInfo.billingCity = str;
			if (valid)
				valid = true;
		} else if (str.equalsIgnoreCase("")) {
			msg = "All fields are required to add a credit card. Please try again.";
			valid = false;

		}
		// A picker counts as unset while its button still shows its placeholder text ("State",
		// "Type Of card", "MM", "YYYY"), compared ignoring case.
		Button btn = (Button) findViewById(R.id.state_list);
		str = (String) btn.getText();
		if (str != null && !str.equalsIgnoreCase("State")) {
			cardInfo.billingState = str;
			// The abbreviation comes from stateList at statePosition, the index stored when the
			// state was picked.
			cardInfo.billingStateAbbreviation = stateList[statePosition].stateAbbreviation;
			if (valid)
				valid = true;
		} else if (str.equalsIgnoreCase("State")) {
			msg = "All fields are required to add a credit card. Please try again.";
			valid = false;
		}
		btn = (Button) findViewById(R.id.type_of_card);
		str = btn.getText().toString();
		if (str != null && !str.equalsIgnoreCase("Type Of card")) {
			cardInfo.billingCardType = str;
			if (valid)
				valid = true;
		} else if (str.equalsIgnoreCase("Type Of card")) {
			msg = "All fields are required to add a credit card. Please try again.";
			valid = false;
		}
		btn = (Button) findViewById(R.id.card_expiry_month);
		str = btn.getText().toString();
		if (str != null && !str.equalsIgnoreCase("MM")) {
			cardInfo.billingExpMonth = str;
			if (valid)
				valid = true;
		} else if (str.equalsIgnoreCase("MM")) {
			msg = "All fields are required to add a credit card. Please try again.";
			valid = false;
		}
		btn = (Button) findViewById(R.id.card_expiry_year);
		str = btn.getText().toString();
		if (str != null && !str.equalsIgnoreCase("YYYY")) {
			cardInfo.billingExpYear = str;
			if (valid)
				valid = true;
		} else if (str.equalsIgnoreCase("YYYY")) {
			msg = "All fields are required to add a credit card. Please try again.";
			valid = false;
		}
		txt = (EditText) findViewById(R.id.biiling_zip_code);
		str = txt.getText().toString();
		if (str != null && !str.equals("")) {
			cardInfo.billingZip = str;
			if (valid)
				valid = true;
		} else {
			msg = "All fields are required to add a credit card. Please try again.";
			valid = false;
		}
		txt = (EditText) findViewById(R.id.card_number);
		str = txt.getText().toString();
		// Exactly 16 characters pass. Lengths 1 to 15 get the card-number message, and an empty
		// number or one longer than 16 gets the generic message; e.g. 17 digits shows "All fields
		// are required...". Characters are not checked to be digits.
		if (str != null && !str.equals("") && str.length() == 16) {
			cardInfo.billingCardNumber = str;
			if (valid)
				valid = true;
		} else if (str.length() > 0 && str.length() < 16) {
			msg = "Credit card number must be 16 digit number.";
			valid = false;
		} else {
			msg = "All fields are required to add a credit card. Please try again.";
			valid = false;
		}
		str = securityCode.getText().toString();
		// Requires 3 characters that Integer.parseInt accepts. Its message is set only if
		// everything before it passed, so it never replaces an earlier message.
		if (str != null && !str.equals("") && str.length() == 3) {
			try {
				Integer.parseInt(str);
				cardInfo.billingSecurity = str;
				if (valid)
					valid = true;
			} catch (Exception e) {
				if (valid)
					msg = "Security code must be 3 digit number";
				valid = false;
			}
		} else {
			if (valid) {
				valid = false;
				msg = "Security code must be 3 digit number";
			}
		}
		// Set on every call, whether or not validation passes.
		cardInfo.deafaultCard = "true";
		if (!valid) {
			// Error dialog uses request code 201010; nothing is shown when valid.
			showMessage(msg, 201010, "Credit Card error");
		}
		return valid;
	}

	private void showMessage(String msg, int val, String title) {
		// Starts DialogActivity from this activity, not the parent, passing the code both as the
		// "result" extra and as the request code; a failure to start is only printed.
		try {
			Intent i = new Intent(this, DialogActivity.class);
			i.putExtra("result", val);
			i.putExtra("MSG", msg);
			i.putExtra("title", title);
			startActivityForResult(i, val);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Defaults to 1 when the extra is missing.
		int position = data.getIntExtra("position", 1);
		// Switches on resultCode because CustomAlertDialog returns its setData code as the result
		// code; results from DialogActivity match no case and only reach the log line.
		switch (resultCode) {
		case CommonConstants.RESULT_FROM_STATE_LIST:
			// Kept so getValues can look up the abbreviation for the same state.
			statePosition = position;
			((Button) findViewById(R.id.state_list)).setText(stateList[position].stateFullName);
			break;
		case CommonConstants.RESULT_FROM_MONTH_LIST:
			((Button) findViewById(R.id.card_expiry_month)).setText(months[position]);
			break;
		case CommonConstants.RESULT_FROM_YEAR_LIST:
			((Button) findViewById(R.id.card_expiry_year)).setText(years[position]);
			break;
		case CommonConstants.RESULT_FROM_TYPE_OF_CREDIT_CARD_LIST:
			((Button) findViewById(R.id.type_of_card)).setText(typeOfCards[position]);
			break;
		}
		Log.d("LOGS", " in credi card position " + position);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Short-circuits so validation, and its error dialog, is skipped while a save runs; then
		// follows the same path as the save button.
		boolean valid = !isProcessRunning && getValues();
		if (valid) {
			isProcessRunning = true;
			disableAllFields();
			AddCardDetails cardDtls = new AddCardDetails();
			cardDtls.execute();
		}
		// Returns true for every editor action, so the default handling never runs.
		return true;
	}
}
