// Stand-in for FendaVio's shop server (www.shop-server.example, www.shopping-offers.example) and for the
// Twitter API (api.twitter.com). Tests and the start run it on a loopback port as the app's HTTP proxy; it
// serves every answer from stubs/server/seed.json and what the requests send.
package com.fendavio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The shop and Twitter stand-in. Each start loads the seed afresh. Requests arrive with absolute URIs and
 * are routed by host and path; one request is served at a time.
 */
public class ShopServer implements HttpHandler {

	private static final String SHOP = "www.shop-server.example";
	private static final String TWITTER = "api.twitter.com";
	private static final String COOKIE = "_fendavio_session";
	/** The nearest search finds launched markets within this many kilometres. */
	private static final double NEAR_KM = 100;
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
	private static final DateTimeFormatter TWEET_DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);

	private final HttpServer http;
	private final JSONObject pages, twitterUser;
	private final List<JSONObject> markets = new ArrayList<>();
	private final List<JSONObject> deals = new ArrayList<>();
	private final List<Account> accounts = new ArrayList<>();
	private final List<Purchase> purchases = new ArrayList<>();
	/** Session id to its signed-in account, null while signed out. */
	private final Map<String, Account> sessions = new HashMap<>();
	/** Request token to {callback, verifier}. */
	private final Map<String, String[]> requestTokens = new HashMap<>();
	private final Set<String> accessTokens = new HashSet<>();
	private final List<String> tweets = new ArrayList<>();
	private final Random random = new Random();
	private int lastId;
	private String sessionId;

	private static class Account {
		int id;
		String login, firstName, lastName, email, password, zipCode;
		long bucks;
		/** The default card comes first. */
		final List<Card> cards = new ArrayList<>();
	}

	private static class Card {
		int id;
		String address, city, state, postalCode, number;
		boolean isDefault;
	}

	private static class Purchase {
		int id, quantity;
		Account buyer;
		JSONObject deal, location, gift;
		Card card;
		boolean paidWithBucks, used;
		ZonedDateTime when;
	}

	/** Loads stubs/server/seed.json (relative to the working directory) and serves on a free loopback port. */
	public static ShopServer start() throws Exception {
		String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
		return new ShopServer(new JSONObject(seed));
	}

	private ShopServer(JSONObject seed) throws Exception {
		pages = seed.getJSONObject("pages");
		twitterUser = seed.getJSONObject("twitter_user");
		JSONArray array = seed.getJSONArray("markets");
		for (int i = 0; i < array.length(); i++)
			markets.add(array.getJSONObject(i));
		array = seed.getJSONArray("deals");
		for (int i = 0; i < array.length(); i++)
			deals.add(array.getJSONObject(i));
		array = seed.getJSONArray("accounts");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			Account a = new Account();
			a.id = o.getInt("id");
			a.login = o.getString("login");
			a.firstName = o.getString("first_name");
			a.lastName = o.getString("last_name");
			a.email = o.getString("email");
			a.password = o.getString("password");
			a.zipCode = o.getString("zip_code");
			a.bucks = cents(o.getString("bucks"));
			JSONArray cards = o.getJSONArray("billing_informations");
			for (int j = 0; j < cards.length(); j++) {
				JSONObject c = cards.getJSONObject(j);
				a.cards.add(card(c.getInt("id"), c.getString("billing_address"), c.getString("billing_city"),
						c.getString("billing_state"), c.getString("billing_postal_code"), c.getString("number"),
						c.getBoolean("is_default")));
				lastId = Math.max(lastId, c.getInt("id"));
			}
			accounts.add(a);
			lastId = Math.max(lastId, a.id);
		}
		array = seed.getJSONArray("purchases");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			Account buyer = null;
			for (Account a : accounts)
				if (a.id == o.getInt("account_id"))
					buyer = a;
			JSONObject deal = deal(o.getString("deal_id"));
			Purchase p = purchase(o.getInt("id"), buyer, deal, o.getInt("quantity"),
					location(deal, o.getString("merchant_location_id")), card(buyer, o.getString("billing_information_id")),
					false, o.optJSONObject("gift"));
			p.used = o.getBoolean("used");
			// Bought on the deal's day at nine, or now when that is still to come.
			ZonedDateTime nine = dayStart(deal).plusHours(9);
			p.when = nine.isBefore(p.when) ? nine : p.when;
			lastId = Math.max(lastId, p.id);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The statuses posted to Twitter, oldest first. */
	public synchronized List<String> tweets() {
		return new ArrayList<>(tweets);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").split(":")[0];
			String route = ex.getRequestMethod() + " " + uri.getPath();
			Map<String, String> form = form(uri.getRawQuery());
			form.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (host.equals(TWITTER))
				twitter(ex, route, form);
			else if (pages.has(host + uri.getPath()))
				json(ex, 200, new JSONObject().put("body", pages.getString(host + uri.getPath())));
			else if (host.equals(SHOP))
				shop(ex, route, form);
			else
				text(ex, 404, "Not found.");
		} catch (Exception e) {
			text(ex, 400, "Bad request: " + e.getMessage());
		}
	}

	private void shop(HttpExchange ex, String route, Map<String, String> form) throws Exception {
		Account me = session(ex);
		String[] parts = route.split("/");
		if (route.equals("GET /")) {
			text(ex, 200, "Welcome to FendaVio.");
		} else if (route.equals("GET /markets.json")) {
			JSONArray list = new JSONArray();
			for (JSONObject m : markets)
				list.put(marketJson(m));
			json(ex, 200, list);
		} else if (route.equals("GET /markets/nearest.json")) {
			nearest(ex, Double.parseDouble(form.get("latitude")), Double.parseDouble(form.get("longitude")));
		} else if (route.matches("GET /markets/\\d+/deal\\.json")) {
			dealOfMarket(ex, Integer.parseInt(parts[2]));
		} else if (route.matches("GET /barcodes/image/\\d+")) {
			send(ex, 200, "image/png", barcode(parts[3]));
		} else if (route.matches("GET /images/deals/\\d+\\.png") && deal(parts[3].replace(".png", "")) != null) {
			send(ex, 200, "image/png", placeholder(Integer.parseInt(parts[3].replace(".png", ""))));
		} else if (route.equals("POST /session")) {
			Account a = byEmail(form.get("email"));
			if (a == null || !a.password.equals(form.get("password"))) {
				text(ex, 401, "Invalid email or password.");
			} else {
				sessions.put(sessionId, a);
				redirect(ex, "/", "Signed in successfully.");
			}
		} else if (route.equals("DELETE /session")) {
			sessions.put(sessionId, null);
			text(ex, 200, "Signed out.");
		} else if (route.equals("POST /users")) {
			signUp(ex, form);
		} else if (route.equals("POST /passwords")) {
			Account a = byEmail(form.get("email"));
			if (a == null)
				text(ex, 404, "No account was found for " + form.get("email") + ".");
			else
				text(ex, 200, "Your password has been sent to " + a.email + ".");
		} else if (me == null) {
			text(ex, 401, "You need to sign in first.");
		} else if (route.equals("GET /account.json")) {
			json(ex, 200, accountJson(me));
		} else if (route.equals("PUT /account")) {
			Account other = byEmail(form.get("email"));
			if (other != null && other != me) {
				text(ex, 422, "Email has already been taken.");
			} else {
				me.login = form.getOrDefault("login", me.login);
				me.firstName = form.getOrDefault("first_name", me.firstName);
				me.lastName = form.getOrDefault("last_name", me.lastName);
				me.email = form.getOrDefault("email", me.email);
				me.zipCode = form.getOrDefault("zip_code", me.zipCode);
				if (!form.getOrDefault("password", "").isEmpty())
					me.password = form.get("password");
				redirect(ex, "/account", "Your account was updated.");
			}
		} else if (route.equals("POST /billing_informations")) {
			addCard(ex, me, form);
		} else if (route.equals("POST /purchases")) {
			buy(ex, me, form);
		} else if (route.equals("GET /purchases.json") || route.equals("GET /gifts.json")) {
			JSONArray list = new JSONArray();
			for (Purchase p : purchases)
				if (p.buyer == me && (p.gift != null) == route.contains("gifts"))
					list.put(purchaseJson(p));
			json(ex, 200, list);
		} else if (route.matches("PUT /purchases/\\d+/use")) {
			Purchase found = null;
			for (Purchase p : purchases)
				if (p.buyer == me && p.id == Integer.parseInt(parts[2]))
					found = p;
			if (found == null) {
				text(ex, 404, "No such purchase.");
			} else if (found.used) {
				text(ex, 422, "This deal was already used.");
			} else {
				found.used = true;
				text(ex, 200, "Marked as used.");
			}
		} else {
			text(ex, 404, "Not found.");
		}
	}

	/** The session of the request's cookie; a request without one gets a new session and its cookie. */
	private Account session(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		sessionId = null;
		if (cookie != null)
			for (String c : cookie.split(";\\s*"))
				if (c.startsWith(COOKIE + "="))
					sessionId = c.substring(COOKIE.length() + 1);
		if (sessionId == null || !sessions.containsKey(sessionId)) {
			sessionId = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sessionId, null);
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
		}
		return sessions.get(sessionId);
	}

	private void nearest(HttpExchange ex, double lat, double lon) throws Exception {
		JSONObject best = null;
		double bestKm = NEAR_KM;
		for (JSONObject m : markets) {
			double dLat = Math.toRadians(m.getDouble("latitude") - lat), dLon = Math.toRadians(m.getDouble("longitude") - lon);
			double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
					* Math.cos(Math.toRadians(m.getDouble("latitude"))) * Math.pow(Math.sin(dLon / 2), 2);
			double km = 6371 * 2 * Math.asin(Math.sqrt(h));
			if (m.getBoolean("launched") && km <= bestKm) {
				best = m;
				bestKm = km;
			}
		}
		if (best == null)
			text(ex, 404, "No market near you.");
		else
			json(ex, 200, marketJson(best));
	}

	private void dealOfMarket(HttpExchange ex, int marketId) throws Exception {
		JSONObject market = market(marketId), today = null;
		for (JSONObject d : deals)
			if (d.getInt("market_id") == marketId && d.getInt("day") == 0)
				today = d;
		if (market == null)
			text(ex, 404, "No such market.");
		else if (!market.getBoolean("launched"))
			text(ex, 404, "Deals are coming soon to " + market.getString("name") + ".");
		else if (today == null)
			text(ex, 404, "No deal today in " + market.getString("name") + ".");
		else
			json(ex, 200, dealJson(today));
	}

	private void signUp(HttpExchange ex, Map<String, String> form) throws Exception {
		String email = form.getOrDefault("email", "");
		if (byEmail(email) != null) {
			text(ex, 422, "Email has already been taken.");
			return;
		}
		Account a = new Account();
		a.id = ++lastId;
		a.login = email.split("@")[0];
		a.firstName = form.getOrDefault("first_name", "");
		a.lastName = form.getOrDefault("last_name", "");
		a.email = email;
		a.password = form.getOrDefault("password", "");
		a.zipCode = "";
		accounts.add(a);
		sessions.put(sessionId, a);
		redirect(ex, "/account", "Welcome to FendaVio, " + a.firstName + "!");
	}

	private void addCard(HttpExchange ex, Account me, Map<String, String> form) throws Exception {
		String number = form.getOrDefault("billing_card_number", "");
		YearMonth expiry = YearMonth.of(Integer.parseInt(form.get("billing_exp_year")), Integer.parseInt(form.get("billing_exp_month")));
		if (!luhn(number)) {
			text(ex, 422, "Credit card number is invalid.");
		} else if (expiry.isBefore(YearMonth.now())) {
			text(ex, 422, "Credit card has expired.");
		} else {
			Card c = card(++lastId, form.get("billing_address"), form.get("billing_city"), form.get("billing_state"),
					form.get("billing_zip"), number, "true".equals(form.get("deafault_card")) || me.cards.isEmpty());
			if (c.isDefault) {
				for (Card other : me.cards)
					other.isDefault = false;
				me.cards.add(0, c);
			} else {
				me.cards.add(c);
			}
			redirect(ex, "/account", "Your credit card was added.");
		}
	}

	/** Places an order after checking the deal's rules; a gift order carries the recipient's details. */
	private void buy(HttpExchange ex, Account me, Map<String, String> form) throws Exception {
		JSONObject deal = deal(form.get("deal_id"));
		if (deal == null) {
			text(ex, 404, "No such deal.");
			return;
		}
		String q = form.getOrDefault("quantity", "");
		int quantity = q.matches("\\d{1,6}") ? Integer.parseInt(q) : 0;
		int max = deal.getInt("maximum_quantity_per_person"), had = 0;
		for (Purchase p : purchases)
			if (p.buyer == me && p.deal == deal)
				had += p.quantity;
		JSONObject location = location(deal, form.get("merchant_location_id"));
		Card card = card(me, form.get("billing_information_id"));
		long total = cents(deal.getString("discount_price")) * quantity;
		boolean bucks = "true".equals(form.get("use_bucks"));
		String refusal = ZonedDateTime.now().isAfter(endTime(deal)) ? "This deal is over."
				: quantity < 1 ? "Quantity must be at least 1."
				: had + quantity > max ? "You can buy at most " + max + " of this deal (you already have " + had + ")."
				: location == null ? "That location is not one of this deal's."
				: card == null ? "That credit card is not on your account."
				: bucks && me.bucks < total ? "You have too few bucks ($" + money(me.bucks) + ") for this order ($" + money(total) + ")."
				: null;
		if (refusal != null) {
			text(ex, 422, refusal);
			return;
		}
		JSONObject gift = null;
		if ("true".equals(form.get("gift")))
			gift = new JSONObject()
					.put("gift_to", (form.getOrDefault("gift_fist_name", "") + " " + form.getOrDefault("gift_last_name", "")).trim())
					.put("gift_from", form.get("gift_from")).put("gift_email", form.get("email"))
					.put("gift_message", form.get("gift_message")).put("delivery", form.get("delivery"));
		if (bucks)
			me.bucks -= total;
		Purchase p = purchase(++lastId, me, deal, quantity, location, card, bucks, gift);
		redirect(ex, "/purchases/" + p.id, "Thank you! Your order of " + quantity + " is complete.");
	}

	private void twitter(HttpExchange ex, String route, Map<String, String> form) throws Exception {
		// The OAuth signature, nonce and timestamp are read but never checked; only the token has
		// to be known, unlike Twitter, which rejects a request whose signature does not match.
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth "))
			for (String pair : auth.substring(6).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				form.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
			}
		String token = form.get("oauth_token");
		String[] request = token == null ? null : requestTokens.get(token);
		if (route.equals("POST /oauth/request_token")) {
			// Any consumer key gets a request token here; Twitter issues one only to a registered
			// app.
			String issued = UUID.randomUUID().toString();
			requestTokens.put(issued, new String[] {form.get("oauth_callback"), null});
			text(ex, 200, "oauth_token=" + issued + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		} else if (route.equals("GET /oauth/authorize") && request != null) {
			// The verifier is issued at once, with no sign-in or approval page, unlike Twitter,
			// which asks the user to sign in and authorize the app first.
			request[1] = String.valueOf(1000000 + random.nextInt(9000000));
			if (request[0] == null || request[0].equals("oob")) {
				text(ex, 200, "Your PIN is " + request[1]);
			} else {
				ex.getResponseHeaders().add("Location", request[0] + (request[0].contains("?") ? "&" : "?")
						+ "oauth_token=" + token + "&oauth_verifier=" + request[1]);
				text(ex, 302, "Redirecting back to the application.");
			}
		} else if (route.equals("POST /oauth/access_token") && request != null && request[1] != null
				&& request[1].equals(form.get("oauth_verifier"))) {
			requestTokens.remove(token);
			String issued = twitterUser.getLong("id") + "-" + UUID.randomUUID();
			accessTokens.add(issued);
			text(ex, 200, "oauth_token=" + issued + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id="
					+ twitterUser.getLong("id") + "&screen_name=" + twitterUser.getString("screen_name"));
		} else if (route.equals("POST /1.1/statuses/update.json") && accessTokens.contains(token)) {
			// Duplicates and overlong statuses are accepted, unlike Twitter, which refuses a
			// status identical to a recent one or longer than its limit.
			String status = form.getOrDefault("status", "");
			tweets.add(status);
			// Ids count up from a fixed base, unlike Twitter's time-based ids.
			long id = 1300000000000000000L + tweets.size();
			JSONObject user = new JSONObject().put("id", twitterUser.getLong("id"))
					.put("id_str", twitterUser.getString("id")).put("screen_name", twitterUser.getString("screen_name"))
					.put("name", twitterUser.getString("name"));
			// The reply holds only a few of the fields Twitter returns for a tweet; entities, for
			// example, are missing.
			json(ex, 200, new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", status)
					.put("created_at", TWEET_DATE.format(ZonedDateTime.now(ZoneOffset.UTC))).put("user", user));
		} else {
			// Every other request, including an unknown path, gets this 401; Twitter answers an
			// unknown path with 404 and code 34.
			JSONObject error = new JSONObject().put("code", 89).put("message", "Invalid or expired token.");
			json(ex, 401, new JSONObject().put("errors", new JSONArray().put(error)));
		}
	}

	private Purchase purchase(int id, Account buyer, JSONObject deal, int quantity, JSONObject location, Card card,
			boolean paidWithBucks, JSONObject gift) throws JSONException {
		Purchase p = new Purchase();
		p.id = id;
		p.buyer = buyer;
		p.deal = deal;
		p.quantity = quantity;
		p.location = location;
		p.card = card;
		p.paidWithBucks = paidWithBucks;
		p.gift = gift;
		p.when = ZonedDateTime.now(zone(deal));
		purchases.add(p);
		return p;
	}

	private static Card card(int id, String address, String city, String state, String postalCode, String number,
			boolean isDefault) {
		Card c = new Card();
		c.id = id;
		c.address = address;
		c.city = city;
		c.state = state;
		c.postalCode = postalCode;
		c.number = number;
		c.isDefault = isDefault;
		return c;
	}

	private static Card card(Account a, String id) {
		for (Card c : a.cards)
			if (String.valueOf(c.id).equals(id))
				return c;
		return null;
	}

	private Account byEmail(String email) {
		for (Account a : accounts)
			if (a.email.equalsIgnoreCase(email))
				return a;
		return null;
	}

	private JSONObject market(int id) throws JSONException {
		for (JSONObject m : markets)
			if (m.getInt("id") == id)
				return m;
		return null;
	}

	private JSONObject deal(String id) throws JSONException {
		for (JSONObject d : deals)
			if (d.getString("id").equals(id))
				return d;
		return null;
	}

	private static JSONObject location(JSONObject deal, String id) throws JSONException {
		JSONArray locations = deal.getJSONArray("merchant_locations");
		for (int i = 0; i < locations.length(); i++)
			if (locations.getJSONObject(i).getString("id").equals(id))
				return locations.getJSONObject(i);
		return null;
	}

	private ZoneId zone(JSONObject deal) throws JSONException {
		return ZoneId.of(market(deal.getInt("market_id")).getString("time_zone"));
	}

	/** Midnight starting the deal's day ("day" counts from today) in its market's time zone. */
	private ZonedDateTime dayStart(JSONObject deal) throws JSONException {
		ZoneId zone = zone(deal);
		return LocalDate.now(zone).plusDays(deal.getInt("day")).atStartOfDay(zone);
	}

	private ZonedDateTime endTime(JSONObject deal) throws JSONException {
		return dayStart(deal).plusDays(1).minusSeconds(1);
	}

	private static JSONObject marketJson(JSONObject m) throws JSONException {
		return new JSONObject().put("id", m.getString("id")).put("name", m.getString("name")).put("launched", m.getBoolean("launched"));
	}

	private JSONObject dealJson(JSONObject d) throws JSONException {
		JSONObject market = market(d.getInt("market_id"));
		int sold = 0;
		for (Purchase p : purchases)
			if (p.deal == d)
				sold += p.quantity;
		JSONObject json = new JSONObject();
		for (String key : new String[] {"id", "subject", "discount_price", "regular_price", "minimum_quantity",
				"maximum_quantity_per_person", "highlights", "details", "company", "information", "reviews", "how_to_use"})
			json.put(key, d.getString(key));
		ZonedDateTime end = endTime(d);
		return json.put("image_url", "http://" + SHOP + "/images/deals/" + d.getString("id") + ".png")
				.put("end_time", ISO.format(end)).put("expiresTime", ISO.format(end.plusDays(d.getInt("valid_days"))))
				.put("quantity_purchased", String.valueOf(sold)).put("time_zone", market.getString("time_zone"))
				.put("market", new JSONObject().put("id", market.getString("id")).put("name", market.getString("name"))
						.put("time_zone", market.getString("time_zone")))
				.put("merchant", d.getJSONObject("merchant")).put("merchant_locations", d.getJSONArray("merchant_locations"));
	}

	private static JSONObject accountJson(Account a) throws JSONException {
		JSONArray cards = new JSONArray();
		for (Card c : a.cards)
			cards.put(new JSONObject().put("id", String.valueOf(c.id)).put("billing_address", c.address)
					.put("billing_city", c.city).put("billing_state", c.state).put("billing_postal_code", c.postalCode)
					.put("masked_credit_card", masked(c)).put("is_default", c.isDefault));
		return new JSONObject().put("login", a.login).put("first_name", a.firstName).put("last_name", a.lastName)
				.put("email", a.email).put("zip_code", a.zipCode).put("bucks", money(a.bucks))
				.put("referral_id", "FV" + (1000 + a.id)).put("billing_informations", cards);
	}

	private JSONObject purchaseJson(Purchase p) throws JSONException {
		String price = p.deal.getString("discount_price");
		String details = "<h3>Order details</h3><table>" + row("Quantity", String.valueOf(p.quantity)) + row("Price", "$" + price)
				+ row("Total", "$" + money(cents(price) * p.quantity)) + row("Paid with", p.paidWithBucks ? "Bucks" : masked(p.card))
				+ "</table>";
		JSONObject json = new JSONObject().put("id", String.valueOf(p.id))
				.put("bar_code_value", String.format(Locale.US, "%04d%08d", p.deal.getInt("id"), p.id))
				.put("when_purchased_in_ISO", ISO.format(p.when)).put("used", String.valueOf(p.used))
				.put("merchant_location_id", p.location.getString("id")).put("merchant_location", p.location)
				.put("formattedDealDetails", details).put("how_to_use", p.deal.getString("how_to_use"))
				.put("deal", dealJson(p.deal));
		if (p.gift != null)
			for (String key : new String[] {"gift_to", "gift_from", "gift_email", "gift_message"})
				json.put(key, p.gift.optString(key));
		return json;
	}

	private static String row(String name, String value) {
		return "<tr><td>" + name + "</td><td>" + value + "</td></tr>";
	}

	private static String masked(Card c) {
		return "XXXX-XXXX-XXXX-" + c.number.substring(c.number.length() - 4);
	}

	private static long cents(String price) {
		return new BigDecimal(price).movePointRight(2).longValueExact();
	}

	private static String money(long cents) {
		return BigDecimal.valueOf(cents, 2).toPlainString();
	}

	private static boolean luhn(String number) {
		if (!number.matches("\\d{12,19}"))
			return false;
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1)
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return sum % 10 == 0;
	}

	/** Bars for the digits: per digit four bars, wide for a 1 bit and narrow for a 0, between guard bars. */
	private static byte[] barcode(String digits) throws IOException {
		StringBuilder units = new StringBuilder("0000000000101");
		for (char c : digits.toCharArray()) {
			for (int bit = 3; bit >= 0; bit--)
				units.append(((c - '0') >> bit & 1) == 1 ? "1110" : "10");
			units.append("00");
		}
		units.append("1010000000000");
		int w = units.length() * 2, h = 60;
		byte[] pixels = new byte[w * h];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (byte) (units.charAt(i % w / 2) == '1' ? 0 : 255);
		return png(w, h, 1, pixels);
	}

	/** A plain picture for a deal: a colour taken from its id inside a darker frame. */
	private static byte[] placeholder(int id) throws IOException {
		int w = 280, h = 170;
		int[] colour = {id * 67 % 160 + 80, id * 131 % 160 + 80, id * 29 % 160 + 80};
		byte[] pixels = new byte[w * h * 3];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				boolean frame = x < 8 || y < 8 || x >= w - 8 || y >= h - 8;
				for (int c = 0; c < 3; c++)
					pixels[(y * w + x) * 3 + c] = (byte) (frame ? colour[c] / 2 : colour[c]);
			}
		return png(w, h, 3, pixels);
	}

	/** An 8-bit grey (1 channel) or RGB (3 channels) PNG of the pixels, row by row. */
	private static byte[] png(int w, int h, int channels, byte[] pixels) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(data)) {
			for (int y = 0; y < h; y++) {
				z.write(0);
				z.write(pixels, y * w * channels, w * channels);
			}
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(w);
		ihdr.writeInt(h);
		ihdr.write(new byte[] {8, (byte) (channels == 3 ? 2 : 0), 0, 0, 0});
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", data.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> form = new HashMap<>();
		if (encoded != null && !encoded.isEmpty())
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return form;
	}

	private static void redirect(HttpExchange ex, String path, String message) throws IOException {
		ex.getResponseHeaders().add("Location", "http://" + SHOP + path);
		text(ex, 302, message);
	}

	private static void text(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, int status, Object json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
