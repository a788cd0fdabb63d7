package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Stand-in for the shop server's points mall: the banners (adv/index), the mall's categories and
 * products (seeded in data.json as "advs", "mall_cates", "mall_products"), exchanging a product for
 * the member's points (mall/order/create: the points and the stock go down once, the exchange is
 * kept in "mall_orders" and the points it took in the member's "jifen_logs") and the member's
 * exchange records (mall/order/items).
 */
class MallApis {
	/** Products a page of mall/product holds (the app's Global.PAGESIZE). */
	static final int PAGE_SIZE = 10;

	static void register(Map<String, Handler> handlers) {
		handlers.put("adv/index", MallApis::banners);
		handlers.put("mall/cate", MallApis::categories);
		handlers.put("mall/product", MallApis::products);
		handlers.put("mall/order/create", MallApis::exchange);
		handlers.put("mall/order/items", MallApis::records);
	}

	private static JsonObject all(String array) {
		JsonArray items = new JsonArray();
		for (JsonElement e : ShopServer.state().array(array)) {
			items.add(Store.copy(e.getAsJsonObject()));
		}
		return Store.obj("items", items);
	}

	/** The banners, each with its image path in thumb. */
	static JsonElement banners(Request request) {
		return all("advs");
	}

	static JsonElement categories(Request request) {
		return all("mall_cates");
	}

	/** One page of the products of cate_id ("0" or none: of every category). */
	static JsonElement products(Request request) {
		String cateId = request.param("cate_id");
		boolean every = cateId == null || cateId.isEmpty() || cateId.equals("0");
		JsonArray found = new JsonArray();
		for (JsonElement e : ShopServer.state().array("mall_products")) {
			JsonObject product = e.getAsJsonObject();
			if (every || product.get("cate_id").getAsString().equals(cateId)) {
				found.add(Store.copy(product));
			}
		}
		return Store.page(found, request.intParam("page", 1), PAGE_SIZE);
	}

	/**
	 * Exchanges product_number of product_id for points, sent to the member's address addr_id:
	 * takes jifen x number from the member's points and number from the stock, keeps the exchange,
	 * and answers its order_id. Too few points or too little stock refuses and changes nothing.
	 */
	static JsonElement exchange(Request request) throws ApiError {
		JsonObject member = request.member();
		String uid = member.get("uid").getAsString();
		JsonObject product = ShopServer.state().need("mall_products", "product_id", request.param("product_id"), "商品不存在");
		int number = request.intParam("product_number", 0);
		if (number <= 0) {
			throw new ApiError("103", "请选择兑换数量");
		}
		JsonObject address = ShopServer.state().find("addrs", "addr_id", request.param("addr_id"));
		if (address == null || !address.get("uid").getAsString().equals(uid)) {
			throw new ApiError("103", "请选择地址");
		}
		int stock = product.get("sku").getAsInt();
		if (number > stock) {
			throw new ApiError("104", "库存不足");
		}
		int points = member.get("jifen").getAsInt();
		int need = product.get("jifen").getAsInt() * number;
		if (need > points) {
			throw new ApiError("105", "积分不足");
		}
		member.addProperty("jifen", String.valueOf(points - need));
		product.addProperty("sku", String.valueOf(stock - number));
		String orderId = ShopServer.state().nextId("mall_order");
		ShopServer.state().array("mall_orders").add(Store.obj("order_id", orderId, "uid", uid,
				"product_id", product.get("product_id").getAsString(), "title", product.get("title").getAsString(),
				"photo", product.get("photo").getAsString(), "product_number", String.valueOf(number),
				"jifen", String.valueOf(need), "addr_id", address.get("addr_id").getAsString(),
				"contact", address.get("contact").getAsString(), "mobile", address.get("mobile").getAsString(),
				"addr", address.get("addr").getAsString(), "dateline", Store.now()));
		ShopServer.state().array("jifen_logs").add(Store.obj("uid", uid, "intro", "积分兑换：" + product.get("title").getAsString()
				+ "×" + number, "jifen", "-" + need, "dateline", Store.now()));
		return Store.obj("order_id", orderId);
	}

	/** The member's exchanges, newest first. */
	static JsonElement records(Request request) throws ApiError {
		String uid = request.member().get("uid").getAsString();
		JsonArray items = new JsonArray();
		JsonArray orders = ShopServer.state().array("mall_orders");
		for (int i = orders.size() - 1; i >= 0; i--) {
			JsonObject order = orders.get(i).getAsJsonObject();
			if (order.get("uid").getAsString().equals(uid)) {
				items.add(Store.copy(order));
			}
		}
		return Store.obj("items", items);
	}
}
