package com.renvoria.waimai.model;

import java.util.List;

/**
 * The data part of a server answer (JHRepo.data). One class serves every api, so an answer fills
 * only the fields it has: a page of items, an order, a shop's details, an errand's details, the
 * member's figures, the sharing texts, a payment's trade number.
 */
public class DataInfos {
	/** 列表: shops, categories, addresses, orders, red packets, products, messages, ... */
	public List<Data> items;
	/** 订单详情 (order/detail). */
	public Order order;
	/** 商家详情 (shop/detail). */
	public DetailInfo detail;
	/** 跑腿价格公式 (paotui/price_formula_config). */
	public PaotuiInfo cfg;
	/** 跑腿进度 (paotui/detail). */
	public List<Logs> logs;
	/** The order just created (order/create). */
	public String order_id;
	public String staff_id;

	// 会员: login, registration, member info
	public String token;
	public String nickname;
	public String face;
	public String mobile;
	public String jifen;
	public String money;
	public String msg_new_count;
	public String hongbao_count;
	public String order_comment_count;
	/** 短信验证码 that the server sent. */
	public String code;
	/** "wxbind" when the WeChat account is already bound to a member. */
	public String wxtype;

	// 邀请分享
	public String share_title;
	public String share_photo;
	public String share_url;
	public String invite_count;
	public String invite_money;
	public String hongbao_amount;

	// 支付
	public String trade_no;
	public String amount;
	/** WeChat pay's parameters (wxpay). */
	public PayInfos payinfo;

	// 跑腿订单详情: the statuses are compared as text ("0", "5"), the amounts parsed as numbers
	public String paotui_id;
	/** "buy" for a purchase errand. */
	public String type;
	public String order_status;
	public String order_status_label;
	public String pay_status;
	public String pay_label;
	public String dateline;
	public String time;
	public String o_time;
	public String contact;
	public String o_contact;
	public String addr;
	public String house;
	public String o_mobile;
	public String o_addr;
	public String o_house;
	public String o_lat;
	public String intro;
	public String photo;
	public String voice;
	public String voice_time;
	public String paotui_amount;
	public String danbao_amount;
	public String jiesuan_amount;
}
