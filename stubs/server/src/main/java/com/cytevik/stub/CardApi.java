// Part of the stand-in server.
// Stand-in for the platform's servers (no registry serves them): the bank card, assets and personal info services.
// JSON API: god.hxBindCard (a card for the bank depository account: flFolwMessage to the bank's card page). GET API,
// knowing its user by the session cookie: okisbankapp/myassets, BindCard (an order for the depository's card page),
// bankcardsget, banksetdefault, bankcardsave, mypersonalinfo; querycity (the regions, no login needed). The bank's
// card page: POST /hxbank/card (god.hxBindCard's requestUrl) and /extService/ghbExtService.do (the address on
// StubServer.BANK_PORT that ActBankdisplay posts BindCard's order to) show the order's form; it posts
// /hxbank/card/confirm, which binds the card and sends the page to the return address the screen watches for
// (/hx/hxpreBankCardAdd.action, or the depository's http://www.return-page.example/).
// Seeds data.json "bankCards" (phone -> that user's cards) and "cities" (province id -> its cities, each
// {id, name, towns [{id, name}]}); a bank city code is the province id, then the city and town ids in two digits.
package com.cytevik.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public final class CardApi {
	/** The banks by id, as the app's bank list numbers them (0: none). */
	static final String[] BANKS = { "", "中国工商银行", "中国农业银行", "中国银行", "中国建设银行", "交通银行", "招商银行",
			"中国邮政储蓄银行", "中信银行", "中国光大银行", "中国民生银行", "兴业银行", "浦发银行", "广发银行", "平安银行", "华夏银行" };
	static final String HX_RETURN = "/hx/hxpreBankCardAdd.action", BANK_RETURN = "http://www.return-page.example/";
	final State state;
	JsonObject cities;

	private CardApi(State state) {
		this.state = state;
	}

	/** Seeds the cards and regions and adds the services to the server's tables (after AccountApi). */
	static void register(StubServer server) {
		CardApi c = new CardApi(server.state);
		JsonObject seed = server.state.seed;
		c.cities = seed.getAsJsonObject("cities");
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("bankCards").entrySet()) {
			server.state.users.get(e.getKey()).add("bankCards", e.getValue());
		}
		server.jsonApi.services.put("god.hxBindCard", c::hxBindCard);
		Map<String, GetApi.GetHandler> get = server.getApi.services;
		get.put("/okisbankapp/myassets", c::myAssets);
		get.put("/okisbankapp/BindCard", c::bindCard);
		get.put("/okisbankapp/bankcardsget", c::cardsGet);
		get.put("/okisbankapp/banksetdefault", c::setDefault);
		get.put("/okisbankapp/querycity", c::queryCity);
		get.put("/okisbankapp/bankcardsave", c::cardSave);
		get.put("/okisbankapp/mypersonalinfo", c::personalInfo);
		server.routes.put("/hxbank/card", c::page);
		server.routes.put("/extService/ghbExtService.do", c::page);
		server.routes.put("/hxbank/card/confirm", c::confirm);
		server.routes.put(HX_RETURN, ex -> MoneyApi.html(ex, "绑卡完成", "<p>银行卡已绑定</p>"));
	}

	/** The user's cards, kept in step with the card the account uses (bankCardNo, bound with the real name or set
	 * default here): that card is in the list, the one marked isDefault. */
	static JsonArray cards(JsonObject u) {
		JsonArray cards = MoneyApi.array(u, "bankCards");
		String no = MoneyApi.field(u, "bankCardNo");
		if (!no.isEmpty() && card(u, no) == null) {
			int bank = Arrays.asList(BANKS).indexOf(MoneyApi.field(u, "bankName"));
			add(cards, Math.max(bank, 0), MoneyApi.field(u, "subbranch"), no, MoneyApi.field(u, "regionId"));
		}
		for (JsonElement e : cards) {
			e.getAsJsonObject().addProperty("isDefault", e.getAsJsonObject().get("cardid").getAsString().equals(no));
		}
		return cards;
	}

	static JsonObject card(JsonObject u, String cardid) {
		for (JsonElement e : MoneyApi.array(u, "bankCards")) {
			if (e.getAsJsonObject().get("cardid").getAsString().equals(cardid)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	static JsonObject add(JsonArray cards, int bankid, String bankname, String cardid, String bankcity) {
		JsonObject c = new JsonObject();
		int id = 0;
		for (JsonElement e : cards) {
			id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
		}
		c.addProperty("id", id + 1);
		c.addProperty("bankid", bankid);
		c.addProperty("bankname", bankname);
		c.addProperty("cardid", cardid);
		c.addProperty("bankcity", bankcity);
		c.addProperty("isDefault", false);
		cards.add(c);
		return c;
	}

	/** Makes the card the one the account uses (recharge and withdraw go to it). */
	static void useCard(JsonObject u, JsonObject c) {
		u.add("bankCardNo", c.get("cardid"));
		u.addProperty("bankName", BANKS[c.get("bankid").getAsInt()]);
		u.add("subbranch", c.get("bankname"));
		u.add("regionId", c.get("bankcity"));
		cards(u);
	}

	/** Adds a new card (the one in use when it is the first); an error message, or null when added. */
	static String addCard(JsonObject u, int bankid, String bankname, String cardid, String bankcity) {
		if (bankid < 1 || bankid >= BANKS.length) {
			return "请选择开户银行";
		} else if (!cardid.matches("\\d{12,19}")) {
			return "请输入正确的银行卡号";
		} else if (card(u, cardid) != null) {
			return "该银行卡已绑定";
		}
		JsonObject c = add(cards(u), bankid, bankname, cardid, bankcity);
		if (MoneyApi.field(u, "bankCardNo").isEmpty()) {
			useCard(u, c);
		}
		return null;
	}

	/** A pending card order {orderNo, phone, type "card", account, status, time, messageData, transCode}. */
	JsonObject order(JsonObject u, String account) {
		JsonObject o = new JsonObject();
		o.addProperty("orderNo", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + AccountApi.digits(6));
		o.add("phone", u.get("phone"));
		o.addProperty("type", "card");
		o.addProperty("account", account);
		o.addProperty("amount", 0);
		o.addProperty("status", "pending");
		o.addProperty("time", AccountApi.now(0));
		JsonObject data = new JsonObject();
		data.add("orderNo", o.get("orderNo"));
		o.addProperty("messageData", data.toString());
		o.addProperty("transCode", "BIND_CARD");
		state.orders.put(o.get("orderNo").getAsString(), o);
		return o;
	}

	// ---- JSON API ----

	/** god.hxBindCard {tokenId, acno, appid}: an order for the bank's card page (flFolwMessage). */
	JsonObject hxBindCard(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		JsonObject error = MoneyApi.noHxAccount(u);
		if (error != null) {
			return error;
		} else if (!MoneyApi.field(u, "hxacno").equals(AccountApi.optString(req, "acno"))) {
			return JsonApi.error("500008", "存管账户信息不符");
		}
		JsonObject o = order(u, "hx");
		JsonObject message = new JsonObject();
		message.addProperty("requestUrl", "http://" + StubServer.HOST + ":" + StubServer.JSON_PORT + "/hxbank/card");
		message.add("transCode", o.get("transCode"));
		message.add("messageData", o.get("messageData"));
		JsonObject reply = JsonApi.ok();
		reply.add("flFolwMessage", message);
		return reply;
	}

	// ---- GET API (6060) ----

	JsonObject user(GetApi.Call c) {
		return state.sessionUser(c.session);
	}

	static String yuan(JsonObject u, String k) {
		return String.format(Locale.ROOT, "%,.2f", u.get(k).getAsBigDecimal());
	}

	/** The unused (used 0), unexpired items of the user's array (red packets, coupons, experience vouchers). */
	static JsonArray usable(JsonObject u, String array, String used) {
		JsonArray list = new JsonArray();
		for (JsonElement e : MoneyApi.array(u, array)) {
			JsonObject p = e.getAsJsonObject();
			if (p.get(used).getAsInt() == 0 && p.get("timestamp").getAsString().compareTo(AccountApi.now(0)) >= 0) {
				list.add(p);
			}
		}
		return list;
	}

	/** okisbankapp/myassets: the platform account (useraccount {availableMoney, frozenMoney, accountSumMoney (the
	 * interest to collect), experienceMoney, sfsmpt (real name done)}, ac_netasset and ac_investment as text), the
	 * depository's (auth: opened; balance, balanceAva, balanceFro, balanceTzje, balancedsvx), redpacket_num, jxj_num. */
	JsonObject myAssets(GetApi.Call c) {
		JsonObject u = user(c);
		if (u == null) {
			return AccountApi.rc(0, "您还没登录");
		}
		BigDecimal experience = BigDecimal.ZERO;
		for (JsonElement v : usable(u, "tiyanVouchers", "tybid")) {
			experience = experience.add(v.getAsJsonObject().get("amount").getAsBigDecimal());
		}
		JsonObject account = new JsonObject();
		account.add("availableMoney", u.get("platformAvailablebal"));
		account.add("frozenMoney", u.get("platformFrozbl"));
		account.add("accountSumMoney", u.get("platformInterest"));
		account.addProperty("experienceMoney", experience);
		account.addProperty("sfsmpt", "1".equals(MoneyApi.field(u, "isIDNumber")));
		JsonObject reply = GetApi.ok();
		reply.add("useraccount", account);
		reply.addProperty("ac_netasset", yuan(u, "platformAssets"));
		reply.addProperty("ac_investment", yuan(u, "platformPrincipal"));
		reply.addProperty("auth", "S".equals(MoneyApi.field(u, "hxOpenAccountState")));
		String[][] hx = { { "balance", "hxAssets" }, { "balanceAva", "hxAvailablebal" }, { "balanceFro", "hxFrozbl" },
				{ "balanceTzje", "hxPrincipal" }, { "balancedsvx", "hxInterest" } };
		for (String[] k : hx) {
			reply.add(k[0], u.get(k[1]));
		}
		reply.addProperty("redpacket_num", usable(u, "redPackets", "credit_id").size());
		reply.addProperty("jxj_num", usable(u, "addRates", "credit_id").size());
		return reply;
	}

	/** okisbankapp/BindCard: an order for the depository's card page, as RequestData and transCode. */
	JsonObject bindCard(GetApi.Call c) {
		JsonObject u = user(c);
		if (u == null) {
			return AccountApi.rc(0, "您还没登录");
		} else if (!"1".equals(MoneyApi.field(u, "isIDNumber"))) {
			return AccountApi.rc(2, "请先进行实名认证");
		}
		JsonObject o = order(u, "platform");
		JsonObject reply = GetApi.ok();
		reply.add("RequestData", o.get("messageData"));
		reply.add("transCode", o.get("transCode"));
		return reply;
	}

	/** okisbankapp/bankcardsget: cards (how many) and allcards [{id, bankid, bankname, cardid, bankcity, default}]. */
	JsonObject cardsGet(GetApi.Call c) {
		JsonObject u = user(c);
		if (u == null) {
			return AccountApi.rc(0, "您还没登录");
		}
		JsonArray all = new JsonArray();
		for (JsonElement e : cards(u)) {
			JsonObject card = e.getAsJsonObject().deepCopy();
			card.add("default", card.remove("isDefault"));
			all.add(card);
		}
		JsonObject reply = GetApi.ok();
		reply.addProperty("cards", all.size());
		reply.add("allcards", all);
		return reply;
	}

	/** okisbankapp/banksetdefault cardid=: that card becomes the one in use. */
	JsonObject setDefault(GetApi.Call c) {
		JsonObject u = user(c);
		if (u == null) {
			return AccountApi.rc(0, "您还没登录");
		}
		cards(u);
		JsonObject card = card(u, String.valueOf(c.params.get("cardid")));
		if (card == null) {
			return AccountApi.rc(2, "银行卡不存在");
		}
		useCard(u, card);
		return GetApi.ok();
	}

	/** The cities of a province, or the towns of one of its cities (null when unknown). */
	JsonArray places(String province, String city) {
		JsonArray list = cities.has(province) ? cities.getAsJsonArray(province) : new JsonArray();
		if (city == null) {
			return list;
		}
		for (JsonElement e : list) {
			if (e.getAsJsonObject().get("id").getAsString().equals(city)) {
				return e.getAsJsonObject().getAsJsonArray("towns");
			}
		}
		return null;
	}

	/** okisbankapp/querycity provinceid= (count, citylist) or cityid=&provinceid= (count, countylist): [{id, name}]. */
	JsonObject queryCity(GetApi.Call c) {
		String city = c.params.get("cityid");
		JsonArray places = places(String.valueOf(c.params.get("provinceid")), city);
		if (places == null) {
			places = new JsonArray();
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : places) {
			JsonObject p = new JsonObject();
			p.add("id", e.getAsJsonObject().get("id"));
			p.add("name", e.getAsJsonObject().get("name"));
			list.add(p);
		}
		JsonObject reply = GetApi.ok();
		reply.addProperty("count", list.size());
		reply.add(city == null ? "citylist" : "countylist", list);
		return reply;
	}

	/** Whether a bank city code names a seeded town, or a seeded city without towns with "00". */
	boolean region(String code) {
		if (code == null || !code.matches("\\d{6}")) {
			return false;
		}
		JsonArray towns = places(code.substring(0, 2), String.valueOf(Integer.parseInt(code.substring(2, 4))));
		if (towns == null || towns.size() == 0) {
			return towns != null && code.endsWith("00");
		}
		for (JsonElement t : towns) {
			if (t.getAsJsonObject().get("id").getAsInt() == Integer.parseInt(code.substring(4))) {
				return true;
			}
		}
		return false;
	}

	/** okisbankapp/bankcardsave bankid=&username=&bankname=&bankcity=&cardid=&ct=&ctl=: adds the real-named user's
	 * card (username must be the real name, bankcity a known region). */
	JsonObject cardSave(GetApi.Call c) {
		JsonObject u = user(c);
		if (u == null) {
			return AccountApi.rc(0, "您还没登录");
		}
		Map<String, String> p = c.params;
		String error;
		if (!"1".equals(MoneyApi.field(u, "isIDNumber"))) {
			error = "请先进行实名认证";
		} else if (!MoneyApi.field(u, "fullName").equals(p.get("username"))) {
			error = "持卡人须与实名认证姓名一致";
		} else if (!region(p.get("bankcity"))) {
			error = "开户行所在地不正确";
		} else if (p.get("bankname") == null || p.get("bankname").isEmpty()) {
			error = "请填写开户银行分行名称";
		} else {
			try {
				error = addCard(u, Integer.parseInt(p.get("bankid")), p.get("bankname"), String.valueOf(p.get("cardid")),
						p.get("bankcity"));
			} catch (NumberFormatException e) {
				error = "请选择开户银行";
			}
		}
		return error == null ? GetApi.ok() : AccountApi.rc(2, error);
	}

	/** okisbankapp/mypersonalinfo: useraccount {userName (the real name), sex, birthday (from the ID number), imgUrl}. */
	JsonObject personalInfo(GetApi.Call c) {
		JsonObject u = user(c);
		if (u == null) {
			return AccountApi.rc(0, "您还没登录");
		}
		String id = MoneyApi.field(u, "idNumber");
		String sex = "", birthday = "";
		if (id.length() == 18 || id.length() == 15) {
			String born = id.length() == 18 ? id.substring(6, 14) : "19" + id.substring(6, 12);
			birthday = born.substring(0, 4) + "-" + born.substring(4, 6) + "-" + born.substring(6);
			sex = (id.charAt(id.length() == 18 ? 16 : 14) - '0') % 2 == 1 ? "男" : "女";
		}
		JsonObject info = new JsonObject();
		info.add("userName", u.get("fullName"));
		info.addProperty("sex", sex);
		info.addProperty("birthday", birthday);
		info.add("imgUrl", u.get("picture"));
		JsonObject reply = GetApi.ok();
		reply.add("useraccount", info);
		return reply;
	}

	// ---- the bank depository's card page ----

	/** POST RequestData={orderNo}&transCode=: the pending card order's form. */
	void page(HttpExchange ex) throws IOException {
		Map<String, String> f = MoneyApi.form(ex);
		JsonObject o;
		synchronized (state) {
			try {
				o = state.orders.get(JsonParser.parseString(f.get("RequestData")).getAsJsonObject().get("orderNo").getAsString());
			} catch (RuntimeException e) {
				o = null;
			}
			o = o == null || !"card".equals(o.get("type").getAsString()) || !"pending".equals(o.get("status").getAsString())
					|| !o.get("transCode").getAsString().equals(f.get("transCode")) ? null : o.deepCopy();
		}
		StubServer.log("POST " + ex.getRequestURI().getPath() + " -> " + (o == null ? "no order" : o.get("orderNo")));
		if (o == null) {
			MoneyApi.html(ex, "银行存管", "<p>订单不存在或已处理</p>");
			return;
		}
		StringBuilder banks = new StringBuilder();
		if ("platform".equals(o.get("account").getAsString())) {
			banks.append("<p>开户银行 <select name=\"bankid\">");
			for (int i = 1; i < BANKS.length; i++) {
				banks.append("<option value=\"").append(i).append("\">").append(BANKS[i]).append("</option>");
			}
			banks.append("</select></p>");
		}
		MoneyApi.html(ex, "绑定银行卡", "<form method=\"post\" action=\"/hxbank/card/confirm\"><input type=\"hidden\" "
				+ "name=\"orderNo\" value=\"" + o.get("orderNo").getAsString() + "\">" + banks + "<p>银行卡号 <input "
				+ "name=\"cardNo\"></p><button type=\"submit\">确认绑定</button></form>");
	}

	/** POST orderNo=&cardNo= (and bankid= for a platform card): binds the card, then to the return address. */
	void confirm(HttpExchange ex) throws IOException {
		Map<String, String> f = MoneyApi.form(ex);
		String error;
		JsonObject o;
		synchronized (state) {
			o = f.get("orderNo") == null ? null : state.orders.get(f.get("orderNo"));
			String cardNo = String.valueOf(f.get("cardNo"));
			if (o == null || !"card".equals(o.get("type").getAsString()) || !"pending".equals(o.get("status").getAsString())) {
				error = "订单不存在或已处理";
			} else if ("hx".equals(o.get("account").getAsString())) {
				error = cardNo.matches("\\d{12,19}") ? null : "请输入正确的银行卡号";
				if (error == null) {
					state.users.get(o.get("phone").getAsString()).addProperty("hxBankCardNo", cardNo);
				}
			} else {
				int bank = f.containsKey("bankid") && f.get("bankid").matches("\\d{1,2}") ? Integer.parseInt(f.get("bankid")) : 0;
				error = addCard(state.users.get(o.get("phone").getAsString()), bank, bank < BANKS.length ? BANKS[bank] : "",
						cardNo, "");
			}
			if (error == null) {
				o.addProperty("status", "done");
			}
		}
		StubServer.log("POST /hxbank/card/confirm orderNo=" + f.get("orderNo") + " -> " + (error == null ? "done" : error));
		if (error != null) {
			MoneyApi.html(ex, "银行存管", "<p>" + MoneyApi.escape(error) + "</p>");
			return;
		}
		ex.getResponseHeaders().set("Location", "hx".equals(o.get("account").getAsString()) ? "http://"
				+ StubServer.HOST + ":" + StubServer.JSON_PORT + HX_RETURN + "?orderNo=" + o.get("orderNo").getAsString()
				: BANK_RETURN);
		ex.sendResponseHeaders(302, -1);
	}
}
