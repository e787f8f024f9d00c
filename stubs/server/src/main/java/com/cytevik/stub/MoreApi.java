// Part of the stand-in server.
// Stand-in for the platform's servers (no registry serves them): the "more" tab's services. JSON API:
// mbm_system_amount_req (platform totals), cms_articletitle_req (a page of article titles of one type),
// GET API: exampleapp/feedback (stored in state.feedback).
// Seeds the notices (data.json "notices", articleType 20) into state.articles.
package com.cytevik.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


public class MoreApi {
	final State state;

	private MoreApi(State state) {
		this.state = state;
	}

	/** Seeds the notices and registers the services into both tables. */
	static void register(State state, JsonApi json, GetApi get) {
		MoreApi m = new MoreApi(state);
		JsonObject seed = state.seed;
		for (JsonElement e : seed.getAsJsonArray("notices")) {
			state.articles.add(e.getAsJsonObject());
		}
		json.services.put("mbm_system_amount_req", m::systemAmount);
		json.services.put("cms_articletitle_req", m::articleTitles);
		get.services.put("/exampleapp/feedback", m::feedback);
	}

	/**
	 * mbm_system_amount_req (empty body): totalBidUsers the registered users, totalLoanAmount what the bids have
	 * raised (amount - restBidAmount), totalInterst the interest that sum bears over each bid's term (dateType 1
	 * days of a 360-day year, else months).
	 */
	JsonObject systemAmount(JsonObject req) {
		double lent = 0, interest = 0;
		for (JsonObject b : state.bids) {
			double raised = b.get("amount").getAsDouble() - b.get("restBidAmount").getAsDouble();
			int term = b.get("deadline").getAsInt();
			lent += raised;
			interest += raised * b.get("creditRateMin").getAsDouble() * term / (b.get("dateType").getAsInt() == 1 ? 360 : 12);
		}
		JsonObject reply = JsonApi.ok();
		reply.addProperty("totalBidUsers", state.users.size());
		reply.addProperty("totalLoanAmount", Math.round(lent * 100) / 100.0);
		reply.addProperty("totalInterst", Math.round(interest * 100) / 100.0);
		return reply;
	}

	/** cms_articletitle_req {articleType, pageIndex, pageSize}: that page of the titles of that type. */
	JsonObject articleTitles(JsonObject req) {
		int type = JsonApi.intParam(req, "articleType");
		int pageIndex = JsonApi.intParam(req, "pageIndex");
		int pageSize = JsonApi.intParam(req, "pageSize");
		if (pageIndex < 1 || pageSize < 1) {
			throw new JsonApi.BadRequest("参数错误: pageIndex/pageSize");
		}
		int skip = (pageIndex - 1) * pageSize;
		JsonArray list = new JsonArray();
		for (JsonObject a : state.articles) {
			if (a.has("articleType") && a.get("articleType").getAsInt() == type && skip-- <= 0 && list.size() < pageSize) {
				JsonObject o = new JsonObject();
				o.add("id", a.get("id"));
				o.add("title", a.get("title"));
				o.add("isHot", a.get("isHot"));
				o.add("isShow", a.get("isShow"));
				o.add("createTime", a.get("time"));
				list.add(o);
			}
		}
		JsonObject reply = JsonApi.ok();
		reply.add("object", list);
		return reply;
	}

	/** exampleapp/feedback content=..: stored with the phone of the session's user; rc 0 without a logged-in session. */
	JsonObject feedback(GetApi.Call c) {
		String phone = c.session == null ? null : state.sessions.get(c.session);
		if (phone == null || phone.isEmpty() || !state.users.containsKey(phone)) {
			JsonObject o = GetApi.error("登录已失效");
			o.addProperty("", 0);
			o.addProperty("rc", 0);
			return o;
		}
		String content = c.params.get("content");
		if (content == null || content.trim().isEmpty()) {
			return GetApi.error("参数错误: content");
		}
		JsonObject f = new JsonObject();
		f.addProperty("phone", phone);
		f.addProperty("content", content);
		f.addProperty("time", System.currentTimeMillis());
		state.feedback.add(f);
		return GetApi.ok();
	}
}
