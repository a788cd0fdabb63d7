package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Part of the stand-in for the shop's server (see ShopServer): its handlers for errands (跑腿). The
 * price formula is "paotui_cfg" of data.json (paotui/price_formula_config). paotui/song takes an
 * errand as a multipart upload (its fields in "data", the files "photo" and "voice", kept as
 * attachments and served back at /attachs/name) and keeps it in the top-level array "paotui":
 * {paotui_id, uid, type "song", o_ (pickup) and plain (delivery) addr, house, contact, mobile, lat,
 * lng; time the pickup time and o_time the delivery time (as SongActivity sends them); intro,
 * photo, voice, voice_time, paotui_amount, danbao_amount, jiesuan_amount,
 * order_status, pay_status, pay_code, logs [{log, from, type, mobile, dateline}], dateline}.
 * order_status: -1 cancelled, 0 placed (pay_status 0 unpaid / 1 paid), 1 taken by a runner,
 * 4 delivered, 8 done. payment/paotui opens a payment of an unpaid errand in "payments" (table
 * "paotui"); payment/paymoney (OrderApis) then pays it from the balance. WeChat pay and Alipay
 * payments stay pending.
 */
class PaotuiApis {
	static void register(Map<String, Handler> handlers) {
		handlers.put("paotui/price_formula_config", r -> Store.obj("cfg", Store.copy(ShopServer.state().root.getAsJsonObject("paotui_cfg"))));
		handlers.put("paotui/song", PaotuiApis::song);
		handlers.put("paotui/items", PaotuiApis::items);
		handlers.put("paotui/detail", r -> answer(errand(r)));
		handlers.put("paotui/cancel", PaotuiApis::cancel);
		handlers.put("paotui/set_ok", PaotuiApis::setOk);
		handlers.put("payment/paotui", PaotuiApis::pay);
	}

	/** paotui/song: an errand to deliver, priced by the member at least at the formula's price for its distance. */
	static JsonElement song(Request r) throws ApiError {
		Store store = ShopServer.state();
		JsonObject member = r.member();
		String oAddr = r.need("o_addr", "取件地不能为空");
		String addr = r.need("addr", "送件地不能为空");
		String oMobile = r.need("o_mobile", "取件联系人手机号不能为空");
		String mobile = r.need("mobile", "送件联系人手机号不能为空");
		String intro = r.need("intro", "要求不能为空");
		double amount = number(r.need("paotui_amount", "跑腿费用不能为空"));
		double lowest = lowestPrice(store.root.getAsJsonObject("paotui_cfg"), number(r.param("o_lat")),
				number(r.param("o_lng")), number(r.param("lat")), number(r.param("lng")));
		if (amount < lowest) {
			throw new ApiError("102", "跑腿费用不能低于" + WalletApis.money(lowest) + "元");
		}
		int id = 0;
		for (JsonElement e : store.array("paotui")) {
			id = Math.max(id, Integer.parseInt(e.getAsJsonObject().get("paotui_id").getAsString()));
		}
		String paotuiId = String.valueOf(id + 1);
		String photo = r.files.containsKey("photo") ? Attachs.save(store, "paotui/" + paotuiId + "_photo.jpg", r.files.get("photo")) : "";
		String voice = r.files.containsKey("voice") ? Attachs.save(store, "paotui/" + paotuiId + "_voice.mp3", r.files.get("voice")) : "";
		JsonArray logs = new JsonArray();
		logs.add(log("订单已提交，等待支付"));
		JsonObject errand = Store.obj("paotui_id", paotuiId, "uid", member.get("uid").getAsString(), "type", "song",
				"o_addr", oAddr, "o_house", text(r, "o_house"), "o_contact", text(r, "o_contact"), "o_mobile", oMobile,
				"o_lat", text(r, "o_lat"), "o_lng", text(r, "o_lng"), "o_time", text(r, "o_time"),
				"addr", addr, "house", text(r, "house"), "contact", text(r, "contact"), "mobile", mobile,
				"lat", text(r, "lat"), "lng", text(r, "lng"), "time", text(r, "time"),
				"intro", intro, "photo", photo, "voice", voice, "voice_time", String.valueOf(r.intParam("voice_time", 0)),
				"paotui_amount", WalletApis.money(amount), "danbao_amount", "0.00", "jiesuan_amount", "0.00",
				"order_status", 0, "pay_status", 0, "pay_code", "", "logs", logs, "dateline", Store.now());
		store.array("paotui").add(errand);
		return Store.obj("paotui_id", paotuiId);
	}

	/** The formula's price of an errand of no extra weight over the whole kilometres between the two points. */
	static double lowestPrice(JsonObject cfg, double oLat, double oLng, double lat, double lng) {
		int km = (int) (distance(oLat, oLng, lat, lng) / 1000);
		int startKm = cfg.get("start_km").getAsInt();
		return cfg.get("start_price").getAsInt() + Math.max(km - startKm, 0) * cfg.get("addkm_price").getAsInt();
	}

	/** paotui/items: the member's errands, newest first; status "1" those under way, else those ended. */
	static JsonElement items(Request r) throws ApiError {
		String uid = r.member().get("uid").getAsString();
		boolean open = "1".equals(r.param("status"));
		JsonArray all = new JsonArray();
		JsonArray errands = ShopServer.state().array("paotui");
		for (int i = errands.size() - 1; i >= 0; i--) {
			JsonObject errand = errands.get(i).getAsJsonObject();
			int status = errand.get("order_status").getAsInt();
			if (errand.get("uid").getAsString().equals(uid) && open == (status >= 0 && status < 8)) {
				all.add(answer(errand));
			}
		}
		return Store.page(all, r.intParam("page", 1), OrderListApis.PAGE_SIZE);
	}

	/** paotui/cancel: an errand not yet taken; a paid one goes back to the balance it was paid from. */
	static JsonElement cancel(Request r) throws ApiError {
		JsonObject errand = errand(r);
		if (errand.get("order_status").getAsInt() != 0) {
			throw new ApiError("201", "订单已被接单，不能取消");
		}
		if (errand.get("pay_status").getAsInt() == 1 && "money".equals(errand.get("pay_code").getAsString())) {
			JsonObject member = r.member();
			double amount = number(errand.get("paotui_amount").getAsString()) + number(errand.get("danbao_amount").getAsString());
			member.addProperty("money", WalletApis.money(number(member.get("money").getAsString()) + amount));
			errand.getAsJsonArray("logs").add(log("订单已取消，" + WalletApis.money(amount) + "元已退回余额"));
		} else {
			errand.getAsJsonArray("logs").add(log("订单已取消"));
		}
		errand.addProperty("order_status", -1);
		return Store.obj("paotui_id", errand.get("paotui_id").getAsString());
	}

	/** paotui/set_ok: the member confirms a delivered errand, which ends it. */
	static JsonElement setOk(Request r) throws ApiError {
		JsonObject errand = errand(r);
		if (errand.get("order_status").getAsInt() != 4) {
			throw new ApiError("201", "订单还未送达，不能确认");
		}
		errand.addProperty("order_status", 8);
		errand.getAsJsonArray("logs").add(log("订单已确认完成"));
		return Store.obj("paotui_id", errand.get("paotui_id").getAsString());
	}

	/** payment/paotui: paotui_id, code (money, wxpay or alipay): opens a payment of an unpaid errand. */
	static JsonElement pay(Request r) throws ApiError {
		Store store = ShopServer.state();
		JsonObject member = r.member();
		JsonObject errand = errand(r);
		if (errand.get("order_status").getAsInt() < 0) {
			throw new ApiError("102", "该订单已取消");
		}
		if (errand.get("pay_status").getAsInt() == 1) {
			throw new ApiError("102", "该订单已支付");
		}
		String code = r.need("code", "请选择支付方式");
		if (!code.equals("money") && !code.equals("wxpay") && !code.equals("alipay")) {
			throw new ApiError("102", "不支持的支付方式");
		}
		double amount = number(errand.get("paotui_amount").getAsString()) + number(errand.get("danbao_amount").getAsString());
		if (code.equals("money") && number(member.get("money").getAsString()) < amount) {
			throw new ApiError("102", "余额不足，请先充值");
		}
		String tradeNo = "P" + Store.now() + store.nextId("trade");
		store.array("payments").add(Store.obj("trade_no", tradeNo, "uid", member.get("uid").getAsString(),
				"type", "paotui", "table", "paotui", "key", "paotui_id", "id", errand.get("paotui_id").getAsString(),
				"code", code, "amount", WalletApis.money(amount), "status", "0", "dateline", Store.now()));
		return Store.obj("trade_no", tradeNo, "amount", WalletApis.money(amount), "code", code, "title", "跑腿订单");
	}

	/** The caller's errand named by paotui_id; another member's errand counts as none. */
	private static JsonObject errand(Request r) throws ApiError {
		String uid = r.member().get("uid").getAsString();
		JsonObject errand = ShopServer.state().find("paotui", "paotui_id", r.need("paotui_id", "订单不存在"));
		if (errand == null || !errand.get("uid").getAsString().equals(uid)) {
			throw new ApiError("102", "订单不存在");
		}
		return errand;
	}

	/** An errand as the app reads it: the record with its status and pay labels. */
	private static JsonObject answer(JsonObject errand) {
		JsonObject data = Store.copy(errand);
		int status = errand.get("order_status").getAsInt();
		boolean paid = errand.get("pay_status").getAsInt() == 1;
		String label;
		if (status < 0) {
			label = "已取消";
		} else if (status == 0) {
			label = paid ? "待接单" : "待支付";
		} else if (status < 4) {
			label = "配送中";
		} else if (status < 8) {
			label = "已送达";
		} else {
			label = "已完成";
		}
		data.addProperty("order_status_label", label);
		data.addProperty("pay_label", paid ? "已支付" : "未支付");
		return data;
	}

	private static JsonObject log(String text) {
		return Store.obj("log", text, "from", "member", "type", "1", "mobile", "", "dateline", Store.now());
	}

	private static String text(Request r, String name) {
		String value = r.param(name);
		return value == null ? "" : value.trim();
	}

	/** The number a text starts with ("20￥" is 20); 0 when there is none. */
	private static double number(String text) {
		if (text == null) {
			return 0;
		}
		String digits = text.trim().replaceAll("[^0-9.\\-].*$", "");
		try {
			return digits.isEmpty() ? 0 : Double.parseDouble(digits);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Metres between two points (great circle), as the app's Utils.getDistance. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1), radLat2 = Math.toRadians(lat2);
		double dLat = radLat2 - radLat1, dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
