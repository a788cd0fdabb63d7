package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Part of the stand-in for the shop's server (see ShopServer): its handlers for placing and paying
 * an order. order/create prices the cart from the shop's own "goods" (price and package_price
 * each), as the app shows it, with no delivery fee added; takes off the usable red packet of the
 * member that the app sends (for either pay way) and keeps the order in "orders":
 * {order_id, uid, shop_id, shop_title, addr_id, contact, mobile, addr, house, lat, lng, products
 * [{product_id, product_name, product_number, product_price}], product_price, package_price,
 * total_price, hongbao_id, hongbao, amount, online_pay, pay_code, pay_status,
 * order_status, order_status_tips, pei_time, note, staff_id, logs [{log, from, type, mobile,
 * dateline}], dateline, pay_time}. payment/order opens a pending payment of an order in "payments"
 * (trade_no, uid, type "order", table "orders", key "order_id", id, code, amount, status "0"); a
 * balance payment ("money") is then made by payment/paymoney with the member's password: it takes
 * the amount from the member's "money" and marks the paid record (table/key/id) paid. WeChat pay
 * and Alipay payments stay pending (only their services could pay them).
 */
class OrderApis {
	static void register(Map<String, Handler> handlers) {
		handlers.put("order/create", OrderApis::create);
		handlers.put("payment/order", OrderApis::payOrder);
		handlers.put("payment/paymoney", OrderApis::payMoney);
	}

	/** order/create: shop_id, addr_id, products ("product_id:number,..."), pei_time, online_pay, hongbao_id, note. */
	static JsonElement create(Request request) throws ApiError {
		Store store = ShopServer.state();
		JsonObject member = request.member();
		String uid = member.get("uid").getAsString();
		JsonObject shop = store.need("shops", "shop_id", request.param("shop_id"), "商家不存在");
		String shopId = shop.get("shop_id").getAsString();
		JsonObject address = store.find("addrs", "addr_id", request.need("addr_id", "请选择收货地址"));
		if (address == null || !address.get("uid").getAsString().equals(uid)) {
			throw new ApiError("102", "请选择收货地址");
		}
		JsonArray products = new JsonArray();
		double goods = 0, packages = 0;
		for (String pair : request.need("products", "购物车是空的").split(",")) {
			String[] part = pair.trim().split(":");
			JsonObject product = store.find("goods", "product_id", part[0]);
			int number = part.length > 1 ? toInt(part[1]) : 0;
			if (product == null || !product.get("shop_id").getAsString().equals(shopId) || number <= 0) {
				throw new ApiError("102", "商品已下架，请重新选择");
			}
			double price = product.get("price").getAsDouble();
			goods += price * number;
			packages += (product.has("package_price") ? product.get("package_price").getAsDouble() : 0) * number;
			products.add(Store.obj("product_id", product.get("product_id").getAsString(),
					"product_name", product.get("title").getAsString(), "product_number", number,
					"product_price", WalletApis.money(price)));
		}
		double total = goods + packages;
		if (total < shop.get("min_amount").getAsDouble()) {
			throw new ApiError("102", "未达到起送价¥" + shop.get("min_amount").getAsString());
		}
		int onlinePay = request.intParam("online_pay", 0);
		String orderId = nextOrderId(store);
		double discount = 0;
		int hongbaoId = request.intParam("hongbao_id", 0);
		if (hongbaoId > 0) {
			JsonObject hongbao = store.find("hongbao", "hongbao_id", String.valueOf(hongbaoId));
			if (hongbao == null || !hongbao.get("uid").getAsString().equals(uid)
					|| !hongbao.get("order_id").getAsString().equals("0")
					|| hongbao.get("ltime").getAsLong() < Long.parseLong(Store.now())
					|| hongbao.get("min_amount").getAsDouble() > total) {
				throw new ApiError("102", "红包不可用");
			}
			discount = Math.min(hongbao.get("amount").getAsDouble(), total);
			hongbao.addProperty("order_id", orderId);
		}
		double amount = total - discount;
		String note = request.param("note");
		JsonArray logs = new JsonArray();
		logs.add(log("订单已提交", "member", "1"));
		JsonObject order = Store.obj("order_id", orderId, "uid", uid, "shop_id", shopId,
				"shop_title", shop.get("title").getAsString(), "addr_id", address.get("addr_id").getAsString(),
				"contact", address.get("contact").getAsString(), "mobile", address.get("mobile").getAsString(),
				"addr", address.get("addr").getAsString(), "house", Store.text(address, "house"),
				"lat", Store.text(address, "lat"), "lng", Store.text(address, "lng"),
				"products", products, "product_price", WalletApis.money(goods),
				"package_price", WalletApis.money(packages),
				"total_price", WalletApis.money(total), "hongbao_id", hongbaoId,
				"hongbao", WalletApis.money(discount), "amount", WalletApis.money(amount),
				"online_pay", onlinePay, "pay_code", "", "pay_status", 0, "order_status", 0,
				"order_status_tips", onlinePay == 1 ? "订单待支付" : "订单待接单",
				"pei_time", request.param("pei_time") == null ? "0" : request.param("pei_time"),
				"note", note == null ? "" : note, "staff_id", "0", "logs", logs,
				"dateline", Store.now(), "pay_time", "0");
		store.array("orders").add(order);
		return Store.obj("order_id", orderId, "amount", WalletApis.money(amount));
	}

	/** payment/order: order_id, code (money, wxpay or alipay): opens a payment of the order's amount. */
	static JsonElement payOrder(Request request) throws ApiError {
		Store store = ShopServer.state();
		JsonObject member = request.member();
		String uid = member.get("uid").getAsString();
		JsonObject order = store.find("orders", "order_id", request.need("order_id", "订单不存在"));
		if (order == null || !order.get("uid").getAsString().equals(uid)) {
			throw new ApiError("102", "订单不存在");
		}
		if (order.get("pay_status").getAsInt() == 1) {
			throw new ApiError("102", "该订单已支付");
		}
		if (order.get("order_status").getAsInt() < 0) {
			throw new ApiError("102", "该订单已取消");
		}
		String code = request.need("code", "请选择支付方式");
		if (!code.equals("money") && !code.equals("wxpay") && !code.equals("alipay")) {
			throw new ApiError("102", "不支持的支付方式");
		}
		double amount = order.get("amount").getAsDouble();
		if (code.equals("money") && member.get("money").getAsDouble() < amount) {
			throw new ApiError("102", "余额不足，请先充值");
		}
		String tradeNo = "O" + Store.now() + store.nextId("trade");
		store.array("payments").add(Store.obj("trade_no", tradeNo, "uid", uid, "type", "order",
				"table", "orders", "key", "order_id", "id", order.get("order_id").getAsString(),
				"code", code, "amount", WalletApis.money(amount), "status", "0", "dateline", Store.now()));
		return Store.obj("trade_no", tradeNo, "amount", WalletApis.money(amount), "code", code,
				"title", order.get("shop_title").getAsString());
	}

	/**
	 * payment/paymoney: trade_no, passwd: pays a pending balance payment of the member from its
	 * "money" and marks the record it pays (table, key, id) paid.
	 */
	static JsonElement payMoney(Request request) throws ApiError {
		Store store = ShopServer.state();
		JsonObject member = request.member();
		JsonObject payment = store.find("payments", "trade_no", request.need("trade_no", "支付单号不能为空"));
		if (payment == null || !payment.get("uid").getAsString().equals(member.get("uid").getAsString())
				|| !payment.get("code").getAsString().equals("money")) {
			throw new ApiError("102", "支付单不存在");
		}
		if (!payment.get("status").getAsString().equals("0")) {
			throw new ApiError("102", "该单已支付");
		}
		if (!request.need("passwd", "密码为空").equals(member.get("passwd").getAsString())) {
			throw new ApiError("102", "密码错误");
		}
		double amount = payment.get("amount").getAsDouble();
		double money = member.get("money").getAsDouble();
		if (money < amount) {
			throw new ApiError("102", "余额不足，请先充值");
		}
		JsonObject paid = store.find(payment.get("table").getAsString(), payment.get("key").getAsString(),
				payment.get("id").getAsString());
		if (paid == null || (paid.has("pay_status") && paid.get("pay_status").getAsInt() == 1)) {
			throw new ApiError("102", "该单已支付");
		}
		member.addProperty("money", WalletApis.money(money - amount));
		payment.addProperty("status", "1");
		payment.addProperty("pay_time", Store.now());
		paid.addProperty("pay_status", 1);
		paid.addProperty("pay_code", "money");
		paid.addProperty("pay_time", Store.now());
		if (paid.has("order_status_tips")) {
			paid.addProperty("order_status_tips", "订单待接单");
		}
		if (paid.has("logs")) {
			paid.getAsJsonArray("logs").add(log("订单已支付(余额)", "payment", "2"));
		}
		return Store.obj("trade_no", payment.get("trade_no").getAsString(), "amount", WalletApis.money(amount),
				"money", member.get("money").getAsString());
	}

	private static JsonObject log(String text, String from, String type) {
		return Store.obj("log", text, "from", from, "type", type, "mobile", "", "dateline", Store.now());
	}

	/** Order numbers follow the highest one kept (the first is 1001). */
	private static String nextOrderId(Store store) {
		int max = 1000;
		for (JsonElement e : store.array("orders")) {
			max = Math.max(max, toInt(e.getAsJsonObject().get("order_id").getAsString()));
		}
		return String.valueOf(max + 1);
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
