/*
 * Talks to the shop server over HTTP for every screen. send performs one request and carries and
 * refreshes the session cookie, and the public methods wrap it to sign in and out, read markets,
 * deals, the account, purchases and gifts, and post cards, orders and account changes. Reads go
 * through getJSON, which keeps only a 200 body, and are parsed with org.json. Writes go through
 * form and sendForm, and most are passed through answer so callers get a code rather than null.
 * The market list is cached statically as well, so every caller shares it with the session.
 */
package com.fendavio.androidapp;

import android.content.Context;

import com.fendavio.androidapp.model.CreditCardDetails;
import com.fendavio.androidapp.model.DealInfo;
import com.fendavio.androidapp.model.Market;
import com.fendavio.androidapp.model.MyAccountDetails;
import com.fendavio.androidapp.model.MyDealsInfo;
import com.fendavio.androidapp.model.MyGiftsInfo;
import com.fendavio.androidapp.model.PurchaseDetails;
import com.fendavio.androidapp.model.ServerResponse;
import com.fendavio.androidapp.model.StateDetails;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Client of the shop server. The session cookie, the signed-in flag and the password used to sign
 * in are kept in static fields, shared by every screen.
 */
public class FendaVioProxy {

	/**
	 * Every path built below is appended to this base; getDataFromTheUrl alone takes a full URL as
	 * given.
	 */
	private static final String SERVER = "http://www.shop-server.example";
	/**
	 * Becomes the body of the -1 response that answer builds when send returned null, so screens
	 * can show it as they would a server message.
	 */
	private static final String NETWORK_ERROR = "There is some network problem. Please try again later!";

	/**
	 * Filled by the first successful getMarketList and reused after that; it is public, so other
	 * code may read or replace it.
	 */
	public static ArrayList<Market> mMarketList;
	/**
	 * Holds only the name=value parts of the last response that set cookies, and is sent with
	 * every later request.
	 */
	private static String mCookie;
	private static boolean mSignedIn;
	/**
	 * Starts empty, and signOutMyAccount sets it back to empty.
	 */
	private static String mPassword = "";

	/**
	 * Sends one request and reads the status and body. form is sent as a urlencoded body when not
	 * null. Redirects are not followed. Returns null when the server cannot be reached.
	 */
	private static ServerResponse send(String method, String url, String form) {
		// Declared outside the try so the finally block can disconnect it even when the request
		// fails midway.
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// With redirects off, the 302 that the server answers to a successful sign in, sign up
			// or order reaches the caller as the code instead of being followed.
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod(method);
			if (mCookie != null) {
				con.setRequestProperty("Cookie", mCookie);
			}
			// Only a non-null form makes a body; sendForm always passes a string, so even an empty
			// form, as in useTheDeal, is sent as an empty body.
			if (form != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			ServerResponse response = new ServerResponse();
			// getResponseCode sends the request and waits for the headers, so the cookie and the
			// body below are read only after it.
			response.responseCode = con.getResponseCode();
			String cookie = "";
			// Header index 0 is the status line, so the scan starts at 1 and stops at the first
			// missing field. Each Set-Cookie keeps only its part before the first semicolon, so
			// "a=1; Path=/" and "b=2; HttpOnly" become "a=1; b=2".
			for (int i = 1; con.getHeaderField(i) != null; i++) {
				if ("Set-Cookie".equalsIgnoreCase(con.getHeaderFieldKey(i))) {
					cookie += (cookie.length() > 0 ? "; " : "") + con.getHeaderField(i).split(";")[0];
				}
			}
			// A response without Set-Cookie leaves the stored cookie as it was; a response with
			// any replaces it whole instead of merging.
			if (cookie.length() > 0) {
				mCookie = cookie;
			}
			// HttpURLConnection throws from getInputStream for codes of 400 and up, so error
			// bodies come from getErrorStream, which can be null and then leaves the body empty.
			InputStream in = response.responseCode >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			// Trimmed, so a body of only whitespace reads as empty.
			response.responseString = body.toString("UTF-8").trim();
			return response;
		} catch (Exception e) {
			// Any failure, from a bad URL to a dropped connection, is printed and becomes null,
			// which answer or the callers' null checks handle.
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * The answer, or a response with code -1 and a network message when there was none.
	 */
	private static ServerResponse answer(ServerResponse response) {
		// Lets callers read responseCode without a null check; -1 never equals 200 or 302, so a
		// failed connection never counts as signed in.
		if (response == null) {
			response = new ServerResponse();
			response.responseCode = -1;
			response.responseString = NETWORK_ERROR;
		}
		return response;
	}

	/**
	 * The body of a 200 answer, or null.
	 */
	private static String getJSON(String url) {
		ServerResponse response = send("GET", url, null);
		// Any other code, redirects and errors included, counts as no data, the same as a failed
		// connection.
		if (response != null && response.responseCode == 200) {
			return response.responseString;
		}
		return null;
	}

	/**
	 * Builds a urlencoded form from name, value pairs. Pairs with a null value are left out.
	 */
	private static String form(String... pairs) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Walks name, value pairs, and a trailing name without a value is ignored; form("email",
		// "a b", "zip_code", null) gives email=a+b.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				// The & is put before every kept pair but the first, so skipped pairs leave no
				// stray separators.
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static ServerResponse sendForm(String method, String path, String... pairs) {
		try {
			// An exception while building the form is printed and gives null, as a failed send
			// does.
			return send(method, SERVER + path, form(pairs));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Opens the main page so the server sets the session cookie.
	 */
	public static void connectToMainPage() {
		// The response is dropped; only the cookie that send stores from it matters.
		send("GET", SERVER + "/", null);
	}

	/**
	 * The launched market nearest to the point, or null.
	 */
	public static Market getNearestMarket(double longitude, double latitude) {
		try {
			// The coordinates go in as Java prints doubles, latitude first although the method
			// takes longitude first; (-122.4, 37.7) asks for latitude=37.7&longitude=-122.4.
			String json = getJSON(SERVER + "/markets/nearest.json?latitude=" + latitude + "&longitude=" + longitude);
			return json == null ? null : new Market(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * All markets, fetched once and cached in mMarketList. null when they could not be read.
	 */
	public static ArrayList<Market> getMarketList() {
		// Once a list is cached it is returned without asking the server; failures are not cached,
		// so the next call tries again.
		if (mMarketList != null) {
			return mMarketList;
		}
		try {
			String json = getJSON(SERVER + "/markets.json");
			if (json == null) {
				return null;
			}
			JSONArray array = new JSONArray(json);
			ArrayList<Market> list = new ArrayList<Market>();
			for (int i = 0; i < array.length(); i++) {
				list.add(new Market(array.getJSONObject(i)));
			}
			// Cached only after every element parsed, so a bad element leaves no partial list
			// behind.
			mMarketList = list;
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Today's deal of the market with its merchant's name and web site, or null.
	 */
	public static DealInfo getDealForMarket(int marketId) {
		try {
			String json = getJSON(SERVER + "/markets/" + marketId + "/deal.json");
			if (json == null) {
				return null;
			}
			JSONObject dealJSON = new JSONObject(json);
			DealInfo deal = new DealInfo(dealJSON);
			// The merchant object is optional; without it the deal keeps what DealInfo gave it,
			// and a missing name or website is passed as null.
			JSONObject merchant = dealJSON.optJSONObject("merchant");
			if (merchant != null) {
				deal.setMerchantDetails(merchant.optString("name", null), merchant.optString("website", null));
			}
			return deal;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True from a successful sign in or sign up until sign out.
	 */
	public static boolean checkForSignedIn() {
		return mSignedIn;
	}

	/**
	 * Signs in with the email address and password of details. 302 means success.
	 */
	public static ServerResponse signInToTheAccount(MyAccountDetails details) {
		// answer turns a network failure into a -1 response, so signedIn always gets an object to
		// check.
		ServerResponse response = answer(sendForm("POST", "/session", "email", details.emailAddress, "password", details.password));
		signedIn(response, details.password);
		return response;
	}

	/**
	 * Creates an account from the names, email address and password of details; 302 also signs in.
	 */
	public static ServerResponse signUpMyAccount(MyAccountDetails details) {
		ServerResponse response = answer(sendForm("POST", "/users", "first_name", details.firstName, "last_name",
				details.lastName, "email", details.emailAddress, "password", details.password));
		signedIn(response, details.password);
		return response;
	}

	/**
	 * Both 200 and 302 count as success here and keep the password for getMyAccountDetails; any
	 * other code leaves the previous state.
	 */
	private static void signedIn(ServerResponse response, String password) {
		if (response.responseCode == 200 || response.responseCode == 302) {
			mSignedIn = true;
			mPassword = password;
		}
	}

	/**
	 * Asks the server to send the password of the account with this email address.
	 */
	public static ServerResponse retrivePassword(String email) {
		return answer(sendForm("POST", "/passwords", "email", email));
	}

	/**
	 * Ends the session on the server and forgets the sign in.
	 */
	public static void signOutMyAccount() {
		// The server's answer is ignored: the flag and password are cleared even when the request
		// fails, and the stored cookie is left as it is.
		send("DELETE", SERVER + "/session", null);
		mSignedIn = false;
		mPassword = "";
	}

	/**
	 * The signed-in account with the password it was signed in with, or null.
	 */
	public static MyAccountDetails getMyAccountDetails() {
		try {
			String json = getJSON(SERVER + "/account.json");
			// The server's JSON is combined with mPassword, which is empty when no sign in has
			// succeeded since start or since the last sign out.
			return json == null ? null : new MyAccountDetails(new JSONObject(json), mPassword);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves the account's details; on 302 the new password is kept.
	 */
	public static ServerResponse updateMyAccountDetails(MyAccountDetails details) {
		ServerResponse response = answer(sendForm("PUT", "/account", "login", details.loginName, "first_name",
				details.firstName, "last_name", details.lastName, "email", details.emailAddress, "zip_code",
				details.zipCode, "password", details.password));
		// Only 302 keeps the new password; unlike signedIn, a 200 here leaves mPassword unchanged.
		if (response.responseCode == 302) {
			mPassword = details.password;
		}
		return response;
	}

	/**
	 * Adds a card to the account. null when the server cannot be reached.
	 */
	public static ServerResponse addCard(CreditCardDetails card) {
		// Not passed through answer, so callers must check for null; card fields that are null are
		// left out of the form.
		return sendForm("POST", "/billing_informations", "billing_card_type", card.billingCardType,
				"billing_card_number", card.billingCardNumber, "billing_exp_year", card.billingExpYear,
				"billing_exp_month", card.billingExpMonth, "billing_security", card.billingSecurity,
				"card_holder_first_name", card.cardHolderFirstName, "card_holder_last_name", card.cardHolderLastName,
				"card_holders_name", card.cardHoldersName, "billing_state", card.billingState,
				"billing_state_abbreviation", card.billingStateAbbreviation, "billing_address", card.billingAddress,
				"billing_city", card.billingCity, "billing_zip", card.billingZip, "deafault_card", card.deafaultCard);
	}

	/**
	 * The states of res/raw/states_list, one "Full Name,AB" a line, or null.
	 */
	public static StateDetails[] getStatesList(Context context) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources()
					.openRawResource(R.raw.states_list), "UTF-8"));
			ArrayList<StateDetails> states = new ArrayList<StateDetails>();
			String line;
			while ((line = reader.readLine()) != null) {
				// The last comma splits name from abbreviation, so a name holding commas stays
				// whole; "New York,NY" puts New York with NY.
				int comma = line.lastIndexOf(',');
				// Lines with no comma, or with a comma only at the start, are skipped rather than
				// failing the whole list.
				if (comma > 0) {
					StateDetails state = new StateDetails();
					state.put(line.substring(0, comma).trim(), line.substring(comma + 1).trim());
					states.add(state);
				}
			}
			reader.close();
			return states.toArray(new StateDetails[states.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Places an order, or a gift when purchase.isGift. 302 means success.
	 */
	public static ServerResponse completeOrder(PurchaseDetails purchase) {
		// gift is always sent, as true or false, while null gift names, message, delivery or email
		// drop out of the form.
		return answer(sendForm("POST", "/purchases", "deal_id", purchase.dealId, "quantity", purchase.quantity,
				"merchant_location_id", purchase.locationId, "billing_information_id", purchase.infoId,
				"use_bucks", purchase.useDealBucks, "gift", String.valueOf(purchase.isGift),
				"gift_fist_name", purchase.giftFistName, "gift_last_name", purchase.giftLastName,
				"gift_from", purchase.giftFrom, "gift_message", purchase.giftMessage,
				"delivery", purchase.howToSend, "email", purchase.emailAddress));
	}

	/**
	 * The buyer's purchases, or null.
	 */
	public static MyDealsInfo[] getMyDeals() {
		try {
			String json = getJSON(SERVER + "/purchases.json");
			if (json == null) {
				return null;
			}
			JSONArray array = new JSONArray(json);
			// Sized from the JSON array, so an empty answer gives an empty array, not the null of
			// a failed request; one element that fails to parse makes the whole result null.
			MyDealsInfo[] deals = new MyDealsInfo[array.length()];
			for (int i = 0; i < deals.length; i++) {
				deals[i] = new MyDealsInfo(array.getJSONObject(i));
			}
			return deals;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The gifts the buyer sent, or null.
	 */
	public static MyGiftsInfo[] getMyGifts() {
		try {
			String json = getJSON(SERVER + "/gifts.json");
			if (json == null) {
				return null;
			}
			JSONArray array = new JSONArray(json);
			MyGiftsInfo[] gifts = new MyGiftsInfo[array.length()];
			for (int i = 0; i < gifts.length; i++) {
				gifts[i] = new MyGiftsInfo(array.getJSONObject(i));
			}
			return gifts;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Marks the purchase as used. 200 means success.
	 */
	public static ServerResponse useTheDeal(String id) {
		// The id goes into the path as given, and the empty form still makes a PUT with an empty
		// body.
		return answer(sendForm("PUT", "/purchases/" + id + "/use"));
	}

	/**
	 * The "body" text of the JSON at url, or null.
	 */
	public static String getDataFromTheUrl(String url) {
		try {
			String json = getJSON(url);
			// getString throws when body is missing or the answer is not an object, and the catch
			// turns that into null.
			return json == null ? null : new JSONObject(json).getString("body");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
