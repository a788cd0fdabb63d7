package com.renvoria.waimai.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import retrofit.client.Header;
import retrofit.client.Response;

/**
 * Static helpers shared by the screens: dates kept as unix seconds, distances between two
 * latitude/longitude points, input checks, the session cookie of a server answer, the network
 * state and loading images from the server into an ImageView.
 */
public class Utils {
	private static final String TAG = "Utils";
	/** Mean earth radius in metres. */
	private static final double EARTH_RADIUS = 6371008.8;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	private static final ExecutorService IMAGE_EXECUTOR = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "displayImage");
					thread.setDaemon(true);
					return thread;
				}
			});
	/** The url last asked for each view, so a recycled row only shows its latest image. */
	private static final Map<ImageView, String> IMAGE_REQUESTS = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * Distance between two points in kilometres.
	 */
	public static double Distance(double lat1, double lng1, double lat2, double lng2) {
		return getDistance(lat1, lng1, lat2, lng2) / 1000;
	}

	/**
	 * Distance between two points in metres (great circle).
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double dLat = radLat2 - radLat1;
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * A distance in metres as shown to the user: "500m" below one kilometre, else "1.2km".
	 */
	public static String trans(double distance) {
		if (distance < 1000) {
			return Math.round(distance) + "m";
		}
		return new DecimalFormat("0.0").format(distance / 1000) + "km";
	}

	/**
	 * Formats unix seconds given as a string with the pattern, e.g. "yyyy-MM-dd HH:mm". A value
	 * that is not a number gives "".
	 */
	public static String convertDate(String seconds, String pattern) {
		if (isEmpty(seconds)) {
			return "";
		}
		try {
			return convertDate(Long.parseLong(seconds.trim()), pattern);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * Formats unix seconds with the pattern, e.g. "HH:mm".
	 */
	public static String convertDate(long seconds, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
	}

	/**
	 * The reverse of convertDate: parses a date written in the pattern and returns its unix
	 * seconds as a string. A date that does not parse gives "0".
	 */
	public static String convertTime(String date, String pattern) {
		if (isEmpty(date)) {
			return "0";
		}
		try {
			Date d = new SimpleDateFormat(pattern, Locale.getDefault()).parse(date.trim());
			return String.valueOf(d.getTime() / 1000);
		} catch (ParseException e) {
			return "0";
		}
	}

	/**
	 * A part of today's date: "year" gives "2024", "month" "03", "day2" the day of the month
	 * "07"; anything else gives the whole date "2024-03-07".
	 */
	public static String currentDate(String part) {
		String pattern;
		if ("year".equals(part)) {
			pattern = "yyyy";
		} else if ("month".equals(part)) {
			pattern = "MM";
		} else if ("day2".equals(part)) {
			pattern = "dd";
		} else {
			pattern = "yyyy-MM-dd";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	/**
	 * True for null, blank and the text "null" (what a missing value gives after + "").
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str.trim());
	}

	/**
	 * True for a mainland China mobile number: 11 digits starting with 1.
	 */
	public static boolean isMobileNumber(String number) {
		return number != null && number.matches("1\\d{10}");
	}

	/**
	 * Parses a money amount; a missing or malformed one gives 0.
	 */
	public static float toFloat(String str) {
		if (isEmpty(str)) {
			return 0f;
		}
		try {
			return Float.parseFloat(str.trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	/**
	 * True when the device has a connected network.
	 */
	public static boolean isHasNet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The cookie that the answer sets ("name=value; name2=value2"), or null when it sets none.
	 */
	public static String getCookieString(Response response) {
		return getCookieString(response, null);
	}

	/**
	 * The old cookie with the cookies that the answer sets put over it; the old one as it is when
	 * the answer sets none. A cookie set with Max-Age=0 or the value "deleted" is dropped.
	 */
	public static String getCookieString(Response response, String oldCookie) {
		if (response == null || response.getHeaders() == null) {
			return oldCookie;
		}
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		if (oldCookie != null) {
			for (String pair : oldCookie.split(";")) {
				putCookie(cookies, pair);
			}
		}
		boolean changed = false;
		for (Header header : response.getHeaders()) {
			if (header == null || !"Set-Cookie".equalsIgnoreCase(header.getName())
					|| header.getValue() == null) {
				continue;
			}
			String[] parts = header.getValue().split(";");
			boolean expired = false;
			for (int i = 1; i < parts.length; i++) {
				String attribute = parts[i].trim().toLowerCase(Locale.US);
				if (attribute.startsWith("max-age=")) {
					try {
						expired = Long.parseLong(attribute.substring(8).trim()) <= 0;
					} catch (NumberFormatException e) {
						// an unreadable Max-Age keeps the cookie
					}
				}
			}
			int eq = parts[0].indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String name = parts[0].substring(0, eq).trim();
			String value = parts[0].substring(eq + 1).trim();
			if (expired || "deleted".equals(value)) {
				cookies.remove(name);
			} else {
				cookies.put(name, value);
			}
			changed = true;
		}
		if (!changed) {
			return oldCookie;
		}
		if (cookies.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		return sb.toString();
	}

	private static void putCookie(Map<String, String> cookies, String pair) {
		int eq = pair.indexOf('=');
		if (eq > 0) {
			cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
	}

	/**
	 * Loads the image at the url off the main thread and sets it on the view on the main thread.
	 * On any failure, or for an empty url, the view keeps what it shows.
	 */
	public static void displayImage(final String url, final ImageView imageView) {
		if (imageView == null) {
			return;
		}
		if (isEmpty(url)) {
			IMAGE_REQUESTS.remove(imageView);
			return;
		}
		IMAGE_REQUESTS.put(imageView, url);
		IMAGE_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url);
				if (bitmap == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(IMAGE_REQUESTS.get(imageView))) {
							IMAGE_REQUESTS.remove(imageView);
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap loadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(Global.attachUrl(url)).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setInstanceFollowRedirects(true);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception | OutOfMemoryError e) {
			Log.w(TAG, "image not loaded: " + url + " (" + e + ")");
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
