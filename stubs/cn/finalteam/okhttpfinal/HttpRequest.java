/*
 * Builds an OkHttp 3 post from RequestParams, reads a 2xx answer with Gson into the type argument
 * that the callback class's direct superclass declares (String when it declares none), and hands
 * each outcome to the main looper; under Robolectric the callback runs only once a test idles that
 * looper, as TestSupport.waitFor does.
 */
package cn.finalteam.okhttpfinal;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for OkHttpFinal's HttpRequest (the library is served by no registry): hands each post on
 * to OkHttp 3 (multipart when it carries files, else a form) and tells the callback on the main
 * thread. When the setting waimai.api (the stand-in server's address, see server.ShopServer) is
 * given, posts go there instead of to the address that the code names.
 */
public class HttpRequest {
	private static final String SETTING = "waimai.api";
	private static final OkHttpClient client = new OkHttpClient();
	private static final Handler main = new Handler(Looper.getMainLooper());

	public static <T> void post(String url, RequestParams params, final BaseHttpRequestCallback<T> callback) {
		String setting = System.getProperty(SETTING);
		RequestBody body;
		if (params.files.isEmpty()) {
			FormBody.Builder form = new FormBody.Builder();
			for (Map.Entry<String, String> e : params.fields.entrySet()) {
				form.add(e.getKey(), e.getValue());
			}
			body = form.build();
		} else {
			MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
			for (Map.Entry<String, String> e : params.fields.entrySet()) {
				multipart.addFormDataPart(e.getKey(), e.getValue());
			}
			for (Map.Entry<String, File> e : params.files.entrySet()) {
				File file = e.getValue();
				multipart.addFormDataPart(e.getKey(), file.getName(), RequestBody.create(mediaType(file), file));
			}
			body = multipart.build();
		}
		Request request = new Request.Builder()
				.url(setting != null && !setting.isEmpty() ? setting : url).post(body).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				fail(callback, -1, String.valueOf(e.getMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final int code = response.code();
				String text = response.body() == null ? "" : response.body().string();
				if (!response.isSuccessful()) {
					fail(callback, code, response.message());
					return;
				}
				final T answer;
				try {
					answer = new Gson().fromJson(text, answerType(callback));
				} catch (RuntimeException e) {
					fail(callback, -1, "bad answer: " + e.getMessage());
					return;
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.onProgress(100, 0, true);
						callback.onSuccess(answer);
					}
				});
			}
		});
	}

	private static void fail(final BaseHttpRequestCallback<?> callback, final int code, final String msg) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(code, msg);
			}
		});
	}

	/** The T that the callback's class names as BaseHttpRequestCallback's type argument. */
	private static Type answerType(BaseHttpRequestCallback<?> callback) {
		Type type = callback.getClass().getGenericSuperclass();
		if (type instanceof ParameterizedType) {
			return ((ParameterizedType) type).getActualTypeArguments()[0];
		}
		return String.class;
	}

	private static MediaType mediaType(File file) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return MediaType.parse("image/jpeg");
		} else if (name.endsWith(".png")) {
			return MediaType.parse("image/png");
		}
		return MediaType.parse("application/octet-stream");
	}
}
