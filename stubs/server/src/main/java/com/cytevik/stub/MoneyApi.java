// Part of the stand-in server.
// Stand-in for the platform's servers (no registry serves them): the personal money services. JSON API:
// mbm_intstation_list_req (a page of the user's messages), mbm_intstationSZ_req (marks them read or deletes them),
// act_fxtest_req (the risk test), mbm_income_req (payMode 5:
// an order for the payment SDK; payMode 9: a bank depository recharge), mbm_hx_outcome_req (a depository withdrawal),
// mbm_outcome_req (a platform withdrawal), god.logout, god.hxOpenAccount; GET API okisbankapp/account and
// okisbankapp/withdrawalpassword, which know their user by the session cookie. On 5050 the bank depository's pages:
// POST /hxbank/gateway (what flFolwMessage tells the app's WebView to post) shows the order's form; its form posts
// /hxbank/confirm, which moves the money (or opens the account) and redirects to the return address the app watches
// for (/hx/preLoadChargeRecord.action, /hx/preLoadWithdrawRecord.action, /hx/hxpreNameIdentify.action).
// Seeds data.json "personal" (phone -> fields merged into that user: money, withdrawPsw, picture, messages).
package com.cytevik.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MoneyApi {
	/** The bank depository's return addresses, by order type (the app closes its page when one starts loading). */
	static final Map<String, String> RETURNS = new HashMap<String, String>();
	static {
		RETURNS.put("recharge", "/hx/preLoadChargeRecord.action");
		RETURNS.put("withdraw", "/hx/preLoadWithdrawRecord.action");
		RETURNS.put("open", "/hx/hxpreNameIdentify.action");
	}
	final State state;

	private MoneyApi(State state) {
		this.state = state;
	}

	/** Merges the seed into the users and adds the services to the server's tables (after AccountApi). */
	static void register(StubServer server) {
		MoneyApi m = new MoneyApi(server.state);
		JsonObject seed = server.state.seed;
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("personal").entrySet()) {
			JsonObject u = server.state.users.get(e.getKey());
			for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet()) {
				u.add(f.getKey(), f.getValue());
			}
		}
		Map<String, JsonApi.Handler> json = server.jsonApi.services;
		json.put("mbm_intstation_list_req", m::messages);
		json.put("mbm_intstationSZ_req", m::operateMessages);
		json.put("act_fxtest_req", m::riskTest);
		json.put("mbm_income_req", m::income);
		json.put("mbm_hx_outcome_req", m::hxOutcome);
		json.put("mbm_outcome_req", m::outcome);
		json.put("god.logout", m::logout);
		json.put("god.hxOpenAccount", m::hxOpenAccount);
		Map<String, GetApi.GetHandler> get = server.getApi.services;
		get.put("/okisbankapp/account", m::account);
		get.put("/okisbankapp/withdrawalpassword", m::withdrawalPassword);
		server.routes.put("/hxbank/gateway", m::gateway);
		server.routes.put("/hxbank/confirm", m::confirm);
		for (String path : RETURNS.values()) {
			server.routes.put(path, m::returned);
		}
	}

	/** A string field of the user, "" when it has none yet. */
	static String field(JsonObject u, String k) {
		JsonElement e = u.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static JsonArray array(JsonObject u, String k) {
		if (!u.has(k)) {
			u.add(k, new JsonArray());
		}
		return u.getAsJsonArray(k);
	}

	/** A money amount of the request: a positive number of yuan with at most two decimals. */
	static BigDecimal amount(JsonObject req, String name) {
		try {
			BigDecimal a = new BigDecimal(JsonApi.stringParam(req, name));
			if (a.signum() > 0 && a.scale() <= 2) {
				return a;
			}
		} catch (NumberFormatException e) {
		}
		throw new JsonApi.BadRequest("请输入正确的金额");
	}

	static BigDecimal money(JsonObject u, String k) {
		return u.get(k).getAsBigDecimal();
	}

	/** Moves delta into the account ("platform" or "hx") available balance, keeping its assets and the total in step,
	 * and appends the money detail. */
	static void move(JsonObject u, String account, BigDecimal delta, String type, String remark) {
		for (String k : new String[] { account + "Availablebal", account + "Assets", "amount" }) {
			u.addProperty(k, money(u, k).add(delta));
		}
		JsonObject d = new JsonObject();
		d.addProperty("type", type);
		d.addProperty("amount", delta);
		d.addProperty("freeze", 0);
		d.addProperty("remark", remark);
		d.addProperty("time", AccountApi.now(0));
		array(u, "moneyDetails").add(d);
	}

	/** A new order {orderNo, phone, type, account, amount, status "pending", time}, kept in state.orders. */
	JsonObject order(JsonObject u, String type, String account, BigDecimal amount) {
		JsonObject o = new JsonObject();
		o.addProperty("orderNo", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + AccountApi.digits(6));
		o.add("phone", u.get("phone"));
		o.addProperty("type", type);
		o.addProperty("account", account);
		o.addProperty("amount", amount);
		o.addProperty("status", "pending");
		o.addProperty("time", AccountApi.now(0));
		state.orders.put(o.get("orderNo").getAsString(), o);
		return o;
	}

	/** The reply that sends the app's WebView to the bank depository's gateway with the order (which keeps the
	 * messageData and transCode the app is to post). */
	static JsonObject toBank(JsonObject order, String transCode) {
		JsonObject message = new JsonObject();
		message.addProperty("requestUrl", "http://" + StubServer.HOST + ":" + StubServer.JSON_PORT + "/hxbank/gateway");
		message.addProperty("transCode", transCode);
		JsonObject data = new JsonObject();
		data.add("orderNo", order.get("orderNo"));
		data.add("amount", order.get("amount"));
		message.addProperty("messageData", data.toString());
		order.addProperty("messageData", data.toString());
		order.addProperty("transCode", transCode);
		JsonObject reply = JsonApi.ok();
		reply.add("flFolwMessage", message);
		return reply;
	}

	static JsonObject noHxAccount(JsonObject u) {
		return "S".equals(field(u, "hxOpenAccountState")) ? null : JsonApi.error("500001", "请先开通银行存管账户");
	}

	// ---- JSON API ----

	/** mbm_intstation_list_req {godId, tokenId, pageIndex, pageSize}: that page of the messages, each {id, title,
	 * content, status (1 unread, 2 read), createTime {time (milliseconds, as the app formats it)}}. */
	JsonObject messages(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		int pageIndex = JsonApi.intParam(req, "pageIndex");
		int pageSize = JsonApi.intParam(req, "pageSize");
		if (pageIndex < 1 || pageSize < 1) {
			throw new JsonApi.BadRequest("参数错误: pageIndex/pageSize");
		}
		JsonArray all = array(u, "messages");
		JsonArray list = new JsonArray();
		for (int i = (pageIndex - 1) * pageSize; i < all.size() && list.size() < pageSize; i++) {
			JsonObject m = all.get(i).getAsJsonObject();
			JsonObject o = new JsonObject();
			for (String k : new String[] { "id", "title", "content" }) {
				o.add(k, m.get(k));
			}
			o.addProperty("status", m.get("isRead").getAsBoolean() ? 2 : 1);
			JsonObject time = new JsonObject();
			time.addProperty("time", millis(m.get("time").getAsString()));
			o.add("createTime", time);
			list.add(o);
		}
		JsonObject reply = JsonApi.ok();
		reply.add("object", list);
		return reply;
	}

	/** mbm_intstationSZ_req {godId, tokenId, intstationId ("1,2," the chosen ids), intstationType (2 read, 3 delete)}. */
	JsonObject operateMessages(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		String type = JsonApi.stringParam(req, "intstationType");
		if (!"2".equals(type) && !"3".equals(type)) {
			throw new JsonApi.BadRequest("参数错误: intstationType");
		}
		JsonArray all = array(u, "messages");
		List<JsonElement> chosen = new ArrayList<JsonElement>();
		for (String id : JsonApi.stringParam(req, "intstationId").split(",")) {
			JsonElement found = null;
			for (JsonElement m : all) {
				found = m.getAsJsonObject().get("id").getAsString().equals(id) ? m : found;
			}
			if (found == null) {
				return JsonApi.error("600001", "消息不存在");
			}
			chosen.add(found);
		}
		for (JsonElement m : chosen) {
			if ("2".equals(type)) {
				m.getAsJsonObject().addProperty("isRead", true);
			} else {
				all.remove(m);
			}
		}
		return JsonApi.ok();
	}

	/** "yyyy-MM-dd HH:mm:ss" as milliseconds since the epoch (the server's time zone). */
	static long millis(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalStateException("bad time in the state: " + time, e);
		}
	}

	/** act_fxtest_req {tokenId, godId, type, text}: type 1 stores the level in text (1..5), type 2 asks; info is the
	 * user's level (riskLevel, 0 not yet tested). */
	JsonObject riskTest(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		int type = JsonApi.intParam(req, "type");
		if (type == 1) {
			int level = JsonApi.intParam(req, "text");
			if (level < 1 || level > 5) {
				throw new JsonApi.BadRequest("参数错误: text");
			}
			u.addProperty("riskLevel", level);
		} else if (type != 2) {
			throw new JsonApi.BadRequest("参数错误: type");
		}
		JsonObject reply = JsonApi.ok();
		reply.addProperty("info", u.has("riskLevel") ? u.get("riskLevel").getAsInt() : 0);
		return reply;
	}

	/** mbm_income_req {tokenId, godId, incomeAmount, payMode, payWay, bankId}: payMode 5 a platform recharge order for
	 * the payment SDK (postData, paid to the card bankId), payMode 9 a depository recharge (flFolwMessage). */
	JsonObject income(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		BigDecimal amount = amount(req, "incomeAmount");
		int payMode = JsonApi.intParam(req, "payMode");
		if (payMode == 9) {
			JsonObject error = noHxAccount(u);
			return error != null ? error : toBank(order(u, "recharge", "hx", amount), "RECHARGE");
		} else if (payMode != 5) {
			throw new JsonApi.BadRequest("参数错误: payMode");
		}
		String card = field(u, "bankCardNo");
		if (card.isEmpty()) {
			return JsonApi.error("500002", "请先绑定银行卡");
		} else if (!card.equals(AccountApi.optString(req, "bankId"))) {
			return JsonApi.error("500007", "银行卡信息不符");
		}
		JsonObject o = order(u, "recharge", "platform", amount);
		JsonObject pay = new JsonObject();
		pay.add("no_order", o.get("orderNo"));
		pay.addProperty("dt_order", o.get("orderNo").getAsString().substring(0, 14));
		pay.add("money_order", o.get("amount"));
		pay.add("user_id", u.get("id"));
		pay.addProperty("card_no", card);
		pay.add("acct_name", u.get("fullName"));
		pay.add("id_no", u.get("idNumber"));
		pay.addProperty("name_goods", "账户充值");
		JsonObject reply = JsonApi.ok();
		reply.addProperty("postData", pay.toString());
		return reply;
	}

	/** mbm_hx_outcome_req {tokenId, godId, amount, appid}: a depository withdrawal order (flFolwMessage). */
	JsonObject hxOutcome(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		BigDecimal amount = amount(req, "amount");
		JsonObject error = noHxAccount(u);
		if (error != null) {
			return error;
		} else if (amount.compareTo(money(u, "hxAvailablebal")) > 0) {
			return JsonApi.error("500003", "可用余额不足");
		}
		return toBank(order(u, "withdraw", "hx", amount), "WITHDRAW");
	}

	/** mbm_outcome_req {tokenId, godId, amount, withdrawPsw}: a platform withdrawal to the bound card. */
	JsonObject outcome(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		BigDecimal amount = amount(req, "amount");
		String card = field(u, "bankCardNo");
		if (card.isEmpty()) {
			return JsonApi.error("500002", "请先绑定银行卡");
		} else if (field(u, "withdrawPsw").isEmpty()) {
			return JsonApi.error("500004", "请先设置提现密码");
		} else if (!field(u, "withdrawPsw").equals(AccountApi.optString(req, "withdrawPsw"))) {
			return JsonApi.error("500005", "提现密码错误");
		} else if (amount.compareTo(money(u, "platformAvailablebal")) > 0) {
			return JsonApi.error("500003", "可用余额不足");
		}
		move(u, "platform", amount.negate(), "提现", "提现到尾号" + card.substring(card.length() - 4) + "的银行卡");
		return JsonApi.ok();
	}

	/** god.logout {godId, tokenId}: the token is no longer logged in. */
	JsonObject logout(JsonObject req) {
		if (state.user(req) == null) {
			return JsonApi.tokenError();
		}
		state.tokens.remove(req.get("tokenId").getAsString());
		return JsonApi.ok();
	}

	/** god.hxOpenAccount {tokenId, idtype, appid, idno, acname}: an account-opening order (flFolwMessage). */
	JsonObject hxOpenAccount(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		String name = JsonApi.stringParam(req, "acname");
		String idno = JsonApi.stringParam(req, "idno");
		if ("S".equals(field(u, "hxOpenAccountState"))) {
			return JsonApi.error("500006", "您已开通银行存管账户");
		} else if (idno.length() != 15 && idno.length() != 18) {
			return JsonApi.error("400001", "身份证号码格式不正确");
		}
		JsonObject o = order(u, "open", "hx", BigDecimal.ZERO);
		o.addProperty("acname", name);
		o.addProperty("idno", idno);
		return toBank(o, "OPEN_ACCOUNT");
	}

	// ---- GET API (6060) ----

	/** The logged-in user of the call's session, or null. */
	JsonObject sessionUser(GetApi.Call c) {
		return state.sessionUser(c.session);
	}

	/** okisbankapp/account: cardnum (1 with a bound card) and data {safeLevel, phone, realName, withdrawPsw, email,
	 * phoneStr}; rc 0 without a logged-in session. */
	JsonObject account(GetApi.Call c) {
		JsonObject u = sessionUser(c);
		if (u == null) {
			return AccountApi.rc(0, "您还没登录");
		}
		String phone = field(u, "phone");
		boolean[] done = { true, "1".equals(field(u, "isIDNumber")), !field(u, "withdrawPsw").isEmpty(),
				!field(u, "email").isEmpty() };
		int level = 0;
		for (boolean d : done) {
			level += d ? 25 : 0;
		}
		JsonObject data = new JsonObject();
		data.addProperty("safeLevel", level);
		data.addProperty("phone", done[0]);
		data.addProperty("realName", done[1]);
		data.addProperty("withdrawPsw", done[2]);
		data.addProperty("email", done[3]);
		data.addProperty("phoneStr", phone.substring(0, 3) + "****" + phone.substring(7));
		JsonObject reply = GetApi.ok();
		reply.addProperty("cardnum", field(u, "bankCardNo").isEmpty() ? 0 : 1);
		reply.add("data", data);
		return reply;
	}

	/** okisbankapp/withdrawalpassword do=1 (set the first) or 2 (change) &oldpassword=&newpassword= (6-16). */
	JsonObject withdrawalPassword(GetApi.Call c) {
		JsonObject u = sessionUser(c);
		if (u == null) {
			return AccountApi.rc(0, "您还没登录");
		}
		String action = c.params.get("do");
		String old = c.params.containsKey("oldpassword") ? c.params.get("oldpassword") : "";
		String pw = c.params.containsKey("newpassword") ? c.params.get("newpassword") : "";
		String current = field(u, "withdrawPsw");
		if (!"1".equals(action) && !"2".equals(action)) {
			return GetApi.error("参数错误: do");
		} else if ("1".equals(action) && !current.isEmpty()) {
			return AccountApi.rc(2, "您已设置过提现密码");
		} else if ("2".equals(action) && (current.isEmpty() || !current.equals(old))) {
			return AccountApi.rc(3, "原提现密码错误");
		} else if (pw.length() < 6 || pw.length() > 16) {
			return AccountApi.rc(4, "请输入6-16位提现密码");
		}
		u.addProperty("withdrawPsw", pw);
		return GetApi.ok();
	}

	// ---- the bank depository's pages (5050) ----

	/** The form fields of a POST body, urlencoded or multipart; a file part's value is its bytes as ISO-8859-1 text. */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		byte[] body = StubServer.readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data")) {
			return StubServer.query(new String(body, StandardCharsets.UTF_8).trim());
		}
		Map<String, String> m = new HashMap<String, String>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) {
				continue;
			}
			String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			boolean file = part.substring(0, head).contains("filename=");
			m.put(part.substring(name + 6, part.indexOf('"', name + 6)),
					file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static void html(HttpExchange ex, String title, String body) throws IOException {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
				+ "content=\"width=device-width\"><title>" + title + "</title></head><body><h2>" + title + "</h2>" + body
				+ "</body></html>";
		StubServer.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** POST /hxbank/gateway RequestData={orderNo, amount}&transCode=: the pending order's form. */
	void gateway(HttpExchange ex) throws IOException {
		Map<String, String> f = form(ex);
		JsonObject o;
		synchronized (state) {
			try {
				o = state.orders.get(JsonParser.parseString(f.get("RequestData")).getAsJsonObject().get("orderNo").getAsString());
			} catch (RuntimeException e) {
				o = null;
			}
			o = o == null || !"pending".equals(o.get("status").getAsString())
					|| !o.get("transCode").getAsString().equals(f.get("transCode")) ? null : o.deepCopy();
		}
		StubServer.log("POST /hxbank/gateway transCode=" + f.get("transCode") + " -> " + (o == null ? "no order" : o.get("orderNo")));
		if (o == null) {
			html(ex, "银行存管", "<p>订单不存在或已处理</p>");
			return;
		}
		String type = o.get("type").getAsString();
		String form = "<form method=\"post\" action=\"/hxbank/confirm\""
				+ ("open".equals(type) ? " enctype=\"multipart/form-data\"" : "") + ">"
				+ "<input type=\"hidden\" name=\"orderNo\" value=\"" + o.get("orderNo").getAsString() + "\">";
		if ("open".equals(type)) {
			html(ex, "银行存管开户", form + "<p>姓名 " + escape(o.get("acname").getAsString()) + "</p><p>身份证号 "
					+ escape(o.get("idno").getAsString()) + "</p><p>银行卡号 <input name=\"cardNo\"></p>"
					+ "<p>身份证照片 <input type=\"file\" name=\"idCardPhoto\" accept=\"image/*\"></p>"
					+ "<button type=\"submit\">提交开户</button></form>");
		} else {
			String what = "recharge".equals(type) ? "充值" : "提现";
			html(ex, "银行存管" + what, form + "<p>" + what + "金额 " + o.get("amount").getAsString() + " 元</p>"
					+ "<button type=\"submit\">确认" + what + "</button></form>");
		}
	}

	/** POST /hxbank/confirm orderNo= (opening: cardNo=, idCardPhoto= a JPEG or PNG): done, then to the return address. */
	void confirm(HttpExchange ex) throws IOException {
		Map<String, String> f = form(ex);
		String error = null;
		JsonObject o;
		synchronized (state) {
			o = f.get("orderNo") == null ? null : state.orders.get(f.get("orderNo"));
			if (o == null || !"pending".equals(o.get("status").getAsString())) {
				error = "订单不存在或已处理";
			} else {
				error = complete(o, f);
			}
		}
		StubServer.log("POST /hxbank/confirm orderNo=" + f.get("orderNo") + " -> " + (error == null ? "done" : error));
		if (error != null) {
			html(ex, "银行存管", "<p>" + escape(error) + "</p>");
			return;
		}
		String back = "http://" + StubServer.HOST + ":" + StubServer.JSON_PORT + RETURNS.get(o.get("type").getAsString())
				+ "?orderNo=" + o.get("orderNo").getAsString();
		ex.getResponseHeaders().set("Location", back);
		ex.sendResponseHeaders(302, -1);
	}

	/** Carries out the order (holding the state's lock): null when done, else the error the bank page shows. */
	String complete(JsonObject o, Map<String, String> f) {
		JsonObject u = state.users.get(o.get("phone").getAsString());
		BigDecimal amount = o.get("amount").getAsBigDecimal();
		String type = o.get("type").getAsString();
		if ("recharge".equals(type)) {
			move(u, "hx", amount, "充值", "银行存管账户充值");
		} else if ("withdraw".equals(type)) {
			if (amount.compareTo(money(u, "hxAvailablebal")) > 0) {
				return "可用余额不足";
			}
			move(u, "hx", amount.negate(), "提现", "银行存管账户提现");
		} else {
			String photo = f.containsKey("idCardPhoto") ? f.get("idCardPhoto") : "";
			boolean picture = photo.startsWith("\u00ff\u00d8") || photo.startsWith("\u0089PNG");
			if (!f.containsKey("cardNo") || !f.get("cardNo").matches("\\d{12,19}") || !picture) {
				return "请填写银行卡号并上传身份证照片";
			}
			u.addProperty("hxacno", String.format("91%014d", u.get("id").getAsInt()));
			u.addProperty("hxOpenAccountState", "S");
			u.addProperty("hxBankCardNo", f.get("cardNo"));
		}
		o.addProperty("status", "done");
		return null;
	}

	/** GET a return address: the platform's page after the bank (the app closes its WebView on it). */
	void returned(HttpExchange ex) throws IOException {
		html(ex, "办理完成", "<p>订单 " + escape(String.valueOf(StubServer.query(ex.getRequestURI().getRawQuery()).get("orderNo")))
				+ " 已处理</p>");
	}
}
