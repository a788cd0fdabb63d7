package com.renvoria.waimai.utils;

import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.Order;
import com.renvoria.waimai.model.Shop;

import java.util.List;

/**
 * State shared by the screens: the server's address, what every request sends (client, token,
 * city), the shop that is open, its cart, and the choices one screen makes for another to read.
 */
public class Global {
	/** The shop server's api.php; the system property waimai.api points it elsewhere. */
	public static String API_URL = System.getProperty("waimai.api", "https://www.shop.example/api.php");

	/** Sent with every request as CLIENT_API and CLIENT_OS. */
	public static final String CUSTOM = "waimai";
	public static final String ANDROID = "android";
	/** The logged-in member's token; null when logged out. */
	public static String token;
	/** The city that requests are made for. */
	public static String city_id = "1";
	/** Items a page of a list holds; a shorter page is the last one. */
	public static final int PAGESIZE = 10;

	/** The device's position (定位). */
	public static double mylat;
	public static double mylng;

	// 当前商家: set when a shop is opened
	public static String shopName;
	public static String startTime;
	public static String overTime;
	/** The shop's position, numeric text. */
	public static String lat;
	public static String lng;
	public static int comments;
	/** Average ratings over the shop's comments, 0 when it has none. */
	public static float score_fuwu;
	public static float score_kouwei;
	public static float first_amount;

	// 购物车
	/** The shop's categories; each one's orderList holds its dishes with their numbers. */
	public static List<Data> list;
	/** The dishes in the cart. */
	public static List<Order> mShopCarList;
	public static int number;
	public static float totalprice;

	// 确认订单: what the address, red packet and note screens hand back
	public static boolean isAddress;
	public static Data chooseAddress;
	public static boolean isHongBao;
	public static float amount;
	public static int hongbao_id;
	public static boolean isBack;
	public static String note;
	/** The chosen payment row. */
	public static int position;

	// 商家筛选 (DropListActivity)
	public static Shop shop = new Shop();
	/** Highlighted delivery button: 1 unlimited, 2 platform, 3 shop, 0 none. */
	public static int pei_type;
	public static boolean subChecked;
	public static boolean youhuiChecked;

	/** Set when an order was paid, so the order lists reload once. */
	public static boolean SHOPCART_REFRESH;
	/** Set when the errand screen sent the member to log in. */
	public static boolean ENTRY_ORDER;
	/** What the WeChat round trip is for: "Login" or "Share". */
	public static String WX_TAG = "";

	/**
	 * Where an attachment (an address the code names, http://host/attachs/name) is fetched: as
	 * named, or, when the setting waimai.api points the app at a server, that server's /attachs/name.
	 */
	public static String attachUrl(String url) {
		return serverUrl(url, "/attachs/");
	}

	/**
	 * An address the code names whose path starts with the given part (e.g. "/help/"): as named,
	 * or, when the setting waimai.api points the app at a server, that path on that server.
	 */
	public static String serverUrl(String url, String part) {
		String api = System.getProperty("waimai.api");
		int at = url.indexOf(part);
		if (api == null || api.isEmpty() || at < 0 || api.lastIndexOf('/') < 0) {
			return url;
		}
		return api.substring(0, api.lastIndexOf('/')) + url.substring(at);
	}
}
