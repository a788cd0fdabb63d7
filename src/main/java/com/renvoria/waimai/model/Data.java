package com.renvoria.waimai.model;

import java.io.Serializable;
import java.util.List;

/**
 * One item of a list that the server returns (JHRepo.data.items): a shop, a shop or mall category,
 * an address, an order, an errand, a red packet, a recharge offer, a mall product, a message or a
 * comment. Each list fills only the fields it has. Passed between screens as a Serializable extra.
 */
public class Data implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title;
	public String type;
	public String info;
	public String intro;
	public String content;
	public String icon;
	public String logo;
	public String photo;
	public String thumb;
	public List<String> photos;
	public String dateline;
	public String time;

	// 分类
	public int cate_id;

	// 商家
	public int shop_id;
	public String lat;
	public String lng;
	public String yy_stime;
	public String yy_ltime;
	public float min_amount;
	/** "0.00" means free delivery. */
	public String pei_amount;
	public float first_amount;
	public String youhui_title;
	public String orders;
	/** 0: no online payment. */
	public int online_pay;
	public float score;
	public float score_fuwu;
	public float score_kouwei;
	public int comments;
	public float praise_num;
	/** 购物车: the category's dishes in the cart (rows of Global.list). */
	public List<Order> orderList;

	// 地址
	public String addr_id;
	public String contact;
	public String mobile;
	public String addr;
	public String house;

	// 订单 / 跑腿
	public String order_id;
	public String paotui_id;
	public int order_status;
	public String order_status_label;
	public int pay_status;
	public int comment_status;
	public String product_number;
	public List<Shop> shop;
	public String o_addr;
	public String paotui_amount;
	public String danbao_amount;
	public String jiesuan_amount;

	// 红包
	public int hongbao_id;
	public float amount;
	public String ltime;

	// 充值
	public String chong;
	public String song;

	// 积分商城
	public int product_id;
	public String jifen;
	public String sku;

	// 消息
	public String message_id;

	// 评价
	public String nickname;
	public String reply;
	public String reply_time;
}
