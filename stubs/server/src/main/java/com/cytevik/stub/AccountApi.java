// Part of the stand-in server.
// Stand-in for the platform's servers (no registry serves them): the account services. JSON API: god.login,
// activeCode.phone, god.regCustomer, god.findPassword, god.setRealNameAndBindCard, mbm_mbminfo_req,
// activity_actnewregister_req (the new-user red packet), mbm_myredpacked_list_req and cms_article_req; on 5050 the
// captcha routes /common/getVerifyToken and /common/getVerifyCode; on the GET API okisbankapp/getsmsfsfsfsfsfsei,
// yzyzm, regpasss, logins and logout, which know their user by the session cookie. The user model is described at
// State.users. SMS codes are random and printed on the console (the SMS gateway's stand-in).
package com.cytevik.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public final class AccountApi {
	/** The money fields mbm_mbminfo_req reports, each held by the user under the same name (0 for a new user). */
	public static final String[] MONEY = { "amount", "platformAvailablebal", "platformAssets", "platformFrozbl",
			"platformPrincipal", "platformInterest", "accumulativeReward", "hxAssets", "hxAvailablebal", "hxFrozbl",
			"hxPrincipal", "hxInterest", "isRecharge", "isWithdrawals" };
	/** The user fields a login or registration hands the app as "god". */
	static final String[] GOD = { "id", "phone", "picture", "aliases", "fullName", "idNumber", "bankCardNo",
			"isIDNumber" };
	/** Seven-segment digits: the segments (a top, b, c right, d bottom, e, f left, g middle) each digit lights. */
	static final String[] SEGMENTS = { "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg",
			"abcdfg" };
	static final SecureRandom RANDOM = new SecureRandom();
	final State state;

	private AccountApi(State state) {
		this.state = state;
	}

	/** Adds the account services to the server's tables and gives the seeded users their defaults. */
	static void register(StubServer server) {
		AccountApi a = new AccountApi(server.state);
		for (JsonObject user : server.state.users.values()) {
			fill(user);
		}
		Map<String, JsonApi.Handler> json = server.jsonApi.services;
		json.put("god.login", a::login);
		json.put("activeCode.phone", a::activeCode);
		json.put("god.regCustomer", a::regCustomer);
		json.put("god.findPassword", a::findPassword);
		json.put("god.setRealNameAndBindCard", a::realName);
		json.put("mbm_mbminfo_req", a::mbmInfo);
		json.put("activity_actnewregister_req", a::newRegister);
		json.put("mbm_myredpacked_list_req", a::redPackets);
		json.put("cms_article_req", a::article);
		server.routes.put("/common/getVerifyToken", a::verifyToken);
		server.routes.put("/common/getVerifyCode", a::verifyCode);
		Map<String, GetApi.GetHandler> get = server.getApi.services;
		get.put("/okisbankapp/getsmsfsfsfsfsfsei", a::getSms);
		get.put("/okisbankapp/yzyzm", a::checkSms);
		get.put("/okisbankapp/regpasss", a::regPass);
		get.put("/okisbankapp/logins", a::logins);
		get.put("/okisbankapp/logout", a::logout);
	}

	/** Gives a user every field of the model it lacks, with its default. */
	static void fill(JsonObject u) {
		for (String k : new String[] { "recommend", "aliases", "picture", "fullName", "idNumber", "bankName",
				"bankCardNo", "regionId", "subbranch", "hxacno", "hxOpenAccountState" }) {
			defaults(u, k, "");
		}
		defaults(u, "regTime", now(0));
		defaults(u, "isIDNumber", "0");
		for (String k : MONEY) {
			if (!u.has(k)) {
				u.addProperty(k, 0);
			}
		}
		for (String k : new String[] { "redPackets", "addRates" }) {
			if (!u.has(k)) {
				u.add(k, new JsonArray());
			}
		}
		if (!u.has("newUserRedPack")) {
			u.addProperty("newUserRedPack", false);
		}
	}

	private static void defaults(JsonObject u, String k, String value) {
		if (!u.has(k)) {
			u.addProperty(k, value);
		}
	}

	/** Now plus the given days, as "yyyy-MM-dd HH:mm:ss". */
	static String now(int days) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	static String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(RANDOM.nextInt(10));
		}
		return b.toString();
	}

	static String optString(JsonObject req, String name) {
		JsonElement e = req.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** Sends an SMS code: the console stands in for the SMS gateway. */
	static void sms(String phone, String code) {
		StubServer.log("SMS to " + phone + ": 验证码 " + code);
	}

	/** A new user with the model's defaults, stored under its phone. */
	JsonObject newUser(String phone, String loginKey, String recommend) {
		int id = 1000;
		for (JsonObject u : state.users.values()) {
			id = Math.max(id, u.get("id").getAsInt());
		}
		JsonObject u = new JsonObject();
		u.addProperty("id", id + 1);
		u.addProperty("phone", phone);
		u.addProperty("loginKey", loginKey);
		u.addProperty("recommend", recommend);
		fill(u);
		state.users.put(phone, u);
		return u;
	}

	/** The reply of a login: a new tokenId for the user and the user's fields as "god". */
	JsonObject loggedIn(JsonObject u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		state.tokens.put(token, u.get("phone").getAsString());
		JsonObject god = new JsonObject();
		for (String k : GOD) {
			god.add(k, u.get(k));
		}
		JsonObject reply = JsonApi.ok();
		reply.addProperty("tokenId", token);
		reply.add("god", god);
		return reply;
	}

	/** null when the phone's last SMS code is this one, else the error reply. */
	JsonObject smsError(String phone, String code) {
		return code.equals(state.smsCodes.get(phone)) ? null : JsonApi.error("300004", "短信验证码错误");
	}

	// ---- JSON API ----

	/** god.login {phone, loginKey}: tokenId and god; 203003 is a wrong password. */
	JsonObject login(JsonObject req) {
		JsonObject u = state.users.get(JsonApi.stringParam(req, "phone"));
		if (u == null) {
			return JsonApi.error("203001", "该手机号未注册");
		}
		if (!u.get("loginKey").getAsString().equals(JsonApi.stringParam(req, "loginKey"))) {
			return JsonApi.error("203003", "登录密码错误");
		}
		return loggedIn(u);
	}

	/** activeCode.phone {token, verifyCode, phone, logicType 1 register / 2 find password}: checks the captcha, sends a code. */
	JsonObject activeCode(JsonObject req) {
		String shown = state.captchas.get(JsonApi.stringParam(req, "token"));
		String phone = JsonApi.stringParam(req, "phone");
		int logicType = JsonApi.intParam(req, "logicType");
		if (shown == null || !shown.equalsIgnoreCase(JsonApi.stringParam(req, "verifyCode"))) {
			return JsonApi.error("300001", "图形验证码错误");
		}
		if (logicType == 1 && state.users.containsKey(phone)) {
			return JsonApi.error("300002", "该手机号已注册");
		} else if (logicType == 2 && !state.users.containsKey(phone)) {
			return JsonApi.error("300003", "该手机号未注册");
		} else if (logicType != 1 && logicType != 2) {
			throw new JsonApi.BadRequest("参数错误: logicType");
		}
		String code = digits(6);
		state.smsCodes.put(phone, code);
		sms(phone, code);
		return JsonApi.ok();
	}

	/** god.regCustomer {phone, loginKey, code, recommend, godType, marketName}: creates the user and logs it in. */
	JsonObject regCustomer(JsonObject req) {
		String phone = JsonApi.stringParam(req, "phone");
		String loginKey = JsonApi.stringParam(req, "loginKey");
		if (state.users.containsKey(phone)) {
			return JsonApi.error("300002", "该手机号已注册");
		}
		JsonObject error = smsError(phone, JsonApi.stringParam(req, "code"));
		if (error != null) {
			return error;
		}
		state.smsCodes.remove(phone);
		return loggedIn(newUser(phone, loginKey, optString(req, "recommend")));
	}

	/** god.findPassword {phone, code, loginKey}: the new login password. */
	JsonObject findPassword(JsonObject req) {
		String phone = JsonApi.stringParam(req, "phone");
		String loginKey = JsonApi.stringParam(req, "loginKey");
		JsonObject u = state.users.get(phone);
		if (u == null) {
			return JsonApi.error("300003", "该手机号未注册");
		}
		JsonObject error = smsError(phone, JsonApi.stringParam(req, "code"));
		if (error != null) {
			return error;
		}
		state.smsCodes.remove(phone);
		u.addProperty("loginKey", loginKey);
		return JsonApi.ok();
	}

	/** god.setRealNameAndBindCard {tokenId, fullName, idNumber, name (bank), number, regionId, subbranch, ...}. */
	JsonObject realName(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		String idNumber = JsonApi.stringParam(req, "idNumber");
		if (idNumber.length() != 15 && idNumber.length() != 18) {
			return JsonApi.error("400001", "身份证号码格式不正确");
		}
		u.addProperty("fullName", JsonApi.stringParam(req, "fullName"));
		u.addProperty("idNumber", idNumber);
		u.addProperty("bankName", JsonApi.stringParam(req, "name"));
		u.addProperty("bankCardNo", JsonApi.stringParam(req, "number"));
		u.addProperty("regionId", JsonApi.stringParam(req, "regionId"));
		u.addProperty("subbranch", JsonApi.stringParam(req, "subbranch"));
		u.addProperty("isIDNumber", "1");
		JsonObject reply = JsonApi.ok();
		reply.add("phone", u.get("phone"));
		reply.add("godId", u.get("id"));
		for (String k : new String[] { "aliases", "fullName", "idNumber", "bankCardNo" }) {
			reply.add(k, u.get(k));
		}
		return reply;
	}

	/** mbm_mbminfo_req {tokenId, godId}: the depository account as godOther {hxacno, hxOpenAccountState}, and the money. */
	JsonObject mbmInfo(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		JsonObject other = new JsonObject();
		other.add("hxacno", u.get("hxacno"));
		other.add("hxOpenAccountState", u.get("hxOpenAccountState"));
		JsonObject reply = JsonApi.ok();
		reply.add("godOther", other);
		for (String k : MONEY) {
			reply.add(k, u.get(k));
		}
		return reply;
	}

	/** activity_actnewregister_req {tokenId, godId, type 1 check / 2 collect}: 400005 once collected. */
	JsonObject newRegister(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		int type = JsonApi.intParam(req, "type");
		if (type != 1 && type != 2) {
			throw new JsonApi.BadRequest("参数错误: type");
		}
		if (u.get("newUserRedPack").getAsBoolean()) {
			return JsonApi.error("400005", "您已领取过新手红包");
		}
		if (type == 2) {
			JsonArray packets = u.getAsJsonArray("redPackets");
			JsonObject p = new JsonObject();
			p.addProperty("redp_id", u.get("id").getAsString() + "-" + (packets.size() + 1));
			p.add("redpack_name", state.newUserRedPack.get("redpack_name"));
			p.add("redp_ms", state.newUserRedPack.get("redp_ms"));
			p.add("decimal", state.newUserRedPack.get("decimal"));
			p.addProperty("timestamp", now(state.newUserRedPack.get("days").getAsInt()));
			p.add("xiantouMoney", state.newUserRedPack.get("xiantouMoney"));
			p.addProperty("credit_id", 0);
			p.addProperty("red_status", 0);
			packets.add(p);
			u.addProperty("newUserRedPack", true);
		}
		return JsonApi.ok();
	}

	/** mbm_myredpacked_list_req {tokenId, pageIndex, pageSize, types}: that page of the red packets (types 1: the
	 * add-rate coupons), each with curr_time, the server's now, and its limits xiantouMoney, xiantouType, xiantouTypeQx. */
	JsonObject redPackets(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		int pageIndex = JsonApi.intParam(req, "pageIndex");
		int pageSize = JsonApi.intParam(req, "pageSize");
		if (pageIndex < 1 || pageSize < 1) {
			throw new JsonApi.BadRequest("参数错误: pageIndex/pageSize");
		}
		boolean addRates = req.has("types") && JsonApi.intParam(req, "types") == 1;
		JsonArray all = u.getAsJsonArray(addRates ? "addRates" : "redPackets");
		JsonArray list = new JsonArray();
		for (int i = (pageIndex - 1) * pageSize; i < all.size() && list.size() < pageSize; i++) {
			JsonObject p = all.get(i).getAsJsonObject().deepCopy();
			p.addProperty("curr_time", now(0));
			for (String k : new String[] { "xiantouMoney", "xiantouType", "xiantouTypeQx" }) {
				if (!p.has(k) || p.get(k).isJsonNull()) {
					p.addProperty(k, 0); // a limit the packet lacks: none (see State.users)
				}
			}
			list.add(p);
		}
		JsonObject reply = JsonApi.ok();
		reply.add("object", list);
		return reply;
	}

	/** cms_article_req {articleId}: the article's contents, title and time. */
	JsonObject article(JsonObject req) {
		String id = JsonApi.stringParam(req, "articleId");
		for (JsonObject a : state.articles) {
			if (a.get("id").getAsString().equals(id)) {
				JsonObject reply = JsonApi.ok();
				reply.add("contents", a.get("content"));
				reply.add("title", a.get("title"));
				reply.add("time", a.get("time"));
				return reply;
			}
		}
		return JsonApi.error("999997", "文章不存在");
	}

	// ---- captcha (5050) ----

	/** POST /common/getVerifyToken: the whole reply body is a new captcha token. */
	void verifyToken(HttpExchange ex) throws IOException {
		String token = UUID.randomUUID().toString().replace("-", "");
		synchronized (state) {
			state.captchas.put(token, "");
		}
		StubServer.log(ex.getRequestMethod() + " /common/getVerifyToken -> " + token);
		StubServer.send(ex, 200, "text/plain; charset=utf-8", token.getBytes("UTF-8"));
	}

	/** GET /common/getVerifyCode?logicType=&token=: a PNG of a new 4-digit code, kept for that token. */
	void verifyCode(HttpExchange ex) throws IOException {
		String token = StubServer.query(ex.getRequestURI().getRawQuery()).get("token");
		String code = digits(4);
		synchronized (state) {
			if (token == null || !state.captchas.containsKey(token)) {
				StubServer.log("GET /common/getVerifyCode token=" + token + " -> unknown token");
				StubServer.send(ex, 404, "text/plain; charset=utf-8", "unknown token".getBytes("UTF-8"));
				return;
			}
			state.captchas.put(token, code);
		}
		StubServer.log("GET /common/getVerifyCode token=" + token + " -> picture of " + code);
		StubServer.send(ex, 200, "image/png", picture(code));
	}

	/** The code drawn as seven-segment digits, dark on light. */
	static byte[] picture(String code) throws IOException {
		final int w = 16, h = 28, t = 3, gap = 8, margin = 10;
		int width = 2 * margin + code.length() * w + (code.length() - 1) * gap, height = h + 2 * margin;
		int[] pixels = new int[width * height];
		java.util.Arrays.fill(pixels, 0xEEEEEE);
		for (int i = 0; i < code.length(); i++) {
			int x0 = margin + i * (w + gap);
			for (char s : SEGMENTS[code.charAt(i) - '0'].toCharArray()) {
				int[] r = s == 'a' ? new int[] { 0, 0, w, t } : s == 'b' ? new int[] { w - t, 0, t, h / 2 }
						: s == 'c' ? new int[] { w - t, h / 2, t, h / 2 } : s == 'd' ? new int[] { 0, h - t, w, t }
						: s == 'e' ? new int[] { 0, h / 2, t, h / 2 } : s == 'f' ? new int[] { 0, 0, t, h / 2 }
						: new int[] { 0, h / 2 - 1, w, t };
				for (int y = r[1]; y < r[1] + r[3]; y++) {
					for (int x = r[0]; x < r[0] + r[2]; x++) {
						pixels[(margin + y) * width + x0 + x] = 0x224488;
					}
				}
			}
		}
		return StubServer.png(width, height, pixels);
	}

	// ---- GET API (6060): "" and rc are the code, rm the message ----

	static JsonObject rc(int rc, String message) {
		JsonObject o = GetApi.error(message);
		o.addProperty("", rc);
		o.addProperty("rc", rc);
		return o;
	}

	/** The reply when the request carries no session the server gave out: 19, which ActUserRegist_Setpwd renews. */
	JsonObject noSession(GetApi.Call c) {
		return c.session != null && state.sessions.containsKey(c.session) ? null : rc(19, "会话已过期，请重试");
	}

	/** okisbankapp/getsmsfsfsfsfsfsei phonetel=&invitecode=: a 4-digit code for the session's registration. */
	JsonObject getSms(GetApi.Call c) {
		JsonObject error = noSession(c);
		String phone = c.params.get("phonetel");
		if (error != null) {
			return error;
		} else if (phone == null || phone.isEmpty()) {
			return GetApi.error("请输入手机号码");
		} else if (state.users.containsKey(phone)) {
			return rc(2, "该手机号已注册");
		}
		JsonObject reg = new JsonObject();
		reg.addProperty("phone", phone);
		reg.addProperty("invitecode", c.params.containsKey("invitecode") ? c.params.get("invitecode") : "");
		reg.addProperty("code", digits(4));
		reg.addProperty("verified", false);
		state.registrations.put(c.session, reg);
		sms(phone, reg.get("code").getAsString());
		return GetApi.ok();
	}

	/** okisbankapp/yzyzm smscode=: checks the code the session's registration was sent. */
	JsonObject checkSms(GetApi.Call c) {
		JsonObject error = noSession(c);
		JsonObject reg = state.registrations.get(c.session);
		if (error != null) {
			return error;
		} else if (reg == null || !reg.get("code").getAsString().equals(c.params.get("smscode"))) {
			return rc(3, "短信验证码错误");
		}
		reg.addProperty("verified", true);
		return GetApi.ok();
	}

	/** okisbankapp/regpasss pass1=&pass2=: creates the verified registration's user; the session is logged in. */
	JsonObject regPass(GetApi.Call c) {
		JsonObject error = noSession(c);
		JsonObject reg = state.registrations.get(c.session);
		String pass1 = c.params.get("pass1");
		if (error != null) {
			return error;
		} else if (reg == null || !reg.get("verified").getAsBoolean()) {
			return rc(3, "请先验证短信验证码");
		} else if (pass1 == null || pass1.isEmpty() || !pass1.equals(c.params.get("pass2"))) {
			return rc(4, "两次密码不一致");
		}
		String phone = reg.get("phone").getAsString();
		if (state.users.containsKey(phone)) {
			return rc(2, "该手机号已注册");
		}
		newUser(phone, pass1, reg.get("invitecode").getAsString());
		state.registrations.remove(c.session);
		state.sessions.put(c.session, phone);
		JsonObject reply = GetApi.ok();
		reply.addProperty("rp", phone);
		return reply;
	}

	/** okisbankapp/logins userid=&userpw=: logs the session in. The code reads the session id under "", the key it
	 * also reads the code under, so that key can only hold 1 (see ServerClient.login); sessionid holds the real one. */
	JsonObject logins(GetApi.Call c) {
		JsonObject error = noSession(c);
		JsonObject u = state.users.get(c.params.get("userid"));
		if (error != null) {
			return error;
		} else if (u == null || !u.get("loginKey").getAsString().equals(c.params.get("userpw"))) {
			return rc(2, "用户名或密码错误");
		}
		state.sessions.put(c.session, u.get("phone").getAsString());
		JsonObject reply = GetApi.ok();
		reply.addProperty("sessionid", c.session);
		return reply;
	}

	/** okisbankapp/logout: the session is no longer logged in. */
	JsonObject logout(GetApi.Call c) {
		JsonObject error = noSession(c);
		if (error != null) {
			return error;
		}
		state.sessions.put(c.session, "");
		return GetApi.ok();
	}
}
