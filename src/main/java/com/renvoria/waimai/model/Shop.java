package com.renvoria.waimai.model;

import java.io.Serializable;

/**
 * A shop as an order carries it, and (as Global.shop) the filter that DropListActivity hands back
 * to the shop list: type says which filter was picked ("type", "sort", "screen", "null"). The
 * screen choices are null until picked, so Gson leaves them out of the request.
 */
public class Shop implements Serializable {
	private static final long serialVersionUID = 1L;

	public String shop_id;
	public String title;
	public String logo;
	public String phone;
	public String info;
	public String lat;
	public String lng;
	public String yy_stime;
	public String yy_ltime;
	public int comments;
	public float score_fuwu;
	public float score_kouwei;
	public float praise_num;

	// 筛选
	public String type;
	public int cate_id;
	public String order;
	/** 2 unlimited, 1 platform delivery, 0 shop delivery. */
	public Integer pei_type;
	public Integer youhui_first;
	public Integer youhui_order;
	public Integer is_new;
	public Integer online_pay;
}
