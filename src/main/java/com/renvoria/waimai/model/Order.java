package com.renvoria.waimai.model;

import java.io.Serializable;
import java.util.List;

/**
 * An order. Two uses: a dish in the cart (product_id, title, price, package_price, number and its
 * unit total), and an order's details from order/detail with its shop, courier, products and
 * progress log. Serializable because it travels inside Data.
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;

	// 购物车
	public int shop_id;
	public int product_id;
	public String title;
	public float price;
	public float package_price;
	/** price + package_price of one unit. */
	public float totalprice;
	public int number;

	// 订单详情
	public String order_id;
	public int order_status;
	public String order_status_tips;
	public int pay_status;
	/** 1: online payment, 0: cash on delivery. */
	public int online_pay;
	public String pay_code;
	public String amount;
	/** Red packet discount, "0.00" when none. */
	public String hongbao;
	public String contact;
	public String mobile;
	public String addr;
	public String pei_type;
	/** "0" while no courier is assigned. */
	public String staff_id;
	public String dateline;
	public String pay_time;
	public String receive_time;
	public String pks_time;
	public String wc_time;
	public String pwc_time;
	public String pcancel_time;
	public Shop shop;
	public Staff staff;
	public List<ProductInfo> products;
	public List<Logs> logs;
}
