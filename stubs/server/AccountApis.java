package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * The stand-in server's account handlers: sms codes (magic/sendsms), sign-up, SMS login, password
 * reset, the member's own figures (member/info) and the change of mobile. Members live in
 * "members", the codes sent in "sms" ({mobile, code, dateline}); a code is used once.
 */
class AccountApis {
	private static final Random RANDOM = new Random();

	static void register(Map<String, Handler> handlers) {
		handlers.put("magic/sendsms", AccountApis::sendSms);
		handlers.put("passport/signup", AccountApis::signup);
		handlers.put("passport/login", AccountApis::login);
		handlers.put("passport/forgot", AccountApis::forgot);
		handlers.put("member/info", AccountApis::info);
		handlers.put("member/updatemobile", AccountApis::updateMobile);
	}

	/** Makes a code for the mobile, records it and "sends" it; the reply does not carry it. */
	private static JsonElement sendSms(Request request) throws ApiError {
		String mobile = mobile(request, "mobile");
		String code = String.valueOf(RANDOM.nextInt(89999) + 10000);
		JsonArray sms = ShopServer.state().array("sms");
		removeCode(sms, mobile);
		sms.add(Store.obj("mobile", mobile, "code", code, "dateline", Store.now()));
		System.out.println("[server] sms to " + mobile + ": 验证码 " + code);
		return new JsonObject();
	}

	private static JsonElement signup(Request request) throws ApiError {
		Store store = ShopServer.state();
		String mobile = mobile(request, "mobile");
		String passwd = request.need("passwd", "密码为空");
		if (store.find("members", "mobile", mobile) != null) {
			throw new ApiError("103", "该手机号已注册");
		}
		checkCode(request, mobile);
		JsonObject member = newMember(store, mobile, mobile);
		member.addProperty("passwd", passwd);
		// The referrer (推荐人, a member's uid) earns the invite red packet's amount.
		String pmid = request.param("pmid");
		if (pmid != null && store.find("members", "uid", pmid.trim()) != null) {
			JsonObject invite = store.root.getAsJsonObject("invite");
			store.array("invites").add(Store.obj("uid", pmid.trim(), "invitee_uid", Store.text(member, "uid"),
					"money", Store.text(invite, "hongbao_amount")));
		}
		return loginData(member);
	}

	private static JsonElement login(Request request) throws ApiError {
		String mobile = mobile(request, "mobile");
		JsonObject member = ShopServer.state().need("members", "mobile", mobile, "该手机号未注册");
		checkCode(request, mobile);
		return loginData(member);
	}

	private static JsonElement forgot(Request request) throws ApiError {
		String mobile = mobile(request, "mobile");
		JsonObject member = ShopServer.state().need("members", "mobile", mobile, "该手机号未注册");
		String passwd = request.need("new_passwd", "密码为空");
		checkCode(request, mobile);
		member.addProperty("passwd", passwd);
		return new JsonObject();
	}

	/** The figures of the mine page, counted from the member's notices, red packets and orders. */
	private static JsonElement info(Request request) throws ApiError {
		JsonObject member = request.member();
		Store store = ShopServer.state();
		String uid = member.get("uid").getAsString();
		int unread = 0, hongbao = 0, toComment = 0;
		long now = Long.parseLong(Store.now());
		for (JsonElement e : store.array("msgs")) {
			JsonObject m = e.getAsJsonObject();
			if (is(m, "uid", uid) && !is(m, "is_read", "1")) {
				unread++;
			}
		}
		for (JsonElement e : store.array("hongbao")) {
			JsonObject h = e.getAsJsonObject();
			// unused (order_id "0") and not expired (ltime, seconds)
			if (is(h, "uid", uid) && (is(h, "order_id", "0") || is(h, "order_id", ""))
					&& Long.parseLong(Store.text(h, "ltime").isEmpty() ? "0" : Store.text(h, "ltime")) > now) {
				hongbao++;
			}
		}
		for (JsonElement e : store.array("orders")) {
			JsonObject o = e.getAsJsonObject();
			if (is(o, "uid", uid) && is(o, "order_status", "8") && !is(o, "comment_status", "1")) {
				toComment++;
			}
		}
		return Store.obj("uid", uid, "mobile", Store.text(member, "mobile"), "nickname", Store.text(member, "nickname"),
				"face", Store.text(member, "face"), "money", money(Store.text(member, "money")),
				"jifen", Store.text(member, "jifen").isEmpty() ? "0" : Store.text(member, "jifen"),
				"msg_new_count", String.valueOf(unread), "hongbao_count", String.valueOf(hongbao),
				"order_comment_count", String.valueOf(toComment));
	}

	private static JsonElement updateMobile(Request request) throws ApiError {
		JsonObject member = request.member();
		String mobile = mobile(request, "new_mobile");
		JsonObject other = ShopServer.state().find("members", "mobile", mobile);
		if (other != null && other != member) {
			throw new ApiError("103", "该手机号已被其他账号使用");
		}
		checkCode(request, mobile);
		member.addProperty("mobile", mobile);
		return Store.obj("mobile", mobile);
	}

	// ---- shared with WechatApis

	/** A mobile number parameter: given and 11 digits starting with 1. */
	static String mobile(Request request, String name) throws ApiError {
		String mobile = request.need(name, "手机号为空");
		if (!mobile.matches("1\\d{10}")) {
			throw new ApiError("101", "手机号格式不正确");
		}
		return mobile;
	}

	/** Refuses the call unless sms_code is the code last sent to the mobile; uses the code up. */
	static void checkCode(Request request, String mobile) throws ApiError {
		String code = request.need("sms_code", "验证码为空");
		JsonObject sent = ShopServer.state().find("sms", "mobile", mobile);
		if (sent == null || !sent.get("code").getAsString().equals(code)) {
			throw new ApiError("103", "验证码错误");
		}
		removeCode(ShopServer.state().array("sms"), mobile);
	}

	static JsonObject newMember(Store store, String mobile, String nickname) {
		JsonObject member = Store.obj("uid", store.nextId("member"), "mobile", mobile, "passwd", "",
				"nickname", nickname, "face", "", "money", "0.00", "jifen", "0", "token", "");
		store.array("members").add(member);
		return member;
	}

	/** Logs the member in with a new token; the answer carries what the app saves of the account. */
	static JsonObject loginData(JsonObject member) {
		String token = "tk" + member.get("uid").getAsString() + "-" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		member.addProperty("token", token);
		return Store.obj("uid", member.get("uid").getAsString(), "mobile", Store.text(member, "mobile"),
				"nickname", Store.text(member, "nickname"), "face", Store.text(member, "face"), "token", token);
	}

	private static boolean is(JsonObject o, String field, String value) {
		return Store.text(o, field).equals(value);
	}

	private static String money(String amount) {
		try {
			return String.format("%.2f", Double.parseDouble(amount));
		} catch (NumberFormatException e) {
			return "0.00";
		}
	}

	private static void removeCode(JsonArray sms, String mobile) {
		for (Iterator<JsonElement> it = sms.iterator(); it.hasNext();) {
			if (Store.text(it.next().getAsJsonObject(), "mobile").equals(mobile)) {
				it.remove();
			}
		}
	}
}
