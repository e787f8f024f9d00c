// Part of the stand-in server.
// Stand-in for the platform's servers (no registry serves them): the invest services. JSON API: mbm_creditlist_req
// (the bid list), mbm_creditinfo_req (one bid), mbm_credit_invest_list_req (its records), mbm_invest_req (invest in
// a platform bid; with appid APP in a depository bid: the reply's flFolwMessage sends the WebView to the bank's
// page). On 5050 the bank depository's pages /bank/invest (shows the order, its form confirms) and
// /bank/invest/confirm (invests from the HX account, then redirects to the return address holding
// preLoadInvestRecord.action). GET API: common/biaoaboutdata (a bid's document pictures) and the experience bids
// okisbankapp/gettiyanbiao, listtiyanuser, listtiyanjuan and bidtiyan (the last two know their user by the session).
// Seed: data.json "investUsers" (money, red packets, coupons and experience vouchers of seeded users, expiries as
// "days" from now), "bidRecords" (records of seeded bids) and "tiyanBids" (experience bids).
package com.cytevik.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public final class InvestApi {
	final State state;

	private InvestApi(State state) {
		this.state = state;
	}

	/** Seeds the invest data and adds the invest services to the server's tables. */
	static void register(StubServer server) {
		InvestApi a = new InvestApi(server.state);
		JsonObject seed = server.state.seed;
		a.seed(seed);
		Map<String, JsonApi.Handler> json = server.jsonApi.services;
		json.put("mbm_creditlist_req", a::creditList);
		json.put("mbm_creditinfo_req", a::creditInfo);
		json.put("mbm_credit_invest_list_req", a::investList);
		json.put("mbm_invest_req", a::invest);
		server.routes.put("/bank/invest", a::bankPage);
		server.routes.put("/bank/invest/confirm", a::bankConfirm);
		Map<String, GetApi.GetHandler> get = server.getApi.services;
		get.put("/common/biaoaboutdata", a::documents);
		get.put("/okisbankapp/gettiyanbiao", a::tiyanBid);
		get.put("/okisbankapp/listtiyanuser", a::tiyanRecords);
		get.put("/okisbankapp/listtiyanjuan", a::vouchers);
		get.put("/okisbankapp/bidtiyan", a::bidTiyan);
	}

	void seed(JsonObject seed) {
		for (JsonObject u : state.users.values()) {
			for (String k : new String[] { "investments", "moneyDetails", "tiyanVouchers" }) {
				if (!u.has(k)) {
					u.add(k, new JsonArray());
				}
			}
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("investUsers").entrySet()) {
			JsonObject u = state.users.get(e.getKey());
			for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet()) {
				if (f.getValue().isJsonArray()) {
					for (JsonElement item : f.getValue().getAsJsonArray()) {
						JsonObject o = item.getAsJsonObject().deepCopy();
						o.addProperty("timestamp", AccountApi.now(o.remove("days").getAsInt()));
						u.getAsJsonArray(f.getKey()).add(o);
					}
				} else {
					u.add(f.getKey(), f.getValue());
				}
			}
		}
		for (JsonObject bid : state.bids) {
			JsonElement records = seed.getAsJsonObject("bidRecords").get(bid.get("id").getAsString());
			bid.add("records", records == null ? new JsonArray() : records);
		}
		for (JsonElement e : seed.getAsJsonArray("tiyanBids")) {
			state.tiyanBids.add(e.getAsJsonObject());
		}
	}

	static String mask(String phone) {
		return phone.length() < 11 ? phone : phone.substring(0, 3) + "****" + phone.substring(7);
	}

	static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}

	static void addMoney(JsonObject u, String k, double delta) {
		u.addProperty(k, round2(u.get(k).getAsDouble() + delta));
	}

	static void moneyDetail(JsonObject u, String type, double amount, double freeze, String remark) {
		JsonObject d = new JsonObject();
		d.addProperty("type", type);
		d.addProperty("amount", amount);
		d.addProperty("freeze", freeze);
		d.addProperty("remark", remark);
		d.addProperty("time", AccountApi.now(0));
		u.getAsJsonArray("moneyDetails").add(d);
	}

	/** The user's unused, unexpired packet (or coupon) of this id in that array, or null. */
	static JsonObject packet(JsonObject u, String array, String id) {
		for (JsonElement e : u.getAsJsonArray(array)) {
			JsonObject p = e.getAsJsonObject();
			if (p.get("redp_id").getAsString().equals(id) && p.get("credit_id").getAsInt() == 0
					&& p.get("timestamp").getAsString().compareTo(AccountApi.now(0)) >= 0) {
				return p;
			}
		}
		return null;
	}

	static double limit(JsonObject p, String k) {
		return p.has(k) ? p.get(k).getAsDouble() : 0;
	}

	// ---- JSON API ----

	/** mbm_creditlist_req {creditMode, pageIndex, pageSize, orderName, orderType, creditStatus (0 all), loanType?}. */
	JsonObject creditList(JsonObject req) {
		int mode = JsonApi.intParam(req, "creditMode");
		int status = JsonApi.intParam(req, "creditStatus");
		Integer loanType = req.has("loanType") ? JsonApi.intParam(req, "loanType") : null;
		int pageIndex = JsonApi.intParam(req, "pageIndex");
		int pageSize = JsonApi.intParam(req, "pageSize");
		if (pageIndex < 1 || pageSize < 1) {
			throw new JsonApi.BadRequest("参数错误: pageIndex/pageSize");
		}
		int skip = (pageIndex - 1) * pageSize;
		JsonArray list = new JsonArray();
		for (JsonObject bid : state.bids) {
			if (bid.get("creditMode").getAsInt() == mode && (status == 0 || bid.get("creditStatus").getAsInt() == status)
					&& (loanType == null || bid.get("loanType").getAsInt() == loanType) && skip-- <= 0
					&& list.size() < pageSize) {
				JsonObject o = bid.deepCopy();
				o.remove("records");
				list.add(o);
			}
		}
		JsonObject reply = JsonApi.ok();
		reply.add("object", list);
		return reply;
	}

	/** mbm_creditinfo_req {creditId}: the bid's fields. */
	JsonObject creditInfo(JsonObject req) {
		JsonObject bid = state.bid(JsonApi.stringParam(req, "creditId"));
		if (bid == null) {
			return JsonApi.error("500001", "标的不存在");
		}
		JsonObject reply = JsonApi.ok();
		for (Map.Entry<String, JsonElement> e : bid.entrySet()) {
			if (!e.getKey().equals("records")) {
				reply.add(e.getKey(), e.getValue());
			}
		}
		return reply;
	}

	/** mbm_credit_invest_list_req {creditId, pageIndex, pageSize}: that page of the records, newest first. */
	JsonObject investList(JsonObject req) {
		JsonObject bid = state.bid(JsonApi.stringParam(req, "creditId"));
		int pageIndex = JsonApi.intParam(req, "pageIndex");
		int pageSize = JsonApi.intParam(req, "pageSize");
		if (bid == null) {
			return JsonApi.error("500001", "标的不存在");
		} else if (pageIndex < 1 || pageSize < 1) {
			throw new JsonApi.BadRequest("参数错误: pageIndex/pageSize");
		}
		JsonArray records = bid.getAsJsonArray("records");
		JsonArray list = new JsonArray();
		for (int i = records.size() - 1 - (pageIndex - 1) * pageSize; i >= 0 && list.size() < pageSize; i--) {
			JsonObject r = records.get(i).getAsJsonObject();
			JsonObject o = new JsonObject();
			o.addProperty("godphone", mask(r.get("phone").getAsString()));
			o.add("thisAmount", r.get("amount"));
			o.add("bidTime", r.get("time"));
			o.addProperty("phoneId", r.has("bidMode") && r.get("bidMode").getAsInt() == 5 ? 1 : 0);
			list.add(o);
		}
		JsonObject reply = JsonApi.ok();
		reply.add("object", list);
		return reply;
	}

	/**
	 * The error reply when this user may not invest the amount in the bid with these packets (red packet and
	 * add-rate coupon ids, "" none), else null. A red packet counts towards the balance.
	 */
	JsonObject refusal(JsonObject u, JsonObject bid, int amount, String redp, String interest, boolean hx) {
		if (bid == null) {
			return JsonApi.error("500001", "标的不存在");
		} else if (bid.get("creditStatus").getAsInt() != 3) {
			return JsonApi.error("500002", "该标的当前不可投资");
		} else if ((bid.get("creditCate").getAsInt() == 2) != hx) {
			return JsonApi.error("500003", hx ? "该标的不是存管标" : "存管标请通过银行存管投资");
		} else if (hx && !"S".equals(u.get("hxOpenAccountState").getAsString())) {
			return JsonApi.error("500004", "请先开通银行存管账户");
		}
		int rest = bid.get("restBidAmount").getAsInt();
		if (amount <= 0 || amount % 100 != 0) {
			return JsonApi.error("500005", "投资金额须为100的整数倍");
		} else if (amount > rest) {
			return JsonApi.error("500006", "投资金额大于标的剩余可投金额");
		} else if (amount < bid.get("creditLimit").getAsInt() && amount != rest) {
			return JsonApi.error("500007", "标的起投金额 " + bid.get("creditLimit").getAsInt());
		}
		JsonObject p = redp.isEmpty() ? null : packet(u, "redPackets", redp);
		JsonObject c = interest.isEmpty() ? null : packet(u, "addRates", interest);
		if (!redp.isEmpty() && (p == null || amount < limit(p, "xiantouMoney"))) {
			return JsonApi.error("500008", "红包不可用");
		} else if (!interest.isEmpty() && c == null) {
			return JsonApi.error("500009", "加息券不可用");
		}
		double packet = p == null ? 0 : p.get("decimal").getAsDouble();
		if (amount > packet + u.get(hx ? "hxAvailablebal" : "platformAvailablebal").getAsDouble()) {
			return JsonApi.error("500010", "账户余额不足");
		}
		return null;
	}

	/** Invests (after refusal said null): the bid's rest, the user's money, records and packets change. */
	void invest(JsonObject u, JsonObject bid, int amount, String redp, String interest, boolean hx) {
		String phone = u.get("phone").getAsString();
		String now = AccountApi.now(0);
		String id = bid.get("id").getAsString();
		String side = hx ? "hx" : "platform";
		double packet = 0;
		if (!redp.isEmpty()) {
			JsonObject p = packet(u, "redPackets", redp);
			p.addProperty("credit_id", bid.get("id").getAsInt());
			packet = p.get("decimal").getAsDouble();
			addMoney(u, side + "Availablebal", packet);
			addMoney(u, side + "Assets", packet);
			addMoney(u, "amount", packet);
			moneyDetail(u, "红包", packet, 0, "红包 " + p.get("redpack_name").getAsString() + " 用于投资" + id + "号标");
		}
		if (!interest.isEmpty()) {
			packet(u, "addRates", interest).addProperty("credit_id", bid.get("id").getAsInt());
		}
		addMoney(u, side + "Availablebal", -amount);
		addMoney(u, side + "Frozbl", amount);
		moneyDetail(u, "投资", -amount, amount, "投资" + id + "号标 " + bid.get("name").getAsString());
		JsonObject inv = new JsonObject();
		JsonArray investments = u.getAsJsonArray("investments");
		inv.addProperty("id", u.get("id").getAsString() + "-" + (investments.size() + 1));
		inv.addProperty("bidId", bid.get("id").getAsInt());
		inv.addProperty("amount", amount);
		inv.addProperty("time", now);
		inv.addProperty("redp_id", redp);
		inv.addProperty("interest_id", interest);
		investments.add(inv);
		JsonObject r = new JsonObject();
		r.addProperty("phone", phone);
		r.addProperty("amount", amount);
		r.addProperty("time", now);
		r.addProperty("bidMode", 5);
		bid.getAsJsonArray("records").add(r);
		bid.addProperty("restBidAmount", bid.get("restBidAmount").getAsInt() - amount);
		if (bid.get("restBidAmount").getAsInt() == 0) {
			bid.addProperty("creditStatus", 4);
		}
		State.updatePercentage(bid);
	}

	/**
	 * mbm_invest_req {tokenId, godId, creditId, bidAmount, bidMode, redp_id?, interest_id?, appid?}: without appid
	 * invests in a platform bid at once; with appid APP opens a depository order and answers flFolwMessage
	 * {requestUrl (the bank's page), transCode, messageData (the order as JSON text)}.
	 */
	JsonObject invest(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		JsonObject bid = state.bid(JsonApi.stringParam(req, "creditId"));
		int amount = JsonApi.intParam(req, "bidAmount");
		JsonApi.intParam(req, "bidMode");
		String redp = AccountApi.optString(req, "redp_id");
		String interest = AccountApi.optString(req, "interest_id");
		boolean hx = req.has("appid");
		if (hx && !"APP".equals(AccountApi.optString(req, "appid"))) {
			throw new JsonApi.BadRequest("参数错误: appid");
		}
		JsonObject error = refusal(u, bid, amount, redp, interest, hx);
		if (error != null) {
			return error;
		} else if (!hx) {
			invest(u, bid, amount, redp, interest, false);
			return JsonApi.ok();
		}
		String orderNo = "HX" + (state.hxOrders.size() + 1);
		JsonObject order = new JsonObject();
		order.addProperty("orderNo", orderNo);
		order.addProperty("phone", u.get("phone").getAsString());
		order.addProperty("acNo", u.get("hxacno").getAsString());
		order.add("bidId", bid.get("id"));
		order.addProperty("amount", amount);
		order.addProperty("redp_id", redp);
		order.addProperty("interest_id", interest);
		order.addProperty("retUrl", "http://" + StubServer.HOST + ":" + StubServer.JSON_PORT
				+ "/page/user/preLoadInvestRecord.action?orderNo=" + orderNo);
		order.addProperty("status", "pending");
		state.hxOrders.put(orderNo, order);
		JsonObject message = new JsonObject();
		message.addProperty("requestUrl", "http://" + StubServer.HOST + ":" + StubServer.JSON_PORT + "/bank/invest");
		message.addProperty("transCode", "P2PINVEST");
		JsonObject data = order.deepCopy();
		data.remove("phone");
		data.remove("status");
		message.addProperty("messageData", StubServer.GSON.toJson(data));
		JsonObject reply = JsonApi.ok();
		reply.add("flFolwMessage", message);
		return reply;
	}

	// ---- the bank depository's pages (5050) ----

	static void html(HttpExchange ex, int code, String body) throws IOException {
		StubServer.send(ex, code, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<title>银行存管</title></head><body>" + body + "</body></html>").getBytes("UTF-8"));
	}

	/** POST /bank/invest RequestData=&transCode=: the order's page, whose form confirms it. */
	void bankPage(HttpExchange ex) throws IOException {
		Map<String, String> form = StubServer.query(new String(StubServer.readAll(ex.getRequestBody()), "UTF-8"));
		JsonObject order = null;
		synchronized (state) {
			try {
				JsonObject data = JsonParser.parseString(form.get("RequestData")).getAsJsonObject();
				order = state.hxOrders.get(data.get("orderNo").getAsString());
			} catch (RuntimeException e) {
				// no order
			}
			if (!"P2PINVEST".equals(form.get("transCode")) || order == null || !"pending".equals(order.get("status").getAsString())) {
				StubServer.log("POST /bank/invest " + form + " -> no such order");
				html(ex, 400, "<p>交易不存在或已处理</p>");
				return;
			}
		}
		StubServer.log("POST /bank/invest -> the page of order " + order.get("orderNo").getAsString());
		html(ex, 200, "<h3>银行存管 · 投资确认</h3><p>存管账户 " + order.get("acNo").getAsString() + "</p><p>投资 "
				+ order.get("bidId").getAsString() + " 号标 " + order.get("amount").getAsInt() + " 元</p>"
				+ "<form method=\"post\" action=\"http://" + StubServer.HOST + ":" + StubServer.JSON_PORT + "/bank/invest/confirm\">"
				+ "<input type=\"hidden\" name=\"orderNo\" value=\"" + order.get("orderNo").getAsString() + "\">"
				+ "<button type=\"submit\">确认投资</button></form>");
	}

	/** POST /bank/invest/confirm orderNo=: invests from the HX account and redirects to the order's return address. */
	void bankConfirm(HttpExchange ex) throws IOException {
		String orderNo = StubServer.query(new String(StubServer.readAll(ex.getRequestBody()), "UTF-8")).get("orderNo");
		String retUrl;
		synchronized (state) {
			JsonObject order = orderNo == null ? null : state.hxOrders.get(orderNo);
			if (order == null || !"pending".equals(order.get("status").getAsString())) {
				StubServer.log("POST /bank/invest/confirm " + orderNo + " -> no such order");
				html(ex, 400, "<p>交易不存在或已处理</p>");
				return;
			}
			JsonObject u = state.users.get(order.get("phone").getAsString());
			JsonObject bid = state.bid(order.get("bidId").getAsString());
			int amount = order.get("amount").getAsInt();
			String redp = order.get("redp_id").getAsString(), interest = order.get("interest_id").getAsString();
			JsonObject error = refusal(u, bid, amount, redp, interest, true);
			if (error != null) {
				order.addProperty("status", "failed");
				StubServer.log("POST /bank/invest/confirm " + orderNo + " -> " + error.get("resultdesc").getAsString());
				html(ex, 200, "<p>投资失败：" + error.get("resultdesc").getAsString() + "</p>");
				return;
			}
			invest(u, bid, amount, redp, interest, true);
			order.addProperty("status", "done");
			retUrl = order.get("retUrl").getAsString();
		}
		StubServer.log("POST /bank/invest/confirm " + orderNo + " -> done, back to " + retUrl);
		ex.getResponseHeaders().set("Location", retUrl);
		html(ex, 302, "<p>投资成功，正在返回 <a href=\"" + retUrl + "\">" + retUrl + "</a></p>");
	}

	// ---- GET API (6060) ----

	/** The phone of the session's logged-in user, or null. */
	String sessionUser(GetApi.Call c) {
		String phone = c.session == null ? null : state.sessions.get(c.session);
		return phone == null || !state.users.containsKey(phone) ? null : phone;
	}

	static JsonObject notLoggedIn() {
		return AccountApi.rc(0, "您还没登录，请登录后再试");
	}

	JsonObject tiyan(String id) {
		for (JsonObject t : state.tiyanBids) {
			if (t.get("id").getAsString().equals(id)) {
				return t;
			}
		}
		return null;
	}

	/** common/biaoaboutdata bid=: the bid's documents as list [{picname, picid, viewurl (with a query)}]. */
	JsonObject documents(GetApi.Call c) {
		JsonObject bid = c.params.get("bid") == null ? null : state.bid(c.params.get("bid"));
		if (bid == null) {
			return GetApi.error("标的不存在");
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : bid.getAsJsonArray("creditContractList")) {
			JsonObject doc = e.getAsJsonObject();
			JsonObject o = new JsonObject();
			o.add("picname", doc.get("name"));
			o.add("picid", doc.get("pkId"));
			o.addProperty("viewurl", doc.get("url").getAsString() + "?picid=" + doc.get("pkId").getAsString());
			list.add(o);
		}
		JsonObject reply = GetApi.ok();
		reply.add("list", list);
		return reply;
	}

	/** okisbankapp/gettiyanbiao id=: the experience bid as tiyan {...}; rc 1, or 0 without a logged-in session. */
	JsonObject tiyanBid(GetApi.Call c) {
		JsonObject t = tiyan(String.valueOf(c.params.get("id")));
		if (t == null) {
			return GetApi.error("体验标不存在");
		}
		JsonObject o = t.deepCopy();
		o.remove("records");
		double plan = t.get("planMoney").getAsDouble();
		o.addProperty("proess", (int) ((plan - t.get("syMoney").getAsDouble()) * 100 / plan));
		o.addProperty("maxMoneyStr", String.valueOf(t.get("maxMoney").getAsInt()));
		JsonObject reply = sessionUser(c) == null ? AccountApi.rc(0, "成功") : GetApi.ok();
		reply.add("tiyan", o);
		return reply;
	}

	/** okisbankapp/listtiyanuser tybid=: the records as list [{tzrName, tzMoney, tzTime}], newest first. */
	JsonObject tiyanRecords(GetApi.Call c) {
		JsonObject t = tiyan(String.valueOf(c.params.get("tybid")));
		if (t == null) {
			return GetApi.error("体验标不存在");
		}
		JsonArray list = new JsonArray();
		JsonArray records = t.getAsJsonArray("records");
		for (int i = records.size() - 1; i >= 0; i--) {
			JsonObject r = records.get(i).getAsJsonObject();
			JsonObject o = new JsonObject();
			o.addProperty("tzrName", mask(r.get("phone").getAsString()));
			o.add("tzMoney", r.get("amount"));
			o.add("tzTime", r.get("time"));
			list.add(o);
		}
		JsonObject reply = GetApi.ok();
		reply.add("list", list);
		return reply;
	}

	/** The session user's unused, unexpired experience vouchers. */
	JsonArray usableVouchers(JsonObject u) {
		JsonArray list = new JsonArray();
		for (JsonElement e : u.getAsJsonArray("tiyanVouchers")) {
			JsonObject v = e.getAsJsonObject();
			if (v.get("tybid").getAsInt() == 0 && v.get("timestamp").getAsString().compareTo(AccountApi.now(0)) >= 0) {
				list.add(v);
			}
		}
		return list;
	}

	/** okisbankapp/listtiyanjuan tybid=: the user's usable vouchers as list [{experienceNum, amount}], syMoney, maxMoney. */
	JsonObject vouchers(GetApi.Call c) {
		String phone = sessionUser(c);
		JsonObject t = tiyan(String.valueOf(c.params.get("tybid")));
		if (phone == null) {
			return notLoggedIn();
		} else if (t == null) {
			return GetApi.error("体验标不存在");
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : usableVouchers(state.users.get(phone))) {
			JsonObject o = new JsonObject();
			o.add("experienceNum", e.getAsJsonObject().get("experienceNum"));
			o.add("amount", e.getAsJsonObject().get("amount"));
			list.add(o);
		}
		JsonObject reply = GetApi.ok();
		reply.add("list", list);
		reply.add("syMoney", t.get("syMoney"));
		reply.add("maxMoney", t.get("maxMoney"));
		return reply;
	}

	/**
	 * okisbankapp/bidtiyan tybid=&money=&ticket=a,b: buys with those vouchers (their sum is the money) within the
	 * bid's rest and the per-person limit (what the user bought before counts); the vouchers are used.
	 */
	JsonObject bidTiyan(GetApi.Call c) {
		String phone = sessionUser(c);
		JsonObject t = tiyan(String.valueOf(c.params.get("tybid")));
		if (phone == null) {
			return notLoggedIn();
		} else if (t == null || !"2".equals(t.get("status").getAsString())) {
			return AccountApi.rc(2, "该体验标当前不可投资");
		}
		double money;
		try {
			money = Double.parseDouble(c.params.get("money"));
		} catch (RuntimeException e) {
			return GetApi.error("参数错误: money");
		}
		JsonObject u = state.users.get(phone);
		JsonArray usable = usableVouchers(u);
		JsonArray tickets = new JsonArray();
		double sum = 0;
		for (String num : String.valueOf(c.params.get("ticket")).split(",")) {
			JsonObject found = null;
			for (JsonElement e : usable) {
				if (e.getAsJsonObject().get("experienceNum").getAsString().equals(num) && !tickets.contains(e)) {
					found = e.getAsJsonObject();
				}
			}
			if (found == null) {
				return AccountApi.rc(3, "体验券不可用: " + num);
			}
			tickets.add(found);
			sum += found.get("amount").getAsDouble();
		}
		double before = 0;
		for (JsonElement e : t.getAsJsonArray("records")) {
			before += e.getAsJsonObject().get("phone").getAsString().equals(phone) ? e.getAsJsonObject().get("amount").getAsDouble() : 0;
		}
		if (sum != money) {
			return AccountApi.rc(4, "投资金额与体验券金额不符");
		} else if (money > t.get("syMoney").getAsDouble()) {
			return AccountApi.rc(5, "您的投资金额大于剩余可投金额");
		} else if (before + money > t.get("maxMoney").getAsDouble()) {
			return AccountApi.rc(6, "体验标每人限购" + t.get("maxMoney").getAsInt() + "元");
		}
		for (JsonElement e : tickets) {
			e.getAsJsonObject().add("tybid", t.get("id"));
		}
		t.addProperty("syMoney", round2(t.get("syMoney").getAsDouble() - money));
		if (t.get("syMoney").getAsDouble() <= 0) {
			t.addProperty("status", "3");
		}
		JsonObject r = new JsonObject();
		r.addProperty("phone", phone);
		r.addProperty("amount", money);
		r.addProperty("time", AccountApi.now(0));
		t.getAsJsonArray("records").add(r);
		return GetApi.ok();
	}
}
