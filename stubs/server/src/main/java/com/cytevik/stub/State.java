// Part of the stand-in server.
// Stand-in for the platform's servers (no registry serves them): the in-memory state, seeded from data.json on the
// classpath. Public fields, so a test can read or seed it; every reply is computed from it.
package com.cytevik.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class State {
	/** Ads, each {adType, picture, url}: adType 8 opening ads, adType 3 home banners. */
	public final List<JsonObject> ads = new ArrayList<JsonObject>();
	/** Bids in list order, each a JsonObject with the fields the bid list, details and home read; creditCate 0 a
	 * platform bid, 2 a bank depository (HX) bid; records [{phone, amount, time, bidMode}] (InvestApi). */
	public final List<JsonObject> bids = new ArrayList<JsonObject>();
	/** The latest app version {version, vername, fileurl, info, status}. */
	public JsonObject update;
	/** Articles {id, title, content, time}; 106 the registration agreement, 107 the loan agreement. */
	public final List<JsonObject> articles = new ArrayList<JsonObject>();
	public JsonArray regions = new JsonArray();
	/** The whole seed as loaded, for the services that seed their own parts of the state. */
	public JsonObject seed;
	/**
	 * Users by phone, seeded from data.json "users" and added by registration (AccountApi). A user is a JsonObject;
	 * each service adds its own fields (and their defaults in AccountApi.fill). Fields:
	 * - id (int), phone, loginKey (the login password), regTime ("yyyy-MM-dd HH:mm:ss"), recommend (inviter's phone
	 *   or ""), aliases (nickname), picture (avatar address, "" none);
	 * - real name and card: isIDNumber ("1" done, "0" not), fullName, idNumber, bankName, bankCardNo, regionId,
	 *   subbranch ("" until god.setRealNameAndBindCard);
	 * - bank depository (HX): hxacno (account number, "" none), hxOpenAccountState ("S" opened, "" not);
	 * - money as mbm_mbminfo_req reports it: the numbers named in AccountApi.MONEY (0 for a new user);
	 * - redPackets and addRates: arrays of {redp_id, redpack_name, redp_ms, decimal, timestamp (expiry),
	 *   credit_id (0 unused, else the bid it was used on), red_status (0 unread)}; newUserRedPack (boolean,
	 *   collected the new-user red packet); a packet or coupon may carry its limits xiantouMoney (least amount),
	 *   xiantouType (1 day bids, 2 month bids, else any) and xiantouTypeQx (least term), each 0 when absent;
	 * - investments, moneyDetails (see InvestApi; money moves between the MONEY fields: an investment takes its
	 *   amount from platformAvailablebal or hxAvailablebal into platformFrozbl or hxFrozbl, a red packet used adds
	 *   its decimal to the available balance, the assets and amount first);
	 * - tiyanVouchers: experience vouchers {experienceNum, amount, timestamp (expiry), tybid (0 unused, else the
	 *   experience bid bought with it)}.
	 * - MoneyApi: withdrawPsw (platform withdraw password, "" none), email ("" none), riskLevel (1..5, absent until
	 *   the risk test), hxBankCardNo (the card given when opening the depository account), messages and moneyDetails
	 *   (see the conventions: messages {id, title, content, time, isRead}; moneyDetails {type, amount, freeze,
	 *   remark, time}); recharges and withdrawals keep platformAssets / hxAssets and amount in step.
	 * - CardApi: bankCards, the platform account's cards {id, bankid (the app's bank list index), bankname (the
	 *   branch), cardid, bankcity (province id, city and town ids in two digits), isDefault}: the default card is the
	 *   one bankCardNo names (with bankName, subbranch and regionId), a card bound with the real name joins the list;
	 *   god.hxBindCard's page replaces hxBankCardNo.
	 * - ListApi: no fields of its own; an investment is known to the app by its number in investments (from 1), a
	 *   user's friends are the users whose recommend is its phone (and theirs, the second level), and messages
	 *   marked read or deleted change isRead or leave the array (MoneyApi).
	 */
	public final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
	/** Logged-in tokens: tokenId -> user phone. */
	public final Map<String, String> tokens = new HashMap<String, String>();
	/** GET API sessions: JSESSIONID -> user phone ("" until a login). */
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** Captchas: token (from /common/getVerifyToken) -> the code its latest picture shows ("" before one). */
	public final Map<String, String> captchas = new HashMap<String, String>();
	/** JSON API SMS codes: phone -> the last code sent to it (activeCode.phone), until used. */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** GET API registrations in progress: JSESSIONID -> {phone, invitecode, code, verified}. */
	public final Map<String, JsonObject> registrations = new HashMap<String, JsonObject>();
	/** The new-user red packet campaign's packet {redpack_name, redp_ms, decimal, days (valid for)}. */
	public JsonObject newUserRedPack;
	/** Experience bids (InvestApi) {id, status ("1" soon, "2" open, "3" done), yqsy, planMoney, syMoney (rest),
	 * maxMoney (per person), lockqx, hkzq, planInvestmenWay, earningsWay, introduce, records [{phone, amount, time}]}. */
	public final List<JsonObject> tiyanBids = new ArrayList<JsonObject>();
	/** Bank depository investment orders by orderNo (InvestApi), each with its status pending / done / failed. */
	public final Map<String, JsonObject> hxOrders = new LinkedHashMap<String, JsonObject>();
	/** Money orders by orderNo (MoneyApi): {orderNo, phone, type recharge/withdraw/open, account platform/hx, amount,
	 * status pending/done, time}; for the bank depository also messageData and transCode (what the app posts to its
	 * gateway), and for opening acname and idno; CardApi's card orders have type card (account platform/hx). */
	public final Map<String, JsonObject> orders = new LinkedHashMap<String, JsonObject>();
	/** Feedback sent through exampleapp/feedback, each {phone, content, time}. */
	public final List<JsonObject> feedback = new ArrayList<JsonObject>();

	/** Loads the seed (data.json on the classpath); "{host}" in it becomes host. */
	public static State load(String host) throws IOException {
		InputStream in = State.class.getResourceAsStream("/data.json");
		if (in == null) {
			throw new IOException("data.json not found on the classpath");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
		String text = new String(out.toByteArray(), "UTF-8").replace("{host}", host);
		JsonObject seed = JsonParser.parseString(text).getAsJsonObject();

		State s = new State();
		s.seed = seed;
		for (JsonElement e : seed.getAsJsonArray("ads")) {
			s.ads.add(e.getAsJsonObject());
		}
		for (JsonElement e : seed.getAsJsonArray("bids")) {
			JsonObject bid = e.getAsJsonObject();
			updatePercentage(bid);
			s.bids.add(bid);
		}
		s.update = seed.getAsJsonObject("update");
		for (JsonElement e : seed.getAsJsonArray("articles")) {
			s.articles.add(e.getAsJsonObject());
		}
		s.regions = seed.getAsJsonArray("regions");
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject user = e.getAsJsonObject();
			s.users.put(user.get("phone").getAsString(), user);
		}
		s.newUserRedPack = seed.getAsJsonObject("newUserRedPack");
		return s;
	}

	/** Sets a bid's bidPercentage (0..1, the share already invested) from its amount and restBidAmount. */
	public static void updatePercentage(JsonObject bid) {
		double amount = bid.get("amount").getAsDouble();
		double rest = bid.get("restBidAmount").getAsDouble();
		double p = amount <= 0 ? 1 : (amount - rest) / amount;
		bid.addProperty("bidPercentage", Math.round(p * 10000) / 10000.0);
	}

	/** The bid with this id, or null. */
	public JsonObject bid(String id) {
		for (JsonObject b : bids) {
			if (b.get("id").getAsString().equals(id)) {
				return b;
			}
		}
		return null;
	}

	/** The user whose tokenId the request carries, or null when the token is missing or unknown. */
	public JsonObject user(JsonObject req) {
		JsonElement t = req.get("tokenId");
		if (t == null || t.isJsonNull()) {
			return null;
		}
		String phone = tokens.get(t.getAsString());
		return phone == null ? null : users.get(phone);
	}

	/** The logged-in user of a GET API session (JSESSIONID), or null. */
	public JsonObject sessionUser(String session) {
		String phone = session == null ? null : sessions.get(session);
		return phone == null || phone.isEmpty() ? null : users.get(phone);
	}
}
