/*
 * Lets the user pay an existing order whose id and price arrive as intent extras. The pay button
 * branches on Global.position: 0 asks the user to choose a method, 1 and 2 hand the price to the
 * inherited pay as that pay type, and any other value requests a balance trade from payment/order
 * and confirms it in PayBalanceDialog. Each successful route sets Global.SHOPCART_REFRESH and
 * closes the screen.
 */
package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.OrderPayAdapter;
import com.renvoria.waimai.dialog.PayBalanceDialog;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.utils.WaiMaiPay;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderPayActivity extends PayActivity implements View.OnClickListener {
	private ImageView mBackIv;
	private TextView mTitleTv;
	private TextView mDiscountTv;
	private TextView mOrderidTv;
	ListView mListView;
	Button mPayBtn;

	OrderPayAdapter orderPayAdapter;
	/**
	 * Labels and icons are parallel arrays passed together to the adapter, so they must keep the
	 * same length and order.
	 */
	String[] infos = { "支付宝", "微信", "余额" };
	int[] imags = { R.mipmap.icon_zhifubao, R.mipmap.icon_wechat,
			R.mipmap.icon_pay_balance };

	String order_id;
	String js_price;
	/**
	 * Price parsed from js_price at the moment the pay button is pressed.
	 */
	float tmoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderpay);
		Intent i = getIntent();
		// js_price stays text for display and for the balance dialog; it is parsed to a float only
		// on the pay() route.
		js_price = i.getExtras().getString("js_price");
		order_id = i.getExtras().getString("order_id");
		initView();
	}

	private void initView() {
		mBackIv = (ImageView) findViewById(R.id.title_back);
		mTitleTv = (TextView) findViewById(R.id.title_name);
		mDiscountTv = (TextView) findViewById(R.id.order_pay_discount);
		mOrderidTv = (TextView) findViewById(R.id.order_pay_orderid);
		mListView = (ListView) findViewById(R.id.order_pay_listview);
		mPayBtn = (Button) findViewById(R.id.order_pay_btn);

		mTitleTv.setText("订单支付");
		mOrderidTv.setText("订单编号：" + order_id);
		mDiscountTv.setText("¥" + js_price);
		mTitleTv.setText("支付订单");

		orderPayAdapter = new OrderPayAdapter(this, infos);
		orderPayAdapter.setImags(imags);
		mListView.setAdapter(orderPayAdapter);
		mBackIv.setOnClickListener(this);
		mPayBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.order_pay_btn:
			if (Global.position == 0) {
				Toast.makeText(this, "请先选择支付方式", Toast.LENGTH_SHORT).show();
			} else if (Global.position == 1) {
				tmoney = Utils.toFloat(js_price);
				Pay(tmoney, 1);
			} else if (Global.position == 2) {
				tmoney = Utils.toFloat(js_price);
				Pay(tmoney, 2);
			} else {
				// The balance route first asks the server for a trade number with code "money";
				// the charge is then confirmed inside PayBalanceDialog with that trade_no and the
				// displayed price.
				request("payment/order", order_id, "money");
			}
			break;

		default:
			break;
		}
	}

	private void Pay(float tmoney, int type) {
		// pay is inherited from PayActivity; this listener acts only on success, so a false result
		// leaves the screen open.
		pay(order_id, tmoney, type, new WaiMaiPay.OnPayListener() {
			@Override
			public void onFinish(boolean success) {
				if (success) {
					Global.SHOPCART_REFRESH = true;
					finish();
				}
			}
		});
	}

	private void request(String api, String order_id, String code) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("order_id", order_id);
			obj.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM,
				Global.ANDROID, "1.0", Global.token, Global.city_id, str,
				new retrofit.Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils.getCookieString(response);
						}
						// Error "0" opens the balance dialog; any other code only shows the server
						// message.
						if (jhRepo.error.equals("0")) {
							PayBalanceDialog payBalanceDialog = new PayBalanceDialog(
									OrderPayActivity.this,
									jhRepo.data.trade_no, js_price,
									new PayBalanceDialog.OnPayListener() {
										@Override
										public void onFinish(boolean success) {
											if (success) {
												Toast.makeText(
														OrderPayActivity.this,
														"余额支付成功",
														Toast.LENGTH_SHORT)
														.show();
												Global.SHOPCART_REFRESH = true;
												finish();
											}
										}
									});
							payBalanceDialog.show();
						} else {
							Toast.makeText(getApplicationContext(),
									jhRepo.message, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						// Failures are only logged; the user sees no message and can press pay
						// again.
						Log.e("++++RetrofitError+++", error + "");
					}
				});
	}

}
