/*
 * Drives SignInUpActivity through sign in from My Account with the policy and terms pages, sign
 * up, forgot password, the server's refusals and the local field checks. Each failure opens a
 * DialogActivity, and dialog returns its title and message joined by | so one string compares
 * both. fill picks the mode before typing. A successful sign in shows as a result code equal to
 * the caller it was started for.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class SignInUpTest extends FendaVioTestCase {

	@Test
	public void signInFromMyAccountWithThePolicyAndTermsPages() throws Exception {
		// Clearing the cached texts makes each policy page fetch its text.
		CommonConstants.PRIVACY_POLICY_TEXT = null;
		CommonConstants.TERMS_OF_USE_TEXT = null;
		DealViewController deal = launchDeal();
		FendaVio app = (FendaVio) deal.getParent();
		click(deal, R.id.my_account);
		// While signed out, My Account starts the sign-in activity from the host.
		Activity signIn = startRecorded(app);
		assertEquals("Privacy Policy", text(signIn, R.id.txt_privacy_policy));
		assertEquals("Terms of Use", text(signIn, R.id.txt_trems_of_use));
		assertTrue(((TextView) signIn.findViewById(R.id.txt_privacy_policy)).getPaint().isUnderlineText());
		// (?s) lets . span line breaks; the page title comes before the |.
		assertTrue(policyPage(signIn, R.id.txt_privacy_policy).matches("(?s)Privacy Policy\\|.*<h3>Privacy Statement</h3>.*"));
		assertTrue(policyPage(signIn, R.id.txt_trems_of_use).matches("(?s)Terms Of Use\\|.*<h3>Terms of Use</h3>.*"));

		click(signIn, R.id.btn_login);
		// An empty password is the first refusal on sign in.
		assertEquals("Password Error|You must enter a valid password to sign in. Please try again.", dialog(signIn));

		click(signIn, R.id.forgot_password);
		set(signIn, R.id.enter_email_address, EMAIL);
		click(signIn, R.id.btn_submit_email);
		// The forgot-password dialog has an empty title.
		assertEquals("|Your password has been sent to " + EMAIL + ".", dialog(signIn));

		set(signIn, R.id.email_address, EMAIL);
		set(signIn, R.id.txt_password, PASSWORD);
		click(signIn, R.id.btn_login);
		// A result code of CALL_FROM_MY_ACCOUNT marks a successful sign in started from My
		// Account.
		waitFor(() -> shadowOf(signIn).getResultCode() == SignInUpActivity.CALL_FROM_MY_ACCOUNT);
		// Two seconds of looper time let the delayed finish run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(signIn.isFinishing());
		// The result is handed to the host explicitly, after which its My Account page shows the
		// signed-in email.
		shadowOf((Activity) app).receiveResult(signIn.getIntent(), SignInUpActivity.CALL_FROM_MY_ACCOUNT, signIn.getIntent());
		waitFor(() -> text(page(app, "myaccount"), R.id.email_address).equals(EMAIL));
		assertTrue(FendaVioProxy.checkForSignedIn());
	}

	@Test
	public void signUpAndTheServersRefusals() throws Exception {
		// Built directly with the caller passed as the parent extra, which comes back as the
		// result code.
		Activity signIn = Robolectric.buildActivity(SignInUpActivity.class, new Intent()
				.putExtra("parent", SignInUpActivity.CALL_FROM_MY_STUFF)).setup().get();
		// Input that passes the local checks reaches the server, which refuses the password.
		fill(signIn, R.id.SignIn, "", "", EMAIL, "sunflower43", "");
		assertEquals("Sign in error|Invalid email or password.", dialog(signIn));

		click(signIn, R.id.forgot_password);
		set(signIn, R.id.enter_email_address, "nobody@example.com");
		click(signIn, R.id.btn_submit_email);
		assertEquals("Forgot password error|No account was found for nobody@example.com.", dialog(signIn));

		fill(signIn, R.id.sign_up, "Sam", "Lee", EMAIL, "maple123", "maple123");
		// The seed email is already registered.
		assertEquals("Sign up Error|Email has already been taken.", dialog(signIn));

		// A new email succeeds and leaves the account signed in.
		fill(signIn, R.id.sign_up, "Sam", "Lee", "sam.lee@example.com", "maple123", "maple123");
		waitFor(() -> shadowOf(signIn).getResultCode() == SignInUpActivity.CALL_FROM_MY_STUFF);
		assertTrue(FendaVioProxy.checkForSignedIn());
		assertEquals("Sam", FendaVioProxy.getMyAccountDetails().firstName);
	}

	@Test
	public void fieldChecksShowTheLastFailingCheck() throws Exception {
		Activity signIn = Robolectric.buildActivity(SignInUpActivity.class).setup().get();
		// Two generic messages exist: this one with doubled spaces, and the one for a missing
		// first name with single spaces.
		String generic = "Sign Up Error|All fields are required to  sign up  for an account. Please try again.";
		String shortEmail = "An email address you entered is too short. There is a minimum of 6 characters. Please try again.";
		String mismatch = "Invalid Password|The password and confirm fields do not match. Please check the information and try again.";
		String shortPassword = "Password Error|The password you entered is too short. There is a minimum of 4 characters. Please try again.";
		// A five-character email is under the six-character minimum. A short email with a short
		// password shows the generic message. A mismatched confirm wins over a short confirm.
		String[][] cases = {
				// first, last, email, password, confirm, message (sign up)
				{ "", "", "", "", "", generic },
				{ "", "Lee", "sam.lee@example.com", "maple123", "maple123",
						"Sign Up Error|All fields are required to sign up for an account. Please try again." },
				{ "Sam", "Lee", "sam.lee.example.com", "maple123", "maple123",
						"Sign Up Error|You must enter a valid email address to  sign up  . Please try again." },
				{ "Sam", "Lee", "s@l.c", "maple123", "maple123", "Sign Up Error|" + shortEmail },
				{ "Sam", "Lee", "s@l.c", "map", "map", generic },
				{ "Sam", "Lee", "sam.lee@example.com", "map", "map", shortPassword },
				{ "Sam", "Lee", "sam.lee@example.com", "maple123", "maple124", mismatch },
				{ "Sam", "Lee", "sam.lee@example.com", "maple123", "map", mismatch } };
		for (String[] c : cases) {
			fill(signIn, R.id.sign_up, c[0], c[1], c[2], c[3], c[4]);
			// Email and password label the assertion.
			assertEquals(c[2] + "/" + c[3], c[5], dialog(signIn));
		}
		// Sign in checks the password only.
		fill(signIn, R.id.SignIn, "", "", "sam", "map", "");
		assertEquals(shortPassword, dialog(signIn));

		click(signIn, R.id.forgot_password);
		// An address with nothing before @ is refused as invalid, and a five-character one as too
		// short.
		String[][] forgot = { { "", "|You must enter a valid email address . Please try again." },
				{ "@example.com", "|You must enter a valid email address . Please try again." },
				{ "s@l.c", "|" + shortEmail } };
		for (String[] c : forgot) {
			set(signIn, R.id.enter_email_address, c[0]);
			click(signIn, R.id.btn_submit_email);
			assertEquals(c[0], c[1], dialog(signIn));
		}
	}

	/** Chooses sign in or sign up with modeId, fills the fields and presses the form's button. */
	private static void fill(Activity signIn, int modeId, String first, String last, String email, String password,
			String confirm) {
		// The mode is chosen first, then the fields are typed and the shared login button pressed.
		click(signIn, modeId);
		set(signIn, R.id.txt_first_name, first);
		set(signIn, R.id.txt_last_name, last);
		set(signIn, R.id.email_address, email);
		set(signIn, R.id.txt_password, password);
		set(signIn, R.id.txt_confirm_password, confirm);
		click(signIn, R.id.btn_login);
	}

	/**
	 * Opens the link linkId and returns the page's title and the text its WebView shows, which is
	 * loaded on the main thread only, after the fetch.
	 */
	private static String policyPage(Activity signIn, int linkId) throws Exception {
		click(signIn, linkId);
		Activity page = startRecordedWorkDone(signIn);
		View web = page.findViewById(R.id.webview_terms_policy);
		// The WebView shows nothing until the fetched text is loaded into it.
		assertNull(shown(web));
		waitFor(() -> page.findViewById(R.id.policy_terms_layout).getVisibility() == View.VISIBLE);
		return text(page, R.id.txt_policy_terms) + "|" + shown(web);
	}

	static void set(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** The title and message of the DialogActivity that from starts next. */
	static String dialog(Activity from) throws Exception {
		// The dialog may follow background work, so its start is awaited.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Activity dialog = startRecorded(from);
		return text(dialog, R.id.msg_title) + "|" + text(dialog, R.id.text);
	}
}
