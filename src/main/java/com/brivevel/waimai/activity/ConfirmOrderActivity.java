/*
 * Shows a cart's order for confirmation and submits it. onCreate reads the total price and shop id
 * from the starting intent and builds the product string from Global.mShopCarList. It then fires
 * two requests: one picks the largest red packet the total allows and sets the totals, and one
 * picks the saved address nearest the current location. Choices made on the address, red packet
 * and note screens come back through Global flags, which onResume reads and clears. The confirm
 * button needs a payment way in Global.position, then posts order/create; on success the shop's
 * stored cart is dropped and the order details screen opens.
 */
package com.brivevel.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.activity.AddressActivity;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.NoteActivity;
import com.renvoria.waimai.activity.RedpaperActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.CommonAdapter;
import com.brivevel.waimai.adapter.PaywayAdapter;
import com.renvoria.waimai.dialog.TimeDialog;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.DataInfos;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.Order;
import com.renvoria.waimai.model.Storage;
import com.renvoria.waimai.model.StorageInfo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ListViewForScrollView;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConfirmOrderActivity extends BaseActivity implements View.OnClickListener {
	TextView mShopNameTv;

	ListViewForScrollView mTipsLv;

	ListViewForScrollView mPayWayLv;

	ListViewForScrollView mOrderListLv;

	TextView mHongBaoNum;

	TextView mPayPrice;

	TextView mTotalPrice;

	LinearLayout mHongBaoLl;

	TextView mTitleTv;

	TextView mAddressTv;

	LinearLayout mAddressLl;

	private Button mFirmOrder;

	RelativeLayout no_network;

	LinearLayout mBottomLl;

	LinearLayout mTopLl;

	TextView fresh;

	private ImageView mBackIv;

	/**
	 * Entry 0 holds the delivery time, replaced by the time picked in TimeDialog; entry 1 holds
	 * the note row text, replaced by Global.note when NoteActivity returns.
	 */
	String[] tips = new String[] { "尽快送达", "添加备注" };

	CommonAdapter mTipAdapter;
	CommonAdapter mListAdapter;
	/**
	 * Order total before any red packet; every shown total is this minus hongbaoPrice.
	 */
	float price;
	/**
	 * Shared by both requests: whichever response arrives last leaves its items here.
	 */
	List<Data> items = new ArrayList<Data>();

	private String mProducts;

	private List<Order> shopCarList;

	DataInfos data;

	Storage storage;
	public int storage_pos;

	/**
	 * Address sent with the order, set from the nearest saved address or from a pick in
	 * AddressActivity; stays null if the user has none.
	 */
	private String addr_id;
	Double lat;
	Double lng;
	Double myRange;
	int shop_id;
	/**
	 * Discount subtracted from price; starts at 0, so with no usable packet the totals equal
	 * price.
	 */
	float hongbaoPrice;
	/**
	 * Packet id sent with the order; 0 when none was chosen.
	 */
	int hongbao_id;
	/**
	 * Count of packets whose min_amount the total reaches, shown in the payment list.
	 */
	int number = 0;
	public boolean isExist;

	PaywayAdapter paywayAdapter;

	private String products = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);
		mBackIv = (ImageView) findViewById(R.id.title_back);
		mShopNameTv = (TextView) findViewById(R.id.title_shop_name);
		mTipsLv = (ListViewForScrollView) findViewById(R.id.order_tip);
		mPayWayLv = (ListViewForScrollView) findViewById(R.id.order_pay_way);
		mOrderListLv = (ListViewForScrollView) findViewById(R.id.order_orderlist);
		mHongBaoNum = (TextView) findViewById(R.id.common_number);
		mPayPrice = (TextView) findViewById(R.id.order_pay_price);
		mTotalPrice = (TextView) findViewById(R.id.order_totalprice);
		mHongBaoLl = (LinearLayout) findViewById(R.id.order_hongbao);
		mTitleTv = (TextView) findViewById(R.id.title);
		mAddressTv = (TextView) findViewById(R.id.address);
		mAddressLl = (LinearLayout) findViewById(R.id.confirm_order_address);
		mFirmOrder = (Button) findViewById(R.id.btn_firm_order);
		no_network = (RelativeLayout) findViewById(R.id.no_network);
		mBottomLl = (LinearLayout) findViewById(R.id.bottom);
		mTopLl = (LinearLayout) findViewById(R.id.top);
		fresh = (TextView) findViewById(R.id.fresh);
		fresh.setOnClickListener(this);
		no_network.setVisibility(View.GONE);
		// -1 means no payment way picked yet; confirming shows a toast until it changes.
		Global.position = -1;
		// A note goes with the order it was written for only.
		Global.note = null;
		mBackIv.setOnClickListener(this);
		mShopNameTv.setText(Global.shopName);
		Intent i = getIntent();
		// Assumes the intent carries extras; without them getExtras() returns null and this line
		// throws.
		price = i.getExtras().getFloat("totalprice");
		Log.e("+++price+++", price + "");
		shop_id = i.getExtras().getInt("shop_id");
		// Global.lat and Global.lng must hold numeric strings, or parseDouble throws here.
		lat = Double.parseDouble(Global.lat);
		lng = Double.parseDouble(Global.lng);

		mTipAdapter = new CommonAdapter(ConfirmOrderActivity.this, 1);
		mTipAdapter.setTips(tips);
		mTipsLv.setAdapter(mTipAdapter);

		// Built once; every confirm sends this same product string.
		mProducts = obtainOrderInfo();

		mListAdapter = new CommonAdapter(ConfirmOrderActivity.this, 2);
		mListAdapter.setShopCarList(Global.mShopCarList);
		mOrderListLv.setAdapter(mListAdapter);

		mFirmOrder.setOnClickListener(this);
		mHongBaoLl.setOnClickListener(this);
		mAddressLl.setOnClickListener(this);

		// Both requests run asynchronously; the loading HUD opened in requestHongbao is dismissed
		// by the first callback to finish.
		requestHongbao();

		requestAddress();

		if (!Utils.isHasNet(ConfirmOrderActivity.this)) {
			no_network.setVisibility(View.VISIBLE);
			mTopLl.setVisibility(View.GONE);
			mBottomLl.setVisibility(View.GONE);
		}
		mTipsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 opens the time picker; any other row opens NoteActivity, whose note comes
				// back through Global.isBack in onResume.
				if (position == 0) {
					TimeDialog timeDialog = new TimeDialog(ConfirmOrderActivity.this, R.style.DialogTheme, new TimeDialog.OnSelecteTimeDialogListener() {

						@Override
						public void selecteTimes(String time) {
							tips[0] = time;
							mTipAdapter.setTips(tips);
							mTipAdapter.notifyDataSetChanged();
						}
					});
					timeDialog.show();
				} else {
					Intent intent = new Intent(ConfirmOrderActivity.this, NoteActivity.class);
					startActivity(intent);
				}

			}

		});
	}

	private void requestAddress() {
		ApiModule.apiService().requestData("member/addr", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, new Callback<JHRepo>() {

			@Override
			public void success(JHRepo jhRepo, Response response) {
				if (WaiMaiApplication.cookieStore == null) {
					WaiMaiApplication.cookieStore = Utils.getCookieString(response);
				}
				ProgressHUD.dismiss();
				// An error code of "0" marks success here and in the other requests.
				if (jhRepo.error.equals("0")) {
					items = jhRepo.data.items;
					if (items.size() > 0) {
						// pick the address closest to the current location
						Data temp = null;
						// Holds each distance seen so far, so temp moves to an address only when
						// it ties or beats the running minimum. Example: distances 3.0, 1.5, 2.0
						// set temp at the first and second address, not the third; on equal
						// distances the later address wins.
						List<Double> list = new ArrayList<>();
						for (int i = 0; i < items.size(); i++) {
							Data data = items.get(i);
							myRange = Utils.getDistance(Double.parseDouble(data.lat), Double.parseDouble(data.lng), lat, lng);
							list.add(myRange);
							double min = Collections.min(list);
							if (myRange == min) {
								temp = data;
							}
						}
						mAddressTv.setVisibility(View.VISIBLE);
						// temp is never null here, since the first address always equals the
						// minimum of a one-item list.
						mTitleTv.setText(temp.contact + " " + temp.mobile);
						addr_id = temp.addr_id;
						mAddressTv.setText(temp.addr);
					} else {
						mTitleTv.setText("您还没有选择收货地址");
						mAddressTv.setVisibility(View.GONE);
					}
				} else {
					ProgressHUD.showErrorMessage(ConfirmOrderActivity.this, "数据获取失败");
				}

			}

			@Override
			public void failure(RetrofitError error) {
			}
		});
	}

	private void requestHongbao() {
		// Not cancellable; both callbacks dismiss it.
		ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
		try {
			JSONObject obj = new JSONObject();
			obj.put("type", "0");
			obj.put("status", "1");
			String str = obj.toString();
			ApiModule.apiService().requestNeedData("member/hongbao", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {

				@Override
				public void success(JHRepo jhRepo, Response response) {
					String error = jhRepo.error;
					ProgressHUD.dismiss();
					if (error.equals("0")) {
						items = jhRepo.data.items;
						for (int i = 0; i < items.size(); i++) {
							// Example: price 30 and packets (min 20, amount 5), (min 25, amount
							// 8), (min 40, amount 10) give number 2 and hongbaoPrice 8 with that
							// packet's id; with equal amounts the later packet wins, because of
							// the <=.
							if (price >= items.get(i).min_amount) {
								number += 1;
								if (hongbaoPrice <= items.get(i).amount) {
									hongbaoPrice = items.get(i).amount;
									hongbao_id = items.get(i).hongbao_id;
								}

							}
						}
						Log.e("+++price11+++", price + "");
						paywayAdapter = new PaywayAdapter(ConfirmOrderActivity.this, new PaywayAdapter.OnOrderListener() {

							@Override
							public void orderTips(int position) {
								// Only payment row 0 shows the red packet row; hiding it does not
								// clear hongbao_id.
								if (position == 0) {
									mHongBaoLl.setVisibility(View.VISIBLE);
								} else {
									mHongBaoLl.setVisibility(View.GONE);
								}
							}
						});
						// With no usable packet the adapter gets the plain count "0" rather than
						// the message.
						if (number == 0) {
							paywayAdapter.setRedbag(number + "");
						} else {
							paywayAdapter.setRedbag("有" + number + "个红包可用");
						}
						mPayWayLv.setAdapter(paywayAdapter);
						// Float arithmetic, so 30 minus 8 shows as ¥22.0.
						mTotalPrice.setText("¥" + (price - hongbaoPrice));
						mPayPrice.setText("¥" + (price - hongbaoPrice));
						mHongBaoNum.setText("-¥" + hongbaoPrice);
					} else {
						ProgressHUD.showErrorMessage(ConfirmOrderActivity.this, jhRepo.message);
					}

				}

				@Override
				public void failure(RetrofitError error) {
					ProgressHUD.dismiss();
					no_network.setVisibility(View.VISIBLE);
					mTopLl.setVisibility(View.GONE);
					mBottomLl.setVisibility(View.GONE);

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each flag is set by another screen and cleared once read, so a later resume does not
		// apply the same choice twice.
		if (Global.isHongBao) {
			// The picked packet replaces the one chosen here, in the totals and in the order.
			hongbaoPrice = Global.amount;
			hongbao_id = Global.hongbao_id;
			mTotalPrice.setText("¥" + (price - hongbaoPrice));
			mPayPrice.setText("¥" + (price - hongbaoPrice));
			mHongBaoNum.setText("-¥" + Global.amount);
			Global.isHongBao = false;
		}
		if (Global.isAddress) {
			mTitleTv.setText(Global.chooseAddress.contact + " " + Global.chooseAddress.mobile);
			mAddressTv.setText(Global.chooseAddress.addr);
			mAddressTv.setVisibility(View.VISIBLE);
			addr_id = Global.chooseAddress.addr_id;
			// The chosen address is read once and released.
			Global.chooseAddress = null;
			Global.isAddress = false;
		}
		if (Global.isBack) {
			tips[1] = Global.note;
			mTipAdapter.setTips(tips);
			mTipAdapter.notifyDataSetChanged();
			Global.isBack = false;
		}

	}

	@Override
	public void onClick(View v) {
		// Reset on each click, so a confirm never reuses an earlier one's values.
		int online_pay = 0;
		String pei_time = "";
		switch (v.getId()) {
			case R.id.btn_firm_order:
				// A note Utils.isEmpty reports as empty is sent as an empty string.
				if (Utils.isEmpty(Global.note)) {
					note = "";
				} else {
					note = Global.note;
				}
				if (Global.position == -1) {
					Toast.makeText(this, "请先选择付款方式", Toast.LENGTH_SHORT).show();
				} else {
					// Row 1 maps to online_pay 0 and row 0 to online_pay 1; any other position
					// leaves it at 0.
					if (Global.position == 1) {
						online_pay = 0;
					} else if (Global.position == 0) {
						online_pay = 1;
					}
					// The default label is sent as pei_time "0"; a picked time is sent as its
					// text.
					if (tips[0].equals("尽快送达")) {
						pei_time = "0";
					} else {
						pei_time = tips[0];
					}
					createOrder(shop_id, addr_id, mProducts, pei_time, online_pay, hongbao_id, note);
				}

				break;
			case R.id.confirm_order_address:
				Intent i = new Intent(this, AddressActivity.class);
				i.putExtra("type", "order");
				startActivity(i);
				break;
			case R.id.order_hongbao:
				Intent intent = new Intent(this, RedpaperActivity.class);
				intent.putExtra("type", "order");
				// Sends the pre-discount price and the current packet id; a new pick returns
				// through Global.isHongBao and Global.amount.
				intent.putExtra("price", price);
				intent.putExtra("hongbao_id", hongbao_id);
				startActivity(intent);
				break;
			case R.id.title_back:
				finish();
				break;
			case R.id.fresh:
				// Retries only when a network is present, and shows the content again right away
				// without waiting for the responses.
				if (Utils.isHasNet(ConfirmOrderActivity.this)) {
					requestHongbao();
					requestAddress();
					no_network.setVisibility(View.GONE);
					mTopLl.setVisibility(View.VISIBLE);
					mBottomLl.setVisibility(View.VISIBLE);
				} else {
					ProgressHUD.showErrorMessage(ConfirmOrderActivity.this, getString(R.string.error_network));
				}
				break;
			default:
				break;
		}

	}

	private void getLogin() {
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
	}

	private String note;

	/**
	 * org.json drops a key whose value is null, so a null addr_id is left out of the request body.
	 */
	private void createOrder(int shop_id, String addr_id, String products, String pei_time, int online_pay, int hongbao_id, String note) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("shop_id", shop_id);
			obj.put("addr_id", addr_id);
			obj.put("products", products);
			obj.put("pei_time", pei_time);
			obj.put("online_pay", online_pay);
			obj.put("hongbao_id", hongbao_id);
			obj.put("note", note);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String str = obj.toString();
		Log.e("+++data+++", str);

		ApiModule.apiService().requestNeedData("order/create", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {

			@Override
			public void success(JHRepo jhRepo, Response response) {
				if (jhRepo.error.equals("0")) {
					Toast.makeText(ConfirmOrderActivity.this, "创建定单成功", Toast.LENGTH_LONG).show();
					data = jhRepo.data;

					// Removes only the first cached cart whose shop_id matches this order's shop,
					// then saves the storage.
					if (StorageInfo.getInstance().isExist()) {
						storage = StorageInfo.getInstance().loadStorage();
						for (int i = 0; i < storage.shopCache.size(); i++) {
							if (ConfirmOrderActivity.this.shop_id == storage.shopCache.get(i).shop_id) {
								storage_pos = i;
								storage.shopCache.remove(storage_pos);
								StorageInfo.getInstance().saveStorage(storage);
								break;
							}
						}
					}

					Intent i = new Intent();
					i.setClass(ConfirmOrderActivity.this, OrderDetailsActivity.class);
					// finish() after starting the details screen keeps Back from returning to an
					// order already placed.
					i.putExtra("order_id", data.order_id + "");
					startActivity(i);
					finish();
				} else {
					Toast.makeText(ConfirmOrderActivity.this, jhRepo.message, Toast.LENGTH_LONG).show();
				}

			}

			@Override
			public void failure(RetrofitError error) {
				Log.e("++++RetrofitError+++", error + "");
			}
		});
	}

	/**
	 * Joins the cart into "product_id:number" pairs with commas, e.g. items (12, 2) and (7, 1)
	 * give "12:2,7:1". Returns null when the cart list is null. It appends to the products field,
	 * which starts empty, and expects a non-empty list, since it reads item 0 first.
	 */
	private String obtainOrderInfo() {
		shopCarList = Global.mShopCarList;
		String products = null;

		if (shopCarList != null) {
			mShopID = shopCarList.get(0).shop_id;
			for (int i = 0; i < shopCarList.size(); i++) {
				if (i < shopCarList.size() - 1) {
					this.products += shopCarList.get(i).product_id + ":" + shopCarList.get(i).number + ",";
				} else {
					this.products += shopCarList.get(i).product_id + ":" + shopCarList.get(i).number;
				}
			}
			products = this.products;
		}

		return products;

	}

	/**
	 * Taken from the first cart item; the order itself sends shop_id from the intent.
	 */
	private int mShopID;

}
