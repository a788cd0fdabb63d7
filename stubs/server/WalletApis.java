package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * The stand-in server's handlers for the member's wallet: delivery addresses, recharge packages and
 * recharge orders, the WeChat pay parameters of a pending payment, red packets and their exchange
 * codes. A recharge stays pending: only the pay service (which isn't here) could complete it, so
 * the member's "money" changes only where the balance pays.
 */
class WalletApis {
	static void register(Map<String, Handler> handlers) {
		handlers.put("member/addr", WalletApis::addresses);
		handlers.put("member/addr/create", WalletApis::addAddress);
		handlers.put("payment/package", WalletApis::packages);
		handlers.put("payment/money", WalletApis::recharge);
		handlers.put("wxpay", WalletApis::wxpay);
		handlers.put("member/hongbao", WalletApis::hongbaos);
		handlers.put("member/hongbao/exchange", WalletApis::exchange);
	}

	/** The member's addresses, as {items}. */
	static JsonElement addresses(Request request) throws ApiError {
		String uid = request.member().get("uid").getAsString();
		JsonArray items = new JsonArray();
		for (JsonElement e : ShopServer.state().array("addrs")) {
			if (e.getAsJsonObject().get("uid").getAsString().equals(uid)) {
				items.add(Store.copy(e.getAsJsonObject()));
			}
		}
		return Store.obj("items", items);
	}

	/** Adds an address (contact, mobile, addr, house; lat, lng where the device is) and answers it. */
	static JsonElement addAddress(Request request) throws ApiError {
		String uid = request.member().get("uid").getAsString();
		String contact = request.need("contact", "请填写联系人");
		String mobile = request.need("mobile", "请填写手机号码");
		String addr = request.need("addr", "请填写收货地址");
		String house = request.param("house") == null ? "" : request.param("house").trim();
		JsonObject address = Store.obj("addr_id", ShopServer.state().nextId("addr"), "uid", uid,
				"contact", contact, "mobile", mobile, "addr", addr, "house", house,
				"lat", coordinate(request.param("lat")), "lng", coordinate(request.param("lng")),
				"dateline", Store.now());
		ShopServer.state().array("addrs").add(address);
		return Store.copy(address);
	}

	private static String coordinate(String value) {
		try {
			return String.valueOf(Double.parseDouble(value));
		} catch (RuntimeException e) {
			return "0";
		}
	}

	/** The recharge packages: pay chong, get a red packet of song. */
	static JsonElement packages(Request request) {
		JsonArray items = new JsonArray();
		for (JsonElement e : ShopServer.state().array("recharge_packages")) {
			items.add(Store.copy(e.getAsJsonObject()));
		}
		return Store.obj("items", items);
	}

	/** Opens a pending recharge of amount, paid by code (alipay or wxpay): answers its trade_no. */
	static JsonElement recharge(Request request) throws ApiError {
		JsonObject member = request.member();
		String code = request.need("code", "请选择支付方式");
		if (!code.equals("alipay") && !code.equals("wxpay")) {
			throw new ApiError("102", "不支持的支付方式");
		}
		double amount;
		try {
			amount = Double.parseDouble(request.need("amount", "请选择充值金额"));
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (amount <= 0) {
			throw new ApiError("102", "充值金额不正确");
		}
		String tradeNo = "R" + Store.now() + ShopServer.state().nextId("trade");
		JsonObject payment = Store.obj("trade_no", tradeNo, "uid", member.get("uid").getAsString(),
				"type", "money", "code", code, "amount", money(amount), "status", "0",
				"dateline", Store.now());
		ShopServer.state().array("payments").add(payment);
		return Store.obj("trade_no", tradeNo, "amount", money(amount), "code", code,
				"title", "余额充值");
	}

	/**
	 * WeChat pay's parameters (payinfo) for a pending payment of the member in "payments" (a
	 * recharge, an order, an errand). Only WeChat itself could then pay it.
	 */
	static JsonElement wxpay(Request request) throws ApiError {
		JsonObject member = request.member();
		String tradeNo = request.need("trade_no", "支付单号不能为空");
		JsonObject payment = ShopServer.state().find("payments", "trade_no", tradeNo);
		if (payment == null || !payment.get("uid").getAsString().equals(member.get("uid").getAsString())) {
			throw new ApiError("102", "支付单不存在");
		}
		if (!payment.get("status").getAsString().equals("0")) {
			throw new ApiError("102", "该单已支付");
		}
		String nonce = Integer.toHexString(tradeNo.hashCode());
		JsonObject payinfo = Store.obj("appid", "wx-stand-in", "partnerid", "1000000001",
				"prepayid", "wx" + tradeNo, "noncestr", nonce, "timestamp", Store.now(),
				"package", "Sign=WXPay", "sign", Integer.toHexString((nonce + tradeNo).hashCode()));
		return Store.obj("trade_no", tradeNo, "amount", payment.get("amount").getAsString(), "payinfo", payinfo);
	}

	/** The member's red packets; status "1" keeps those still usable (unused, not expired). */
	static JsonElement hongbaos(Request request) throws ApiError {
		String uid = request.member().get("uid").getAsString();
		boolean usable = "1".equals(request.param("status"));
		long now = Long.parseLong(Store.now());
		JsonArray items = new JsonArray();
		for (JsonElement e : ShopServer.state().array("hongbao")) {
			JsonObject hongbao = e.getAsJsonObject();
			if (!hongbao.get("uid").getAsString().equals(uid)) {
				continue;
			}
			if (usable && (!hongbao.get("order_id").getAsString().equals("0")
					|| hongbao.get("ltime").getAsLong() < now)) {
				continue;
			}
			items.add(Store.copy(hongbao));
		}
		return Store.obj("items", items);
	}

	/** Exchanges a code (sn) from "hongbao_codes" for a red packet of the member, once. */
	static JsonElement exchange(Request request) throws ApiError {
		String uid = request.member().get("uid").getAsString();
		String sn = request.need("sn", "兑换码为空");
		JsonObject code = ShopServer.state().find("hongbao_codes", "sn", sn);
		if (code == null) {
			throw new ApiError("102", "兑换码不存在");
		}
		if (code.has("used_uid") && !code.get("used_uid").getAsString().isEmpty()) {
			throw new ApiError("102", "兑换码已被使用");
		}
		code.addProperty("used_uid", uid);
		long ltime = Long.parseLong(Store.now()) + code.get("days").getAsLong() * 86400;
		int id = 0;
		for (JsonElement e : ShopServer.state().array("hongbao")) {
			id = Math.max(id, e.getAsJsonObject().get("hongbao_id").getAsInt());
		}
		JsonObject hongbao = Store.obj("hongbao_id", id + 1,
				"uid", uid, "title", code.get("title").getAsString(),
				"amount", code.get("amount").getAsString(), "min_amount", code.get("min_amount").getAsString(),
				"ltime", String.valueOf(ltime), "order_id", "0", "dateline", Store.now());
		ShopServer.state().array("hongbao").add(hongbao);
		return Store.copy(hongbao);
	}

	static String money(double amount) {
		return String.format(Locale.US, "%.2f", amount);
	}
}
