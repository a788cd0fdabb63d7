package cn.finalteam.okhttpfinal;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for OkHttpFinal's RequestParams (the library is served by no registry): the form fields
 * and the files of one post, in the order they were put. A null value is sent as empty.
 */
public class RequestParams {
	final Map<String, String> fields = new LinkedHashMap<String, String>();
	final Map<String, File> files = new LinkedHashMap<String, File>();

	/** The screen that sends the post (the real library ties the call to its life). */
	public RequestParams(Context context) {
	}

	public void put(String key, String value) {
		fields.put(key, value == null ? "" : value);
	}

	public void put(String key, File file) {
		files.put(key, file);
	}
}
