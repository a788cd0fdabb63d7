/*
 * Offers top-up packages fetched from "payment/package" and two pay channels, Alipay and WeChat
 * Pay, each in its own list. On the pay button, the package and channel are read from the static
 * UserInfos.recharge_position and UserInfos.payway_position. The package's "chong" value becomes
 * the amount, and "payment/money" is asked for payment parameters. Those parameters go to
 * WaiMaiPay, which starts the matching client payment; the finish callback here does nothing.
 */
package com.brivevel.waimai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvoria.waimai.BaseActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.PrivilegeAdapter;
import com.renvoria.waimai.adapter.RechargeAdapter;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.DataInfos;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.PayInfos;
import com.renvoria.waimai.model.UserInfos;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.utils.WaiMaiPay;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RechargeActivity extends BaseActivity implements View.OnClickListener{
	private TextView title_text;
	private ImageView title_back;
	private ListView recharge_listView;
	private ListView recway_listView;
	private Button button;
	private RechargeAdapter rechargeAdapter;
	private PrivilegeAdapter privilegeAdapter;
	String [] text={"充50送5元红包一个","充100送15元红包一个","充500送100元红包一个","充1000送250元红包一个"};
	/**
	 * Icons, titles and tips are matched by index: index 0 is Alipay and index 1 is WeChat in all
	 * three arrays, and payway_position uses the same order.
	 */
	int [] memberPic={R.mipmap.icon_zhifubao,R.mipmap.weixin};
	String [] titles={"支付宝","微信支付"};
	String [] tips={"推荐已安装支付宝客户端的用户使用","推荐已安装微信客户端的用户使用"};
	/**
	 * The list starts empty, so the pay button does nothing until packages have loaded.
	 */
	private List<Data> items=new ArrayList<Data>();
	private float payamount;
	private String paycode;
	PayInfos chargeInfos;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		init();
	}
	/**
	 * 初始化控件
	 */
	private void init() {
		title_text = (TextView) findViewById(R.id.title_name);
		title_text.setText("在线充值");
		title_back=(ImageView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		recharge_listView = (ListView) findViewById(R.id.recharge_listview);
		rechargeAdapter=new RechargeAdapter(RechargeActivity.this);
		recharge_listView.setAdapter(rechargeAdapter);
		recway_listView = (ListView) findViewById(R.id.recway_listview);
		privilegeAdapter=new PrivilegeAdapter(getApplicationContext(), titles);
		privilegeAdapter.setImags(memberPic);
		privilegeAdapter.setTips(tips);
		recway_listView.setAdapter(privilegeAdapter);
		button=(Button) findViewById(R.id.button);
		button.setOnClickListener(this);
		requestRecharge();
	}
	/**
	 * 向服务器请求充值套餐
	 */
	private void requestRecharge() {
		// requestData sends no body; the packages are read from data.items of the reply.
		ApiModule.apiService().requestData("payment/package", Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils
									.getCookieString(response);
						}
						ProgressHUD.dismiss();

						if (jhRepo.error.equals("0")) {
							// The field is replaced rather than merged, so the adapter and the pay
							// button work on the same list.
							items=jhRepo.data.items;
							rechargeAdapter.setItems(items);
							rechargeAdapter.notifyDataSetChanged();
						} else {
							ProgressHUD.showErrorMessage(RechargeActivity.this, "请求支付失败");
						}
					}
					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(RechargeActivity.this,
								getString(R.string.error_network));
					}
				});
	}
	/**
	 * 控件的点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.title_back:
			finish();
			break;
		case R.id.button:
			// An empty list means the packages have not loaded or the server returned none, so the
			// click is ignored.
			if(items.isEmpty()){
				break;
			}
			// The amount is parsed from the selected package's "chong" string, for example "50"
			// gives 50.0; a non-numeric string would throw NumberFormatException.
			payamount=Float.parseFloat(items.get(UserInfos.recharge_position).chong);
			// These are the channel codes sent to the server: position 0 gives "alipay" and
			// position 1 gives "wxpay".
			if(UserInfos.payway_position==0){
				paycode="alipay";
			}
			else if (UserInfos.payway_position==1) {
				paycode="wxpay";
			}
			requestPay("payment/money", payamount, paycode);
			break;
		}
	}
	/**
	 * 获取支付宝或者微信支付参数
	 */
	private void requestPay(String api, float amount, final String code) {
		JSONObject obj = new JSONObject();
		try {
			// The body looks like {"amount":50.0,"code":"alipay"}.
			obj.put("amount", amount);
			obj.put("code", code);
			ProgressHUD.showLoadingMessage(this, "请稍后...", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, str, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils
									.getCookieString(response);
						}
						ProgressHUD.dismiss();
						if (jhRepo.error.equals("0")) {
							DataInfos payInfo = jhRepo.data;
							// Any code other than "alipay" takes the WeChat path.
							if(code.equals("alipay")){
								WaiMaiPay waiMaiPay = new WaiMaiPay(RechargeActivity.this, new WaiMaiPay.OnPayListener() {
									@Override
									public void onFinish(boolean isSucess) {
									}
								});
								// The reply's data object is passed unchanged as the payment
								// parameters.
								waiMaiPay.payByAlipay(payInfo);
							}
							else{
								WaiMaiPay waiMaiPay = new WaiMaiPay(RechargeActivity.this, new WaiMaiPay.OnPayListener() {
									@Override
									public void onFinish(boolean isSucess) {
									}
								});
								waiMaiPay.payByWechat(payInfo);
							}
						} else {
							ProgressHUD.showErrorMessage(RechargeActivity.this, "请求支付失败");
						}
					}
					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(RechargeActivity.this,
								getString(R.string.error_network));
					}
				});
	}
}
