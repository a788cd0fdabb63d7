package com.renvoria.waimai.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The carts kept on the device between visits, one entry per shop; StorageInfo saves and loads it.
 * Placing an order drops that shop's entry.
 */
public class Storage {
	public List<ShopCache> shopCache = new ArrayList<ShopCache>();

	/** One shop's kept cart. */
	public static class ShopCache {
		public int shop_id;
		public List<Order> products = new ArrayList<Order>();
	}
}
