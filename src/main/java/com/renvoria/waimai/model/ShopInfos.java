package com.renvoria.waimai.model;

/**
 * The shop list query (shop/items) that ShopTypeActivity sends as JSON: page, position, category,
 * sort order and screen choices. Choices left null are not sent.
 */
public class ShopInfos {
	public int page;
	public String lat;
	public String lng;
	public int cate_id;
	public String order;
	public Integer pei_type;
	public Integer youhui_first;
	public Integer youhui_order;
	public Integer is_new;
	public Integer online_pay;
}
