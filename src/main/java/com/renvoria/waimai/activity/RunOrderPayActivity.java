/*
 * Pays for a run order. onCreate reads a "type" extra to decide whether the amount comes from
 * "total_price" or "extra_price", and shows that amount with the order id. The pay button branches
 * on the shared Global.position. A value of 0 shows a prompt. A value of 1 or 2 goes through the
 * inherited pay() as RunPay type 1 or 2. Any other value posts "payment/paotui" with code "money"
 * and, on success, opens a PayBalanceDialog with the returned trade number and amount. A
 * successful payment on either path closes the screen.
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
import com.renvoria.waimai.utils.RunPay;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RunOrderPayActivity extends RunPayActivity implements
		View.OnClickListener {
	private ImageView mBackIv;
	private TextView mTitleTv;
	double total_price;
	float tmoney;
	private TextView mDiscountTv;
	private TextView mOrderidTv;
	String paotui_id;
	ListView mListView;
	OrderPayAdapter orderPayAdapter;
	Button mPayBtn;
	String[] infos={"支付宝","微信","余额"};
	int[] imags={R.mipmap.icon_zhifubao,R.mipmap.icon_wechat,R.mipmap.icon_pay_balance};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderpay);
		Intent i = getIntent();
		String type=i.getExtras().getString("type");
		System.out.println("type ="+type+"????????????");
		// type must be non-null. Any value other than "total", such as "extra", makes the amount
		// come from "extra_price".
		if(type.equals("total")){
			total_price = i.getExtras().getDouble("total_price");
			System.out.println("total_price   "+total_price+"????????????");
		}else{
			total_price = i.getExtras().getDouble("extra_price");
			System.out.println("total_price   "+total_price+"????????????");
		}
		paotui_id = i.getExtras().getString("paotui_id");
		initView();
	}

	private void initView() {
		mBackIv = (ImageView) findViewById(R.id.title_back);
		mTitleTv = (TextView) findViewById(R.id.title_name);
		mDiscountTv = (TextView) findViewById(R.id.order_pay_discount);
		mOrderidTv = (TextView) findViewById(R.id.order_pay_orderid);
		mListView=(ListView)findViewById(R.id.order_pay_listview);
		mPayBtn=(Button)findViewById(R.id.order_pay_btn);
		mTitleTv.setText("订单支付");
		mOrderidTv.setText("订单编号：" + paotui_id);
		mDiscountTv.setText("¥" + total_price);
		mTitleTv.setText("支付订单");
		// infos and imags are parallel arrays: entry i's label goes with entry i's icon.
		orderPayAdapter=new OrderPayAdapter(this, infos);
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
			// Global.position is shared static state that is not set in this class. Here 0 is
			// treated as "no method chosen".
			if (Global.position == 0) {
				Toast.makeText(this, "请先选择支付方式", Toast.LENGTH_SHORT).show();
			}else if(Global.position == 1){
				// The double goes through its string form into Utils.toFloat. For example, 12.5
				// becomes "12.5" before conversion.
				tmoney = Utils.toFloat(""+total_price);
				Pay(tmoney,1);
		}else if(Global.position == 2){
				tmoney = Utils.toFloat(""+total_price);
				Pay(tmoney,2);
			
		}else {
			// Any position other than 0, 1 or 2, for example 3, takes the balance path.
			request("payment/paotui",paotui_id,"money");
		}
			
			break;

		default:
			break;
		}
	}
	private void Pay(float tmoney, int type) {
		System.out.println("paotui_id=" + paotui_id);
		pay(paotui_id, tmoney, type, new RunPay.OnPayListener() {
			@Override
			public void onFinish(boolean isSuccess) {
				// On success the shared Global.SHOPCART_REFRESH flag is raised before the screen
				// closes. On failure the screen stays open.
				if (isSuccess) {
					Global.SHOPCART_REFRESH = true;
					finish();
				}
			}
		});
	}
	/**
	 *余额支付
	 * 
	 */
	private void request(String api,String order_id,String code){
		// The request body is a JSON string holding the order id and the payment code. If a put
		// throws, the trace is printed and whatever was built is still sent.
		JSONObject obj = new JSONObject();
		try {
			obj.put("paotui_id", order_id);
			obj.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str=obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id,str, new Callback<JHRepo>(){
				@Override
				public void success(final JHRepo jhRepo, Response response) {
					// The cookie string is captured only from the first response that finds
					// cookieStore null; later responses leave it unchanged.
					if (WaiMaiApplication.cookieStore == null) {
						WaiMaiApplication.cookieStore = Utils.getCookieString(response);
					}
					// An error value of "0" means the server accepted the request. The dialog then
					// completes payment with trade_no and amount.
					if (jhRepo.error.equals("0")) {
						PayBalanceDialog payBalanceDialog=new PayBalanceDialog(RunOrderPayActivity.this,jhRepo.data.trade_no,""+jhRepo.data.amount,new PayBalanceDialog.OnPayListener() {
							@Override
							public void onFinish(boolean isSuccess) {
								if (isSuccess) {
									Toast.makeText(RunOrderPayActivity.this,"余额支付成功", Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						});
						payBalanceDialog.show();
					} else {
						Toast.makeText(getApplicationContext(), jhRepo.message, Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void failure(RetrofitError error) {
					// A network failure is only logged, so the user gets no message.
					Log.e("++++RetrofitError+++", "" + error);
				}
			});
	}
	
}
