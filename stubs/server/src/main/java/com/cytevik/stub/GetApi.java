// Part of the stand-in server.
// Stand-in for the platform's servers (no registry serves them): the GET API on port 6060 that
// util/ServerClient.requestServer calls. Its URL is DOMAIN/<path><params>&<versionCode>&imei=..&channelid=..
// with blanked separators, so a path and its parameters may run together: the service is found by the
// longest known path prefix and gets the rest of the URL as raw text plus a best-effort parameter map.
// The app reads "" (or "rc") as the code, 1 = ok, 0 = not logged in; "rm" is the message.
package com.cytevik.stub;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class GetApi {
	/** One GET request: the URL after the service's prefix, its parameters, the session cookie. */
	public static class Call {
		public final String rest;
		public final Map<String, String> params;
		/** The JSESSIONID the request carries, or null. */
		public final String session;
		/** Response headers to add (name -> value). */
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		Call(String rest, String session) {
			this.rest = rest;
			this.params = parse(rest);
			this.session = session;
		}
	}

	/** One service: the call in, the JSON reply out. Runs holding the state's lock. */
	public interface GetHandler {
		JsonObject handle(Call call);
	}

	/** Services by path prefix (e.g. "/okisbankapp/getsessionid"), longest first. */
	public final Map<String, GetHandler> services = new TreeMap<String, GetHandler>(new Comparator<String>() {
		@Override
		public int compare(String a, String b) {
			return a.length() != b.length() ? b.length() - a.length() : a.compareTo(b);
		}
	});
	final State state;

	GetApi(State state) {
		this.state = state;
		services.put("/okisbankapp/getsessionid", this::sessionId);
	}

	/** Runs the service whose prefix the URL (raw path plus "?query") starts with; unknown is an error reply. */
	public JsonObject call(String url, String cookie, Map<String, String> headersOut) {
		for (Map.Entry<String, GetHandler> e : services.entrySet()) {
			if (url.startsWith(e.getKey())) {
				Call c = new Call(url.substring(e.getKey().length()), session(cookie));
				JsonObject reply;
				synchronized (state) {
					reply = e.getValue().handle(c).deepCopy();
				}
				headersOut.putAll(c.headers);
				return reply;
			}
		}
		return error("未知服务");
	}

	/** An error reply: every key the callers branch on says "not ok" (rc -1 is not "not logged in" either). */
	public static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("result", "999999");
		o.addProperty("resultdesc", message);
		o.addProperty("", -1);
		o.addProperty("rc", -1);
		o.addProperty("rm", message);
		return o;
	}

	/** A success reply: "" and rc both 1. */
	public static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("", 1);
		o.addProperty("rc", 1);
		o.addProperty("rm", "成功");
		return o;
	}

	/** Splits "?a=1&b=2&3&imei=x" on & and =, URL-decoding values where possible; a bare item maps to "". */
	static Map<String, String> parse(String rest) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		String s = rest.startsWith("?") ? rest.substring(1) : rest;
		for (String item : s.split("[&?]")) {
			if (item.isEmpty()) {
				continue;
			}
			int eq = item.indexOf('=');
			String k = eq < 0 ? item : item.substring(0, eq);
			String v = eq < 0 ? "" : item.substring(eq + 1);
			m.put(decode(k), decode(v));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	static String session(String cookie) {
		if (cookie == null) {
			return null;
		}
		for (String part : cookie.split(";")) {
			part = part.trim();
			if (part.startsWith("JSESSIONID=")) {
				return part.substring("JSESSIONID=".length());
			}
		}
		return null;
	}

	/** okisbankapp/getsessionid: a new session, its id in the body and in a JSESSIONID cookie. */
	JsonObject sessionId(Call c) {
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		state.sessions.put(id, "");
		c.headers.put("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		JsonObject reply = ok();
		reply.addProperty("sessionid", id);
		return reply;
	}
}
