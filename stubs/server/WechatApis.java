package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The stand-in server's WeChat sign-in handlers. passport/wxlogin logs in the member whom the
 * openid is bound to (wx_openid of "members"; wxtype "wxbind"), or answers wxtype "unbind" so that
 * the app asks for a mobile; passport/wxbind binds the openid to the member of that mobile (made
 * when there is none), after the sms code, and logs in.
 */
class WechatApis {
	static void register(Map<String, Handler> handlers) {
		handlers.put("passport/wxlogin", WechatApis::wxlogin);
		handlers.put("passport/wxbind", WechatApis::wxbind);
	}

	private static JsonElement wxlogin(Request request) throws ApiError {
		String openid = request.need("wx_openid", "微信授权失败");
		JsonObject member = ShopServer.state().find("members", "wx_openid", openid);
		if (member == null) {
			return Store.obj("wxtype", "unbind");
		}
		JsonObject data = AccountApis.loginData(member);
		data.addProperty("wxtype", "wxbind");
		return data;
	}

	private static JsonElement wxbind(Request request) throws ApiError {
		Store store = ShopServer.state();
		String openid = request.need("wx_openid", "微信授权失败");
		String mobile = AccountApis.mobile(request, "mobile");
		if (store.find("members", "wx_openid", openid) != null) {
			throw new ApiError("103", "该微信已绑定其他账号");
		}
		JsonObject member = store.find("members", "mobile", mobile);
		if (member != null && !Store.text(member, "wx_openid").isEmpty()) {
			throw new ApiError("103", "该手机号已绑定其他微信");
		}
		AccountApis.checkCode(request, mobile);
		String nickname = request.param("wx_nickname");
		if (member == null) {
			member = AccountApis.newMember(store, mobile, nickname == null || nickname.isEmpty() ? mobile : nickname);
		}
		member.addProperty("wx_openid", openid);
		member.addProperty("wx_unionid", request.param("wx_unionid"));
		member.addProperty("wx_headimgurl", request.param("wx_headimgurl"));
		return AccountApis.loginData(member);
	}
}
