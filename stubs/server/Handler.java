package server;

import com.google.gson.JsonElement;

/** One api of the stand-in server: computes the answer's data from the request and the state. */
public interface Handler {
	JsonElement handle(Request request) throws ApiError;
}
