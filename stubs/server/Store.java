package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in server's state: the JSON tree seeded from data.json, changed in place by the
 * handlers. Each top-level array holds records whose fields carry the names that the app reads.
 */
public class Store {
	public final JsonObject root;

	Store(JsonObject root) {
		this.root = root;
	}

	/** The top-level array of that name, made empty when data.json has none. */
	public JsonArray array(String name) {
		if (!root.has(name)) {
			root.add(name, new JsonArray());
		}
		return root.getAsJsonArray(name);
	}

	/** A record's field as text; empty when the record lacks it. */
	public static String text(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
	}

	/** The first record of the array whose field equals value, or null. */
	public JsonObject find(String array, String field, String value) {
		for (JsonElement e : array(array)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** Like find, but refuses the call with the message when there is no such record. */
	public JsonObject need(String array, String field, String value, String message) throws ApiError {
		JsonObject o = value == null ? null : find(array, field, value);
		if (o == null) {
			throw new ApiError("102", message);
		}
		return o;
	}

	/** The next id of a kind, counting from the seeded counters in "ids". */
	public String nextId(String kind) {
		JsonObject ids = root.has("ids") ? root.getAsJsonObject("ids") : new JsonObject();
		root.add("ids", ids);
		int next = ids.has(kind) ? ids.get(kind).getAsInt() + 1 : 1;
		ids.addProperty(kind, next);
		return String.valueOf(next);
	}

	public JsonObject memberByToken(String token) {
		return token == null || token.isEmpty() ? null : find("members", "token", token);
	}

	/** Seconds since the epoch, as the app's dateline fields hold them. */
	public static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/** One page of records as {items: [...]}; page counts from 1. */
	public static JsonObject page(JsonArray all, int page, int size) {
		JsonArray items = new JsonArray();
		for (int i = Math.max(page - 1, 0) * size; i < all.size() && items.size() < size; i++) {
			items.add(all.get(i));
		}
		JsonObject data = new JsonObject();
		data.add("items", items);
		return data;
	}

	/** A JSON object from name, value pairs (values: String, Number, Boolean or JsonElement). */
	public static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			String k = (String) pairs[i];
			Object v = pairs[i + 1];
			if (v instanceof JsonElement) {
				o.add(k, (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty(k, (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty(k, (Boolean) v);
			} else {
				o.addProperty(k, v == null ? null : v.toString());
			}
		}
		return o;
	}

	/** A copy of a record, so that an answer never hands out the state itself. */
	public static JsonObject copy(JsonObject o) {
		return o.deepCopy();
	}
}
