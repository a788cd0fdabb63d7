package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Part of the stand-in for the shop's server (see ShopServer): the files uploaded to it
 * (attachments) are kept in the top-level array "attachs" as {name, size, data (base64)} and served
 * back at /attachs/name, as the shop's web host serves its attachs folder.
 */
class Attachs {
	/** Keeps an uploaded file under that name (a path such as "paotui/3_photo.jpg") and returns the name. */
	static String save(Store store, String name, byte[] bytes) {
		store.array("attachs").add(Store.obj("name", name, "size", bytes.length,
				"data", Base64.getEncoder().encodeToString(bytes)));
		return name;
	}

	/** Answers GET /attachs/name with the file kept under that name, or 404. */
	static void serve(HttpExchange exchange, Store store) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/attachs/".length());
		byte[] bytes = null;
		for (JsonElement e : store.array("attachs")) {
			JsonObject attach = e.getAsJsonObject();
			if (attach.get("name").getAsString().equals(name) && attach.has("data")) {
				bytes = Base64.getDecoder().decode(attach.get("data").getAsString());
			}
		}
		System.out.println("[server] GET /attachs/" + name + " -> " + (bytes == null ? "404" : bytes.length + " bytes"));
		if (bytes == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
				: name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
