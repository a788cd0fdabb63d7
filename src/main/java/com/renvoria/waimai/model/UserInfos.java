package com.renvoria.waimai.model;

/**
 * The logged-in member, as AccountInfo stores it: token, name, face, phone and figures. The static
 * fields are choices made on one screen and read on another; Gson leaves them out.
 */
public class UserInfos {
	/** Row of the chosen recharge offer (RechargeAdapter). */
	public static int recharge_position;
	/** Row of the chosen payment in the recharge screen (PrivilegeAdapter): 0 Alipay, 1 WeChat. */
	public static int payway_position;
	/** Row of the chosen complaint reason. */
	public static int complain_position;

	public String token;
	public String nickname;
	public String face;
	public String mobile;
	public String jifen;
	public String money;
	public String msg_new_count;
	public String hongbao_count;
	/** Set once the member has signed in through WeChat. */
	public boolean bangding;
}
