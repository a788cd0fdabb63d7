/*
 * Shows one order's details and keeps them current. The screen loads the order from the server
 * each time it resumes and each time the user pulls down, fills the shop, product, price and buyer
 * views from the reply, then calls showOrderStatus. That method picks the status text and which
 * action controls appear from the order status, pay status and online-pay flag. For unpaid online
 * orders it also runs a pay countdown that cancels the order when it ends. The reminder,
 * delivery-confirm and cancel controls each post the same order_id body to their own API path, and
 * a successful cancel reloads the details so the status updates.
 */
package com.renvoria.waimai.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.ComplainActivity;
import com.renvoria.waimai.activity.OrderPayActivity;
import com.renvoria.waimai.activity.ShopActivity;
import com.renvoria.waimai.adapter.CommonAdapter;
import com.renvoria.waimai.adapter.OrderDetailsAdapter;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.Order;
import com.renvoria.waimai.model.ProductInfo;
import com.renvoria.waimai.model.Shop;
import com.renvoria.waimai.model.Staff;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.CountDown;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fields order, shop, staff, products, buyerInfo and staffInfo are replaced by each successful
 * detail load. They are then read by showOrderStatus, by goShop, and by the complain and pay
 * intents, so those act on the most recently loaded order.
 */
public class OrderDetailsFragment extends Fragment implements View.OnClickListener {
	TextView mStatusTv;
	TextView mTimeTv;
	TextView mTipTv;
	TextView mExitOrderTv;
	ImageView mPicIv;
	TextView mShopNameTv;
	ListViewForScrollView mOrderListLv;
	TextView mDiscountTv;
	TextView mOtherTv;
	TextView mTotalPriceTv;
	TextView mOrderIdTv;
	ListViewForScrollView mBuyerMsgLv;
	ListViewForScrollView mSendMsgLv;
	LinearLayout mSendLl;
	LinearLayout mHongbaoLl;
	OrderDetailsAdapter orderDetailsAdapter;
	PullToRefreshScrollView scrollView;
	View view_hongbao;
	View view_send_msg;
	LinearLayout mReminderLl;
	LinearLayout mComplainLl;
	LinearLayout mServiceBotLl;
	TextView mServiceBtn;
	LinearLayout mBottomLl;
	LinearLayout mPayBtnLl;
	TextView mPayBtn;
	LinearLayout mShopNameLl;
	LinearLayout mSpace1Ll;
	LinearLayout mSpace2Ll;
	CommonAdapter mOrderListAdapter, mBuyAdapter, mDispatchAdapter;
	View view_bottom;
	Context context;
	String order_id;
	/**
	 * Seconds since the epoch, taken when an unpaid online order is shown; the pay button compares
	 * against this value rather than the click time.
	 */
	Long tsLong;
	/**
	 * Pay countdown for the order on screen; it stays null until an unpaid online order has been
	 * shown once.
	 */
	private CountDown time;

	/**
	 * The context is used for toasts and for the pay intent. order_id is sent as the body of every
	 * request this screen makes; it is kept in the arguments too, for the page that the system
	 * recreates.
	 */
	public OrderDetailsFragment(Context context, String order_id) {
		super();
		this.context = context;
		this.order_id = order_id;
		Bundle args = new Bundle();
		args.putString("order_id", order_id);
		setArguments(args);
	}

	/**
	 * The system recreates the page with this one; onCreateView reads order_id and the context back.
	 */
	public OrderDetailsFragment() {
		super();
	}

	/**
	 * These start as empty objects, so code that runs before the first load reads fields of empty
	 * models instead of dereferencing null fields.
	 */
	Order order = new Order();
	Shop shop = new Shop();
	Staff staff = new Staff();
	List<ProductInfo> products = new ArrayList<ProductInfo>();
	List<String> buyerInfo = new ArrayList<String>();
	List<String> staffInfo = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_details, null);
		// order_id is taken from the arguments, not the constructor field, so a page the system
		// recreated with the no-argument constructor still knows its order.
		order_id = getArguments().getString("order_id");
		// The application context outlives the activity and is what the request callbacks use for
		// their toasts.
		context = getActivity().getApplicationContext();
		initView(view);
		return view;
	}

	/**
	 * Binds every view, gives each of the three lists its own adapter (filled later by the detail
	 * load), sets up pull-to-refresh and routes the clickable controls to onClick.
	 */
	private void initView(View view) {
		mStatusTv = (TextView) view.findViewById(R.id.details_status);
		mTimeTv = (TextView) view.findViewById(R.id.details_time);
		mTipTv = (TextView) view.findViewById(R.id.details_tip);
		mExitOrderTv = (TextView) view.findViewById(R.id.details_exit_order);
		mPicIv = (ImageView) view.findViewById(R.id.details_shop_pic);
		mShopNameTv = (TextView) view.findViewById(R.id.details_shop_name);
		mOrderListLv = (ListViewForScrollView) view
				.findViewById(R.id.details_orderlist);
		mDiscountTv = (TextView) view.findViewById(R.id.details_discount);
		mOtherTv = (TextView) view.findViewById(R.id.details_other);
		mTotalPriceTv = (TextView) view.findViewById(R.id.details_totalprice);
		mOrderIdTv = (TextView) view.findViewById(R.id.details_order_id);
		mBuyerMsgLv = (ListViewForScrollView) view
				.findViewById(R.id.details_buyer_msg);
		mSendMsgLv = (ListViewForScrollView) view
				.findViewById(R.id.details_send_msg);
		mSendLl = (LinearLayout) view.findViewById(R.id.details_send);
		mHongbaoLl = (LinearLayout) view.findViewById(R.id.details_hongbao);
		scrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.scrollView);
		view_hongbao = view.findViewById(R.id.view_hongbao);
		view_send_msg = view.findViewById(R.id.view_send_msg);

		mBottomLl = (LinearLayout) view.findViewById(R.id.schedule_bottom_ll);
		mComplainLl = (LinearLayout) view
				.findViewById(R.id.schedule_bottom_complain);
		view_bottom = view.findViewById(R.id.view);
		mReminderLl = (LinearLayout) view
				.findViewById(R.id.schedule_bottom_reminder);
		mServiceBotLl = (LinearLayout) view
				.findViewById(R.id.schedule_bottom_service);
		mServiceBtn = (TextView) view.findViewById(R.id.schedule_service_pay);
		mPayBtnLl = (LinearLayout) view.findViewById(R.id.schedule_paybtn_ll);
		mPayBtn = (TextView) view.findViewById(R.id.schedule_paybtn);
		mShopNameLl = (LinearLayout) view
				.findViewById(R.id.details_shop_name_ll);
		mSpace1Ll = (LinearLayout) view.findViewById(R.id.schedule_space1);
		mSpace2Ll = (LinearLayout) view.findViewById(R.id.schedule_space2);
		mOrderListAdapter = new CommonAdapter(getActivity(), 3);
		mOrderListLv.setAdapter(mOrderListAdapter);
		mBuyAdapter = new CommonAdapter(getActivity(), 4);
		mBuyerMsgLv.setAdapter(mBuyAdapter);
		mDispatchAdapter = new CommonAdapter(getActivity(), 5);
		mSendMsgLv.setAdapter(mDispatchAdapter);

		// Only a pull down from the top starts a refresh; pulling from the bottom does nothing.
		scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		scrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// The current time, formatted with the abbreviated date and time, becomes
						// the "last updated" label shown in the pull header.
						String label = DateUtils.formatDateTime(
								getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						buyerInfo.clear();
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// The refresh spinner stays up until the request's success or failure
						// callback calls onRefreshComplete.
						requestOrderDetailData("order/detail", order_id);
					}
				});
		mOtherTv.setOnClickListener(this);
		mShopNameLl.setOnClickListener(this);
		mReminderLl.setOnClickListener(this);
		mComplainLl.setOnClickListener(this);
		mServiceBtn.setOnClickListener(this);
		mExitOrderTv.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume means the screen shows the new status after returning from the
		// pay or complain screens.
		requestOrderDetailData("order/detail", order_id);
	}

	/**
	 * The api parameter selects the server path, and the body is a JSON object holding only
	 * order_id, for example {"order_id":"123"}. The reply is handled on the callback, so the views
	 * change only after the response arrives.
	 */
	private void requestOrderDetailData(String api, String order_id) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("order_id", order_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule
				.apiService()
				.requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0",
						Global.token, Global.city_id, str,
						new Callback<JHRepo>() {

							@Override
							public void success(JHRepo jhRepo, Response response) {
								// Only the first response's cookie string is stored; later
								// responses leave an existing one in place.
								if (WaiMaiApplication.cookieStore == null)
									WaiMaiApplication.cookieStore = Utils
											.getCookieString(response);
								// The string "0" in error means success. Any other value shows the
								// server message. Either way the pull-to-refresh ends.
								if (jhRepo.error.equals("0")) {
									order = jhRepo.data.order;
									products = order.products;
									shop = jhRepo.data.order.shop;
									// A staff_id of "0" means no courier, so staff keeps its
									// previous value and showOrderStatus never reads its mobile in
									// that case.
									if (!jhRepo.data.order.staff_id
											.equals("0"))
										staff = jhRepo.data.order.staff;
									mShopNameTv.setText(shop.title);
									mTipTv.setText(order.order_status_tips);
									mTimeTv.setText("("
											+ Utils.convertDate(
													order.dateline,
													"yyyy-MM-dd HH:mm")
											+ "下单)");
									Utils.displayImage(
											"http://www.shop-images.example/attachs/" + shop.logo,
											mPicIv);

									// A red-packet amount of exactly "0.00" hides the discount row
									// and its divider; any other string is shown after the
									// currency sign.
									if (order.hongbao.equals("0.00")) {
										mHongbaoLl.setVisibility(View.GONE);
										view_hongbao.setVisibility(View.GONE);
									} else
										mDiscountTv
												.setText("¥" + order.hongbao);
									mTotalPriceTv.setText("合计  ¥"
											+ order.amount);
									mOrderListAdapter
											.setProducts(products);
									mOrderListAdapter.notifyDataSetChanged();
									mOrderIdTv
											.setText("订单号:" + order.order_id);
									// Positions in this list are fixed: contact, mobile, address,
									// order time, pay code, and then one dateline for each log
									// whose type is "5". With no such log the list holds five
									// entries; with two it holds seven.
									buyerInfo.clear();
									buyerInfo.add(order.contact);// 0
									buyerInfo.add(order.mobile);// 1
									buyerInfo.add(order.addr);// 2
									buyerInfo.add(order.dateline);// 3
									buyerInfo.add(order.pay_code);// 4
									for (int i = 0; i < order.logs.size(); i++) {
										if (order.logs.get(i).type.equals("5")) {
											buyerInfo.add(order.logs.get(i).dateline);// 5
										}
									}
									mBuyAdapter
											.setBuyerInfo(buyerInfo);
									// The online-pay flag goes to the adapter with the buyer rows,
									// and the redraw after it picks up both.
									mBuyAdapter.setOnline(order.online_pay);
									mBuyAdapter.notifyDataSetChanged();
									// The status controls are chosen only after every field above
									// is filled, because showOrderStatus reads order.dateline,
									// order.staff_id and staff.
									showOrderStatus(order.order_status,
											order.pay_status, order.online_pay);
									scrollView.onRefreshComplete();
								} else {
									Toast.makeText(context, jhRepo.message,
											Toast.LENGTH_SHORT).show();
									scrollView.onRefreshComplete();
								}
							}

							@Override
							public void failure(RetrofitError error) {
								Log.e("++++RetrofitError+++", "" + error);
								scrollView.onRefreshComplete();
								Toast.makeText(context, R.string.error_network,
										Toast.LENGTH_SHORT).show();
							}
						});
	}

	private void showOrderStatus(int currentOrderStatus, int currentPayStatus,
			int onlinepay) {

		// Branch order matters. The online-pay check must come before the plain status 0 / pay 0
		// branch, or unpaid online orders would show as awaiting acceptance. First the pay
		// countdown of an earlier load stops, and the controls that the branches hide or show
		// start again as the layout has them, so nothing of an earlier state stays. Combinations
		// not listed below, such as status 2 or status -1 with another pay value, change no other
		// view.
		if (time != null)
			time.cancel();
		mBottomLl.setVisibility(View.VISIBLE);
		mExitOrderTv.setVisibility(View.GONE);
		mServiceBotLl.setVisibility(View.VISIBLE);
		mSpace1Ll.setVisibility(View.VISIBLE);
		mSpace2Ll.setVisibility(View.VISIBLE);
		// An example of the first matching branch: status 0, pay 0, online 1 gives "awaiting
		// payment"; status 0, pay 0, online 0 falls to the next branch instead.
		if (currentOrderStatus == 0 && currentPayStatus == 0
				&& onlinepay == 1// 待支付
		) {

			mStatusTv.setText("订单待支付");
			mBottomLl.setVisibility(View.GONE);
			mExitOrderTv.setVisibility(View.VISIBLE);
			mPayBtnLl.setVisibility(View.VISIBLE);
			// Elapsed time is now in seconds minus order.dateline, so dateline is read as seconds
			// too. An order placed 600 seconds ago gives an elapsed value of 600.
			tsLong = System.currentTimeMillis() / 1000;
			// Unpaid orders older than 30 minutes are cancelled
			if (tsLong - Long.parseLong(order.dateline) > CountDown.PAY_LIMIT) {
				requestCancle();		
			} else if (tsLong - Long.parseLong(order.dateline) <= CountDown.PAY_LIMIT) {
				// The elapsed seconds are handed to CountDown with a one-second tick and the pay
				// button to update. When it reports isOver, the same cancel request is sent, and
				// that request's success reloads the details.
				time = new CountDown(tsLong - Long.parseLong(order.dateline), 1000,
						mPayBtn, getActivity(),
						new CountDown.OnTimeCountListener() {

							@Override
							public void times(boolean isOver) {
								if (isOver) {
									requestCancle();		
								}
							}
						});
				time.start();
			}

			// The listener is set again on every load while the order is unpaid. The check uses
			// tsLong from that load, so a click after the limit but before a reload still opens
			// the pay screen.
			mPayBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tsLong - Long.parseLong(order.dateline) > CountDown.PAY_LIMIT) {
						Toast.makeText(getActivity(), "该订单已退单，不能支付了，请刷新",
								Toast.LENGTH_SHORT).show();
					} else if (tsLong - Long.parseLong(order.dateline) <= CountDown.PAY_LIMIT) {
						// The pay screen receives the amount and order id from the loaded order,
						// not from this fragment's order_id field.
						Intent i = new Intent(context, OrderPayActivity.class);
						i.putExtra("js_price", order.amount);
						i.putExtra("order_id", order.order_id);
						startActivity(i);
					}
				}
			});
		} else if (currentOrderStatus == 0 && currentPayStatus == 0) {
			mStatusTv.setText("订单待接单");
			mBottomLl.setVisibility(View.GONE);
			mExitOrderTv.setVisibility(View.VISIBLE);
			mPayBtnLl.setVisibility(View.GONE);
		} else if (currentOrderStatus == 0 && currentPayStatus == 1// 已支付
		) {
			// Paid but not yet accepted: cancel stays available, while the service control and its
			// spacers are hidden.
			mExitOrderTv.setVisibility(View.VISIBLE);
			mServiceBotLl.setVisibility(View.GONE);
			mSpace1Ll.setVisibility(View.GONE);
			mSpace2Ll.setVisibility(View.GONE);
			mStatusTv.setText("订单待接单");
			mPayBtnLl.setVisibility(View.GONE);
		} else if (currentOrderStatus == 1) {
			mStatusTv.setText("订单已接单");
			mServiceBotLl.setVisibility(View.GONE);
			mSpace1Ll.setVisibility(View.GONE);
			mSpace2Ll.setVisibility(View.GONE);
			mPayBtnLl.setVisibility(View.GONE);
		} else if (currentOrderStatus == 3) {
			mStatusTv.setText("订单配送中");
			mSendLl.setVisibility(View.VISIBLE);
			// The courier list holds the delivery type, plus the staff mobile when a courier is
			// assigned. With staff_id "0" it has one entry, otherwise two.
			staffInfo.clear();
			staffInfo.add(order.pei_type);
			if (!order.staff_id.equals("0"))
				staffInfo.add(staff.mobile);

			mDispatchAdapter.setBuyerInfo(staffInfo);
			mDispatchAdapter.notifyDataSetChanged();
			view_send_msg.setVisibility(View.VISIBLE);
			mPayBtnLl.setVisibility(View.GONE);
		} else if (currentOrderStatus == 4 || currentOrderStatus == 8) {
			mStatusTv.setText("订单已完成");
			staffInfo.clear();
			staffInfo.add(order.pei_type);
			if (!order.staff_id.equals("0"))
				staffInfo.add(staff.mobile);
			mDispatchAdapter.setBuyerInfo(staffInfo);
			mDispatchAdapter.notifyDataSetChanged();
			view_send_msg.setVisibility(View.VISIBLE);
			mReminderLl.setVisibility(View.GONE);
			mPayBtnLl.setVisibility(View.GONE);
		}

		else if (currentOrderStatus == -1 && currentPayStatus == 0) {
			// 已取消
			mStatusTv.setText("订单已取消");
			mExitOrderTv.setVisibility(View.GONE);
			mPayBtnLl.setVisibility(View.GONE);
			mBottomLl.setVisibility(View.VISIBLE);
			mComplainLl.setVisibility(View.VISIBLE);
			mReminderLl.setVisibility(View.GONE);
			view_bottom.setVisibility(View.GONE);
			mSpace1Ll.setVisibility(View.GONE);
			mSpace2Ll.setVisibility(View.GONE);
			mServiceBotLl.setVisibility(View.GONE);
		} else if (currentOrderStatus == -1 && currentPayStatus == 1) {
			mStatusTv.setText("订单已取消");
			mPayBtnLl.setVisibility(View.GONE);
			mExitOrderTv.setVisibility(View.VISIBLE);
			mComplainLl.setVisibility(View.VISIBLE);
			mReminderLl.setVisibility(View.GONE);
			view_bottom.setVisibility(View.GONE);
			mSpace1Ll.setVisibility(View.GONE);
			mSpace2Ll.setVisibility(View.GONE);
			mServiceBotLl.setVisibility(View.GONE);
		}

	}

	/**
	 * The pay countdown stops with the screen, so it cancels no order after the screen is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (time != null)
			time.cancel();
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here are ignored. The shop name row and the details_other text both open
		// the shop.
		switch (v.getId()) {

		case R.id.schedule_bottom_complain:
			// 右下角的投诉
			Intent i = new Intent();
			i.setClass(getActivity(), ComplainActivity.class);
			i.putExtra("order_id", order.order_id);
			startActivity(i);
			break;
		case R.id.schedule_bottom_reminder:
			// 催单
			requestCuidan();
			break;
		case R.id.schedule_service_pay:
			requestConfrim();
			break;
		case R.id.details_exit_order:
			requestCancle();
			break;
		case R.id.details_shop_name_ll:
			goShop();
			break;
		case R.id.details_other:
			goShop();
			break;
		}
	}

	/**
	 * Before opening the shop screen, this copies the loaded shop's hours, name, position and
	 * comment count into Global. The service and taste scores and the praise value are each
	 * divided by the comment count.
	 */
	private void goShop() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ShopActivity.class);
		// shop_id is sent as an int, so it must parse as an integer.
		intent.putExtra("shop_id", Integer.parseInt(shop.shop_id));
		intent.putExtra("info", shop.info);
		Global.startTime = shop.yy_stime;
		Global.overTime = shop.yy_ltime;
		Global.shopName = shop.title;
		Global.lat = shop.lat;
		Global.lng = shop.lng;
		Global.comments = shop.comments;
		// A comment count of zero sets both scores to 0 instead of dividing by zero.
		if (Global.comments == 0) {
			Global.score_fuwu = 0;
			Global.score_kouwei = 0;
		} else {
			Global.score_fuwu = shop.score_fuwu / shop.comments;
			Global.score_kouwei = shop.score_kouwei / shop.comments;
		}
		float praise;
		// Praise follows the same zero guard. For example, praise_num 40 over 8 comments gives 5,
		// which is sent as the string "5.0".
		if (Global.comments == 0)
			praise = 0;
		else
			praise = shop.praise_num / shop.comments;
		intent.putExtra("praise", "" + praise);
		startActivity(intent);
	}

	/**
	 * Sends the delivery confirmation for this order. The result only shows a toast and does not
	 * reload the details, so the status text changes at the next resume or pull.
	 */
	private void requestConfrim() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("order_id", order_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule
				.apiService()
				.requestNeedData("order/confirm", Global.CUSTOM,
						Global.ANDROID, "1.0", Global.token, Global.city_id,
						str, new Callback<JHRepo>() {

							@Override
							public void success(JHRepo jhRepo, Response response) {
								if (WaiMaiApplication.cookieStore == null)
									WaiMaiApplication.cookieStore = Utils
											.getCookieString(response);
								if (jhRepo.error.equals("0")) {
									Toast.makeText(context, "确认送达成功",
											Toast.LENGTH_SHORT).show();
									
								} else
									Toast.makeText(context, jhRepo.message,
											Toast.LENGTH_SHORT).show();
							}

							// Network failures here are only logged, with no toast, unlike the
							// detail load.
							@Override
							public void failure(RetrofitError error) {
								Log.e("++++RetrofitError+++", "" + error);
							}
						});
	}

	/**
	 * Sends a reminder for this order. Success and server errors each show a toast, and the screen
	 * is not reloaded.
	 */
	private void requestCuidan() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("order_id", order_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule
				.apiService()
				.requestNeedData("order/cuidan", Global.CUSTOM,
						Global.ANDROID, "1.0", Global.token, Global.city_id,
						str, new Callback<JHRepo>() {

							@Override
							public void success(JHRepo jhRepo, Response response) {
								if (WaiMaiApplication.cookieStore == null)
									WaiMaiApplication.cookieStore = Utils
											.getCookieString(response);
								if (jhRepo.error.equals("0")) {
									Toast.makeText(context, "催单成功",
											Toast.LENGTH_SHORT).show();
								} else
									Toast.makeText(context, jhRepo.message,
											Toast.LENGTH_SHORT).show();
							}

							@Override
							public void failure(RetrofitError error) {
								Log.e("++++RetrofitError+++", "" + error);
							}
						});
	}

	/**
	 * Used by the cancel text and by both pay-limit paths in showOrderStatus. A failed network
	 * call is only logged, so the order then stays as shown until the next load.
	 */
	private void requestCancle() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("order_id", order_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule
				.apiService()
				.requestNeedData("order/cancel", Global.CUSTOM, Global.ANDROID,
						"1.0", Global.token, Global.city_id, str,
						new Callback<JHRepo>() {

							@Override
							public void success(JHRepo jhRepo, Response response) {
								if (WaiMaiApplication.cookieStore == null)
									WaiMaiApplication.cookieStore = Utils
											.getCookieString(response);
								if (jhRepo.error.equals("0")) {
									Toast.makeText(context, "退单成功",
											Toast.LENGTH_SHORT).show();
									// Reloading after a successful cancel makes showOrderStatus
									// pick the cancelled branch from the server's new status.
									requestOrderDetailData("order/detail",
											order_id);
								} else
									Toast.makeText(context, jhRepo.message,
											Toast.LENGTH_SHORT).show();
							}

							@Override
							public void failure(RetrofitError error) {
								Log.e("++++RetrofitError+++", "" + error);
							}
						});
	}
}
