// Part of the stand-in server.
// Stand-in for the platform's servers (no registry serves them): the JSON API on port 5050 (POST /api, //api,
// /uc/api, /act/api ?service_name=NAME with a JSON body). Each service is an entry in the services table.
package com.cytevik.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class JsonApi {
	public static final String OK = "000000";

	/** One service: the request body in, the reply out. Runs holding the state's lock; the reply is copied. */
	public interface Handler {
		JsonObject handle(JsonObject req);
	}

	/** A request without a field the service needs: answered with an error reply. */
	public static class BadRequest extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public BadRequest(String message) {
			super(message);
		}
	}

	public final Map<String, Handler> services = new HashMap<String, Handler>();
	final State state;

	JsonApi(State state) {
		this.state = state;
		services.put("cms_ad_req", this::ads);
		services.put("mbm_creditindex_req", this::creditIndex);
		services.put("app_update_history_req", this::updateHistory);
	}

	/** Runs the service named; an unknown one or a bad request is an error reply. */
	public JsonObject call(String service, JsonObject req) {
		Handler h = service == null ? null : services.get(service);
		if (h == null) {
			return error("999999", "未知服务: " + service);
		}
		synchronized (state) {
			try {
				return h.handle(req).deepCopy();
			} catch (BadRequest e) {
				return error("999998", e.getMessage());
			}
		}
	}

	public static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("result", OK);
		o.addProperty("resultdesc", "成功");
		return o;
	}

	public static JsonObject error(String result, String desc) {
		JsonObject o = new JsonObject();
		o.addProperty("result", result);
		o.addProperty("resultdesc", desc);
		return o;
	}

	/** The reply to a call whose tokenId is unknown (see State.user). */
	public static JsonObject tokenError() {
		return error("100001", "登录已失效，请重新登录");
	}

	static int intParam(JsonObject req, String name) {
		JsonElement e = req.get(name);
		try {
			return e.getAsInt();
		} catch (RuntimeException ex) {
			throw new BadRequest("参数错误: " + name);
		}
	}

	static String stringParam(JsonObject req, String name) {
		JsonElement e = req.get(name);
		try {
			String s = e.getAsString();
			if (!s.isEmpty()) {
				return s;
			}
		} catch (RuntimeException ex) {
		}
		throw new BadRequest("参数错误: " + name);
	}

	/** cms_ad_req {adType}: the ads of that type, each {picture, url}. */
	JsonObject ads(JsonObject req) {
		int adType = intParam(req, "adType");
		JsonArray list = new JsonArray();
		for (JsonObject ad : state.ads) {
			if (ad.get("adType").getAsInt() == adType) {
				JsonObject o = new JsonObject();
				o.add("picture", ad.get("picture"));
				o.add("url", ad.get("url"));
				list.add(o);
			}
		}
		JsonObject reply = ok();
		reply.add("object", list);
		return reply;
	}

	/** mbm_creditindex_req {creditMode, creditStatus, pageIndex, pageSize}: that page of the bids in that status. */
	JsonObject creditIndex(JsonObject req) {
		int status = intParam(req, "creditStatus");
		Integer mode = req.has("creditMode") ? intParam(req, "creditMode") : null;
		int pageIndex = intParam(req, "pageIndex");
		int pageSize = intParam(req, "pageSize");
		if (pageIndex < 1 || pageSize < 1) {
			throw new BadRequest("参数错误: pageIndex/pageSize");
		}
		int from = (pageIndex - 1) * pageSize;
		int seen = 0;
		JsonArray list = new JsonArray();
		for (JsonObject bid : state.bids) {
			if (bid.get("creditStatus").getAsInt() != status) {
				continue;
			}
			if (mode != null && bid.has("creditMode") && bid.get("creditMode").getAsInt() != mode) {
				continue;
			}
			if (seen++ >= from && list.size() < pageSize) {
				list.add(bid);
			}
		}
		JsonObject reply = ok();
		reply.add("object", list);
		return reply;
	}

	/** app_update_history_req {appType}: the latest version record. */
	JsonObject updateHistory(JsonObject req) {
		stringParam(req, "appType");
		if (state.update == null) {
			return error("999997", "暂无版本信息");
		}
		JsonObject reply = ok();
		for (Map.Entry<String, JsonElement> e : state.update.entrySet()) {
			reply.add(e.getKey(), e.getValue());
		}
		return reply;
	}
}
