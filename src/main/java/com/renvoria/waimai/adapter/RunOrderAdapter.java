/*
 * Binds each errand order from the inherited `datas` list into a row. The type "buy" or any other
 * value picks the icon and captions, and `order_status` with `pay_status` picks the action button.
 * An unpaid new order, or a status-5 "buy" order, opens `RunOrderPayActivity` with a price extra.
 * A status-4 order posts a confirmation, and any other status only shows its label. `confirmOrder`
 * and `requestCancle` share one flow: they show a progress HUD, post a JSON body holding
 * `paotui_id`, keep the first cookie seen, and on error "0" remove the row at the bound position
 * and refresh.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseAdp;
import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.RunOrderPayActivity;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RunOrderAdapter extends BaseAdp {

	private LayoutInflater mInflater;
	/**
	 * Kept for starting the pay screen, showing toasts and anchoring the progress HUD, including
	 * from network callbacks after binding.
	 */
	private Context context;

	public RunOrderAdapter(Context context) {
		super(context);
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.adapter_run_order, null);
			holder.order_type = (ImageView) convertView.findViewById(R.id.iv_run_type);
			holder.mOrderTime = (TextView) convertView.findViewById(R.id.run_order_time);
			holder.mOrderContent = (TextView) convertView.findViewById(R.id.run_content);
			holder.mAddress = (TextView) convertView.findViewById(R.id.tv_address);
			holder.mPayBtn = (TextView) convertView.findViewById(R.id.button);
			holder.mDelteBtn = (TextView) convertView.findViewById(R.id.tv_order_delete);
			holder.mAddressDesc = (TextView) convertView.findViewById(R.id.tv_address_desc);
			holder.mProductDesc = (TextView) convertView.findViewById(R.id.tv_product_desc);
			// The holder rides on the row as its tag, so a recycled row reuses the looked-up views
			// instead of calling findViewById again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Data item = datas.get(position);
		// Any type other than exactly "buy" is treated as a send order; a null type would throw
		// here.
		if (item.type.equals("buy")) {
			holder.order_type.setImageResource(R.mipmap.icon_help_buy);
			holder.mProductDesc.setText("采购商品 :");
			holder.mAddressDesc.setText("采购地址 :");
		} else {
			holder.order_type.setImageResource(R.mipmap.icon_help_send);
			holder.mProductDesc.setText("取货商品 :");
			holder.mAddressDesc.setText("取货地址 :");
		}
		// The raw order time goes through `Utils.convertDate` with a minute-precision pattern.
		String orderTime = Utils.convertDate(item.time, "yyyy-MM-dd HH:mm");
		holder.mOrderTime.setText(orderTime);
		holder.mOrderContent.setText(item.intro);
		// Branches are tested in order and the first match wins. A status-0 order with
		// `pay_status` 1 matches none of the three actions, so it falls to the plain label branch.
		if (item.order_status == 0 && item.pay_status == 0) {
			holder.mPayBtn.setBackgroundResource(R.drawable.bg_btn_redcolor);
			holder.mPayBtn.setVisibility(View.VISIBLE);
			holder.mPayBtn.setText("去支付");
			holder.mPayBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both amounts are decimal strings, an empty one counting as 0, and parseDouble
					// throws on non-numeric text. Example: "12.5" + "3" gives 15.5 as total_price.
					Double totalMoney = Double.parseDouble(Utils.isEmpty(item.paotui_amount) ? "0" : item.paotui_amount) + Double.parseDouble(Utils.isEmpty(item.danbao_amount) ? "0" : item.danbao_amount);
					// The pay screen gets the "total" mode with the summed price as a Double extra
					// under "total_price".
					Intent intent = new Intent(context, RunOrderPayActivity.class);
					intent.putExtra("type", "total");
					intent.putExtra("total_price", totalMoney);
					intent.putExtra("paotui_id", item.paotui_id);
					context.startActivity(intent);
				}
			});
		} else if (item.order_status == 5 && item.type.equals("buy")) {
			holder.mPayBtn.setBackgroundResource(R.drawable.bg_btn_redcolor);
			holder.mPayBtn.setVisibility(View.VISIBLE);
			holder.mPayBtn.setText("支付尾款");
			holder.mPayBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, RunOrderPayActivity.class);
					// The balance due is the settled amount minus the deposit, for example "30"
					// minus "12.5" gives 17.5. Unlike the branch above, empty strings get no "0"
					// default here, so parseDouble throws on them.
					Double extraMoney = Double.parseDouble(item.jiesuan_amount) - Double.parseDouble(item.danbao_amount);
					intent.putExtra("type", "extra");
					intent.putExtra("extra_price", extraMoney);
					intent.putExtra("paotui_id", item.paotui_id);
					context.startActivity(intent);
				}
			});
		} else if (item.order_status == 4) {
			holder.mPayBtn.setBackgroundResource(R.drawable.bg_btn_redcolor);
			holder.mPayBtn.setVisibility(View.VISIBLE);
			holder.mPayBtn.setText("确认订单");
			holder.mPayBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position captured at bind time is passed along so a successful confirm
					// removes that row.
					confirmOrder(item.paotui_id,position);
				}
			});

		} else {
			holder.mPayBtn.setText(item.order_status_label);
			holder.mPayBtn.setBackgroundResource(R.drawable.gray_btn_bg);
			// a recycled view may still carry another order's action
			holder.mPayBtn.setOnClickListener(null);
		}

		if (!Utils.isEmpty(item.o_addr)) {
			holder.mAddress.setText(item.o_addr);
		}

		// The cancel button is offered only on new orders (status 0), whether unpaid or paid
		// (`pay_status` 0 or 1). Every other row hides it, so its old listener can't be reached.
		if (item.order_status == 0 && (item.pay_status == 0 || item.pay_status == 1)) {
			holder.mDelteBtn.setVisibility(View.VISIBLE);
			holder.mDelteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					requestCancle(item.paotui_id,position);
				}
			});
		} else {
			holder.mDelteBtn.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * 确认订单
	 * @param position
	 */
	public void confirmOrder(String run_id,final int position){
		// The HUD opened here is dismissed in both the success and the failure callback.
		ProgressHUD.showLoadingMessage(context, "正在确认订单...",false);
		
		// The request body is a JSON object with the single key `paotui_id`; a JSONException is
		// only printed and the body is still sent.
		JSONObject obj = new JSONObject();
		try {
			obj.put("paotui_id", run_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		
		// Arguments are the endpoint path, client type, platform, a fixed "1.0", the session
		// token, the city id and the JSON string. Retrofit 1 runs callbacks on the Android main
		// thread, so the toast and list change below happen there.
		ApiModule.apiService().requestNeedData("paotui/set_ok", 
				Global.CUSTOM,Global.ANDROID,"1.0", Global.token,
				Global.city_id,str, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						// The cookie string is stored only when none is held yet, so later
						// responses never replace it.
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils.getCookieString(response);
						}
						// An error code of "0" means success; any other code shows the server's
						// message and leaves the list as it is.
						if(jhRepo.error.equals("0")){
							Toast.makeText(context, "订单确认成功", Toast.LENGTH_SHORT).show();
							// Removing by the bound index and then notifying makes the ListView
							// rebind every row below it with shifted positions.
							datas.remove(position);
							notifyDataSetChanged();
						}else{
							Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();	
						}
					}

					@Override
					public void failure(RetrofitError error) {
						// On a network failure the error is only logged and the HUD closed; the
						// user sees no message and the row stays.
						Log.e("++++RetrofitError+++", "" + error);
						ProgressHUD.dismiss();
					}
				});
	}
	

	/**
	 * 取消订单
	 * 
	 */
	private void requestCancle(String run_id,final int position) {
		// Same request and callback flow as `confirmOrder`, posted to "paotui/cancel" instead.
		ProgressHUD.showLoadingMessage(context, "正在取消订单...",false);
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("paotui_id", run_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		
		ApiModule.apiService().requestNeedData("paotui/cancel", 
				Global.CUSTOM,Global.ANDROID,"1.0", Global.token,
				Global.city_id,str, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils.getCookieString(response);
						}
						if(jhRepo.error.equals("0")){
							Toast.makeText(context, "退单成功", Toast.LENGTH_SHORT).show();
							datas.remove(position);
							notifyDataSetChanged();
						}else{
							Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();	
						}
					}

					@Override
					public void failure(RetrofitError error) {
						Log.e("++++RetrofitError+++", "" + error);
						ProgressHUD.dismiss();
					}
				});
	}

	private final class ViewHolder {
		private TextView mOrderTime;
		private TextView mOrderContent;
		private TextView mAddress;
		private TextView mPayBtn;
		private TextView mDelteBtn;
		private TextView mProductDesc;
		private TextView mAddressDesc;
		private ImageView order_type;
	}
}
