/*
 * Drives the buy, card and gift flows end to end against the stub shop server. A signed-in account
 * opens a deal and presses Buy. It fills the purchase, card or gift form and completes the order,
 * and the test then reads the server's records through FendaVioProxy. The purchase, card, gift and
 * result pages are all reached through page(deal, name) on one DealViewController, and getParent()
 * climbs back from them. Message dialogs and pickers are separate started activities: message
 * reads the next one, and pick hands its result back explicitly. until advances the main looper
 * between polls so the app's delayed work comes due.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fendavio.androidapp.model.MyAccountDetails;
import com.fendavio.androidapp.model.MyDealsInfo;
import com.fendavio.androidapp.model.MyGiftsInfo;
import com.fendavio.stubserver.ShopServer;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.FutureTask;

/** Jobs 7 (buy), 8 (add a card) and 9 (give as a gift), and the checks of their forms. */
public class PurchaseTest extends FendaVioTestCase {
	/**
	 * Shared by several card and gift cases, which expect this wording whichever required field is
	 * empty.
	 */
	static final String ALL_CARD = "All fields are required to add a credit card. Please try again.";
	static final String ALL_GIFT = "All fields are required to complete the order. Please try again.";

	@Test
	public void buyingRecordsTheOrderAndThanksWithSharing() throws Exception {
		signIn();
		FendaVio app = launch(DENVER);
		// The deal page counts as loaded once its short description has text.
		until(() -> text(page(app, "dealview"), R.id.dealShortDescription).length() > 0);
		DealViewController deal = (DealViewController) page(app, "dealview");
		Activity purchase = buy(deal);
		// The purchase page is ready when the maximum quantity and the stored card's masked number
		// appear.
		assertEquals("Max Qty : 3", text(purchase, R.id.max_qty));
		assertEquals("Card Number XXXX-XXXX-XXXX-1111", text(purchase, R.id.card_number));
		assertEquals(View.VISIBLE, purchase.findViewById(R.id.bucks_layout).getVisibility());
		type(purchase, R.id.quantity, "2");
		// Two at this deal's price give the $25 total, which the page shows once the quantity
		// field changes.
		assertEquals("$25", text(purchase, R.id.txt_total));
		click(purchase, R.id.complete_my_order);
		// Completing without a merchant location is refused with a message before any order is
		// made.
		assertEquals("You must select a merchant location before making a purchase. Please try again", message(purchase));
		// The location picked here is the one the stored order must record below.
		pick(purchase, R.id.btn_location, CommonConstants.RESULT_FROM_LOCATION_LIST, 1);
		assertEquals("3300 South Broadway", text(purchase, R.id.btn_location));
		click(purchase, R.id.complete_my_order);
		until(() -> page(deal, "purchaseresult") != null);
		Activity thanks = page(deal, "purchaseresult");
		// The thank-you page is HTML loaded as data into a WebView, so its percent-encoding is
		// undone before searching it.
		String note = Uri.decode(shadowOf((WebView) thanks.findViewById(R.id.purchase_result_view)).getLastLoadData().data);
		assertTrue(note, note.contains("Quantity: <b>2</b>"));
		// The seed's gift of this deal plus these two.
		assertEquals("3", FendaVioProxy.getDealForMarket(2).dealQuantityPurchased);
		MyDealsInfo[] mine = FendaVioProxy.getMyDeals();
		// The newest of the account's deals is the one just bought, carrying the picked location's
		// id.
		assertEquals("1022", mine[mine.length - 1].merchantLocationId);
		click(thanks, R.id.share_deal);
		// The share button on the thank-you page starts ShareDealActivity.
		assertTrue(startRecorded(thanks) instanceof ShareDealActivity);
	}

	@Test
	public void thePurchasePageAsksToSignInAgainWhenTheAccountCannotBeRead() throws Exception {
		signIn();
		DealViewController deal = launchDeal();
		// The server restarts and forgets the session.
		server.stop();
		// A fresh server instance holds none of the old sessions, and the app is pointed at it so
		// its next call lands there.
		server = ShopServer.start();
		FendaVioStart.pointAppAt(server);
		// With the session gone, Buy shows the sign-in message on the deal page.
		click(deal, R.id.btn_buy);
		assertEquals("You are no longer signin. please sign in again.", message(deal));
	}

	@Test
	public void quantityChecksAndTheServersMaximum() throws Exception {
		signIn();
		DealViewController deal = launchDeal();
		// A price whose multiples are not exact as doubles: 3 x 4.35 is 13.049999999999999.
		deal.getCurentDeal().dealPrice = "4.35";
		Activity purchase = buy(deal);
		// An empty field keeps quantity 0, so the "greater than 0" message wins; the seed holds 2 of at most 4.
		String[][] cases = { { "", "Quantity must be greater than 0. Please try again" },
				{ "5", "The quantity you selected is too large. Please try again" },
				{ "3", "You can buy at most 4 of this deal (you already have 2)." } };
		for (String[] c : cases) {
			type(purchase, R.id.quantity, c[0]);
			click(purchase, R.id.complete_my_order);
			// The typed value labels the assertion, so a failure names its case.
			assertEquals(c[0], c[1], message(purchase));
		}
		// The field still holds 3 from the last case: 3 x 4.35 as a double is 13.049999999999999,
		// so a total cut to cents would read $13.04, while the page shows $13.05.
		assertEquals("$13.05", text(purchase, R.id.txt_total));
	}

	@Test
	public void aNewCardIsSavedAndOfferedOnThePurchasePage() throws Exception {
		// A fresh account with no stored card.
		Activity card = cardPage();
		click(card, R.id.save_card);
		// An empty form is refused with the card form's shared message.
		assertEquals(ALL_CARD, message(card));
		fillCard(card, "Sam", "4012888888881881", "123");
		click(card, R.id.save_card);
		// Save again and the keyboard's action while the save runs add nothing.
		click(card, R.id.save_card);
		((EditText) card.findViewById(R.id.security_code)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The card page returns to the purchase page inside the same DealViewController.
		Activity purchase = page((DealViewController) card.getParent(), "purchase");
		until(() -> text(purchase, R.id.card_number).equals("Card Number XXXX-XXXX-XXXX-1881"));
		// With a card on file the purchase page hides the button that opens the card page.
		assertEquals(View.GONE, purchase.findViewById(R.id.enter_card_info).getVisibility());
		// A no-op queued behind the saves on AsyncTask's serial executor; waiting for it means
		// every task queued earlier has run, so the card count below is final.
		FutureTask<Void> queuedLast = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(queuedLast);
		queuedLast.get();
		// Two saves and the keyboard action still store a single card.
		assertEquals(1, FendaVioProxy.getMyAccountDetails().billingInfo.length);
		// Back from the purchase page, with the card page gone, leaves for the deal.
		DealViewController deal = (DealViewController) purchase.getParent();
		((FendaVio) deal.getParent()).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, deal.findViewById(R.id.deal_layout).getVisibility());
	}

	@Test
	public void cardChecksAndTheServersLuhnCheck() throws Exception {
		// The pickers are already set by cardPage, so only the typed fields vary between cases.
		Activity card = cardPage();
		// A later field's message replaces an earlier one, except the security code's.
		String[][] cases = { { "Sam", "401288888888188", "123", "Credit card number must be 16 digit number." },
				{ "", "401288888888188", "123", "Credit card number must be 16 digit number." },
				{ "Sam", "40128888888818811", "123", ALL_CARD },
				{ "Sam", "4012888888881881", "12", "Security code must be 3 digit number" },
				{ "", "4012888888881881", "12", ALL_CARD },
				{ "Sam", "4012888888881882", "123", "Credit card number is invalid." } };
		// fillCard rewrites every text field, so no value carries over from the previous case. The
		// last case differs from the number accepted elsewhere only in its final digit, passes the
		// local length checks and is refused by the server.
		for (String[] c : cases) {
			fillCard(card, c[0], c[1], c[2]);
			click(card, R.id.save_card);
			// The joined case labels the assertion.
			assertEquals(String.join(",", c), c[3], message(card));
		}
	}

	@Test
	public void aGiftOrderCarriesTheRecipient() throws Exception {
		Activity gift = giftPage();
		// A missing recipient first name is refused before any order is sent.
		fillGift(gift, "", "Silva", "Jordan", "Enjoy the dinner!", null);
		click(gift, R.id.complete_my_order);
		assertEquals(ALL_GIFT, message(gift));
		// Email delivery with an address completes the order.
		fillGift(gift, "Ana", "Silva", "Jordan", "Enjoy the dinner!", "ana.silva@example.com");
		click(gift, R.id.complete_my_order);
		DealViewController deal = (DealViewController) gift.getParent();
		until(() -> page(deal, "purchaseresult") != null);
		MyGiftsInfo[] gifts = FendaVioProxy.getMyGifts();
		MyGiftsInfo sent = gifts[gifts.length - 1];
		// The seed's earlier gift plus this one.
		assertEquals(2, gifts.length);
		// giftTo joins the recipient's first and last names with a space.
		assertEquals("Ana Silva|Jordan|ana.silva@example.com|Enjoy the dinner!",
				sent.giftTo + "|" + sent.giftFrom + "|" + sent.giftEmailAddress + "|" + sent.giftMEssage);
	}

	@Test
	public void aRefusedGiftOrderCanBeCorrectedAndASignedOutOneAsksToSignIn() throws Exception {
		signIn();
		Activity purchase = buy(launchDeal());
		// The seed holds 2 of at most 4, so the server refuses 3.
		type(purchase, R.id.quantity, "3");
		// Marking the purchase as a gift makes Complete open the gift page instead of ordering.
		click(purchase, R.id.btn_yes_for_gift);
		click(purchase, R.id.complete_my_order);
		Activity gift = page((DealViewController) purchase.getParent(), "gift");
		fillGift(gift, "Ana", "Silva", "Jordan", "Enjoy!", null);
		click(gift, R.id.complete_my_order);
		// The quantity of 3 travels with the gift order, and the server refuses it.
		assertEquals("You can buy at most 4 of this deal (you already have 2).", message(gift));
		// After a refusal the form stays editable so it can be corrected and sent again.
		assertTrue(gift.findViewById(R.id.to_first_name).isEnabled());
		// Signing out between attempts turns the next submission into the sign-in message.
		FendaVioProxy.signOutMyAccount();
		click(gift, R.id.complete_my_order);
		assertEquals("You are no longer signin. please sign in again.", message(gift));
	}

	@Test
	public void backFromTheGiftPageThenBuyingForOneself() throws Exception {
		Activity gift = giftPage();
		DealViewController deal = (DealViewController) gift.getParent();
		// Back returns to the same purchase page, where the gift choice can be changed.
		click(gift, R.id.back_to_purchase);
		Activity purchase = page(deal, "purchase");
		click(purchase, R.id.btn_no_for_gift);
		click(purchase, R.id.complete_my_order);
		until(() -> page(deal, "purchaseresult") != null);
		assertTrue(page(deal, "purchaseresult").findViewById(R.id.purchase_result_view).isShown());
		// The seed's two of this deal plus this one.
		assertEquals("3", FendaVioProxy.getDealForMarket(1).dealQuantityPurchased);
	}

	@Test
	public void giftChecksWhichMessageWins() throws Exception {
		Activity gift = giftPage();
		// The last failing check's message wins; sending to oneself compares "first last" with the sender, ignoring case.
		String[][] cases = { { "Ana", "Silva", "ana silva", "Enjoy!", "", "You cannot send a gift to yourself" },
				{ "Ana", "", "Jordan", "Enjoy!", "ana@example.com", ALL_GIFT },
				{ "Ana", "Silva", "Jordan", "Enjoy!", "", ALL_GIFT },
				{ "Ana", "Silva", "Jordan", "", "ana@example.com", ALL_GIFT } };
		// fillGift sets every field and the delivery choice, so cases do not leak into each other.
		for (String[] c : cases) {
			fillGift(gift, c[0], c[1], c[2], c[3], c[4]);
			click(gift, R.id.complete_my_order);
			assertEquals(String.join(",", c), c[5], message(gift));
		}
	}

	/** A new account without a card: the purchase asks for one, and its button opens the card page with the pickers set. */
	private Activity cardPage() throws Exception {
		// A new account rather than the seed one, so it has no stored card.
		MyAccountDetails me = new MyAccountDetails();
		me.firstName = "Sam";
		me.lastName = "Lee";
		me.emailAddress = "sam.lee@example.com";
		me.password = "pinecone7";
		FendaVioProxy.signUpMyAccount(me);
		Activity purchase = buy(launchDeal());
		// Completing without a card is refused; the enter_card_info button then opens the card
		// page.
		click(purchase, R.id.complete_my_order);
		assertEquals("You must enter a valid credit card to make a purchase. Please try again", message(purchase));
		click(purchase, R.id.enter_card_info);
		Activity card = page((DealViewController) purchase.getParent(), "card");
		// The card page is ready once its progress layout is hidden.
		until(() -> card.findViewById(R.id.progres_layout).getVisibility() == View.INVISIBLE);
		pick(card, R.id.state_list, CommonConstants.RESULT_FROM_STATE_LIST, 4);
		pick(card, R.id.type_of_card, CommonConstants.RESULT_FROM_TYPE_OF_CREDIT_CARD_LIST, 0);
		pick(card, R.id.card_expiry_month, CommonConstants.RESULT_FROM_MONTH_LIST, 11);
		pick(card, R.id.card_expiry_year, CommonConstants.RESULT_FROM_YEAR_LIST, 2);
		// Month row 11 shows 12 and year row 2 shows the current year plus two, so the year list
		// starts at this year.
		assertEquals("California Visa 12 " + (Calendar.getInstance().get(Calendar.YEAR) + 2), text(card, R.id.state_list)
				+ " " + text(card, R.id.type_of_card) + " " + text(card, R.id.card_expiry_month) + " " + text(card, R.id.card_expiry_year));
		return card;
	}

	/**
	 * Only the first name, number and code vary; the other fields always get the same values.
	 */
	private static void fillCard(Activity card, String first, String number, String code) {
		type(card, R.id.card_holder_first_name, first);
		type(card, R.id.card_holder_last_name, "Lee");
		type(card, R.id.billing_address, "455 Guerrero Street");
		type(card, R.id.billing_city, "San Francisco");
		type(card, R.id.biiling_zip_code, "94110");
		type(card, R.id.card_number, number);
		type(card, R.id.security_code, code);
	}

	/** The seed account buys one of today's deal in San Francisco as a gift. */
	private Activity giftPage() throws Exception {
		signIn();
		Activity purchase = buy(launchDeal());
		click(purchase, R.id.btn_yes_for_gift);
		click(purchase, R.id.complete_my_order);
		// The gift page is another embedded page of the same deal.
		return page((DealViewController) purchase.getParent(), "gift");
	}

	/** Fills the gift form; a null email chooses print and deliver. */
	private static void fillGift(Activity gift, String first, String last, String from, String note, String email) {
		type(gift, R.id.to_first_name, first);
		type(gift, R.id.to_last_name, last);
		type(gift, R.id.from_name, from);
		type(gift, R.id.to_message, note);
		((RadioButton) gift.findViewById(email == null ? R.id.radio_deliver : R.id.radio_email)).setChecked(true);
		// The address field is set on every call, whichever delivery is chosen.
		type(gift, R.id.to_email_address, email);
	}

	/**
	 * Presses Buy and waits until the purchase page shows a maximum quantity, then returns that
	 * page.
	 */
	private static Activity buy(DealViewController deal) throws Exception {
		click(deal, R.id.btn_buy);
		until(() -> text(page(deal, "purchase"), R.id.max_qty).length() > 0);
		return page(deal, "purchase");
	}

	/** Opens a picker from the page, taps its row and hands the result back through FendaVio's "dealview". */
	private static void pick(Activity page, int button, int requestCode, int row) throws Exception {
		click(page, button);
		Activity picker = startRecorded(page);
		ListView rows = (ListView) picker.findViewById(android.R.id.list);
		// The row index serves as both the position and the id.
		rows.performItemClick(rows, row, row);
		DealViewController deal = (DealViewController) page.getParent();
		// The result is delivered explicitly to the host's dealview page under requestCode.
		deliverResult((FendaVio) deal.getParent(), "dealview", requestCode, picker);
	}

	/** The text of the message dialog the app starts next. */
	private static String message(Activity any) throws Exception {
		// The dialog can follow background work, so its start is awaited before reading it.
		until(() -> shadowOf(any).peekNextStartedActivity() != null);
		return text(startRecorded(any), R.id.text);
	}

	/**
	 * Replacing the text fires the field's watchers as typing would.
	 */
	private static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/** waitFor, letting the app's delayed messages come due. */
	private static void until(FendaVioStart.Condition condition) throws InterruptedException {
		waitFor(() -> {
			// Each poll first advances the main looper's clock by 100 ms, running messages posted
			// with a delay, then checks the condition.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.holds();
		});
	}
}
