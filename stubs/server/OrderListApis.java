/*
 * Serves the member's order actions against the shared ShopServer.state() store, changing the
 * stored order objects in place. Each action first resolves the caller's own order through
 * order(); cancel, confirm and cuidan then check order_status, update the order and append a log
 * entry stamped with the current time. items filters the member's orders by status group,
 * pay_status and comment_status, sorts them by dateline newest first and pages ten summary rows;
 * order/detail returns a copy with the shop, labels, zero defaults and the logs reversed.
 * Cancelling from status 0 frees any red packet tied to the order and refunds an amount paid from
 * the balance; commenting on a done order saves photos file0, file1 and so on until one is
 * missing, and adds the order's jifen to the member. str and num read missing or null fields as
 * defaults, and num drops decimals.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's handlers for the member's orders once placed: the lists (order/items), one
 * order (order/detail), its actions (order/cancel, order/confirm, order/cuidan), complaints
 * (order/complaint) and the comment with photos (shop/comment/create, a multipart upload). Orders
 * live in the top-level array "orders"; order_status is -1 cancelled, 0 placed (pay_status 0/1,
 * online_pay 1 online / 0 cash on delivery), 1 taken by the shop, 2 packed, 3 on the way,
 * 4 delivered, 8 done. Each action moves an order on or refuses it with the message the app shows.
 */
class OrderListApis {
	/** Orders per page of order/items (the app's Global.PAGESIZE). */
	static final int PAGE_SIZE = 10;

	static void register(Map<String, Handler> handlers) {
		handlers.put("order/items", OrderListApis::items);
		handlers.put("order/detail", r -> {
			JsonObject order = order(r);
			JsonObject data = new JsonObject();
			data.add("order", detail(ShopServer.state(), order));
			data.addProperty("staff_id", str(order, "staff_id", "0"));
			return data;
		});
		handlers.put("order/cancel", OrderListApis::cancel);
		handlers.put("order/confirm", OrderListApis::confirm);
		handlers.put("order/cuidan", OrderListApis::cuidan);
		handlers.put("order/complaint", OrderListApis::complaint);
		handlers.put("shop/comment/create", OrderListApis::comment);
	}

	/** status 1: orders still under way; status 2: finished ones (done or cancelled). */
	private static JsonElement items(Request r) throws ApiError {
		JsonObject member = r.member();
		String status = r.param("status");
		String payStatus = r.param("pay_status");
		String commentStatus = r.param("comment_status");
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : ShopServer.state().array("orders")) {
			JsonObject o = e.getAsJsonObject();
			int s = num(o, "order_status");
			boolean finished = s == 8 || s == -1;
			if (!str(o, "uid", "").equals(member.get("uid").getAsString())
					|| "1".equals(status) && finished || "2".equals(status) && !finished
					|| payStatus != null && num(o, "pay_status") != Integer.parseInt(payStatus)
					|| commentStatus != null && num(o, "comment_status") != Integer.parseInt(commentStatus)) {
				continue;
			}
			found.add(o);
		}
		Collections.sort(found, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(Long.parseLong(str(b, "dateline", "0")), Long.parseLong(str(a, "dateline", "0")));
			}
		});
		JsonArray rows = new JsonArray();
		for (JsonObject o : found) {
			JsonArray shops = new JsonArray();
			shops.add(shop(ShopServer.state(), o));
			int count = 0;
			for (JsonElement p : products(o)) {
				count += num(p.getAsJsonObject(), "product_number");
			}
			rows.add(Store.obj("order_id", str(o, "order_id", ""), "dateline", str(o, "dateline", "0"),
					"order_status", num(o, "order_status"), "pay_status", num(o, "pay_status"),
					"comment_status", num(o, "comment_status"), "order_status_label", label(o),
					"product_number", String.valueOf(count), "amount", str(o, "amount", "0.00"),
					"jifen", str(o, "jifen", "0"), "shop", shops));
		}
		return Store.page(rows, r.intParam("page", 1), PAGE_SIZE);
	}

	private static JsonElement cancel(Request r) throws ApiError {
		JsonObject order = order(r);
		int s = num(order, "order_status");
		if (s == -1) {
			throw new ApiError("201", "订单已取消");
		} else if (s != 0) {
			throw new ApiError("201", "商家已接单，不能取消订单");
		}
		order.addProperty("order_status", -1);
		order.addProperty("pcancel_time", Store.now());
		log(order, "member", "-1", "订单已取消");
		for (JsonElement e : ShopServer.state().array("hongbao")) {
			if (str(e.getAsJsonObject(), "order_id", "").equals(str(order, "order_id", ""))) {
				e.getAsJsonObject().addProperty("order_id", "0"); // the red packet is given back
			}
		}
		if (num(order, "pay_status") == 1 && "money".equals(str(order, "pay_code", ""))) {
			JsonObject member = r.member();
			double money = Double.parseDouble(str(member, "money", "0")) + Double.parseDouble(str(order, "amount", "0"));
			member.addProperty("money", String.format("%.2f", money));
			log(order, "payment", "-1", "退款已退回余额");
		}
		return null;
	}

	private static JsonElement confirm(Request r) throws ApiError {
		JsonObject order = order(r);
		int s = num(order, "order_status");
		if (s == 8) {
			throw new ApiError("201", "订单已完成");
		} else if (s == -1) {
			throw new ApiError("201", "订单已取消");
		} else if (s != 4) {
			throw new ApiError("201", "订单还未送达，不能确认送达");
		}
		order.addProperty("order_status", 8);
		order.addProperty("wc_time", Store.now());
		log(order, "member", "8", "已确认送达，订单完成");
		return null;
	}

	private static JsonElement cuidan(Request r) throws ApiError {
		JsonObject order = order(r);
		int s = num(order, "order_status");
		if (s == -1) {
			throw new ApiError("201", "订单已取消，不能催单");
		} else if (s == 8) {
			throw new ApiError("201", "订单已完成，不能催单");
		} else if (s == 0 && num(order, "online_pay") == 1 && num(order, "pay_status") == 0) {
			throw new ApiError("201", "订单还未支付，不能催单");
		}
		order.addProperty("cuidan", num(order, "cuidan") + 1);
		log(order, "member", "cuidan", "已催单，商家会尽快送达");
		return null;
	}

	private static JsonElement complaint(Request r) throws ApiError {
		JsonObject order = order(r);
		String title = r.need("title", "请选择投诉类型");
		String content = r.need("content", "请输入投诉内容");
		String id = ShopServer.state().nextId("complaint");
		ShopServer.state().array("complaints").add(Store.obj("complaint_id", id, "order_id", str(order, "order_id", ""),
				"uid", str(order, "uid", ""), "shop_id", str(order, "shop_id", ""), "title", title,
				"content", content, "dateline", Store.now()));
		return Store.obj("complaint_id", id);
	}

	/**
	 * The comment on a done order, sent as a multipart upload (API shop/comment/create, its
	 * parameters in "data", the photos as files file0..file3). It goes to the shop's comments and
	 * earns the member the order's points.
	 */
	private static JsonElement comment(Request r) throws ApiError {
		JsonObject member = r.member();
		JsonObject order = order(r);
		if (num(order, "order_status") != 8) {
			throw new ApiError("201", "订单还未完成，不能评价");
		} else if (num(order, "comment_status") == 1) {
			throw new ApiError("201", "该订单已评价");
		}
		int last = 0;
		for (JsonElement e : ShopServer.state().array("comments")) {
			last = Math.max(last, num(e.getAsJsonObject(), "comment_id"));
		}
		String id = String.valueOf(last + 1);
		JsonArray photos = new JsonArray();
		for (int i = 0; r.files.containsKey("file" + i); i++) {
			String name = "comment/" + id + "_" + i + ".jpg";
			photos.add(name);
			Attachs.save(ShopServer.state(), name, r.files.get("file" + i));
		}
		JsonObject comment = Store.obj("comment_id", Integer.parseInt(id), "shop_id", str(order, "shop_id", ""),
				"order_id", str(order, "order_id", ""), "uid", str(member, "uid", ""),
				"nickname", str(member, "nickname", ""), "content", r.param("content") == null ? "" : r.param("content"),
				"score_fuwu", r.intParam("score_fuwu", 0), "score_kouwei", r.intParam("score_kouwei", 0),
				"pei_time", r.param("pei_time"), "dateline", Store.now(), "reply", "", "reply_time", "0");
		if (photos.size() > 0) {
			comment.add("photos", photos);
		}
		ShopServer.state().array("comments").add(comment);
		order.addProperty("comment_status", 1);
		member.addProperty("jifen", String.valueOf(num(member, "jifen") + num(order, "jifen")));
		return Store.obj("comment_id", id);
	}

	/** The caller's order named by order_id; another member's order counts as none. */
	private static JsonObject order(Request r) throws ApiError {
		JsonObject member = r.member();
		JsonObject order = ShopServer.state().need("orders", "order_id", r.param("order_id"), "订单不存在");
		if (!str(order, "uid", "").equals(member.get("uid").getAsString())) {
			throw new ApiError("102", "订单不存在");
		}
		return order;
	}

	/** The order as order/detail shows it: with its shop, courier, goods and log. */
	private static JsonObject detail(Store store, JsonObject order) {
		JsonObject o = Store.copy(order);
		JsonObject shop = shop(store, order);
		o.add("shop", shop);
		o.add("products", products(order));
		o.addProperty("order_status_label", label(order));
		o.addProperty("order_status_tips", tips(order));
		for (String key : new String[] { "staff_id", "pei_type" }) {
			o.addProperty(key, str(order, key, "0"));
		}
		o.addProperty("hongbao", str(order, "hongbao", "0.00"));
		for (String key : new String[] { "dateline", "pay_time", "receive_time", "pks_time", "pwc_time", "wc_time", "pcancel_time" }) {
			o.addProperty(key, str(order, key, "0"));
		}
		JsonArray logs = new JsonArray();
		for (JsonElement e : order.has("logs") ? order.getAsJsonArray("logs") : new JsonArray()) {
			JsonObject log = e.getAsJsonObject().deepCopy();
			String from = str(log, "from", "system");
			log.addProperty("from", from);
			log.addProperty("type", str(log, "type", "0"));
			if ("shop".equals(from)) {
				log.addProperty("mobile", str(shop, "phone", ""));
			} else if ("staff".equals(from) && order.has("staff")) {
				log.addProperty("mobile", str(order.getAsJsonObject("staff"), "mobile", ""));
			}
			logs.add(log);
		}
		// Newest first, as the progress timeline shows it.
		JsonArray newestFirst = new JsonArray();
		for (int i = logs.size() - 1; i >= 0; i--) {
			newestFirst.add(logs.get(i));
		}
		o.add("logs", newestFirst);
		return o;
	}

	private static JsonObject shop(Store store, JsonObject order) {
		JsonObject shop = store.find("shops", "shop_id", str(order, "shop_id", ""));
		return shop == null ? Store.obj("shop_id", str(order, "shop_id", "0"), "title", "", "logo", "") : Store.copy(shop);
	}

	private static JsonArray products(JsonObject order) {
		return order.has("products") ? order.getAsJsonArray("products") : new JsonArray();
	}

	private static String label(JsonObject o) {
		switch (num(o, "order_status")) {
		case -1:
			return "订单已取消";
		case 0:
			return num(o, "online_pay") == 1 && num(o, "pay_status") == 0 ? "订单待支付" : "订单待接单";
		case 1:
			return "商家已接单";
		case 2:
			return "商家已配货";
		case 3:
			return "订单配送中";
		case 4:
			return "订单已送达";
		default:
			return "订单已完成";
		}
	}

	private static String tips(JsonObject o) {
		switch (num(o, "order_status")) {
		case -1:
			return "订单已取消，欢迎再次光临";
		case 0:
			return num(o, "online_pay") == 1 && num(o, "pay_status") == 0 ? "请在下单后30分钟内完成支付" : "等待商家接单";
		case 4:
			return "订单已送达，请确认收货";
		case 8:
			return "订单已完成，欢迎评价";
		default:
			return "商家正在为您准备，请耐心等待";
		}
	}

	private static void log(JsonObject order, String from, String type, String text) {
		if (!order.has("logs")) {
			order.add("logs", new JsonArray());
		}
		order.getAsJsonArray("logs").add(Store.obj("from", from, "type", type, "log", text, "dateline", Store.now()));
	}

	static String str(JsonObject o, String key, String otherwise) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : otherwise;
	}

	static int num(JsonObject o, String key) {
		return (int) Double.parseDouble(str(o, key, "0"));
	}
}
