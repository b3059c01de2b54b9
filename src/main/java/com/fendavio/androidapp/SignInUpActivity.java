package com.fendavio.androidapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.MyAccountDetails;
import com.fendavio.androidapp.model.ServerResponse;

/********************************************************************
 * 
 * This activity is used for accepting the sign in,sign up ,forgot password address from the 
 * user. This activity depending on the parent to which it is called
 * will load the appropriate parent activity.
 *
 *********************************************************************/
public class SignInUpActivity extends Activity implements View.OnClickListener,
		TextView.OnEditorActionListener, Animation.AnimationListener {

	protected Dialog alert;

	// Used for the opening this activity from the 'today's deal' button
	public static final int CALL_FROM_TODAYS_DEAL = 150;

	// Used for the opening this activity from 'my stuff' button
	public static final int CALL_FROM_MY_STUFF = 151;

	// Used for the opening this activity from 'my account' button
	public static final int CALL_FROM_MY_ACCOUNT = 152;

	// Message to be shown if the user clicks on the cancel button
	private String cancelMsg;
	/**
	 * Values of Type and lastType. Type also takes FORGOT_PASSWORD while that layout is open;
	 * lastType never does.
	 */
	private static final int SIGN_UP = 0;
	private static final int SIGN_IN = 1;
	private static final int FORGOT_PASSWORD = 2;
	private EditText confirmPassword;
	private ServerResponse serverResponse;
	private boolean isProcessRunning;
	private Button forgotPassword;
	private LinearLayout progressLayout;
	private int Type;
	private EditText password;
	private int lastType;
	private int parent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView. Calling it after would throw.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signin_up_layout);
		try {
			Type = SIGN_IN;
			lastType = SIGN_IN;
			// The caller passes one of the CALL_FROM_* codes. If it is absent the screen behaves
			// as opened from today's deal. Any other value leaves cancelMsg unset and forwards no
			// tab clicks.
			parent = getIntent().getIntExtra("parent", CALL_FROM_TODAYS_DEAL);
			EditText email = ((EditText) findViewById(R.id.email_address));
			email.setVisibility(View.VISIBLE);
			EditText txtPwd = (EditText) findViewById(R.id.txt_password);
			txtPwd.setVisibility(View.VISIBLE);

			TextView privacyText = (TextView) findViewById(R.id.txt_privacy_policy);
			Spannable.Factory spannableFactory = new Spannable.Factory();

			Spannable privacySpannable = new SpannableString(privacyText.getText());
			UnderlineSpan us = new UnderlineSpan();
			// The underline span covers the whole text. SPAN_INCLUSIVE_INCLUSIVE also extends it
			// to text inserted at either end.
			privacySpannable.setSpan(us, 0, privacySpannable.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			TextPaint p = privacyText.getPaint();
			spannableFactory.newSpannable(privacySpannable);
			privacyText.setSpannableFactory(spannableFactory);
			privacyText.setText(privacySpannable.toString());
			us.updateDrawState(p);
			privacyText.setOnClickListener(this);

			TextView termsOfUseText = (TextView) findViewById(R.id.txt_trems_of_use);
			Spannable.Factory spannableFactory1 = new Spannable.Factory();
			Spannable termsOfUseSpan = new SpannableString(termsOfUseText.getText());
			UnderlineSpan us1 = new UnderlineSpan();
			termsOfUseSpan.setSpan(us1, 0, termsOfUseSpan.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			TextPaint p1 = termsOfUseText.getPaint();

			spannableFactory1.newSpannable(termsOfUseSpan);
			termsOfUseText.setSpannableFactory(spannableFactory1);
			termsOfUseText.setText(termsOfUseSpan.toString());
			us1.updateDrawState(p1);
			termsOfUseText.setOnClickListener(this);

			forgotPassword = (Button) findViewById(R.id.forgot_password);
			Spannable.Factory forgotPasswordSpannable = new Spannable.Factory();
			Spannable forgotPasswordSpan = new SpannableString(forgotPassword.getText());
			UnderlineSpan us2 = new UnderlineSpan();
			forgotPasswordSpan.setSpan(us2, 0, forgotPasswordSpan.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			TextPaint forgotPasswordPaint = forgotPassword.getPaint();
			forgotPasswordSpannable.newSpannable(forgotPasswordSpan);
			forgotPassword.setSpannableFactory(forgotPasswordSpannable);
			forgotPassword.setText(forgotPasswordSpan.toString());
			us2.updateDrawState(forgotPasswordPaint);
			forgotPassword.setOnClickListener(this);

			Button signIn = (Button) findViewById(R.id.SignIn);
			signIn.setOnClickListener(this);
			signIn.setPadding(6, 6, 6, 6);
			signIn.setBackgroundResource(R.drawable.selected_button_bg);
			signIn.setPadding(6, 6, 6, 6);

			Button signUp = (Button) findViewById(R.id.sign_up);
			signUp.setOnClickListener(this);
			signUp.setPadding(6, 6, 6, 6);
			signUp.setBackgroundResource(R.drawable.default_button_bg);
			signUp.setPadding(6, 6, 6, 6);

			Button cancelBuy = (Button) findViewById(R.id.cancel_buy);
			cancelBuy.setOnClickListener(this);
			cancelBuy.setPadding(6, 6, 6, 6);
			cancelBuy.setBackgroundResource(R.drawable.default_button_bg);
			cancelBuy.setPadding(6, 6, 6, 6);

			Button loginButton = (Button) findViewById(R.id.btn_login);
			loginButton.setOnClickListener(this);

			switch (parent) {
			case CALL_FROM_TODAYS_DEAL:
				// Each entry point has its own cancel text, shown when the user backs out or
				// presses cancel.
				cancelMsg = "You must sign in to make a purchase.  To open an account use the sign up button after clicking \"Buy\".";
				break;

			case CALL_FROM_MY_STUFF:
				cancelMsg = "You must sign in to view My Stuff.  To open an account use the sign up button after clicking \"My Stuff\"";
				break;

			case CALL_FROM_MY_ACCOUNT:
				cancelMsg = "You must sign in to view My Account.  To open an account use the sign up button after clicking \"My Account\"";
				break;
			}

			confirmPassword = (EditText) findViewById(R.id.txt_confirm_password);
			confirmPassword.setVisibility(View.GONE);
			// password must be assigned before clearText and hideKeyboard run, because both use it
			// without a null check.
			password = (EditText) findViewById(R.id.txt_password);
			password.setOnEditorActionListener(this);
			progressLayout = (LinearLayout) findViewById(R.id.progres_layout);
			progressLayout.setVisibility(View.GONE);
			clearText();
			findViewById(R.id.email_layout).setAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_up_in));
			findViewById(R.id.email_layout).setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*********************************************************
	 * 
	 * @param layoutId
	 *            This method is used to shrink the screen and inturn destroys
	 *            when the animation is done. It receives the layout id for
	 *            which animation to be done.
	 *            
	 **********************************************************/
	private void animateTheScreen(int layoutId) {

		// These flags are used to activate the screen
		DealViewController.isPurchaseProcessRunning = false;
		// Both flags are cleared before closing so the caller's screen accepts input again.
		isProcessRunning = false;
		Animation shrink = AnimationUtils.loadAnimation(this,
				R.anim.push_up_out);
		// 600 ms is also the delay before the activity finishes, since finishing waits for this
		// animation to end.
		shrink.setDuration(600);

		// To destroy the screen after animation is done, registering the
		// animation listener.
		shrink.setAnimationListener(this);
		// Setting the animation and then hiding the view plays the shrink. This class is the
		// animation's listener, and onAnimationEnd finishes the activity, so the screen closes
		// about 600 ms later, not at once.
		findViewById(layoutId).setAnimation(shrink);
		findViewById(layoutId).setVisibility(View.GONE);
	}

	/***************************************************
	 * 
	 * This method is used to clear the entered text from the fields.
	 * 
	 * **************************************************/
	private void clearText() {
		EditText emailField = (EditText) findViewById(R.id.email_address);
		
		emailField.setText("");
		password.setText("");
		// confirmPassword is checked because this method can run before that field is looked up.
		if (confirmPassword != null) {
			confirmPassword.setText("");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Flurry code to write about the custom analytics
		FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onClick(View view) {
		// While a request is running every click on this screen is ignored, including cancel and
		// the links. The flag is set before a task starts and cleared in its onPostExecute, on
		// validation failure, or when the screen animates out.
		if (!isProcessRunning) {
			int id = view.getId();
			switch (id) {
			case R.id.todays_deal:
				if (parent == CALL_FROM_TODAYS_DEAL) {
					// The cast must match the parent code. getParent() returns the activity
					// hosting this one as a child, so a wrong code gives a ClassCastException.
					DealViewController dvc = (DealViewController) getParent();
					dvc.onClick(view);
				} else if (parent == CALL_FROM_MY_STUFF) {
					MyStuffActivity dvc = (MyStuffActivity) getParent();
					dvc.onClick(view);
				} else if (parent == CALL_FROM_MY_ACCOUNT) {
					MyAccountActivity dvc = (MyAccountActivity) getParent();
					dvc.onClick(view);
				}

				Log.d("LOGS", " todays deal clicked ");
				break;
			case R.id.my_stuff:
				if (parent == CALL_FROM_TODAYS_DEAL) {
					DealViewController dvc = (DealViewController) getParent();
					dvc.onClick(view);
				} else if (parent == CALL_FROM_MY_STUFF) {
					MyStuffActivity dvc = (MyStuffActivity) getParent();
					dvc.onClick(view);
				} else if (parent == CALL_FROM_MY_ACCOUNT) {
					MyAccountActivity dvc = (MyAccountActivity) getParent();
					dvc.onClick(view);
				}
				break;

			case R.id.my_account:
				if (parent == CALL_FROM_TODAYS_DEAL) {
					DealViewController dvc = (DealViewController) getParent();
					dvc.onClick(view);
				} else if (parent == CALL_FROM_MY_STUFF) {
					MyStuffActivity dvc = (MyStuffActivity) getParent();
					dvc.onClick(view);
				} else if (parent == CALL_FROM_MY_ACCOUNT) {
					MyAccountActivity dvc = (MyAccountActivity) getParent();
					dvc.onClick(view);
				}
				break;
			case R.id.cancel_forgot_password:
				// lastType only ever holds SIGN_IN or SIGN_UP. It lets leaving the forgot password
				// layout restore the mode that was active before it opened.
				Type = lastType;
				hideKeyboard();
				findViewById(R.id.forgot_pwd_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.sign_in_up_layout).setVisibility(View.VISIBLE);
				break;
			case R.id.btn_submit_email:
				// validateEmailId shows its own error dialog when it returns false.
				boolean isValidEmail = validateEmailId();
				/**
				 * If the entered email is true according to the
				 * validateEmailId() function
				 */
				if (isValidEmail) {

					/**
					 * Disabling all of the fields is done so that the user is
					 * not able to change the fields when an excecution is
					 * running.
					 */
					disableAllFields();

					// Showing the linear layout for showing the progress while
					// getting the password
					progressLayout.setVisibility(View.VISIBLE);

					// Sending the email ID for sending the password to the same
					// email Id.
					String emialID = ((EditText) findViewById(R.id.enter_email_address))
							.getText().toString();
					ForgotPasswordTask forgotPwdTask = new ForgotPasswordTask(
							emialID);
					// Clicks are blocked while the request runs; onPostExecute clears the flag.
					isProcessRunning = true;
					forgotPwdTask.execute();
				}
				break;
			case R.id.SignIn:
				clearText();
				Type = SIGN_IN;
				lastType = SIGN_IN;
				Button signup = (Button) findViewById(R.id.sign_up);
				signup.setOnClickListener(this);
				signup.setPadding(6, 6, 6, 6);
				signup.setBackgroundResource(R.drawable.default_button_bg);
				signup.setPadding(6, 6, 6, 6);

				view.setPadding(6, 6, 6, 6);
				view.setBackgroundResource(R.drawable.selected_button_bg);
				view.setPadding(6, 6, 6, 6);
				TextView text = (TextView) findViewById(R.id.text_declare);
				text.setText("By Signing In I agree to the ");
				Button button = (Button) findViewById(R.id.btn_login);
				button.setText("Sign In");
				hideSignUpFields();
				break;
			case R.id.sign_up:
				clearText();
				Type = SIGN_UP;
				lastType = SIGN_UP;
				Button signIn = (Button) findViewById(R.id.SignIn);
				signIn.setOnClickListener(this);
				signIn.setPadding(6, 6, 6, 6);
				signIn.setBackgroundResource(R.drawable.default_button_bg);
				signIn.setPadding(6, 6, 6, 6);

				view.setPadding(6, 6, 6, 6);
				view.setBackgroundResource(R.drawable.selected_button_bg);
				view.setPadding(6, 6, 6, 6);

				TextView signUpText = (TextView) findViewById(R.id.text_declare);
				signUpText.setText("By Signing Up I agree to the ");
				showSignUpFields();

				Button signUpButton = (Button) findViewById(R.id.btn_login);
				signUpButton.setText("Sign Up");

				break;
			case R.id.cancel_buy:
				clearText();
				// The cancel message opens as a separate dialog activity while this screen
				// animates out behind it.
				showMessage(cancelMsg, "Sign in required");
				findViewById(R.id.cancel_buy).requestFocus();
				hideKeyboard();
				// These flags are cleared on every exit path, success or not, so the sign in
				// screen can be shown again from My Stuff or My Account.
				FendaVio.isSignedInPageShownForStuff = false;
				FendaVio.isSignedInPageShownForAccount = false;
				hideKeyboard();
				animateTheScreen(R.id.email_layout);
				break;
			case R.id.txt_trems_of_use:
				hideKeyboard();

				Intent intent1 = new Intent(this, PolicyTermsActivity.class);
				intent1.putExtra("type", CommonConstants.TERMS_OF_USE);

				startActivity(intent1);
				break;

			case R.id.txt_privacy_policy:
				hideKeyboard();

				Intent intent = new Intent(this, PolicyTermsActivity.class);
				intent.putExtra("type", CommonConstants.PRIVACY_POLICY);
				startActivity(intent);
				break;
			case R.id.btn_login:
				validateAndProceed();
				break;
			case R.id.forgot_password:
				// lastType is left untouched so cancel, back or a successful request can return to
				// the previous mode.
				Type = FORGOT_PASSWORD;
				
				showForgotPasswordLayout();
				break;
			}
		}
	}

	/********************************************************************
	 * 
	 * This method is used for showing the forgot password layout and setting
	 * visibility of the other layouts to invisible.
	 * 
	 *********************************************************************/
	private void showForgotPasswordLayout() {
		Button submit = (Button) findViewById(R.id.btn_submit_email);
		submit.setOnClickListener(this);
		((EditText) findViewById(R.id.enter_email_address)).setText("");
		Button cancelForgotPwdBtn = (Button) findViewById(R.id.cancel_forgot_password);
		cancelForgotPwdBtn.setOnClickListener(this);
		findViewById(R.id.forgot_pwd_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_in_up_layout).setVisibility(View.INVISIBLE);
	}

	/*********************************************************************
	 * 
	 * This method is used to validate the values in the validateFields method
	 * which validates the fields according to requirements. If the process is
	 * valid it goes to the doTheProcess method which acts as the method to
	 * proceed for the code.
	 * 
	 *********************************************************************/
	private void validateAndProceed() {
		hideKeyboard();
		boolean isValidationComplete = validateField();
		if (isValidationComplete) {
			doTheProcess();
		} else {
			isProcessRunning = false;
		}
	}

	private void hideKeyboard() {
		// to hide the keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The password field's window token is used, so this only works after onCreate has found
		// that field.
		imm.hideSoftInputFromWindow(password.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/*********************************************************************
	 * 
	 * This method is used for the validation of the email ID sent from the UI
	 * and return true in case the entered data is correct otherwise it will
	 * return false.
	 * 
	 *********************************************************************/
	private boolean validateEmailId() {
		boolean isValidEmailAddress = false;
		String msg = null;
		// Getting the email Address
		String emailAddress = ((EditText) findViewById(R.id.enter_email_address)).getText().toString();

		/**
		 * Checking the condition for the email address, for checking if the
		 * email address is not null and not of length zero and checking for the
		 * '@' character.
		 */
		if (emailAddress != null) {
			int attCount = emailAddress.indexOf("@");
			if (!emailAddress.equals("") && emailAddress.length() >= 6 && attCount >= 1) {
				isValidEmailAddress = true;
			} else {
				// Checking for whether the email is small or there is no '@'
				if (attCount >= 1 && !emailAddress.equals("")) {
					if (emailAddress.length() < 6) {
						msg = "An email address you entered is too short. There is a minimum of 6 characters. Please try again.";
					}
				} else {
					msg = "You must enter a valid email address . Please try again.";
					isValidEmailAddress = false;
				}
			}
		}

		/**
		 * isValidEmailAddress is true or not is checked here and if it is not
		 * false the message is shown.
		 */
		if (!isValidEmailAddress) {
			// The dialog title is empty for every email error from this method.
			showMessage(msg, "");
		}
		return isValidEmailAddress;
	}

	/***********************************************************************
	 * 
	 * This method is used for the validation of fields entered by the user and 
	 * if it finds a field incorrect, it return false and stops the process and
	 * informs the user about that.
	 * If successful it will return true.
	 * 
	 ***********************************************************************/
	private boolean validateField() {
		boolean isFieldValidationComplete = true;
		// Defaults describe sign up and are switched only for sign in. FORGOT_PASSWORD therefore
		// gets the sign up wording.
		String title = "Sign Up Error";
		String type = " sign up ";

		if (Type == SIGN_IN) {
			type = "sign in";
			title = "Sign In Error";
		}

		// Later failing checks overwrite msg and title, so the dialog shows the message from the
		// last check that set one. For example, sign up with an empty first name and a 2-character
		// password shows the generic all-fields message, not the password one.
		String msg = "All fields are required to " + type
				+ " for an account. Please try again.";
		try {
			/*****************************************************************
			 * 
			 * If the type is not sign in, the following are checked:
			 * 		1. firstName - that value is empty
			 * 		2. lastName - That value is empty
			 * 		3. email - if that value is too short or has no '@'.
			 * 
			 ******************************************************************/
			if (Type != SIGN_IN) {
				String firstName = ((EditText) findViewById(R.id.txt_first_name)).getText().toString();
				if (firstName != null) {
					if (!firstName.equals("")) {
						isFieldValidationComplete = true;
					} else {
						isFieldValidationComplete = false;
						msg = "All fields are required to" + type
								+ "for an account. Please try again.";
					}
				} else {
					msg = "All fields are required to" + type
							+ "for an account. Please try again.";
					isFieldValidationComplete = false;
				}
				
				String lastName = ((EditText) findViewById(R.id.txt_last_name)).getText().toString();
				if (lastName != null) {
					if (!lastName.equals("")) {
						if (isFieldValidationComplete) {
							isFieldValidationComplete = true;
						} else {
							isFieldValidationComplete = false;
							msg = "All fields are required to" + type
									+ "for an account. Please try again.";
						}
					} else {
						isFieldValidationComplete = false;
						msg = "All fields are required to" + type
								+ "for an account. Please try again.";
					}
				} else {
					msg = "All fields are required to" + type
							+ "for an account. Please try again.";
					isFieldValidationComplete = false;
				}
				
				// Checking the email address validity.
				String emailAddress = ((EditText) findViewById(R.id.email_address)).getText().toString();
				if (emailAddress != null) {
					int attCount = emailAddress.indexOf("@");
					if (!emailAddress.equals("") && emailAddress.length() >= 6 && attCount >= 1) {
						if (isFieldValidationComplete) {
							isFieldValidationComplete = true;
						}
					} else {
						if (attCount < 1) {
							msg = "You must enter a valid email address to "
									+ type + " . Please try again.";
							isFieldValidationComplete = false;
						} else {
							if (emailAddress.length() < 6) {
								msg = "An email address you entered is too short. There is a minimum of 6 characters. Please try again.";
								isFieldValidationComplete = false;
							} else {
								msg = "All fields are required to " + type
										+ " for an account. Please try again.";
								isFieldValidationComplete = false;
							}
						}
					}
				}
			}
			

			// Checking for the password which is common for sign in and sign up
			String password = ((EditText) findViewById(R.id.txt_password))
					.getText().toString();
			if (password != null) {
				// A password needs at least 4 characters in both modes. "abc" fails with the
				// too-short message when all earlier checks passed.
				if (!password.equals("") && password.length() >= 4) {
					if (isFieldValidationComplete) {
						isFieldValidationComplete = true;
					}
				} else {
					if (password.equals("")) {
						if (!isFieldValidationComplete) {
							if (Type != SIGN_IN) {
								msg = "All fields are required to " + type
										+ " for an account. Please try again.";
							} else {
								msg = "You must enter a valid email address and password to sign in. Please try again.";
							}
							isFieldValidationComplete = false;
						} else {
							// The password-specific title and message are used only for sign in.
							// An empty sign up password keeps the generic all-fields message.
							if (Type != SIGN_UP) {
								title = "Password Error";
								msg = "You must enter a valid password to sign in. Please try again.";
							} else {
								msg = "All fields are required to "
										+ type
										+ " for an account. Please try again.";
							}
							isFieldValidationComplete = false;
						}
					} else {
						if (!isFieldValidationComplete) {
							msg = "All fields are required to " + type
									+ " for an account. Please try again.";
							isFieldValidationComplete = false;
						} else {
							title = "Password Error";
							msg = "The password you entered is too short. There is a minimum of 4 characters. Please try again.";
							isFieldValidationComplete = false;
						}
					}
				}
			} else {
				msg = "All fields are required to " + type
						+ " for an account. Please try again.";
				isFieldValidationComplete = false;
			}

			// Checking for the confirm password field which is only in sign up
			// and not in sign in
			if (Type == SIGN_UP && isFieldValidationComplete) {
				String confirmPassword = ((EditText) findViewById(R.id.txt_confirm_password))
						.getText().toString();
				if (confirmPassword != null) {
					// A confirm value under 4 characters is reported as a mismatch, not as too
					// short.
					if (!confirmPassword.equals("")
							&& confirmPassword.length() >= 4) {
						if (password.equals(confirmPassword)) {
							if (isFieldValidationComplete) {
								isFieldValidationComplete = true;
							} else {
								msg = "All fields are required to " + type
										+ " for an account. Please try again.";
								isFieldValidationComplete = false;
							}
						} else {
							isFieldValidationComplete = false;
							title = "Invalid Password";
							msg = "The password and confirm fields do not match. Please check the information and try again.";

						}
					} else {
						if (!isFieldValidationComplete) {
							msg = "All fields are required to " + type
									+ " for an account. Please try again.";
							isFieldValidationComplete = false;
						} else {
							isFieldValidationComplete = false;
							title = "Invalid Password";
							msg = "The password and confirm fields do not match. Please check the information and try again.";
						}
					}
				} else {
					msg = "All fields are required to " + type
							+ " for an account. Please try again.";
					isFieldValidationComplete = false;
				}
			}

			// if the fields are not valid then inform the user about those
			if (!isFieldValidationComplete) {
				isProcessRunning = false;
				showMessage(msg, title);
			}
		} catch (Exception e) {
		}
		// Any exception inside the checks is swallowed. The result is whatever the flag held at
		// that moment.
		return isFieldValidationComplete;
	}

	/*************************************************************
	 * 
	 * This method starts the sign in or sign up task with the details
	 * entered by the user.
	 * 
	 * *************************************************************/
	private void doTheProcess() {
		// Both flags are raised before the task starts so neither this screen nor the deal screen
		// reacts to input during the request.
		isProcessRunning = true;
		DealViewController.isPurchaseProcessRunning = true;
		// Set the process as started
		disableAllFields();
		// Show the progress dialog
		try {
			progressLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String emailAddress = ((EditText) findViewById(R.id.email_address))
				.getText().toString();
		String pwd = password.getText().toString();

		// initialize the my account details
		MyAccountDetails accountDetails = new MyAccountDetails();
		accountDetails.emailAddress = emailAddress;
		accountDetails.password = pwd;

		// FORGOT_PASSWORD starts neither task. The forgot password request runs from the submit
		// button instead.
		if (Type == SIGN_IN) {
			SignInTask signInTask = new SignInTask(accountDetails);
			signInTask.execute();
		} else if (Type == SIGN_UP) {
			String firstname = ((EditText) findViewById(R.id.txt_first_name))
					.getText().toString();
			String lastname = ((EditText) findViewById(R.id.txt_last_name))
					.getText().toString();
			accountDetails.firstName = firstname;
			accountDetails.lastName = lastname;
			SignUpTask signUpTask = new SignUpTask(accountDetails);
			signUpTask.execute();
		}
	}

	/***************************************************
	 * This method is used for disabling all of the fields in this screen.
	 **************************************************/
	private void disableAllFields() {
		// Fields stay disabled until a task's onPostExecute re-enables them, or the screen closes.
		hideKeyboard();
		EditText emailADdress = (EditText) findViewById(R.id.email_address);
		emailADdress.setFocusable(false);
		emailADdress.setFocusableInTouchMode(false);
		emailADdress.setClickable(false);
		emailADdress.setEnabled(false);

		EditText enterEmail = (EditText) findViewById(R.id.enter_email_address);
		enterEmail.setFocusable(false);
		enterEmail.setFocusableInTouchMode(false);
		enterEmail.setClickable(false);
		enterEmail.setEnabled(false);

		EditText confirm = (EditText) findViewById(R.id.txt_confirm_password);
		confirm.setFocusable(false);
		confirm.setFocusableInTouchMode(false);
		confirm.setClickable(false);
		confirm.setEnabled(false);
		

		EditText firstName = (EditText) findViewById(R.id.txt_first_name);
		firstName.setFocusable(false);
		firstName.setFocusableInTouchMode(false);
		firstName.setClickable(false);
		firstName.setEnabled(false);

		EditText lastName = (EditText) findViewById(R.id.txt_last_name);
		lastName.setFocusable(false);
		lastName.setFocusableInTouchMode(false);
		lastName.setClickable(false);
		lastName.setEnabled(false);

		EditText password = (EditText) findViewById(R.id.txt_password);
		password.setFocusable(false);
		password.setFocusableInTouchMode(false);
		password.setClickable(false);
		password.setEnabled(false);

	}

	/**************************************************
	 * 
	 * This method is used for enabling all of the fields in this screen.
	 * 
	 ***************************************************/
	private void enableAllFields() {
		EditText emailADdress = (EditText) findViewById(R.id.email_address);
		emailADdress.setFocusable(true);
		emailADdress.setFocusableInTouchMode(true);
		emailADdress.setClickable(true);
		emailADdress.setEnabled(true);

		EditText confirm = (EditText) findViewById(R.id.txt_confirm_password);
		confirm.setFocusable(true);
		confirm.setFocusableInTouchMode(true);
		confirm.setClickable(true);
		confirm.setEnabled(true);


		EditText firstName = (EditText) findViewById(R.id.txt_first_name);
		firstName.setFocusable(true);
		firstName.setFocusableInTouchMode(true);
		firstName.setClickable(true);
		firstName.setEnabled(true);

		EditText lastName = (EditText) findViewById(R.id.txt_last_name);
		lastName.setFocusable(true);
		lastName.setFocusableInTouchMode(true);
		lastName.setClickable(true);
		lastName.setEnabled(true);

		EditText password = (EditText) findViewById(R.id.txt_password);
		password.setFocusable(true);
		password.setFocusableInTouchMode(true);
		password.setClickable(true);
		password.setEnabled(true);
		

		EditText enterEmail = (EditText) findViewById(R.id.enter_email_address);
		enterEmail.setFocusable(true);
		enterEmail.setFocusableInTouchMode(true);
		enterEmail.setClickable(true);
		enterEmail.setEnabled(true);
	}

	/*************************************************
	 * 
	 * This method is for showing the fields used only for sign up, which 
	 * are first name, last name and confirm password, and hiding the forgot password button.
	 * 
	 ************************************************/
	private void showSignUpFields() {
		EditText firstName = (EditText) findViewById(R.id.txt_first_name);
		firstName.setVisibility(View.VISIBLE);

		EditText lastName = (EditText) findViewById(R.id.txt_last_name);
		lastName.setVisibility(View.VISIBLE);
		
		// Only the last visible field starts the request from the keyboard. In sign up that is
		// confirm password, matching the checks in onEditorAction.
		password.setOnEditorActionListener(null);
		confirmPassword.setOnEditorActionListener(this);
		confirmPassword.setVisibility(View.VISIBLE);
		forgotPassword.setVisibility(View.GONE);
	}

	/********************************************
	 * 
	 * This method is used to hide the sign up fields, which are first name,
	 * last name and confirm password, and show the forgot password button.
	 * 
	 *******************************************/
	private void hideSignUpFields() {		
		EditText firstName = (EditText) findViewById(R.id.txt_first_name);
		firstName.setVisibility(View.GONE);

		EditText lastName = (EditText) findViewById(R.id.txt_last_name);
		lastName.setVisibility(View.GONE);
		// This restores the password field as the submit field for sign in and detaches confirm
		// password, which is hidden.
		password.setOnEditorActionListener(this);
		confirmPassword.setOnEditorActionListener(null);
		confirmPassword.setVisibility(View.GONE);
		forgotPassword.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, so it never closes the screen directly. While a request runs it
		// does nothing. In forgot password mode it returns to the sign in or sign up layout.
		// Otherwise it shows the cancel message and animates the screen out.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isProcessRunning) {
				if (Type != FORGOT_PASSWORD) {
					Type = SIGN_IN;
					hideKeyboard();
					showMessage(cancelMsg, "Sign in required");
					FendaVio.isSignedInPageShownForStuff = false;
					FendaVio.isSignedInPageShownForAccount = false;
					animateTheScreen(R.id.email_layout);
				} else {
					findViewById(R.id.forgot_pwd_layout).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.sign_in_up_layout).setVisibility(
							View.VISIBLE);
					Type = lastType;
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/***************************************
	 * This method is used for showing the message in a dialog box.
	 * 
	 * @param msg
	 *            Message to be shown in a dialog box
	 * @param title
	 *            Title of the dialog box
	 ***************************************/
	private void showMessage(String msg, String title) {
		try {
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("MSG", msg);
			// The same constant is both the request code and the "result" extra, so the dialog and
			// this activity's result handling can identify the source.
			intent.putExtra("result", CommonConstants.DIALOG_FROM_SIGN_IN_UP);
			intent.putExtra("title", title);
			startActivityForResult(intent, CommonConstants.DIALOG_FROM_SIGN_IN_UP);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		/**
		 * This method is used for the implementation of the enter and done key
		 * in the keyboard. In sign in, the action on the password field starts
		 * the validation and sign in. In sign up, the action on the confirm
		 * password field starts the validation and sign up.
		 */
		if (Type == SIGN_IN && v.equals(password)) {
			// The flag is raised before validating so clicks are blocked at once.
			// validateAndProceed lowers it again if validation fails.
			isProcessRunning = true;
			validateAndProceed();
		} else if (Type == SIGN_UP && v.equals(confirmPassword)) {
			isProcessRunning = true;
			validateAndProceed();
		}
		// Returning false leaves the keyboard's own handling of the action in place after the
		// request starts.
		return false;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		/**
		 * This method is used to receive the callback for the activity finish
		 * when the animation is going to end.
		 */
		finish();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**********************************************************************
	 * 
	 * This class is used as a asyncTask for requesting the password for the
	 * given email address from the server.
	 * 
	 **********************************************************************/
	class ForgotPasswordTask extends AsyncTask<Void, Void, Void> {

		private String emailId;

		/**********************************************
		 * 
		 * Constructor for creating the object for passing the parameter to the
		 * process.
		 * 
		 * @param emailId
		 *            - Email ID for which the password has to be sent.
		 **********************************************/
		public ForgotPasswordTask(String emailId) {
			this.emailId = emailId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Calling the server method  from the proxy class for retriving the password
			serverResponse = FendaVioProxy.retrivePassword(emailId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Setting the flag to enable all the required buttons
			isProcessRunning = false;
			DealViewController.isPurchaseProcessRunning = false;

			// Setting the linear layout visibility to gone
			progressLayout.setVisibility(View.GONE);

			// setting the progress bar visibility to false.
			setProgressBarVisibility(false);
			FendaVio.isSignedInPageShownForStuff = false;
			FendaVio.isSignedInPageShownForAccount = false;

			// Enabling all the fields to the user.
			enableAllFields();

			/**
			 * If the server responce code is 200 or 302, then the sending of the
			 * password was successfull. If not then the error has to be shown
			 * to the user stating what has happened.
			 */
			if ((serverResponse.responseCode != 200) && serverResponse.responseCode != 302) {
				showMessage(serverResponse.responseString,
						"Forgot password error");
			} else {
				Type = lastType;
				showMessage(serverResponse.responseString, "");
				findViewById(R.id.forgot_pwd_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.sign_in_up_layout).setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}
	}

	/**********************************************************************
	 * 
	 * This class is used as an asynctask for doing signIn process using the
	 * email address and the password.
	 * 
	 **********************************************************************/
	class SignInTask extends AsyncTask<Void, Void, Void> {

		/**********************************************************
		 * 
		 * This object which will have the values which has to be sent to the
		 * server with username and password.
		 * 
		 * This will be filled by passing the values to the constructor.
		 * 
		 **********************************************************/
		private MyAccountDetails mMyAccountDtls = null;

		public SignInTask(MyAccountDetails accountDetails) {
			mMyAccountDtls = accountDetails;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			serverResponse = FendaVioProxy
					.signInToTheAccount(mMyAccountDtls);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			isProcessRunning = false;

			// Setting the flag to enable all the required buttons
			DealViewController.isPurchaseProcessRunning = false;

			// Setting the linear layout visibility to gone
			progressLayout.setVisibility(View.GONE);

			// Enabling the visibilty of the progress bar to false.
			setProgressBarVisibility(false);
			FendaVio.isSignedInPageShownForStuff = false;
			FendaVio.isSignedInPageShownForAccount = false;
			// Success is 200 or 302. The parent code is returned as the result code with the
			// original intent, so the caller can tell which entry point completed the sign in.
			if (serverResponse.responseCode == 200 || serverResponse.responseCode == 302) {
				switch (parent) {
				case CALL_FROM_TODAYS_DEAL:
					setResult(CALL_FROM_TODAYS_DEAL, getIntent());
					animateTheScreen(R.id.email_layout);
					break;
				case CALL_FROM_MY_STUFF:
					setResult(CALL_FROM_MY_STUFF, getIntent());
					animateTheScreen(R.id.email_layout);
					break;
				case CALL_FROM_MY_ACCOUNT:
					setResult(CALL_FROM_MY_ACCOUNT, getIntent());
					animateTheScreen(R.id.email_layout);
					break;
				}
			} else {
				// Fields are re-enabled only on failure. On success the screen closes with them
				// still disabled.
				enableAllFields();
				showMessage(serverResponse.responseString, "Sign in error");
			}
			super.onPostExecute(result);
		}
	}

	/**********************************************************************
	 * 
	 * This class is used for doing the sign UP process using the details
	 * entered by the user in the screen.
	 * 
	 **********************************************************************/
	class SignUpTask extends AsyncTask<Void, Void, Void> {

		/**********************************************************
		 * 
		 * This object which will have the values which has to be sent to the
		 * server with username and password.
		 * 
		 * This will be filled by passing the values to the constructor.
		 * 
		 **********************************************************/
		private MyAccountDetails mMyAccountDtls = null;

		public SignUpTask(MyAccountDetails accountDetails) {
			mMyAccountDtls = accountDetails;
			// doTheProcess has already set this. Setting it again keeps clicks blocked however the
			// task is started.
			isProcessRunning = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			serverResponse = FendaVioProxy.signUpMyAccount(mMyAccountDtls);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DealViewController.isPurchaseProcessRunning = false;
			// Only 302 counts as a completed sign up here, unlike the 200-or-302 rule in the other
			// tasks. On 302 the same details are passed straight to a sign in task. The progress
			// layout stays visible, fields stay disabled and isProcessRunning stays true until
			// that task's onPostExecute clears them.
			if (serverResponse.responseCode == 302) {
				// The chained task reuses the email and password just sent for sign up, so the
				// user is not asked to sign in again.
				SignInTask signIn = new SignInTask(mMyAccountDtls);
				signIn.execute();
			} else {
				// Setting the flag to enable all the required buttons
				isProcessRunning = false;

				// Setting the flag to enable all the required buttons
				DealViewController.isPurchaseProcessRunning = false;

				// Setting the linear layout visibility to gone
				progressLayout.setVisibility(View.GONE);

				// Enabling the visibilty of the progress bar to false.
				setProgressBarVisibility(false);

				enableAllFields();
				showMessage(serverResponse.responseString, "Sign up Error");
			}
			super.onPostExecute(result);
		}
	}
}
