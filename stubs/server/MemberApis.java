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
 * The stand-in server's handlers for the mine page's entries: the member's collected shops, notices
 * (reading one marks it read), points log and invitations. State: "collects" ({uid, shop_id}),
 * "msgs" ({message_id, uid, title, content, type: "1" red packet / "2" order, order_id, is_read:
 * "0"/"1", dateline}), "jifen_logs" ({uid, intro, jifen: the change, e.g. "+29", dateline}),
 * "invites" ({uid: who invited, invitee_uid, money: what the inviter earned}) and "invite" (the
 * share texts and the red packet an invited friend gets).
 */
class MemberApis {
	/** Rows of one page, as the app's Global.PAGESIZE counts them. */
	private static final int PAGE_SIZE = 10;

	static void register(Map<String, Handler> handlers) {
		handlers.put("member/collect/items", MemberApis::collects);
		handlers.put("member/msg", MemberApis::msgs);
		handlers.put("member/readmsg", MemberApis::readmsg);
		handlers.put("member/log/jifen", MemberApis::jifenLog);
		handlers.put("member/invite", MemberApis::invite);
	}

	private static String uid(JsonObject member) {
		return Store.text(member, "uid");
	}

	/** The member's records of the array, newest (dateline) first. */
	private static JsonArray mine(String array, String uid) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : ShopServer.state().array(array)) {
			if (Store.text(e.getAsJsonObject(), "uid").equals(uid)) {
				rows.add(e.getAsJsonObject());
			}
		}
		Collections.sort(rows, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(number(Store.text(b, "dateline")), number(Store.text(a, "dateline")));
			}
		});
		JsonArray out = new JsonArray();
		for (JsonObject o : rows) {
			out.add(Store.copy(o));
		}
		return out;
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** member/collect/items: one page of the member's collected shops, as shop rows. */
	static JsonElement collects(Request request) throws ApiError {
		String uid = uid(request.member());
		Store store = ShopServer.state();
		JsonArray all = new JsonArray();
		for (JsonElement e : store.array("collects")) {
			JsonObject c = e.getAsJsonObject();
			JsonObject shop = store.find("shops", "shop_id", Store.text(c, "shop_id"));
			if (Store.text(c, "uid").equals(uid) && shop != null) {
				all.add(ShopApis.shopRow(store, shop));
			}
		}
		return Store.page(all, request.intParam("page", 1), PAGE_SIZE);
	}

	/** member/msg: one page of the member's notices; type 0 and is_read 2 mean any. */
	static JsonElement msgs(Request request) throws ApiError {
		String uid = uid(request.member());
		int type = request.intParam("type", 0);
		int isRead = request.intParam("is_read", 2);
		JsonArray all = new JsonArray();
		for (JsonElement e : mine("msgs", uid)) {
			JsonObject m = e.getAsJsonObject();
			if ((type == 0 || Store.text(m, "type").equals(String.valueOf(type)))
					&& (isRead == 2 || Store.text(m, "is_read").equals(String.valueOf(isRead)))) {
				all.add(m);
			}
		}
		return Store.page(all, request.intParam("page", 1), PAGE_SIZE);
	}

	/** member/readmsg: marks the member's notice read; it stays read. */
	static JsonElement readmsg(Request request) throws ApiError {
		String uid = uid(request.member());
		String id = request.need("message_id", "消息不存在");
		JsonObject msg = ShopServer.state().find("msgs", "message_id", id);
		if (msg == null || !Store.text(msg, "uid").equals(uid)) {
			throw new ApiError("102", "消息不存在");
		}
		msg.addProperty("is_read", "1");
		return null;
	}

	/** member/log/jifen: the member's points and one page of the log of their changes. */
	static JsonElement jifenLog(Request request) throws ApiError {
		JsonObject member = request.member();
		JsonObject data = Store.page(mine("jifen_logs", uid(member)), request.intParam("page", 1), PAGE_SIZE);
		data.addProperty("jifen", Store.text(member, "jifen").isEmpty() ? "0" : Store.text(member, "jifen"));
		return data;
	}

	/** member/invite: the share texts (the link carries the member) and what inviting has earned. */
	static JsonElement invite(Request request) throws ApiError {
		String uid = uid(request.member());
		Store store = ShopServer.state();
		JsonObject cfg = store.root.has("invite") ? store.root.getAsJsonObject("invite") : new JsonObject();
		int count = 0;
		double money = 0;
		for (JsonElement e : store.array("invites")) {
			JsonObject i = e.getAsJsonObject();
			if (Store.text(i, "uid").equals(uid)) {
				count++;
				money += Double.parseDouble(Store.text(i, "money").isEmpty() ? "0" : Store.text(i, "money"));
			}
		}
		return Store.obj("share_title", Store.text(cfg, "title"), "share_photo", Store.text(cfg, "photo"),
				"share_url", Store.text(cfg, "url") + "?uid=" + uid, "invite_count", String.valueOf(count),
				"invite_money", String.format("%.2f", money), "hongbao_amount", Store.text(cfg, "hongbao_amount"));
	}
}
