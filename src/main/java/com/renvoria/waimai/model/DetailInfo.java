package com.renvoria.waimai.model;

/**
 * A shop's details (shop/detail): name, logo, rating total over its comments, delivery terms,
 * notice, address, hours, discount text and whether the member follows it.
 */
public class DetailInfo {
	public String title;
	public String logo;
	public float score;
	public int comments;
	public String min_amount;
	public String pei_time;
	public String pei_amount;
	public String info;
	public String addr;
	public String yy_stime;
	public String yy_ltime;
	public String youhui_title;
	/** "1" when the member follows the shop. */
	public String collect;
}
