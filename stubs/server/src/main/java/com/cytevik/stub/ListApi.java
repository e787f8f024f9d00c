// Part of the stand-in server.
// Stand-in for the platform's servers (no registry serves them): the personal list services, each computed from the
// state. JSON API: mbm_updateredpacked_list_req (the red packets are seen), mbm_investRecordlist_req (investments in
// bids of the statuses asked), mbm_creditRecordlist_req (type 1 bids repaying, 2 repaid), mbm_contract_req (an
// investment's contract), mbm_moneydetail_req (the trade records: moneyDetails), god.getMyRecommendGodList (the
// friends who registered with the user's phone as recommend, and the rewards), mbm_getmyrecommend_req (the friends'
// investments in a period); GET API common/myjxjpackets (the add-rate coupons), okisbankapp/listmytiyanjuan (the
// experience vouchers) and listmytiyanbiao (what the user bought in experience bids), which know their user by the
// session cookie; on 5050 the contract page /contract?creditId=&inventId=&godId=.
// Rules: an investment bears interest from the day after it was made (its interestDate) at the bid's creditRateMin
// over the bid's term (dateType 1 days of a 360-day year, else months) and ends on the bid's repayDate; its contract
// is made once the bid is lent (creditStatus 5 repaying, 6 repaid) and its interestDate has come. An inviter earns a
// reward of 1% a year of each first-level friend's investment over its term, 0.5% for second-level friends.
// Seed: data.json "inviteUsers" (users who registered with another's phone as recommend; their investments are the
// bids' records under their phones).
package com.cytevik.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ListApi {
	final State state;

	private ListApi(State state) {
		this.state = state;
	}

	/** Seeds the invited users and adds the list services to the server's tables (after InvestApi). */
	static void register(StubServer server) {
		ListApi a = new ListApi(server.state);
		JsonObject seed = server.state.seed;
		for (JsonElement e : seed.getAsJsonArray("inviteUsers")) {
			a.seedUser(e.getAsJsonObject().deepCopy());
		}
		Map<String, JsonApi.Handler> json = server.jsonApi.services;
		json.put("mbm_updateredpacked_list_req", a::redPacketsSeen);
		json.put("mbm_investRecordlist_req", a::investRecords);
		json.put("mbm_creditRecordlist_req", a::creditRecords);
		json.put("mbm_contract_req", a::contract);
		json.put("mbm_moneydetail_req", a::moneyDetails);
		json.put("god.getMyRecommendGodList", a::friends);
		json.put("mbm_getmyrecommend_req", a::friendInvestments);
		server.routes.put("/contract", a::contractPage);
		Map<String, GetApi.GetHandler> get = server.getApi.services;
		get.put("/common/myjxjpackets", a::addRateNotes);
		get.put("/okisbankapp/listmytiyanjuan", a::myVouchers);
		get.put("/okisbankapp/listmytiyanbiao", a::myTiyanBids);
	}

	/** A seeded user with the model's defaults; its investments are the bids' records under its phone. */
	void seedUser(JsonObject u) {
		AccountApi.fill(u);
		for (String k : new String[] { "investments", "moneyDetails", "tiyanVouchers" }) {
			u.add(k, new JsonArray());
		}
		for (JsonObject bid : state.bids) {
			for (JsonElement e : bid.getAsJsonArray("records")) {
				JsonObject r = e.getAsJsonObject();
				if (r.get("phone").getAsString().equals(u.get("phone").getAsString())) {
					JsonObject inv = new JsonObject();
					inv.addProperty("id", u.get("id").getAsString() + "-" + (u.getAsJsonArray("investments").size() + 1));
					inv.add("bidId", bid.get("id"));
					inv.add("amount", r.get("amount"));
					inv.add("time", r.get("time"));
					inv.addProperty("redp_id", "");
					inv.addProperty("interest_id", "");
					u.getAsJsonArray("investments").add(inv);
				}
			}
		}
		state.users.put(u.get("phone").getAsString(), u);
	}

	// ---- rules ----

	static String field(JsonObject o, String k) {
		return MoneyApi.field(o, k);
	}

	static String today() {
		return AccountApi.now(0).substring(0, 10);
	}

	/** The date ("yyyy-MM-dd") days after the time's date. */
	static String dayAfter(String time, int days, int field) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(time.substring(0, 10)));
		} catch (ParseException e) {
			throw new IllegalStateException("bad time in the state: " + time, e);
		}
		c.add(field, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** What the amount earns at the yearly rate over the bid's term. */
	static double overTerm(JsonObject bid, double amount, double rate) {
		int term = bid.get("deadline").getAsInt();
		return InvestApi.round2(amount * rate * term / (bid.get("dateType").getAsInt() == 1 ? 360 : 12));
	}

	static String interestDate(JsonObject inv) {
		return dayAfter(inv.get("time").getAsString(), 1, Calendar.DAY_OF_MONTH);
	}

	/** The user's investments, newest first, with their bids (each [investment, bid, number from 1]). */
	List<JsonObject[]> investments(JsonObject u) {
		List<JsonObject[]> list = new ArrayList<JsonObject[]>();
		JsonArray all = MoneyApi.array(u, "investments");
		for (int i = 0; i < all.size(); i++) {
			JsonObject inv = all.get(i).getAsJsonObject();
			JsonObject n = new JsonObject();
			n.addProperty("n", i + 1);
			list.add(new JsonObject[] { inv, state.bid(inv.get("bidId").getAsString()), n });
		}
		Collections.reverse(list);
		return list;
	}

	/** The page of the list that pageIndex and pageSize (from 1) ask for. */
	static JsonArray page(List<JsonObject> all, int pageIndex, int pageSize) {
		if (pageIndex < 1 || pageSize < 1) {
			throw new JsonApi.BadRequest("参数错误: pageIndex/pageSize");
		}
		JsonArray list = new JsonArray();
		for (int i = (pageIndex - 1) * pageSize; i < all.size() && list.size() < pageSize; i++) {
			list.add(all.get(i));
		}
		return list;
	}

	static JsonArray page(List<JsonObject> all, JsonObject req) {
		return page(all, JsonApi.intParam(req, "pageIndex"), JsonApi.intParam(req, "pageSize"));
	}

	static JsonObject okList(JsonArray list) {
		JsonObject reply = JsonApi.ok();
		reply.add("object", list);
		return reply;
	}

	/** The users who registered with this phone as recommend. */
	List<JsonObject> invited(String phone) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject u : state.users.values()) {
			if (!phone.isEmpty() && phone.equals(field(u, "recommend"))) {
				list.add(u);
			}
		}
		return list;
	}

	/** The friends' investments, newest first, each {name, bidMoney, dateType, deadline, level, bidTime, money}. */
	List<JsonObject> investmentsOfFriends(JsonObject u) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject first : invited(field(u, "phone"))) {
			addInvestments(list, first, "第一级", 0.01);
			for (JsonObject second : invited(field(first, "phone"))) {
				addInvestments(list, second, "第二级", 0.005);
			}
		}
		Collections.sort(list, (a, b) -> b.get("bidTime").getAsString().compareTo(a.get("bidTime").getAsString()));
		return list;
	}

	void addInvestments(List<JsonObject> list, JsonObject friend, String level, double rate) {
		String name = field(friend, "fullName").isEmpty() ? field(friend, "phone") : field(friend, "fullName");
		for (JsonObject[] ib : investments(friend)) {
			JsonObject o = new JsonObject();
			o.addProperty("name", name);
			o.add("bidMoney", ib[0].get("amount"));
			o.add("dateType", ib[1].get("dateType"));
			o.add("deadline", ib[1].get("deadline"));
			o.addProperty("level", level);
			o.add("bidTime", ib[0].get("time"));
			o.addProperty("money", overTerm(ib[1], ib[0].get("amount").getAsDouble(), rate));
			list.add(o);
		}
	}

	/** The logged-in user of the GET call's session, or null. */
	JsonObject sessionUser(GetApi.Call c) {
		return state.sessionUser(c.session);
	}

	static int getParam(GetApi.Call c, String name) {
		try {
			return Integer.parseInt(c.params.get(name));
		} catch (RuntimeException e) {
			throw new JsonApi.BadRequest("参数错误: " + name);
		}
	}

	/** A GET reply: rc 0 without a logged-in session, else the page the call's page and pagesize ask for as list. */
	JsonObject getPage(GetApi.Call c, JsonObject u, List<JsonObject> all) {
		if (u == null) {
			return InvestApi.notLoggedIn();
		}
		JsonArray list;
		try {
			list = page(all, getParam(c, "page"), getParam(c, "pagesize"));
		} catch (JsonApi.BadRequest e) {
			return GetApi.error(e.getMessage());
		}
		JsonObject reply = GetApi.ok();
		reply.add("list", list);
		return reply;
	}

	// ---- JSON API ----

	/** mbm_updateredpacked_list_req {godId, tokenId}: every red packet of the user is seen (red_status 1). */
	JsonObject redPacketsSeen(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		for (JsonElement p : u.getAsJsonArray("redPackets")) {
			p.getAsJsonObject().addProperty("red_status", 1);
		}
		return JsonApi.ok();
	}

	/** mbm_investRecordlist_req {godId, tokenId, pageIndex, pageSize, creditStatusStr ("3,4")}: the investments in
	 * bids of those statuses, each {creditAmount, totalBidAmount (raised), bidAmount, rate, bidDate}. */
	JsonObject investRecords(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		List<String> statuses = Arrays.asList(JsonApi.stringParam(req, "creditStatusStr").split(","));
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject[] ib : investments(u)) {
			if (statuses.contains(ib[1].get("creditStatus").getAsString())) {
				JsonObject o = new JsonObject();
				o.add("creditAmount", ib[1].get("amount"));
				o.addProperty("totalBidAmount", ib[1].get("amount").getAsDouble() - ib[1].get("restBidAmount").getAsDouble());
				o.add("bidAmount", ib[0].get("amount"));
				o.add("rate", ib[1].get("creditRateMin"));
				o.add("bidDate", ib[0].get("time"));
				all.add(o);
			}
		}
		return okList(page(all, req));
	}

	/** mbm_creditRecordlist_req {godId, tokenId, pageIndex, pageSize, type (1 repaying, 2 repaid)}: each {id (the
	 * bid), inventId (the investment's number), receivableAmount, rate, deadlineDate, interestDate, and expInterest
	 * (type 1) or interest, breachAmount, overInterest (type 2)}. */
	JsonObject creditRecords(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		int type = JsonApi.intParam(req, "type");
		if (type != 1 && type != 2) {
			throw new JsonApi.BadRequest("参数错误: type");
		}
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject[] ib : investments(u)) {
			if (ib[1].get("creditStatus").getAsInt() == type + 4) {
				double interest = overTerm(ib[1], ib[0].get("amount").getAsDouble(), ib[1].get("creditRateMin").getAsDouble());
				JsonObject o = new JsonObject();
				o.add("id", ib[1].get("id"));
				o.add("inventId", ib[2].get("n"));
				o.add("receivableAmount", ib[0].get("amount"));
				o.add("rate", ib[1].get("creditRateMin"));
				o.add("deadlineDate", ib[1].get("repayDate"));
				o.addProperty("interestDate", interestDate(ib[0]));
				o.addProperty(type == 1 ? "expInterest" : "interest", interest);
				if (type == 2) {
					o.addProperty("breachAmount", 0);
					o.addProperty("overInterest", 0);
				}
				all.add(o);
			}
		}
		return okList(page(all, req));
	}

	/** mbm_contract_req {godId, tokenId, creditId, contractId (the investment's number), deadlineDate, type}:
	 * viewpdfUrl, the contract's page once it is made (see the rules), else "". */
	JsonObject contract(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		String creditId = JsonApi.stringParam(req, "creditId");
		int n = JsonApi.intParam(req, "contractId");
		JsonArray all = MoneyApi.array(u, "investments");
		JsonObject inv = n < 1 || n > all.size() ? null : all.get(n - 1).getAsJsonObject();
		if (inv == null || !inv.get("bidId").getAsString().equals(creditId)) {
			return JsonApi.error("600002", "合同不存在");
		}
		int status = state.bid(creditId).get("creditStatus").getAsInt();
		boolean made = (status == 5 || status == 6) && interestDate(inv).compareTo(today()) <= 0;
		JsonObject reply = JsonApi.ok();
		reply.addProperty("viewpdfUrl", !made ? "" : "http://" + StubServer.HOST + ":" + StubServer.JSON_PORT
				+ "/contract?creditId=" + creditId + "&inventId=" + n + "&godId=" + u.get("id").getAsString());
		return reply;
	}

	/** mbm_moneydetail_req {godId, tokenId, pageIndex, pageSize, feeType (0 all)}: payAmount and incomeAmount (the
	 * sums out and in), and the user's moneyDetails newest first, each {feeTypeDesc, updateTime, amount (unsigned),
	 * isComputing "1", isFreeze ("1" when it froze money), payGodId / incomeGodId (the user's id on its side, else "0"),
	 * remark}. */
	JsonObject moneyDetails(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		} else if (JsonApi.intParam(req, "feeType") != 0) {
			throw new JsonApi.BadRequest("参数错误: feeType");
		}
		String id = u.get("id").getAsString();
		double pay = 0, income = 0;
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : MoneyApi.array(u, "moneyDetails")) {
			JsonObject d = e.getAsJsonObject();
			double amount = d.get("amount").getAsDouble();
			pay += amount < 0 ? -amount : 0;
			income += amount > 0 ? amount : 0;
			JsonObject o = new JsonObject();
			o.add("feeTypeDesc", d.get("type"));
			o.add("updateTime", d.get("time"));
			o.addProperty("amount", Math.abs(amount));
			o.addProperty("isComputing", "1");
			o.addProperty("isFreeze", d.get("freeze").getAsDouble() != 0 ? "1" : "0");
			o.addProperty("payGodId", amount < 0 ? id : "0");
			o.addProperty("incomeGodId", amount > 0 ? id : "0");
			o.add("remark", d.get("remark"));
			all.add(0, o);
		}
		JsonObject reply = okList(page(all, req));
		reply.addProperty("payAmount", InvestApi.round2(pay));
		reply.addProperty("incomeAmount", InvestApi.round2(income));
		return reply;
	}

	/** god.getMyRecommendGodList {tokenId, leve (1 or 2), pageSize, pageIndex (0: the totals only)}: the counts of
	 * first- and second-level friends, the rewards totalRegAmount (all) and totalMonthAmount (this month's
	 * investments), and pageList, that page of the friends of that level {godName (masked phone), regDate, fullName}. */
	JsonObject friends(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		int leve = JsonApi.intParam(req, "leve");
		int pageIndex = JsonApi.intParam(req, "pageIndex");
		if (leve != 1 && leve != 2) {
			throw new JsonApi.BadRequest("参数错误: leve");
		}
		List<JsonObject> first = invited(field(u, "phone"));
		List<JsonObject> second = new ArrayList<JsonObject>();
		for (JsonObject f : first) {
			second.addAll(invited(field(f, "phone")));
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject f : leve == 1 ? first : second) {
			JsonObject o = new JsonObject();
			o.addProperty("godName", InvestApi.mask(field(f, "phone")));
			o.add("regDate", f.get("regTime"));
			o.add("fullName", f.get("fullName"));
			rows.add(o);
		}
		double all = 0, month = 0;
		for (JsonObject i : investmentsOfFriends(u)) {
			all += i.get("money").getAsDouble();
			month += i.get("bidTime").getAsString().startsWith(today().substring(0, 7)) ? i.get("money").getAsDouble() : 0;
		}
		JsonObject reply = JsonApi.ok();
		reply.addProperty("totalFirstLevGods", first.size());
		reply.addProperty("totalSecondLevGods", second.size());
		reply.addProperty("totalRegAmount", InvestApi.round2(all));
		reply.addProperty("totalMonthAmount", InvestApi.round2(month));
		reply.add("pageList", pageIndex == 0 ? new JsonArray() : page(rows, pageIndex, JsonApi.intParam(req, "pageSize")));
		return reply;
	}

	/** mbm_getmyrecommend_req {godId, tokenId, pageSize, pageIndex, starttime, endtime ("yyyy-MM-dd")}: that page of
	 * the friends' investments made in the period (see investmentsOfFriends). */
	JsonObject friendInvestments(JsonObject req) {
		JsonObject u = state.user(req);
		if (u == null) {
			return JsonApi.tokenError();
		}
		String start = JsonApi.stringParam(req, "starttime"), end = JsonApi.stringParam(req, "endtime");
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject i : investmentsOfFriends(u)) {
			String day = i.get("bidTime").getAsString().substring(0, 10);
			if (day.compareTo(start) >= 0 && day.compareTo(end) <= 0) {
				all.add(i);
			}
		}
		return okList(page(all, req));
	}

	// ---- GET API (6060) ----

	/** common/myjxjpackets num= (1 usable, 2 used, 3 expired): the session user's add-rate coupons as list {id, rate
	 * (a fraction), endtime (milliseconds), dors 2 (a least single investment), symoney, yort (TB day bids, AYHK month
	 * bids, "" any), yortQx (least term)}. */
	JsonObject addRateNotes(GetApi.Call c) {
		JsonObject u = sessionUser(c);
		String num = c.params.get("num");
		if (!"1".equals(num) && !"2".equals(num) && !"3".equals(num)) {
			return GetApi.error("参数错误: num");
		} else if (u == null) {
			return InvestApi.notLoggedIn();
		}
		JsonArray list = new JsonArray();
		JsonArray all = u.getAsJsonArray("addRates");
		for (int i = 0; i < all.size(); i++) {
			JsonObject p = all.get(i).getAsJsonObject();
			boolean used = p.get("credit_id").getAsInt() != 0;
			boolean expired = p.get("timestamp").getAsString().compareTo(AccountApi.now(0)) < 0;
			if (num.equals(used ? "2" : expired ? "3" : "1")) {
				int type = (int) InvestApi.limit(p, "xiantouType");
				JsonObject o = new JsonObject();
				o.addProperty("id", i + 1);
				o.addProperty("rate", p.get("decimal").getAsDouble() / 100);
				o.addProperty("endtime", MoneyApi.millis(p.get("timestamp").getAsString()));
				o.addProperty("dors", 2);
				o.addProperty("symoney", String.valueOf((int) InvestApi.limit(p, "xiantouMoney")));
				o.addProperty("yort", type == 1 ? "TB" : type == 2 ? "AYHK" : "");
				o.addProperty("yortQx", type == 1 || type == 2 ? (int) InvestApi.limit(p, "xiantouTypeQx") : 0);
				list.add(o);
			}
		}
		JsonObject reply = GetApi.ok();
		reply.add("list", list);
		return reply;
	}

	/** okisbankapp/listmytiyanjuan page=&pagesize=: the session user's experience vouchers as list {experienceNum,
	 * amount, experienceGoldStatus (YLY usable, YSY used, YGQ expired), endTime}; rc 0 without a session. */
	JsonObject myVouchers(GetApi.Call c) {
		JsonObject u = sessionUser(c);
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : u == null ? new JsonArray() : MoneyApi.array(u, "tiyanVouchers")) {
			JsonObject v = e.getAsJsonObject();
			JsonObject o = new JsonObject();
			o.add("experienceNum", v.get("experienceNum"));
			o.add("amount", v.get("amount"));
			o.addProperty("experienceGoldStatus", v.get("tybid").getAsInt() != 0 ? "YSY"
					: v.get("timestamp").getAsString().compareTo(AccountApi.now(0)) < 0 ? "YGQ" : "YLY");
			o.addProperty("endTime", v.get("timestamp").getAsString().substring(0, 10));
			all.add(o);
		}
		return getPage(c, u, all);
	}

	/** okisbankapp/listmytiyanbiao page=&pagesize=: what the session user bought in experience bids, newest first, as
	 * list {planId, addMoney, rate, nextDay (the payout day, lockqx days or months on), zhuangtai (YH paid, WH not)}. */
	JsonObject myTiyanBids(GetApi.Call c) {
		JsonObject u = sessionUser(c);
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject t : state.tiyanBids) {
			for (JsonElement e : t.getAsJsonArray("records")) {
				JsonObject r = e.getAsJsonObject();
				if (u != null && r.get("phone").getAsString().equals(field(u, "phone"))) {
					String next = dayAfter(r.get("time").getAsString(), t.get("lockqx").getAsInt(),
							"天".equals(field(t, "hkzq")) ? Calendar.DAY_OF_MONTH : Calendar.MONTH);
					JsonObject o = new JsonObject();
					o.add("planId", t.get("id"));
					o.add("addMoney", r.get("amount"));
					o.add("rate", t.get("yqsy"));
					o.addProperty("nextDay", next);
					o.addProperty("zhuangtai", next.compareTo(today()) <= 0 ? "YH" : "WH");
					o.add("time", r.get("time"));
					all.add(o);
				}
			}
		}
		Collections.sort(all, (a, b) -> b.get("time").getAsString().compareTo(a.get("time").getAsString()));
		return getPage(c, u, all);
	}

	// ---- the contract page (5050) ----

	/** GET /contract?creditId=&inventId=&godId=: the investment's loan contract. */
	void contractPage(HttpExchange ex) throws IOException {
		Map<String, String> q = StubServer.query(ex.getRequestURI().getRawQuery());
		String body = null;
		synchronized (state) {
			for (JsonObject u : state.users.values()) {
				if (field(u, "id").equals(q.get("godId"))) {
					JsonArray all = MoneyApi.array(u, "investments");
					int n = q.get("inventId") == null || !q.get("inventId").matches("\\d+") ? 0 : Integer.parseInt(q.get("inventId"));
					JsonObject inv = n < 1 || n > all.size() ? null : all.get(n - 1).getAsJsonObject();
					JsonObject bid = inv == null ? null : state.bid(inv.get("bidId").getAsString());
					body = bid == null || !bid.get("id").getAsString().equals(q.get("creditId")) ? null
							: "<p>出借人 " + MoneyApi.escape(field(u, "fullName")) + "（" + InvestApi.mask(field(u, "phone"))
							+ "）</p><p>借款标的 " + MoneyApi.escape(field(bid, "name")) + "</p><p>出借金额 "
							+ inv.get("amount").getAsString() + " 元，年化利率 " + bid.get("creditRateMin").getAsString()
							+ "，起息日 " + interestDate(inv) + "，到期日 " + field(bid, "repayDate") + "</p>";
				}
			}
		}
		StubServer.log("GET /contract " + q + " -> " + (body == null ? "none" : "the contract"));
		if (body == null) {
			StubServer.send(ex, 404, "text/plain; charset=utf-8", "no such contract".getBytes("UTF-8"));
		} else {
			MoneyApi.html(ex, "借款合同", body);
		}
	}
}
