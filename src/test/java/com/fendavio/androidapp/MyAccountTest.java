/*
 * Tests the My Account page reached from the deal page after signing in, using SignInUpTest's set
 * and dialog helpers to fill fields and read the latest dialog. The page's two buttons change
 * meaning: save acts as Edit until it is pressed and then as Save, while cancel acts as Sign Out.
 * The tests cover showing, validating, saving and signing out; the order of validation messages;
 * and a page whose details never loaded because the server was stopped.
 */
package com.fendavio.androidapp;

import static com.fendavio.androidapp.SignInUpTest.dialog;
import static com.fendavio.androidapp.SignInUpTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.fendavio.androidapp.model.MyAccountDetails;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MyAccountTest extends FendaVioTestCase {

	@Test
	public void theAccountIsShownEditedSavedAndSignedOut() throws Exception {
		MyAccountActivity account = openMyAccount();
		// The eight fields are joined with '|' in the order fields() lists them.
		assertEquals("jordan.reyes|Jordan|Reyes|" + EMAIL + "|94110|30.00|" + PASSWORD + "|" + PASSWORD, fields(account));

		// The first press only enters editing; the labels change and nothing is saved.
		click(account, R.id.save_acc_dtls);
		assertEquals("Save|Cancel", text(account, R.id.save_acc_dtls) + "|" + text(account, R.id.cancel_acc_dtls));
		set(account, R.id.email_address, "");
		click(account, R.id.save_acc_dtls);
		assertEquals("Email Required|You must enter a valid email address for you account. Please try again.", dialog(account));
		set(account, R.id.email_address, EMAIL);
		set(account, R.id.first_name, "Jo");
		set(account, R.id.zip_code, "94103");
		click(account, R.id.save_acc_dtls);
		// A successful save returns the buttons to Edit and Sign Out.
		assertEquals("Update Success|Your account was updated.", dialog(account));
		assertEquals("Edit|Sign Out", text(account, R.id.save_acc_dtls) + "|" + text(account, R.id.cancel_acc_dtls));
		// Read back from the server, to show the edit was stored and not only shown.
		MyAccountDetails saved = FendaVioProxy.getMyAccountDetails();
		assertEquals("Jo|94103", saved.firstName + "|" + saved.zipCode);

		click(account, R.id.cancel_acc_dtls);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Sign Out asks first; the positive button confirms it.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !FendaVioProxy.checkForSignedIn());
		FendaVio app = (FendaVio) account.getParent();
		// After sign-out the deal page is visible and the account page's window is detached.
		assertEquals(View.VISIBLE, page(app, "dealview").getWindow().getDecorView().getVisibility());
		assertNull(account.getWindow().getDecorView().getParent());

		// Signed in again, My Account shows the account once more.
		signIn();
		click(page(app, "dealview"), R.id.my_account);
		waitFor(() -> text(page(app, "myaccount"), R.id.email_address).equals(EMAIL));
	}

	@Test
	public void fieldChecksShowTheLastFailingCheck() throws Exception {
		MyAccountActivity account = openMyAccount();
		click(account, R.id.save_acc_dtls);
		String mismatch = "Invalid Password|The password and confirm fields do not match. Please check the information and try again.";
		// Each row fails more than one check, and the expected message is the last failing one.
		// The second row has no '@' and a short password, yet shows the password message. The
		// third row has a short password and an empty confirm, yet shows the mismatch message.
		String[][] cases = {
				// email, password, confirm, message
				{ "j@e.c", PASSWORD, PASSWORD,
						"Email Required|An email address you entered is too short. There is a minimum of 6 characters. Please try again." },
				{ "jordan.example.com", "sun", PASSWORD,
						"Invalid password|The password you entered is too short. There is a minimum of 4 characters. Please try again" },
				{ EMAIL, "sun", "", mismatch },
				{ EMAIL, PASSWORD, "sunflower43", mismatch } };
		for (String[] c : cases) {
			set(account, R.id.email_address, c[0]);
			set(account, R.id.password, c[1]);
			set(account, R.id.confirm_pwd, c[2]);
			click(account, R.id.save_acc_dtls);
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], dialog(account));
		}
	}

	@Test
	public void withNoDetailsLoadedTheReloadLeavesNoDialogAndSaveSaysWhatFailed() throws Exception {
		DealViewController deal = launchDeal();
		signIn();
		// The server is stopped after signing in, so loading the account details fails.
		server.stop();
		click(deal, R.id.my_account);
		MyAccountActivity account = (MyAccountActivity) page((FendaVio) deal.getParent(), "myaccount");
		// The load's progress dialog must close even though the load failed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, account.findViewById(R.id.fields_layout).getVisibility());
		account.reloadPageAfterSignin();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// No dialog the reload opened is left showing.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing());

		// This first press enters editing; the fields are then filled and the second press tries
		// the save, which has no server to reach.
		click(account, R.id.save_acc_dtls);
		set(account, R.id.email_address, EMAIL);
		set(account, R.id.password, PASSWORD);
		set(account, R.id.confirm_pwd, PASSWORD);
		click(account, R.id.save_acc_dtls);
		assertEquals("Update Error|There is some network problem. Please try again later!", dialog(account));
	}

	/** Signs in, opens My Account from the deal page and waits for the account's details. */
	private MyAccountActivity openMyAccount() throws Exception {
		DealViewController deal = launchDeal();
		signIn();
		click(deal, R.id.my_account);
		FendaVio app = (FendaVio) deal.getParent();
		waitFor(() -> text(page(app, "myaccount"), R.id.first_name).length() > 0);
		return (MyAccountActivity) page(app, "myaccount");
	}

	/**
	 * Reads the eight fields in a fixed order, each joined to the next with '|'.
	 */
	private static String fields(MyAccountActivity account) {
		int[] ids = { R.id.login_name, R.id.first_name, R.id.last_name, R.id.email_address, R.id.zip_code, R.id.buck_bal,
				R.id.password, R.id.confirm_pwd };
		StringBuilder shown = new StringBuilder();
		for (int id : ids)
			shown.append(shown.length() > 0 ? "|" : "").append(text(account, id));
		return shown.toString();
	}
}
