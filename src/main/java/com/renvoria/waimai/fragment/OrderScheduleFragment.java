/*
 * Shows the progress of one delivery order and lets the user act on it. onResume and
 * pull-to-refresh both call requestOrderDetailData, which posts the order id to "order/detail",
 * stores the returned order, shop, staff and log list in fields, and uses the order's status
 * numbers to set the status text and show or hide the pay row, bottom bar, confirm row, reminder
 * and cancel views. The same call hands the log list, staff and shop to OrderScheduleAdapter for
 * the timeline list. The reminder, complain, confirm and cancel views go through onClick to their
 * own requests, and confirm and cancel reload the detail on success. The pay button and the
 * complain screen read fields of the last loaded order, so they depend on at least one successful
 * detail load.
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
import com.renvoria.waimai.adapter.OrderScheduleAdapter;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.Logs;
import com.renvoria.waimai.model.Order;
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
 * Acts as the click listener for the reminder, complain, confirm-delivery and cancel views
 * registered in initView; the pay button has its own listener.
 */
public class OrderScheduleFragment extends Fragment implements View.OnClickListener {

    /**
     * The pay button inside mPayBtnLl, which opens the payment screen for the loaded order.
     */
    TextView mPayBtn;
    LinearLayout mPayBtnLl;
    TextView mServiceBtn;
    TextView mTimeTv;
    private CountDown time;
    /**
     * Timeline entries shown by the adapter; each successful detail load points this at the list
     * in the response instead of adding to it.
     */
    List<Logs> logsList = new ArrayList<>();
    private int mCurrentOrderStatus;
    private int mCurrentPayStatus;
    Context context;
    /**
     * Starts as an empty Order and is replaced by each successful detail load; the pay button and
     * the complain screen read its amount and order_id.
     */
    Order order = new Order();
    boolean isLogs;
    Logs logs;
    /**
     * Sent as the order_id field of each request body; set by the constructor and read back from
     * the arguments in onCreateView.
     */
    String order_id;

    TextView mTipTv;
    TextView mStatusTv;
    TextView mExitOrderTv;

    /**
     * Reminder row: hidden for status -1 and 8 and shown for every other status by the detail
     * load.
     */
    LinearLayout mReminderLl;
    LinearLayout mComplainLl;
    /**
     * Bottom bar holding the reminder and complain rows; shown only once the order has left status
     * 0 and -1.
     */
    LinearLayout mBottomLl;
    View view_bottom;

    /**
     * Row with the confirm-delivery button, shown together with the two spacer rows only at status
     * 4.
     */
    LinearLayout mServiceBotLl;
    LinearLayout mSpace1Ll;
    LinearLayout mSpace2Ll;

    ImageView mCommitIv;
    LinearLayout mCommitLl;
    ImageView mPayIv;
    LinearLayout mPayLl;
    ImageView mOrdersIv;
    LinearLayout mOrdersLl;
    ImageView mDispatchIv;
    LinearLayout mDispatchLl;
    ImageView mServiceIv;
    LinearLayout mServiceLl;

    ListViewForScrollView mListView;

    OrderScheduleAdapter scheduleAdapter;

    /**
     * Shop and staff start as empty objects; shop is replaced on every successful load, staff only
     * when the order has a staff_id other than "0".
     */
    Shop shop = new Shop();
    Staff staff = new Staff();

    /**
     * Pull-to-refresh container whose refresh animation every outcome of the detail load ends.
     */
    PullToRefreshScrollView scrollView;

    /**
     * Every request in this fragment sends the order_id passed in here. The complain screen is the
     * one exception and uses order.order_id from the loaded order. order_id is kept in the
     * arguments too, for the page that the system recreates.
     */
    public OrderScheduleFragment(Context context, String order_id) {
        // Stored here for use before onCreateView; onCreateView overwrites both fields.
        this.context = context;
        this.order_id = order_id;
        // Saving order_id in the arguments lets the no-argument constructor path get it back after
        // the system recreates the fragment.
        Bundle args = new Bundle();
        args.putString("order_id", order_id);
        setArguments(args);
    }

    /**
     * The system recreates the page with this one; onCreateView reads order_id and the context back.
     */
    public OrderScheduleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_order_schedule, null);
        // Reads the id from the arguments rather than trusting the field, so a recreated fragment
        // whose field was never set still loads the right order.
        order_id = getArguments().getString("order_id");
        // From here on toasts and the pay intent use the application context, not the one passed
        // to the constructor.
        context = getActivity().getApplicationContext();

        // Views are looked up and listeners attached before the view is returned, so the first
        // load started in onResume finds every view in place.
        initView(view);

        return view;
    }

    /**
     * Binds the views, sets pull-to-refresh to reload the detail, creates the timeline adapter and
     * attaches the click listeners; it sends no request itself.
     */
    private void initView(View view) {
        mStatusTv = (TextView) view.findViewById(R.id.schedule_status);
        mTimeTv = (TextView) view.findViewById(R.id.schedule_time);

        mTipTv = (TextView) view.findViewById(R.id.schedule_tip);
        mExitOrderTv = (TextView) view.findViewById(R.id.schedule_exit_order);

        mSpace1Ll = (LinearLayout) view.findViewById(R.id.schedule_space1);
        mSpace2Ll = (LinearLayout) view.findViewById(R.id.schedule_space2);

        mListView = (ListViewForScrollView) view.findViewById(R.id.schedule_listview);
        mBottomLl = (LinearLayout) view.findViewById(R.id.schedule_bottom_ll);
        mComplainLl = (LinearLayout) view.findViewById(R.id.schedule_bottom_complain);
        // A separator view inside the bottom bar.
        view_bottom = view.findViewById(R.id.view);
        mReminderLl = (LinearLayout) view.findViewById(R.id.schedule_bottom_reminder);

        mServiceBotLl = (LinearLayout) view.findViewById(R.id.schedule_bottom_service);
        mServiceBtn = (TextView) view.findViewById(R.id.schedule_service_pay);

        mPayBtnLl = (LinearLayout) view.findViewById(R.id.schedule_paybtn_ll);
        mPayBtn = (TextView) view.findViewById(R.id.schedule_paybtn);


        scrollView = (PullToRefreshScrollView) view.findViewById(R.id.scrollView);

        // The cancel view goes to onClick and sends "order/cancel"; the detail load decides
        // whether it is visible.
        mExitOrderTv.setOnClickListener(this);

        // Only a pull down from the top of the scroll view starts a refresh; pulling up from the
        // end does nothing.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Builds the "last updated" text from the current time with an abbreviated date
                // and time, shown in the pull header on the next pull.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Reloads with the same id as onResume; the callback ends the refresh animation on
                // success, error and failure alike.
                requestOrderDetailData("order/detail", order_id);
            }
        });

        // One adapter for the life of the view; each load only replaces its data and calls
        // notifyDataSetChanged.
        scheduleAdapter = new OrderScheduleAdapter(getActivity());
        mListView.setAdapter(scheduleAdapter);

        mReminderLl.setOnClickListener(this);
        mComplainLl.setOnClickListener(this);
        mServiceBtn.setOnClickListener(this);

        // Uses whatever order was last loaded; before the first successful load these are the
        // fields of a fresh Order.
        mPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment's startActivity is used, so the application context only names the
                // target component here.
                Intent i = new Intent(context, OrderPayActivity.class);
                // Passes the amount and the order id to the payment screen under the keys
                // "js_price" and "order_id".
                i.putExtra("js_price", order.amount);
                i.putExtra("order_id", order.order_id);
                startActivity(i);
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the page becomes visible, including on return from the payment or
        // complain screen, so the status reflects what happened there.
        requestOrderDetailData("order/detail", order_id);
    }

    /**
     * Posts {"order_id": orderId} to the given api and, on error "0", rebuilds the whole screen
     * from the returned order. Visibility is set fresh on each success, so a reload after a status
     * change moves the page to the new state.
     */
    private void requestOrderDetailData(String api, String orderId) {
        JSONObject obj = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null orderId yields the
            // body "{}".
            obj.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String str = obj.toString();

        // The request carries the client type, platform, the version string "1.0", the global
        // token and city id, and the JSON body as a string.
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0",
                Global.token, Global.city_id, str, new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {

                        // The cookie is only taken from the first successful response while the
                        // store is still null; later responses never replace it.
                        if (WaiMaiApplication.cookieStore == null){
                            WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                        }

                        // Only error "0" updates the page; any other value shows the server's
                        // message and leaves the views as they were.
                        if (jhRepo.error.equals("0")) {
                            order = jhRepo.data.order;
                            shop = jhRepo.data.order.shop;

                            System.out.println("+++++" + jhRepo.data.staff_id);

                            // With staff_id "0" the previous staff object is kept, which on a
                            // first load is the empty Staff created with the field.
                            if (!jhRepo.data.order.staff_id.equals("0")) {
                                staff = jhRepo.data.order.staff;
                            }

                            // The adapter gets this list reference itself, not a copy.
                            logsList = jhRepo.data.order.logs;

                            mTipTv.setText(order.order_status_tips);
                            // Formats the order's dateline with the pattern yyyy-MM-dd HH:mm and
                            // wraps it in parentheses with the "ordered" suffix.
                            mTimeTv.setText("(" + Utils.convertDate(order.dateline, "yyyy-MM-dd HH:mm") + "下单)");

                            // Checks run in order and -1 comes first. At status 0 the text depends
                            // on payment: online_pay 1 with pay_status 0 shows awaiting payment,
                            // online_pay 1 with pay_status 1 or online_pay 0 show awaiting
                            // acceptance. A status 0 order with online_pay 1 and pay_status 2
                            // matches none of those and falls to the final else, as do statuses
                            // such as 5, 6 or 7, which show cancelled.
                            if (jhRepo.data.order.order_status == -1){
                                mStatusTv.setText("订单已取消");
                                mExitOrderTv.setVisibility(View.VISIBLE);
                            }else if (jhRepo.data.order.online_pay == 1  &&
                                    jhRepo.data.order.pay_status == 0
                                    &&  jhRepo.data.order.order_status == 0) {
                                mStatusTv.setText("订单待支付");
                            }else if (jhRepo.data.order.online_pay == 1 && jhRepo.data.order.pay_status == 1
                                    &&  jhRepo.data.order.order_status == 0){
                                mStatusTv.setText("订单待接单");
                            }else if (jhRepo.data.order.online_pay == 0
                                    && jhRepo.data.order.order_status == 0){
                                mStatusTv.setText("订单待接单");
                            }else if (jhRepo.data.order.order_status == 1){
                                mStatusTv.setText("订单已接单");
                            }else if (jhRepo.data.order.order_status == 2){
                                mStatusTv.setText("订单已配货");
                            }else if (jhRepo.data.order.order_status == 3){
                                mStatusTv.setText("配送开始");
                            }else if (jhRepo.data.order.order_status == 4){
                                mStatusTv.setText("配送完成");
                            }else if (jhRepo.data.order.order_status == 8){
                                mStatusTv.setText("订单完成");
                            }else {
                                mStatusTv.setText("订单已取消");
                            }

                            // Example: status 0, pay_status 0, online_pay 1 shows only the pay
                            // row; status 0 paid or cash, or status -1, hides both rows; status 1,
                            // 2, 3, 4 or 8 shows the bottom bar with reminder and complain.
                            if (order.order_status == 0 && order.pay_status == 0 && order.online_pay == 1){
                                mPayBtnLl.setVisibility(View.VISIBLE);
                                mBottomLl.setVisibility(View.GONE);
                            }else if (order.order_status == 0 || order.order_status == -1){
                                mPayBtnLl.setVisibility(View.GONE);
                                mBottomLl.setVisibility(View.GONE);
                            }else {
                                mPayBtnLl.setVisibility(View.GONE);
                                mBottomLl.setVisibility(View.VISIBLE);
                            }

                            // Confirm delivery appears only at status 4, for an online order that
                            // is paid or for any cash order (online_pay 0); an online order at
                            // status 4 with pay_status 0 keeps the row hidden.
                            if (jhRepo.data.order.online_pay == 1 &&
                                    jhRepo.data.order.order_status == 4 &&
                                    jhRepo.data.order.pay_status == 1){

                                mServiceBotLl.setVisibility(View.VISIBLE);
                                mSpace1Ll.setVisibility(View.VISIBLE);
                                mSpace2Ll.setVisibility(View.VISIBLE);

                            }else if (jhRepo.data.order.online_pay == 0 &&
                                    jhRepo.data.order.order_status == 4){
                                mServiceBotLl.setVisibility(View.VISIBLE);
                                mSpace1Ll.setVisibility(View.VISIBLE);
                                mSpace2Ll.setVisibility(View.VISIBLE);
                            }else {
                                mServiceBotLl.setVisibility(View.GONE);
                                mSpace1Ll.setVisibility(View.GONE);
                                mSpace2Ll.setVisibility(View.GONE);
                            }

                            // Reminding makes no sense for a cancelled (-1) or finished (8) order,
                            // so the reminder is hidden there and shown at every other status.
                            if (jhRepo.data.order.order_status == -1 || jhRepo.data.order.order_status == 8){
                                mReminderLl.setVisibility(View.GONE);
                            }else {
                                mReminderLl.setVisibility(View.VISIBLE);
                            }

                            // The cancel view is shown only while status is 0, whatever the
                            // payment state.
                            if (jhRepo.data.order.order_status == 0){
                                mExitOrderTv.setVisibility(View.VISIBLE);
                            }else {
                                mExitOrderTv.setVisibility(View.GONE);
                            }

                            // All three setters run before notifyDataSetChanged so the list
                            // redraws once with the online flag, new logs, staff and shop
                            // together.
                            scheduleAdapter.setOnline(order.online_pay);
                            scheduleAdapter.setLogs(logsList);
                            scheduleAdapter.setStaff(staff, shop);
                            scheduleAdapter.notifyDataSetChanged();

                            // This ends the pull-to-refresh animation, as the error and failure
                            // paths do. It also runs after loads started from onResume when no
                            // pull is in progress.
                            scrollView.onRefreshComplete();

                        } else {
                            // The server's message is shown as is and the pull animation is
                            // stopped, so the header does not keep spinning.
                            Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                            scrollView.onRefreshComplete();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed call ends the pull and says so. The views keep their last
                        // loaded state.
                        Log.e("++++RetrofitError+++", "" + error);
                        scrollView.onRefreshComplete();
                        Toast.makeText(context, R.string.error_network, Toast.LENGTH_SHORT).show();
                    }
                });

    }

    private void showPayOrderStatus(int currentOrderStatus, int currentPayStatus) {
        if (currentOrderStatus == 0) {

            if (currentPayStatus == 0) {

                mCommitLl.setVisibility(View.VISIBLE);
                mCommitIv.setImageResource(R.mipmap.icon_order_commit);
                mServiceIv.setImageResource(R.mipmap.icon_order_wait);

                mStatusTv.setText("订单待接单");

                mBottomLl.setVisibility(View.GONE);

                Logs log1 = new Logs();
                log1.log = "订单已提交成功";
                log1.mobile = shop.phone;
                log1.dateline = order.dateline;

                Logs log2 = new Logs();
                log2.log = "等待支付";
                Long tsLong = System.currentTimeMillis() / 1000;
                String str = tsLong.toString();
                log2.dateline = str;

                logsList.add(log2);
                logsList.add(log1);

                mServiceBotLl.setVisibility(View.GONE);
                mSpace1Ll.setVisibility(View.GONE);
                mSpace2Ll.setVisibility(View.GONE);

                mStatusTv.setText("订单待接单");

            } else {

                mCommitIv.setImageResource(R.mipmap.icon_order_commit);
                mPayIv.setImageResource(R.mipmap.icon_order_pay);
                mServiceIv.setImageResource(R.mipmap.icon_order_wait);

                mCommitLl.setVisibility(View.VISIBLE);
                mPayLl.setVisibility(View.VISIBLE);

                Logs log3 = new Logs();
                log3.log = "订单已提交成功";
                log3.mobile = shop.phone;
                log3.dateline = order.dateline;

                Logs log2 = new Logs();
                log2.log = "已支付";
                log2.dateline = order.pay_time;

                Logs log1 = new Logs();
                log1.log = "等待接单";
                Long tsLong = System.currentTimeMillis() / 1000;
                String str = tsLong.toString();
                log1.dateline = str;

                logsList.add(log3);
                logsList.add(log2);
                logsList.add(log1);

                mServiceBotLl.setVisibility(View.GONE);
                mSpace1Ll.setVisibility(View.GONE);
                mSpace2Ll.setVisibility(View.GONE);

                mStatusTv.setText("订单待接单");

            }
        } else if (currentOrderStatus == 1) {

            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mOrdersIv.setImageResource(R.mipmap.icon_order_get);
            mServiceIv.setImageResource(R.mipmap.icon_order_wait_dispatch);

            mCommitLl.setVisibility(View.VISIBLE);
            mPayLl.setVisibility(View.VISIBLE);
            mOrdersLl.setVisibility(View.VISIBLE);

            Logs log1 = new Logs();
            log1.log = "订单已提交成功";
            log1.mobile = shop.phone;
            log1.dateline = order.dateline;

            Logs log2 = new Logs();
            log2.log = "已接单";
            log2.dateline = order.receive_time;

            Logs log3 = new Logs();
            log3.log = "等待配送";
            Long tsLong = System.currentTimeMillis() / 1000;
            String str = tsLong.toString();
            log3.dateline = str;

            logsList.add(log3);
            logsList.add(log2);
            logsList.add(log1);

            mStatusTv.setText("订单已接单");

            mServiceBotLl.setVisibility(View.GONE);
            mSpace1Ll.setVisibility(View.GONE);
            mSpace2Ll.setVisibility(View.GONE);


        } else if (currentOrderStatus == 3) {

            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mOrdersIv.setImageResource(R.mipmap.icon_order_get);
            mDispatchIv.setImageResource(R.mipmap.icon_order_dispatch);
            mServiceIv.setImageResource(R.mipmap.icon_order_wait_dispatch);

            mCommitLl.setVisibility(View.VISIBLE);
            mPayLl.setVisibility(View.VISIBLE);
            mOrdersLl.setVisibility(View.VISIBLE);
            mDispatchLl.setVisibility(View.VISIBLE);

            Logs log1 = new Logs();
            log1.log = "订单已提交成功";
            log1.mobile = shop.phone;
            log1.dateline = order.dateline;

            Logs log3 = new Logs();
            log3.log = "已接单";
            log3.dateline = order.receive_time;

            Logs log5 = new Logs();
            log5.log = "等待送达";
            Long tsLong = System.currentTimeMillis() / 1000;
            String str = tsLong.toString();
            log5.dateline = str;

            if (!order.staff_id.equals("0")) {

                Logs log4 = new Logs();
                log4.log = "配送中";
                log4.dateline = order.pks_time;

                order.logs.get(3).mobile = staff.mobile;
                log4.mobile = staff.mobile;

                logsList.add(log5);
                logsList.add(log4);
                logsList.add(log3);
                logsList.add(log1);
            } else {

                logsList.add(log5);
                logsList.add(log3);
                logsList.add(log1);
            }

            mStatusTv.setText("订单配送中");

        } else if (currentOrderStatus == 4 || currentOrderStatus == 8) {

            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mPayIv.setImageResource(R.mipmap.icon_order_pay);
            mOrdersIv.setImageResource(R.mipmap.icon_order_get);
            mDispatchIv.setImageResource(R.mipmap.icon_order_dispatch);
            mServiceIv.setImageResource(R.mipmap.icon_order_delivered);

            mCommitLl.setVisibility(View.VISIBLE);
            mPayLl.setVisibility(View.VISIBLE);
            mOrdersLl.setVisibility(View.VISIBLE);

            Logs log1 = new Logs();
            log1.log = "订单已提交成功";
            log1.mobile = shop.phone;
            log1.dateline = order.dateline;

            Logs log3 = new Logs();
            log3.log = "已接单";
            log3.dateline = order.receive_time;

            Logs log5 = new Logs();
            log5.log = "订单已完成";
            log5.dateline = order.wc_time;

            if (!order.staff_id.equals("0")) {
                Logs log4 = new Logs();
                log4.log = "配送完成";
                log4.mobile = staff.mobile;
                log4.dateline = order.pwc_time;

                logsList.add(log5);
                logsList.add(log4);
                logsList.add(log3);
                logsList.add(log1);
            } else {
                logsList.add(log5);
                logsList.add(log3);
                logsList.add(log1);
            }

            mStatusTv.setText("订单已完成");

            mReminderLl.setVisibility(View.GONE);

        } else if (currentOrderStatus == -1) {

            mCommitLl.setVisibility(View.VISIBLE);
            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mServiceIv.setImageResource(R.mipmap.icon_order_cancle);

            mStatusTv.setText("订单已取消");

            Logs log1 = new Logs();
            log1.log = "订单已提交成功";
            log1.mobile = shop.phone;
            log1.dateline = order.dateline;

            Logs log2 = new Logs();
            log2.log = "订单已取消";
            log2.dateline = order.pcancel_time;

            logsList.add(log2);
            logsList.add(log1);

            mBottomLl.setVisibility(View.VISIBLE);
            mReminderLl.setVisibility(View.GONE);
            view_bottom.setVisibility(View.GONE);

            mSpace1Ll.setVisibility(View.GONE);
            mSpace2Ll.setVisibility(View.GONE);

            mServiceBotLl.setVisibility(View.GONE);
        }
    }

    private void showOrderStatus(int currentOrderStatus, int currentPayStatus) {
        if (currentOrderStatus == 0 && currentPayStatus == 0) {
            mCommitLl.setVisibility(View.VISIBLE);
            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mServiceIv.setImageResource(R.mipmap.icon_order_waitpay);

            mStatusTv.setText("订单待支付");

            mBottomLl.setVisibility(View.GONE);

            Logs log1 = new Logs();
            log1.log = "等待支付";

            Long tsLong = System.currentTimeMillis() / 1000;
            String str = tsLong.toString();
            log1.dateline = str;

            logsList.add(log1);

            Log.e("+++dateline+++", "" + log1.dateline);

            Logs log2 = new Logs();
            log2.log = "订单已提交成功";
            log2.mobile = shop.phone;
            log2.dateline = order.dateline;

            logsList.add(log2);

            Log.e("+++dateline_log2+++", "" + log2.dateline);
            // unpaid orders older than 30 minutes are cancelled
            if (tsLong - Long.parseLong(order.dateline) > CountDown.PAY_LIMIT) {
                mExitOrderTv.setVisibility(View.GONE);
                mPayBtnLl.setVisibility(View.GONE);
                mBottomLl.setVisibility(View.VISIBLE);
                mReminderLl.setVisibility(View.GONE);
                view_bottom.setVisibility(View.GONE);

                mSpace1Ll.setVisibility(View.GONE);
                mSpace2Ll.setVisibility(View.GONE);

                mServiceBotLl.setVisibility(View.GONE);

                requestCancle();

            } else if (tsLong - Long.parseLong(order.dateline) <= CountDown.PAY_LIMIT) {
                time = new CountDown(tsLong - Long.parseLong(order.dateline), 1000, mPayBtn, getActivity(), new CountDown.OnTimeCountListener() {
                    @Override
                    public void times(boolean isOver) {
                        if (isOver){
                            requestCancle();
                        }
                    }
                });
                time.start();
                mExitOrderTv.setVisibility(View.VISIBLE);
                mPayBtnLl.setVisibility(View.VISIBLE);

            }
        } else if (currentOrderStatus == 0 && currentPayStatus == 1) {

            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mPayIv.setImageResource(R.mipmap.icon_order_pay);
            mServiceIv.setImageResource(R.mipmap.icon_order_wait);

            mCommitLl.setVisibility(View.VISIBLE);
            mPayLl.setVisibility(View.VISIBLE);

            Logs log3 = new Logs();
            log3.log = "订单已提交成功";
            log3.mobile = shop.phone;
            log3.dateline = order.dateline;

            Logs log2 = new Logs();
            log2.log = "已支付";
            log2.dateline = order.pay_time;

            Logs log1 = new Logs();
            log1.log = "等待接单";
            Long tsLong = System.currentTimeMillis() / 1000;
            String str = tsLong.toString();
            log1.dateline = str;

            logsList.add(log3);
            logsList.add(log2);
            logsList.add(log1);

            mServiceBotLl.setVisibility(View.GONE);
            mSpace1Ll.setVisibility(View.GONE);
            mSpace2Ll.setVisibility(View.GONE);

            mStatusTv.setText("订单待接单");

        } else if (currentOrderStatus == 1) {

            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mPayIv.setImageResource(R.mipmap.icon_order_pay);
            mOrdersIv.setImageResource(R.mipmap.icon_order_get);
            mServiceIv.setImageResource(R.mipmap.icon_order_wait_dispatch);

            mCommitLl.setVisibility(View.VISIBLE);
            mPayLl.setVisibility(View.VISIBLE);
            mOrdersLl.setVisibility(View.VISIBLE);

            Logs log1 = new Logs();
            log1.log = "订单已提交成功";
            log1.mobile = shop.phone;
            log1.dateline = order.dateline;

            Logs log2 = new Logs();
            log2.log = "已支付";
            log2.dateline = order.pay_time;

            Logs log3 = new Logs();
            log3.log = "已接单";
            log3.dateline = order.receive_time;

            Logs log4 = new Logs();
            log4.log = "等待配送";
            Long tsLong = System.currentTimeMillis() / 1000;
            String str = tsLong.toString();
            log4.dateline = str;

            logsList.add(log3);
            logsList.add(log2);
            logsList.add(log1);

            mStatusTv.setText("订单已接单");

            mServiceBotLl.setVisibility(View.GONE);
            mSpace1Ll.setVisibility(View.GONE);
            mSpace2Ll.setVisibility(View.GONE);
        } else if (currentOrderStatus == 3) {
            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mPayIv.setImageResource(R.mipmap.icon_order_pay);
            mOrdersIv.setImageResource(R.mipmap.icon_order_get);
            mDispatchIv.setImageResource(R.mipmap.icon_order_dispatch);
            mServiceIv.setImageResource(R.mipmap.icon_order_wait_dispatch);

            mCommitLl.setVisibility(View.VISIBLE);
            mPayLl.setVisibility(View.VISIBLE);
            mOrdersLl.setVisibility(View.VISIBLE);
            mDispatchLl.setVisibility(View.VISIBLE);

            if (!order.staff_id.equals("0")) {
                order.logs.get(3).mobile = staff.mobile;
            }

            Logs log1 = new Logs();
            log1.log = "订单已提交成功";
            log1.mobile = shop.phone;
            log1.dateline = order.dateline;

            Logs log2 = new Logs();
            log2.log = "已支付";
            log2.dateline = order.pay_time;

            Logs log3 = new Logs();
            log3.log = "已接单";
            log3.dateline = order.receive_time;

            Logs log5 = new Logs();
            log5.log = "等待送达";
            Long tsLong = System.currentTimeMillis() / 1000;
            String str = tsLong.toString();
            log5.dateline = str;

            if (!order.staff_id.equals("0")) {

                Logs log4 = new Logs();
                log4.log = "配送中";
                log4.mobile = staff.mobile;
                log4.dateline = order.pks_time;

                logsList.add(log5);
                logsList.add(log3);
                logsList.add(log3);
                logsList.add(log2);
                logsList.add(log1);
            } else {
                logsList.add(log5);
                logsList.add(log3);
                logsList.add(log2);
                logsList.add(log1);
            }

            mStatusTv.setText("订单配送中");

        } else if (currentOrderStatus == 4 || currentOrderStatus == 8) {

            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mPayIv.setImageResource(R.mipmap.icon_order_pay);
            mOrdersIv.setImageResource(R.mipmap.icon_order_get);
            mDispatchIv.setImageResource(R.mipmap.icon_order_dispatch);
            mServiceIv.setImageResource(R.mipmap.icon_order_delivered);

            mCommitLl.setVisibility(View.VISIBLE);
            mPayLl.setVisibility(View.VISIBLE);
            mOrdersLl.setVisibility(View.VISIBLE);

            Logs log1 = new Logs();
            log1.log = "订单已提交成功";
            log1.mobile = shop.phone;
            log1.dateline = order.dateline;

            Logs log2 = new Logs();
            log2.log = "已支付";
            log2.dateline = order.pay_time;

            Logs log3 = new Logs();
            log3.log = "已接单";
            log3.dateline = order.receive_time;

            Logs log5 = new Logs();
            log5.log = "订单已完成";
            log5.dateline = order.wc_time;

            if (!order.staff_id.equals("0")) {
                Logs log4 = new Logs();
                log4.log = "配送完成";
                log4.mobile = staff.mobile;
                log4.dateline = order.pwc_time;

                logsList.add(log5);
                logsList.add(log4);
                logsList.add(log3);
                logsList.add(log2);
                logsList.add(log1);
            } else {
                logsList.add(log5);
                logsList.add(log3);
                logsList.add(log2);
                logsList.add(log1);
            }

            mStatusTv.setText("订单已完成");

            mReminderLl.setVisibility(View.GONE);

        } else if (currentOrderStatus == -1 && currentPayStatus == 0) {

            mCommitLl.setVisibility(View.VISIBLE);
            mPayLl.setVisibility(View.VISIBLE);
            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mPayIv.setImageResource(R.mipmap.icon_order_waitpay);
            mServiceIv.setImageResource(R.mipmap.icon_order_cancle);

            mStatusTv.setText("订单已取消");

            logsList.clear();

            Logs log1 = new Logs();
            log1.log = "订单已提交成功";
            log1.mobile = shop.phone;
            log1.dateline = order.dateline;

            Logs log2 = new Logs();
            log2.log = "等待支付";
            log2.dateline = order.pay_time;

            Logs log3 = new Logs();
            log3.log = "订单已取消";
            log3.dateline = order.pcancel_time;

            logsList.add(log3);
            logsList.add(log2);
            logsList.add(log1);

            mExitOrderTv.setVisibility(View.GONE);
            mPayBtnLl.setVisibility(View.GONE);
            mBottomLl.setVisibility(View.VISIBLE);
            mReminderLl.setVisibility(View.GONE);
            view_bottom.setVisibility(View.GONE);
            mSpace1Ll.setVisibility(View.GONE);
            mSpace2Ll.setVisibility(View.GONE);

            mServiceBotLl.setVisibility(View.GONE);

        } else if (currentOrderStatus == -1 && currentPayStatus == 1) {
            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mPayIv.setImageResource(R.mipmap.icon_order_pay);
            mServiceIv.setImageResource(R.mipmap.icon_order_cancle);

            mCommitLl.setVisibility(View.VISIBLE);
            mPayLl.setVisibility(View.GONE);

            mStatusTv.setText("订单已取消");

            Logs log1 = new Logs();
            log1.log = "订单已提交成功";
            log1.mobile = shop.phone;
            log1.dateline = order.dateline;

            Logs log2 = new Logs();
            log2.log = "已支付";
            log2.dateline = order.pay_time;

            Logs log3 = new Logs();
            log3.log = "订单已取消";
            log3.dateline = order.pcancel_time;

            logsList.add(log3);
            logsList.add(log2);
            logsList.add(log1);

            mBottomLl.setVisibility(View.VISIBLE);
            mReminderLl.setVisibility(View.GONE);
            view_bottom.setVisibility(View.GONE);
            mSpace1Ll.setVisibility(View.GONE);
            mSpace2Ll.setVisibility(View.GONE);

            mServiceBotLl.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches by view id; ids not listed here are ignored. The pay button has its own listener
     * and does not arrive here.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.schedule_bottom_reminder:
                // Sends the reminder request; nothing on the page changes afterwards except a
                // toast.
                requestCuidan();
                break;

            case R.id.schedule_bottom_complain:

                Intent i = new Intent();

                i.setClass(getActivity(), ComplainActivity.class);
                i.putExtra("order_id", order.order_id);
                startActivity(i);

                break;

            case R.id.schedule_service_pay:

                // Confirms delivery for the current order id; on success the detail is reloaded.
                requestConfrim();

                break;

            case R.id.schedule_exit_order:

                // Cancels immediately without asking the user first; on success the detail is
                // reloaded.
                requestCancle();

                break;

        }
    }

    /**
     * Posts {"order_id": order_id} to "order/confirm". On error "0" it shows a success toast and
     * reloads the detail so the status and buttons follow the new state; otherwise it shows the
     * server's message.
     */
    private void requestConfrim() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id", order_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String str = obj.toString();

        ApiModule.apiService().requestNeedData("order/confirm", Global.CUSTOM, Global.ANDROID, "1.0",
                Global.token, Global.city_id, str, new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {

                        // Same one-time cookie capture as the detail load.
                        if (WaiMaiApplication.cookieStore == null){
                            WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                        }

                        if (jhRepo.error.equals("0")) {

                            Toast.makeText(context, "确认送达成功", Toast.LENGTH_SHORT).show();
                            requestOrderDetailData("order/detail", order_id);

                        } else {
                            Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A network failure is only logged: no toast is shown and the page is not
                        // reloaded.
                        Log.e("++++RetrofitError+++", "" + error);
                    }
                });
    }

    /**
     * Posts {"order_id": order_id} to "order/cuidan" and only reports the outcome with a toast;
     * unlike confirm and cancel it does not reload the detail.
     */
    private void requestCuidan() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id", order_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String str = obj.toString();

        ApiModule.apiService().requestNeedData("order/cuidan", Global.CUSTOM, Global.ANDROID, "1.0",
                Global.token, Global.city_id, str, new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {

                        if (WaiMaiApplication.cookieStore == null){
                            WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                        }

                        if (jhRepo.error.equals("0")) {

                            Toast.makeText(context, "催单成功", Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A network failure is only logged, so the user sees no message.
                        Log.e("++++RetrofitError+++", "" + error);
                    }
                });
    }

    /**
     * Posts {"order_id": order_id} to "order/cancel". On error "0" it shows a success toast and
     * reloads the detail, which then shows the cancelled state; otherwise it shows the server's
     * message.
     */
    private void requestCancle() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id", order_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String str = obj.toString();

        ApiModule.apiService().requestNeedData("order/cancel", Global.CUSTOM, Global.ANDROID, "1.0",
                Global.token, Global.city_id, str, new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {

                        if (WaiMaiApplication.cookieStore == null){
                            WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                        }

                        if (jhRepo.error.equals("0")) {

                            Toast.makeText(context, "退单成功", Toast.LENGTH_SHORT).show();
                            // The reload runs its own request, so the cancelled status only
                            // appears after that second response arrives.
                            requestOrderDetailData("order/detail", order_id);

                        } else {
                            Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A network failure is only logged and the page keeps its current state.
                        Log.e("++++RetrofitError+++", "" + error);
                    }
                });
    }
}
