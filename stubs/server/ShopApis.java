package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's shop handlers: shop categories, the shop list with its sorts and filters, a
 * shop's details, goods (by section) and comments, and the member's collections of shops. State:
 * "shop_cates", "shops", "goods" ({product_id, shop_id, section, title, price, package_price, ...}),
 * "comments" ({shop_id, uid, nickname, content, photos, score_fuwu, score_kouwei, dateline, reply,
 * reply_time}) and "collects" ({uid, shop_id}).
 */
public class ShopApis {
	/** Rows of one page of shops and of comments, as the app's Global.PAGESIZE counts them. */
	static final int PAGE_SIZE = 10;

	static void register(Map<String, Handler> handlers) {
		handlers.put("shop/cate", ShopApis::cates);
		handlers.put("shop/items", ShopApis::items);
		handlers.put("shop/detail", ShopApis::detail);
		handlers.put("shop/goods", ShopApis::goods);
		handlers.put("shop/comment", ShopApis::comments);
		handlers.put("member/collect/add", ShopApis::collect);
		handlers.put("member/collect/cancel", ShopApis::uncollect);
	}

	static JsonElement cates(Request request) {
		JsonObject data = new JsonObject();
		data.add("items", ShopServer.state().array("shop_cates").deepCopy());
		return data;
	}

	/**
	 * A shop record with the figures its comments give: comments (count), score_fuwu, score_kouwei
	 * and praise_num (totals, which the app divides by comments) and score (the mean rating).
	 * Other handlers that list shops (collections) answer with these rows too.
	 */
	public static JsonObject shopRow(Store store, JsonObject shop) {
		JsonObject row = Store.copy(shop);
		String shopId = shop.get("shop_id").getAsString();
		int count = 0;
		float fuwu = 0, kouwei = 0, praise = 0;
		for (JsonElement e : store.array("comments")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("shop_id").getAsString().equals(shopId)) {
				count++;
				float f = c.get("score_fuwu").getAsFloat(), k = c.get("score_kouwei").getAsFloat();
				fuwu += f;
				kouwei += k;
				if ((f + k) / 2 >= 4) {
					praise++;
				}
			}
		}
		row.addProperty("comments", count);
		row.addProperty("score_fuwu", fuwu);
		row.addProperty("score_kouwei", kouwei);
		row.addProperty("praise_num", praise);
		row.addProperty("score", count == 0 ? 0 : Math.round((fuwu + kouwei) / 2 / count * 10) / 10f);
		return row;
	}

	/** shop/items: one page of the shops of a category (0: all), filtered and sorted as asked. */
	static JsonElement items(Request request) {
		Store store = ShopServer.state();
		int cate = request.intParam("cate_id", 0);
		String pei = request.param("pei_type");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : store.array("shops")) {
			JsonObject shop = e.getAsJsonObject();
			if (cate != 0 && shop.get("cate_id").getAsInt() != cate
					|| pei != null && !pei.isEmpty() && !"2".equals(pei) && !pei.equals(shop.get("pei_type").getAsString())
					|| "1".equals(request.param("youhui_first")) && shop.get("first_amount").getAsFloat() <= 0
					|| "1".equals(request.param("youhui_order")) && shop.get("youhui_title").getAsString().isEmpty()
					|| "1".equals(request.param("is_new")) && shop.get("is_new").getAsInt() != 1
					|| "1".equals(request.param("online_pay")) && shop.get("online_pay").getAsInt() != 1) {
				continue;
			}
			JsonObject row = shopRow(store, shop);
			row.addProperty("juli", distance(request, shop));
			rows.add(row);
		}
		final String order = request.param("order") == null ? "" : request.param("order");
		Comparator<JsonObject> by = null;
		if (order.equals("juli")) {
			by = Comparator.comparingDouble(r -> r.get("juli").getAsDouble());
		} else if (order.equals("sales")) {
			by = Comparator.comparingInt(r -> -r.get("orders").getAsInt());
		} else if (order.equals("price")) {
			by = Comparator.comparingDouble(r -> r.get("min_amount").getAsDouble());
		} else if (order.equals("time")) {
			by = Comparator.comparingInt(r -> r.get("pei_time").getAsInt());
		} else if (order.equals("score")) {
			by = Comparator.comparingDouble(r -> -r.get("score").getAsDouble());
		}
		if (by != null) {
			Collections.sort(rows, by);
		}
		JsonArray all = new JsonArray();
		for (JsonObject row : rows) {
			all.add(row);
		}
		return Store.page(all, request.intParam("page", 1), PAGE_SIZE);
	}

	/** Metres from the position the app sends (lat, lng) to the shop; 0 when it sends none. */
	private static double distance(Request request, JsonObject shop) {
		try {
			double lat1 = Math.toRadians(Double.parseDouble(request.param("lat")));
			double lng1 = Math.toRadians(Double.parseDouble(request.param("lng")));
			double lat2 = Math.toRadians(shop.get("lat").getAsDouble());
			double lng2 = Math.toRadians(shop.get("lng").getAsDouble());
			double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
					+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2);
			return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static JsonObject shop(Request request) throws ApiError {
		return ShopServer.state().need("shops", "shop_id", request.param("shop_id"), "商家不存在");
	}

	/** shop/detail: the shop with its score total and whether the member (if any) collects it. */
	static JsonElement detail(Request request) throws ApiError {
		Store store = ShopServer.state();
		JsonObject shop = shop(request);
		JsonObject detail = shopRow(store, shop);
		detail.addProperty("score", detail.get("score_fuwu").getAsFloat() / 2 + detail.get("score_kouwei").getAsFloat() / 2);
		JsonObject member = store.memberByToken(request.fields.get("TOKEN"));
		detail.addProperty("collect", member != null && collected(member, shop) != null ? "1" : "0");
		JsonObject data = new JsonObject();
		data.add("detail", detail);
		return data;
	}

	/** shop/goods: the shop's goods in their sections ({title, orderList}), in the order data.json gives them. */
	static JsonElement goods(Request request) throws ApiError {
		String shopId = shop(request).get("shop_id").getAsString();
		JsonArray sections = new JsonArray();
		JsonObject current = null;
		for (JsonElement e : ShopServer.state().array("goods")) {
			JsonObject product = e.getAsJsonObject();
			if (!product.get("shop_id").getAsString().equals(shopId)) {
				continue;
			}
			String section = product.get("section").getAsString();
			current = null;
			for (JsonElement s : sections) {
				if (s.getAsJsonObject().get("title").getAsString().equals(section)) {
					current = s.getAsJsonObject();
				}
			}
			if (current == null) {
				current = Store.obj("title", section, "orderList", new JsonArray());
				sections.add(current);
			}
			current.getAsJsonArray("orderList").add(Store.copy(product));
		}
		JsonObject data = new JsonObject();
		data.add("items", sections);
		return data;
	}

	/** shop/comment: one page of the shop's comments, newest first. */
	static JsonElement comments(Request request) throws ApiError {
		String shopId = shop(request).get("shop_id").getAsString();
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : ShopServer.state().array("comments")) {
			if (e.getAsJsonObject().get("shop_id").getAsString().equals(shopId)) {
				rows.add(Store.copy(e.getAsJsonObject()));
			}
		}
		Collections.sort(rows, Comparator.comparingLong(r -> -r.get("dateline").getAsLong()));
		JsonArray all = new JsonArray();
		for (JsonObject row : rows) {
			all.add(row);
		}
		return Store.page(all, request.intParam("page", 1), PAGE_SIZE);
	}

	private static JsonObject collected(JsonObject member, JsonObject shop) {
		for (JsonElement e : ShopServer.state().array("collects")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("uid").getAsString().equals(member.get("uid").getAsString())
					&& c.get("shop_id").getAsString().equals(shop.get("shop_id").getAsString())) {
				return c;
			}
		}
		return null;
	}

	/** member/collect/add: the member collects the shop. */
	static JsonElement collect(Request request) throws ApiError {
		JsonObject member = request.member();
		JsonObject shop = shop(request);
		if (collected(member, shop) != null) {
			throw new ApiError("102", "已经关注过该商家");
		}
		ShopServer.state().array("collects").add(Store.obj("uid", member.get("uid").getAsString(), "shop_id",
				shop.get("shop_id").getAsString()));
		return null;
	}

	/** member/collect/cancel: the member no longer collects the shop. */
	static JsonElement uncollect(Request request) throws ApiError {
		JsonObject member = request.member();
		JsonObject c = collected(member, shop(request));
		if (c == null) {
			throw new ApiError("102", "没有关注该商家");
		}
		for (Iterator<JsonElement> it = ShopServer.state().array("collects").iterator(); it.hasNext();) {
			if (it.next() == c) {
				it.remove();
			}
		}
		return null;
	}
}
