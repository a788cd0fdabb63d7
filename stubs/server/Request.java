package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/** One call of the stand-in server: its form fields, its JSON "data" parameters and uploaded files. */
public class Request {
	public final Map<String, String> fields = new HashMap<String, String>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public String api;
	/** The "data" field parsed; empty when the call sends none. */
	public JsonObject data = new JsonObject();
	private final Store store;

	Request(Store store) {
		this.store = store;
	}

	void begin() {
		api = fields.get("API");
		String json = fields.get("data");
		if (json != null && json.trim().startsWith("{")) {
			data = JsonParser.parseString(json).getAsJsonObject();
		}
	}

	/** A parameter from "data", else from the form fields; null when neither has it. */
	public String param(String name) {
		if (data.has(name) && !data.get(name).isJsonNull()) {
			return data.get(name).getAsString();
		}
		return fields.get(name);
	}

	/** A parameter that must be given and not empty. */
	public String need(String name, String message) throws ApiError {
		String value = param(name);
		if (value == null || value.trim().isEmpty()) {
			throw new ApiError("101", message);
		}
		return value.trim();
	}

	public int intParam(String name, int otherwise) {
		String value = param(name);
		try {
			return value == null || value.isEmpty() ? otherwise : (int) Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** The member whose token the call carries; refuses a call without a valid token. */
	public JsonObject member() throws ApiError {
		JsonObject member = store.memberByToken(fields.get("TOKEN"));
		if (member == null) {
			throw new ApiError("101", "请先登录");
		}
		return member;
	}
}
