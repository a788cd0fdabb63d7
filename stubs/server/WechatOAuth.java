package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for WeChat's OAuth server (which can't be had), on its own loopback port; the system
 * property waimai.wechat (read by the app's WechatModel and the WeChat SDK stand-in) points at it.
 * It answers as WeChat's does, from the ShopServer's state: the WeChat users in "wechat_users"
 * ({wxid, openid, unionid, nickname, headimgurl}), codes in "wechat_codes", tokens in
 * "wechat_tokens".
 * <ul>
 * <li>/connect/oauth2/authorize?user=wxid: what the WeChat app gets when its user agrees to sign
 * in to the app: a one-time code for that user (asked by the SDK stand-in);</li>
 * <li>/sns/oauth2/access_token?code=: access token, refresh token, openid and unionid;</li>
 * <li>/sns/oauth2/refresh_token?refresh_token=: a new access token;</li>
 * <li>/sns/userinfo?access_token=&amp;openid=: nickname and head image.</li>
 * </ul>
 * A refusal answers {errcode, errmsg}.
 */
public class WechatOAuth {
	/** The system property that points the app at an OAuth server (as WechatModel reads it). */
	public static final String SETTING = "waimai.wechat";

	private static WechatOAuth running;
	private static final Random RANDOM = new Random();

	private final ShopServer shop;
	public final String url;

	private WechatOAuth(ShopServer shop) throws IOException {
		this.shop = shop;
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::serve);
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Starts it once (with the ShopServer, whose state it shares) and points the setting at it. */
	public static synchronized WechatOAuth start() throws IOException {
		if (running == null) {
			running = new WechatOAuth(ShopServer.start());
		}
		System.setProperty(SETTING, running.url);
		return running;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath();
		JsonObject answer;
		synchronized (shop) {
			answer = answer(shop.store, path, q);
		}
		System.out.println("[wechat] " + path + " " + q + " -> " + answer);
		byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static JsonObject answer(Store store, String path, Map<String, String> q) {
		if (path.equals("/connect/oauth2/authorize")) {
			JsonObject user = find(store, "wechat_users", "wxid", q.get("user"));
			if (user == null) {
				return error(40003, "invalid user");
			}
			String code = "c" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
			store.array("wechat_codes").add(Store.obj("code", code, "openid", user.get("openid").getAsString()));
			return Store.obj("code", code);
		}
		if (path.equals("/sns/oauth2/access_token")) {
			JsonObject code = find(store, "wechat_codes", "code", q.get("code"));
			if (code == null || !"authorization_code".equals(q.get("grant_type"))) {
				return error(40029, "invalid code");
			}
			store.array("wechat_codes").remove(code);
			return token(store, find(store, "wechat_users", "openid", code.get("openid").getAsString()), null);
		}
		if (path.equals("/sns/oauth2/refresh_token")) {
			JsonObject old = find(store, "wechat_tokens", "refresh_token", q.get("refresh_token"));
			if (old == null || !"refresh_token".equals(q.get("grant_type"))) {
				return error(40030, "invalid refresh_token");
			}
			return token(store, find(store, "wechat_users", "openid", old.get("openid").getAsString()), old);
		}
		if (path.equals("/sns/userinfo")) {
			JsonObject token = find(store, "wechat_tokens", "access_token", q.get("access_token"));
			if (token == null || !token.get("openid").getAsString().equals(q.get("openid"))) {
				return error(40001, "invalid credential, access_token is invalid or not latest");
			}
			JsonObject user = Store.copy(find(store, "wechat_users", "openid", q.get("openid")));
			user.remove("wxid");
			return user;
		}
		return error(40066, "invalid url");
	}

	/** A new access token for the user; a refresh keeps its refresh token. */
	private static JsonObject token(Store store, JsonObject user, JsonObject old) {
		String openid = user.get("openid").getAsString();
		String refresh = old != null ? old.get("refresh_token").getAsString()
				: "r" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		if (old != null) {
			store.array("wechat_tokens").remove(old);
		}
		String access = "a" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		store.array("wechat_tokens").add(Store.obj("access_token", access, "refresh_token", refresh, "openid", openid));
		return Store.obj("access_token", access, "expires_in", 7200, "refresh_token", refresh, "openid", openid,
				"scope", "snsapi_userinfo", "unionid", user.get("unionid").getAsString());
	}

	private static JsonObject find(Store store, String array, String field, String value) {
		return value == null ? null : store.find(array, field, value);
	}

	private static JsonObject error(int code, String message) {
		return Store.obj("errcode", code, "errmsg", message);
	}
}
