/*
 * Shows the signed-in user's account details in a form inside a parent FendaVio activity group,
 * switches the form between viewing and editing, and sends edits to the server. The parent calls
 * reloadPageAfterSignin, which reveals the form and runs GetMyAccountDetails; its result goes to
 * initilseFields, which fills the fields and keeps the object in mAccountDetails. Two buttons
 * carry their mode in their label text (Edit or Save, Sign out or Cancel), and onClick reads that
 * text to pick a branch. Save, or an editor action on the confirm field, runs saveAccountDetails,
 * locks the fields and starts UpdateMyAccount. Both background tasks share mProgressDialog, and
 * the deal, stuff and account buttons forward to listeners held by the parent, which must be a
 * FendaVio.
 */
package com.fendavio.androidapp;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.MyAccountDetails;
import com.fendavio.androidapp.model.ServerResponse;

/**
 * onClick serves the two form buttons wired in onCreate; onEditorAction serves only the confirm
 * password field.
 */
public class MyAccountActivity extends ActivityGroup implements
		View.OnClickListener, TextView.OnEditorActionListener {
	/* Different Views for updating and saving account details. */
	private EditText loginName, confirmPwd;
	private ProgressDialog mProgressDialog;
	/**
	 * Starts empty so saveAccountDetails has an object to write into even if no details were
	 * loaded; initilseFields replaces it with the loaded object, and later saves then change that
	 * object in place.
	 */
	private MyAccountDetails mAccountDetails = new MyAccountDetails();
	private LinearLayout mainLayout;
	/**
	 * Set true only by initilseFields when details arrive; nothing here resets it, so
	 * reloadPageAfterSignin loads the details at most once per instance.
	 */
	private boolean isSignedIn;
	/**
	 * Kept in a field because the dialog's own button listeners dismiss it through this reference.
	 */
	private AlertDialog alert;
	private FrameLayout mFrame;
	/**
	 * When set, showMainView removes it from mFrame before revealing the form; onBackPressed
	 * clears it with the frame.
	 */
	private View emailView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure here, including the parent not being a FendaVio, is only logged. The
		// remaining views after the failing line are then left unwired.
		try {
			setContentView(R.layout.my_account_screen);
			mFrame = (FrameLayout) findViewById(R.id.frame_layout);
			// Initialise fields
			mainLayout = (LinearLayout) findViewById(R.id.fields_layout);
			confirmPwd = (EditText) findViewById(R.id.confirm_pwd);
			confirmPwd.setOnEditorActionListener(this);
			// The form stays hidden until showMainView or initilseFields makes it visible.
			mainLayout.setVisibility(View.INVISIBLE);
			loginName = (EditText) findViewById(R.id.login_name);
			Button todays_deal = (Button) findViewById(R.id.todays_deal);
			todays_deal
					.setOnClickListener(((FendaVio) getParent()).todays_deal_click);
			Button save_acc_dtls = (Button) findViewById(R.id.save_acc_dtls);
			save_acc_dtls.setPadding(6, 6, 6, 6);
			// This label is state: onClick compares it with "edit" to choose between entering edit
			// mode and saving.
			save_acc_dtls.setText("Edit");
			save_acc_dtls.setPadding(6, 6, 6, 6);
			save_acc_dtls.setOnClickListener(this);
			Button cancel_acc_dtls = (Button) findViewById(R.id.cancel_acc_dtls);
			cancel_acc_dtls.setPadding(6, 6, 6, 6);
			// Compared case-insensitively with "sign out" in onClick, so the "Sign Out" text set
			// by cancelSaving also selects the sign-out branch.
			cancel_acc_dtls.setText("Sign out");
			cancel_acc_dtls.setPadding(6, 6, 6, 6);
			cancel_acc_dtls.setOnClickListener(this);
			Button my_stuff = (Button) findViewById(R.id.my_stuff);
			my_stuff.setOnClickListener(((FendaVio) getParent()).my_stuff_click);
			Button my_account = (Button) findViewById(R.id.my_account);
			my_account.setOnClickListener(((FendaVio) getParent()).my_account_click);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * An AsyncTask instance can run only once, so a new task is built for every call; it must be
	 * called from the UI thread.
	 */
	public void startDownloadingAccountDetails() {
		GetMyAccountDetails dtls = new GetMyAccountDetails();
		dtls.execute();
	}

	private void showProgressDialog(String msg) {
		// One dialog field is shared by both background tasks. It cannot be cancelled by the user,
		// so every path that opens it must dismiss it and clear the field; an open one is
		// dismissed here before a new one takes the field.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Clears the frame before the parent finishes this screen; a failure there is only logged
		// so the parent is still told to finish.
		try {
			if (mFrame != null) {
				mFrame.removeAllViews();
				emailView = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		((FendaVio) getParent()).finishActivity();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.todays_deal:
			((FendaVio) getParent()).todays_deal_click.onClick(view);
			break;

		case R.id.my_stuff:
			((FendaVio) getParent()).my_stuff_click.onClick(view);
			break;

		case R.id.my_account:
			// The form is made visible before the parent's listener runs.
			showMainView();
			((FendaVio) getParent()).my_account_click.onClick(view);
			break;
		case R.id.cancel_acc_dtls:
			// In view mode the label reads Sign out and a Yes/No confirmation is shown; in edit
			// mode it reads Cancel, which restores the view-mode labels and takes focus away from
			// the fields without changing their text.
			if (((Button) findViewById(R.id.cancel_acc_dtls)).getText()
					.toString().equalsIgnoreCase("sign out")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure?").setCancelable(false)
						.setTitle("Log out")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										// Signs out before dismissing, so the dialog closes even
										// though signOut tears down this page's views.
										signOut();
										alert.dismiss();
									}

								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										alert.dismiss();
									}
								});
				alert = builder.create();
				alert.show();
			} else {
				cancelSaving();
				makeAllFieldsUnFocusable();
			}
			break;
		case R.id.save_acc_dtls:
			// Edit unlocks the fields, relabels the buttons Save and Cancel, and puts focus and
			// the keyboard on the login name. Save validates first; on failure saveAccountDetails
			// has already shown a message and the fields stay editable, and only on success are
			// the fields locked and the upload started.
			if (((Button) findViewById(R.id.save_acc_dtls)).getText()
					.toString().equalsIgnoreCase("edit")) {
				enableFields();
				Button save_acc_dtls = (Button) findViewById(R.id.save_acc_dtls);
				save_acc_dtls.setPadding(6, 6, 6, 6);
				save_acc_dtls.setText("Save");
				save_acc_dtls.setPadding(6, 6, 6, 6);
				Button cancel_acc_dtls = (Button) findViewById(R.id.cancel_acc_dtls);
				cancel_acc_dtls.setPadding(6, 6, 6, 6);
				cancel_acc_dtls.setText("Cancel");
				cancel_acc_dtls.setPadding(6, 6, 6, 6);
				makeAllFieldsFocusable();
			} else {
				boolean valid = saveAccountDetails();
				if (valid) {
					disableFields();
					UpdateMyAccount account = new UpdateMyAccount();
					account.execute();
				}
			}
			break;
		}
	}

	/**
	 * Clears the session through the proxy, empties the frame, drops the child activities and then
	 * asks the parent to remove this page, in that order.
	 */
	protected void signOut() {
		FendaVioProxy.signOutMyAccount();
		if (mFrame != null) {
			mFrame.removeAllViews();
		}
		getLocalActivityManager().removeAllActivities();
		((FendaVio) getParent()).removeMyAccountPage();
	}

	/**
	 * Enables every form field and makes each focusable in touch mode; in the Edit path
	 * makeAllFieldsFocusable runs right after and sets plain focusability on all of them.
	 */
	private void enableFields() {
		EditText firstName = (EditText) findViewById(R.id.first_name);
		firstName.setFocusable(true);
		firstName.setFocusableInTouchMode(true);
		firstName.setClickable(true);
		firstName.setEnabled(true);
		EditText lastName = (EditText) findViewById(R.id.last_name);
		lastName.setFocusable(false);
		lastName.setFocusableInTouchMode(true);
		lastName.setClickable(true);
		lastName.setEnabled(true);
		EditText login = (EditText) findViewById(R.id.login_name);
		login.setFocusable(false);
		login.setFocusableInTouchMode(true);
		login.setClickable(true);
		login.setEnabled(true);
		EditText zipCode = (EditText) findViewById(R.id.zip_code);
		zipCode.setFocusable(false);
		zipCode.setFocusableInTouchMode(true);
		zipCode.setClickable(true);
		zipCode.setEnabled(true);
		EditText emilAddress = (EditText) findViewById(R.id.email_address);
		emilAddress.setFocusable(false);
		emilAddress.setFocusableInTouchMode(true);
		emilAddress.setClickable(true);
		emilAddress.setEnabled(true);
		EditText password = (EditText) findViewById(R.id.password);
		password.setFocusable(false);
		password.setFocusableInTouchMode(true);
		password.setClickable(true);
		password.setEnabled(true);
		confirmPwd.setFocusable(false);
		confirmPwd.setFocusableInTouchMode(true);
		confirmPwd.setClickable(true);
		confirmPwd.setEnabled(true);
	}

	/**
	 * Hides the keyboard first, then disables every field so nothing can be typed while the update
	 * runs.
	 */
	private void disableFields() {
		hideKeyboard();
		EditText firstName = (EditText) findViewById(R.id.first_name);
		firstName.setFocusable(false);
		firstName.setFocusableInTouchMode(false);
		firstName.setClickable(false);
		firstName.setEnabled(false);

		EditText lastName = (EditText) findViewById(R.id.last_name);
		lastName.setFocusable(false);
		lastName.setFocusableInTouchMode(false);
		lastName.setClickable(false);
		lastName.setEnabled(false);

		EditText login = (EditText) findViewById(R.id.login_name);
		login.setFocusable(false);
		login.setFocusableInTouchMode(false);
		login.setClickable(false);
		login.setEnabled(false);

		EditText zipCode = (EditText) findViewById(R.id.zip_code);
		zipCode.setFocusable(false);
		zipCode.setFocusableInTouchMode(false);
		zipCode.setClickable(false);
		zipCode.setEnabled(false);

		EditText emilAddress = (EditText) findViewById(R.id.email_address);
		emilAddress.setFocusable(false);
		emilAddress.setFocusableInTouchMode(false);
		emilAddress.setClickable(false);
		emilAddress.setEnabled(false);

		EditText password = (EditText) findViewById(R.id.password);
		password.setFocusable(false);
		password.setFocusableInTouchMode(false);
		password.setClickable(false);
		password.setEnabled(false);

		confirmPwd.setFocusable(false);
		confirmPwd.setFocusableInTouchMode(false);
		confirmPwd.setClickable(false);
		confirmPwd.setEnabled(false);
	}

	/**
	 * Also re-attaches this class as the confirm field's editor listener, then moves focus to the
	 * login name and asks for the keyboard.
	 */
	private void makeAllFieldsFocusable() {
		loginName.setFocusable(true);
		loginName.setFocusableInTouchMode(true);
		loginName.setCursorVisible(true);
		EditText firstName = (EditText) findViewById(R.id.first_name);
		firstName.setFocusable(true);
		firstName.setFocusableInTouchMode(true);
		firstName.setCursorVisible(true);
		EditText lastName = (EditText) findViewById(R.id.last_name);
		lastName.setFocusableInTouchMode(true);
		lastName.setCursorVisible(true);
		lastName.setFocusable(true);
		EditText zip = (EditText) findViewById(R.id.zip_code);
		zip.setFocusableInTouchMode(true);
		zip.setCursorVisible(true);
		zip.setFocusable(true);
		EditText email = (EditText) findViewById(R.id.email_address);
		email.setFocusableInTouchMode(true);
		email.setCursorVisible(true);
		email.setFocusable(true);
		EditText pwd = (EditText) findViewById(R.id.password);
		pwd.setFocusableInTouchMode(true);
		pwd.setCursorVisible(true);
		pwd.setFocusable(true);
		EditText confPwd = (EditText) findViewById(R.id.confirm_pwd);
		confPwd.setFocusableInTouchMode(true);
		confPwd.setCursorVisible(true);
		confPwd.setFocusable(true);
		confPwd.setOnEditorActionListener(this);
		loginName.requestFocus();
		showKeyboard();
	}

	/**
	 * Uses the login name's window token, so it needs onCreate to have got past the loginName
	 * lookup.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(loginName.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Asks for the keyboard twice: an implicit show request for the login name and a visible
	 * soft-input state for the window.
	 */
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(loginName, InputMethodManager.SHOW_IMPLICIT);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Removes focusability and the cursor from every field but leaves them enabled, then hides the
	 * keyboard.
	 */
	private void makeAllFieldsUnFocusable() {
		loginName.setFocusable(false);
		loginName.setFocusableInTouchMode(false);
		loginName.setCursorVisible(false);
		EditText firstName = (EditText) findViewById(R.id.first_name);
		firstName.setFocusable(false);
		firstName.setFocusableInTouchMode(false);
		firstName.setCursorVisible(false);
		EditText lastName = (EditText) findViewById(R.id.last_name);
		lastName.setFocusableInTouchMode(false);
		lastName.setCursorVisible(false);
		lastName.setFocusable(false);
		EditText zip = (EditText) findViewById(R.id.zip_code);
		zip.setFocusableInTouchMode(false);
		zip.setCursorVisible(false);
		zip.setFocusable(false);
		EditText email = (EditText) findViewById(R.id.email_address);
		email.setFocusableInTouchMode(false);
		email.setCursorVisible(false);
		email.setFocusable(false);
		EditText pwd = (EditText) findViewById(R.id.password);
		pwd.setFocusableInTouchMode(false);
		pwd.setCursorVisible(false);
		pwd.setFocusable(false);
		EditText confPwd = (EditText) findViewById(R.id.confirm_pwd);
		confPwd.setFocusableInTouchMode(false);
		confPwd.setCursorVisible(false);
		confPwd.setFocusable(false);
		hideKeyboard();
	}

	/**
	 * Hides the keyboard, sets the window's soft-input state to hidden and restores the Edit and
	 * Sign Out labels so the next clicks take the view-mode branches; it runs on cancel and after
	 * a successful update.
	 */
	private void cancelSaving() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(loginName.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Button save_acc_dtls = (Button) findViewById(R.id.save_acc_dtls);
		save_acc_dtls.setPadding(6, 6, 6, 6);
		save_acc_dtls.setText("Edit");
		save_acc_dtls.setPadding(6, 6, 6, 6);
		Button cancel_acc_dtls = (Button) findViewById(R.id.cancel_acc_dtls);
		cancel_acc_dtls.setPadding(6, 6, 6, 6);
		cancel_acc_dtls.setText("Sign Out");
		cancel_acc_dtls.setPadding(6, 6, 6, 6);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key runs this screen's own cleanup and parent finish, and is consumed so that
		// its key-up does not run onBackPressed a second time.
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/*
	 * Reloads the account details page once the user has signed in and the
	 * details have not been loaded yet.
	 */
	public void reloadPageAfterSignin() {
		// Loads only when the proxy reports a session and no details have been loaded yet.
		if (FendaVioProxy.checkForSignedIn() && !isSignedIn) {
			showMainView();
			// GetMyAccountDetails opens its own dialog in onPreExecute; showProgressDialog
			// dismisses this one before replacing it.
			showProgressDialog("Getting account details...");
			startDownloadingAccountDetails();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics session is started and ended in step with onStart and onStop, with the key
		// from CommonConstants.
		FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Removes emailView from the frame when present, then shows the form.
	 */
	private void showMainView() {
		if (emailView != null) {
			mFrame.removeView(emailView);
		}
		emailView = null;
		mainLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * mAccountDetails holds the loaded details, or empty ones when none came back; the fields it
	 * sends are all copied from the form. Login name, zip code and names are copied into it before
	 * any checks, so they change even when validation fails. The email and password are copied
	 * only when valid.
	 */
	private boolean saveAccountDetails() {
		// Each failing check overwrites msg and title, so the message shown is from the last check
		// that failed. Example: a valid email, password "abc" and an empty confirm field first set
		// the too-short password message, then the confirm check replaces it with the mismatch
		// message.
		boolean validData = true;
		mAccountDetails.loginName = ((EditText) findViewById(R.id.login_name))
				.getText().toString();
		mAccountDetails.zipCode = ((EditText) findViewById(R.id.zip_code))
				.getText().toString();
		String msg = "";
		String title = "Field Required";
		/** Set first name and last name */
		String fname = ((EditText) findViewById(R.id.first_name)).getText()
				.toString();
		mAccountDetails.firstName = fname;
		String lname = ((EditText) findViewById(R.id.last_name)).getText()
				.toString();
		mAccountDetails.lastName = lname;
		/** Email Address */
		String emlAddr = ((EditText) findViewById(R.id.email_address))
				.getText().toString();
		int idx = emlAddr.indexOf("@");

		// The missing-@ test comes first. Example: "abcdef" has idx -1 and gets the
		// invalid-address message; "a@b" has idx 1 but length 3 and gets the too-short message;
		// "@abcdef" has idx 0 and also gets the invalid-address message.
		if (emlAddr.equals("") || emlAddr.length() < 6 || idx < 1) {
			if (idx < 1) {
				validData = false;
				msg = "You must enter a valid email address for you account. Please try again.";
				title = "Email Required";
			} else if (emlAddr.length() < 6) {
				validData = false;
				msg = "An email address you entered is too short. There is a minimum of 6 characters. Please try again.";
				title = "Email Required";
			} else {
				validData = false;
				msg = "You must enter a valid email address for you account. Please try again.";
				title = "Email Required";
			}
		} else {
			if (validData) {
				validData = true;
				mAccountDetails.emailAddress = emlAddr;
			}
		}

		// Password and confirm password
		String password = ((EditText) findViewById(R.id.password)).getText()
				.toString();
		String confrmPwd = confirmPwd.getText().toString();
		if (password != null) {
			if (password.equals("") || password.length() < 4) {
				msg = "The password you entered is too short. There is a minimum of 4 characters. Please try again";
				title = "Invalid password";
				validData = false;
			} else {
				if (validData) {
					validData = true;
				}
			}
		}

		if (confrmPwd != null) {
			// A confirm value shorter than 4 characters gets the mismatch message, not a length
			// message.
			if (confrmPwd.equals("") || confrmPwd.length() < 4) {
				validData = false;
				title = "Invalid Password";
				msg = "The password and confirm fields do not match. Please check the information and try again.";
			} else {
				// The password is copied only when both values match and every earlier check
				// passed. Example: password "abcd" with confirm "abce" fails here with the
				// mismatch message; if an earlier check had already failed, its message is kept.
				if (password.equals(confrmPwd)) {
					if (validData) {
						validData = true;
						mAccountDetails.password = password;
					}
				} else {
					if (validData) {
						validData = false;
						title = "Invalid Password";
						msg = "The password and confirm fields do not match. Please check the information and try again.";
					}
				}
			}
		}

		/*
		 * In case of Invalid data inform user.
		 */
		if (!validData)
			showMessage(msg, 21306546, title);

		return validData;
	}

	/*
	 * Initialize the fields on account screen.
	 */
	public void initilseFields(MyAccountDetails myAccountDtls) {
		// Null means no session or nothing fetched, and only the form is shown with whatever text
		// it already holds. Otherwise the object becomes mAccountDetails and fills every field;
		// the password fills the confirm field too, so an unchanged form passes the match check in
		// saveAccountDetails.
		if (myAccountDtls != null) {
			isSignedIn = true;
			mAccountDetails = myAccountDtls;
			EditText fname = (EditText) findViewById(R.id.first_name);
			fname.setText(myAccountDtls.firstName);

			EditText lname = (EditText) findViewById(R.id.last_name);
			lname.setText(myAccountDtls.lastName);

			EditText name = (EditText) findViewById(R.id.login_name);
			name.setText(myAccountDtls.loginName);

			EditText email = (EditText) findViewById(R.id.email_address);
			email.setText(myAccountDtls.emailAddress);

			EditText zipCode = (EditText) findViewById(R.id.zip_code);
			zipCode.setText(myAccountDtls.zipCode);

			EditText bBal = (EditText) findViewById(R.id.buck_bal);
			bBal.setText(myAccountDtls.dealBuckBalance);

			EditText password = (EditText) findViewById(R.id.password);
			password.setText(myAccountDtls.password);
			confirmPwd.setText(myAccountDtls.password);
			// The section holding the details is revealed only when details were loaded.
			findViewById(R.id.acc_dtls_layout).setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.VISIBLE);
			isSignedIn = true;
		} else {
			mainLayout.setVisibility(View.VISIBLE);
		}

		// The dialog is dismissed here too, although GetMyAccountDetails calls this after its own
		// dismissal.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		mProgressDialog = null;
	}

	/*
	 * Background task for sending the update Account detail request to Server.
	 */
	protected class UpdateMyAccount extends AsyncTask<Void, Void, Void> {
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread; AsyncTask
		 * makes the write visible there.
		 */
		ServerResponse resposne = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("Saving....");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// If the user is not signed in, resposne stays null; onPostExecute then asks the user
			// to sign in again.
			if (FendaVioProxy.checkForSignedIn())
				resposne = FendaVioProxy
						.updateMyAccountDetails(mAccountDetails);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// Three outcomes: null asks the user to sign in again and re-enables the fields;
				// any code other than 302, for example 200, is shown as an update error with the
				// fields re-enabled and the labels left as Save and Cancel; 302 is shown as
				// success and cancelSaving restores the view-mode labels while the fields stay
				// disabled.
				if (resposne == null) {
					enableFields();
					showMessage("You are no longer signin. please sign in again.", 1001, "Sign in required");
				} else if (resposne.responseCode != 302) {
					enableFields();
					showMessage(resposne.responseString, 1001, "Update Error");
				} else {
					showMessage(resposne.responseString, 1001, "Update Success");
					cancelSaving();
				}
				// Cleared inside the try, so it is skipped if an earlier step throws.
				DealViewController.isPurchaseProcessRunning = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Outside the try, so the dialog closes even when handling the response throws.
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/* Class to handle the response of Get account details request. */
	protected class GetMyAccountDetails extends AsyncTask<Void, Void, Void> {
		MyAccountDetails dtls = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("Loading...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Stays null when there is no session; initilseFields then only reveals the form.
			if (FendaVioProxy.checkForSignedIn())
				dtls = FendaVioProxy.getMyAccountDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is closed before the fields are filled.
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			mProgressDialog = null;
			initilseFields(dtls);
		}
	}

	/**
	 * Public teardown for the parent; unlike onBackPressed it uses mFrame without a null check, so
	 * onCreate must have set it.
	 */
	public void finishActivity() {
		getLocalActivityManager().removeAllActivities();
		mFrame.removeAllViews();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action on the confirm field, whatever its actionId, runs the same validate,
		// lock and upload steps as the Save button; returning false lets the default editor
		// handling go on.
		if (v.equals(confirmPwd)) {
			boolean valid = saveAccountDetails();
			if (valid) {
				disableFields();
				UpdateMyAccount account = new UpdateMyAccount();
				account.execute();
			}
		}
		return false;
	}

	/**
	 * The result value is passed both as an extra and as the request code, and a failure to start
	 * the dialog is only logged.
	 */
	private void showMessage(String msg, int result, String title) {
		try {
			Intent alertIntent = new Intent(this, DialogActivity.class);
			alertIntent.putExtra("result", result);
			alertIntent.putExtra("MSG", msg);
			alertIntent.putExtra("title", title);
			startActivityForResult(alertIntent, result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
