package server;

import java.util.Map;

/** The stand-in server's handlers for (filled by its issue). */
class PaotuiApis {
	static void register(Map<String, Handler> handlers) {
	}
}
