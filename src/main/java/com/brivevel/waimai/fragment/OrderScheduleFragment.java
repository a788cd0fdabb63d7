/*
 * Shows the progress of one takeaway order and the actions allowed on it. Order detail is fetched
 * from the server by order id each time the fragment resumes and on every pull-down refresh. A
 * successful answer sets the status heading, the placed time, the tip text and which bottom rows
 * are visible, then hands the order's logs, staff and shop to the list adapter. The
 * confirm-delivery, reminder and cancel requests post the same order id through the same API call;
 * successful confirm and cancel requests fetch detail again so the screen follows the server. The
 * two status methods near the end build timeline entries in the shared logsList and switch the
 * step icons by order and pay status.
 */
package com.brivevel.waimai.fragment;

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
import com.brivevel.waimai.R;
import com.brivevel.waimai.activity.ComplainActivity;
import com.brivevel.waimai.activity.OrderPayActivity;
import com.brivevel.waimai.adapter.OrderScheduleAdapter;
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
 * 订单进度
 */
public class OrderScheduleFragment extends Fragment implements View.OnClickListener {

    /**
     * Timer for an unpaid order in showOrderStatus. It is created only while the elapsed time is
     * within CountDown.PAY_LIMIT and is started at once, and its listener calls requestCancle when
     * it reports isOver as true.
     */
    private CountDown time;


    /**
     * Replaced in onCreateView by the application context, which is used for toasts and for the
     * pay-screen intent.
     */
    Context context;
    /**
     * Every request in this class posts this id as the only field of its JSON body. The pay and
     * complaint screens instead get order.order_id from the last detail response.
     */
    String order_id;
    ListViewForScrollView mListView;
    OrderScheduleAdapter scheduleAdapter;
    /**
     * Row containers toggled by the detail callback and the status methods. mPayBtnLl is the pay
     * bar, mBottomLl holds the bottom actions, and mSpace1Ll and mSpace2Ll are shown and hidden
     * together with the confirm-delivery row mServiceBotLl.
     */
    LinearLayout mSpace1Ll, mSpace2Ll, mBottomLl, mComplainLl, mReminderLl, mServiceBotLl,
            mPayLl, mPayBtnLl, mCommitLl, mOrdersLl, mDispatchLl, mServiceLl;
    /**
     * Step icons whose images the status methods swap as the order advances.
     */
    ImageView mCommitIv, mPayIv, mOrdersIv, mDispatchIv, mServiceIv;
    View view_bottom;
    /**
     * mServiceBtn triggers confirm delivery through onClick. mPayBtn has its own listener and is
     * also passed to CountDown.
     */
    TextView mServiceBtn, mPayBtn;
    TextView mExitOrderTv;
    TextView mStatusTv;
    TextView mTimeTv;
    TextView mTipTv;

    PullToRefreshScrollView scrollView;
    // 支付状态
    private int mCurrentPayStatus;
    // 订单状态
    private int mCurrentOrderStatus;
    boolean isLogs;
    Logs logs;
    /**
     * Starts as an empty object, so the pay and complaint handlers have a non-null order before
     * the first response arrives. A successful detail response replaces it as a whole.
     */
    Order order = new Order();
    Shop shop = new Shop();
    /**
     * Replaced only when the response's staff_id is not "0". Otherwise it keeps its earlier value,
     * which is an empty Staff on the first load.
     */
    Staff staff = new Staff();
    /**
     * Replaced by reference on each successful detail response. The status methods append to
     * whatever list is current at the time they run.
     */
    List<Logs> logsList = new ArrayList<>();

    /**
     * Android re-creates fragments through the public no-argument constructor below, so order_id
     * is kept in the arguments too.
     */
    public OrderScheduleFragment(Context context, String order_id) {
        // Only a placeholder: onCreateView overwrites it with the application context of the
        // hosting activity.
        this.context = context;
        this.order_id=order_id;
        // Storing the id in the arguments lets it survive re-creation, because onCreateView reads
        // it only from there.
        Bundle args = new Bundle();
        args.putString("order_id", order_id);
        setArguments(args);
    }

    /**
     * The system recreates the page with this one; onCreateView reads order_id and the context back.
     */
    public OrderScheduleFragment() {
    }

    /**
     * Arguments must contain order_id. A fragment built with the no-argument constructor needs
     * setArguments before its view is created, or getArguments returns null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the layout's root layout_ attributes are not resolved against a
        // container, and the view is not attached here; the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.fragment_order_schedule, null);
        order_id = getArguments().getString("order_id");
        // The application context outlives the activity, and it serves for toasts and for starting
        // the pay activity.
        context = getActivity().getApplicationContext();
        // 初始化控件
        initView(view);
        return view;
    }

    /**
     * 初始化控件
     */
    private void initView(View view) {
        mStatusTv = (TextView) view.findViewById(R.id.schedule_status);
        mTimeTv = (TextView) view.findViewById(R.id.schedule_time);
        mTipTv = (TextView) view.findViewById(R.id.schedule_tip);
        mExitOrderTv = (TextView) view.findViewById(R.id.schedule_exit_order);
        mSpace1Ll = (LinearLayout) view.findViewById(R.id.schedule_space1);
        mSpace2Ll = (LinearLayout) view.findViewById(R.id.schedule_space2);
        // A ListView variant placed inside the scroll view. Its rows come from scheduleAdapter,
        // which is filled from the detail response.
        mListView = (ListViewForScrollView) view.findViewById(R.id.schedule_listview);
        mBottomLl = (LinearLayout) view.findViewById(R.id.schedule_bottom_ll);
        mComplainLl = (LinearLayout) view.findViewById(R.id.schedule_bottom_complain);
        view_bottom = view.findViewById(R.id.view);
        mReminderLl = (LinearLayout) view.findViewById(R.id.schedule_bottom_reminder);
        mServiceBotLl = (LinearLayout) view.findViewById(R.id.schedule_bottom_service);
        mServiceBtn = (TextView) view.findViewById(R.id.schedule_service_pay);
        mPayBtnLl = (LinearLayout) view.findViewById(R.id.schedule_paybtn_ll);
        mPayBtn = (TextView) view.findViewById(R.id.schedule_paybtn);

        // The pull-to-refresh wrapper. Each response path calls onRefreshComplete on it, so the
        // indicator stops after both success and failure.
        scrollView = (PullToRefreshScrollView) view.findViewById(R.id.scrollView);

        mExitOrderTv.setOnClickListener(this);
        // Only a pull down from the top triggers a refresh; pulling up from the end does nothing.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The label combines the current date and time in the abbreviated system format,
                // so the header shows when the data was last refreshed.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Detail is requested again for the same id, and the indicator is cleared inside
                // the callback rather than here.
                requestOrderDetailData("order/detail", order_id);
            }
        });


        // The adapter is created once per view. Its data is replaced on each successful detail
        // load and is then followed by notifyDataSetChanged.
        scheduleAdapter = new OrderScheduleAdapter(getActivity());
        mListView.setAdapter(scheduleAdapter);
        mReminderLl.setOnClickListener(this);
        mComplainLl.setOnClickListener(this);
        mServiceBtn.setOnClickListener(this);
        // The amount and id come from the last loaded order. Before any response they are the
        // fields of the default Order.
        mPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context here is the application context set in onCreateView, and
                // startActivity is called on the fragment.
                Intent i = new Intent(context, OrderPayActivity.class);
                i.putExtra("js_price",order.amount);
                i.putExtra("order_id",order.order_id);
                startActivity(i);
            }
        });

    }
    /**
     * Fetches detail on every resume, including the return from the pay or complaint screens, so a
     * payment made elsewhere is shown without a manual pull.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestOrderDetailData("order/detail",order_id);
    }

    /**
     * 请求后台数据
     */
    private void requestOrderDetailData(String api, String orderId) {
        JSONObject object = new JSONObject();
        // If put throws, the exception is only printed and toString still runs, producing an
        // object without order_id.
        try {
            object.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = object.toString();

        // Fixed client type and platform constants, the literal "1.0", the global token and city
        // id are sent along with the JSON body.
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM,
                Global.ANDROID, "1.0", Global.token, Global.city_id, json, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                // The cookie string is taken from the first successful response of any request in
                // this class. Later responses leave it unchanged as long as it is non-null.
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                // Only error "0" updates the screen. Any other code only shows the server message.
                // Every answer, and failure(), ends the pull indicator.
                if (jhRepo.error.equals("0")) {
                    // order and shop are replaced together from the same response, so the adapter
                    // gets a shop matching the order.
                    order = jhRepo.data.order;
                    shop = jhRepo.data.order.shop;
                    System.out.println("+++++"+jhRepo.data.staff_id);
                    // A staff_id equal to "0" skips this assignment, and the earlier staff object
                    // is kept.
                    if (!jhRepo.data.order.staff_id.equals("0")) {
                        staff = jhRepo.data.order.staff;
                    }
                    // The adapter receives this same list reference in scheduleAdapter.setLogs, so later changes
                    // to logsList are seen on the next notifyDataSetChanged.
                    logsList = jhRepo.data.order.logs;
                    //配送提示
                    mTipTv.setText(order.order_status_tips);
                    //下单时间
                    mTimeTv.setText("(" + Utils.convertDate(order.dateline, "yyyy-MM-dd HH:mm") + "下单)");
                    //订单状态
                    if (jhRepo.data.order.order_status == -1) {
                        mStatusTv.setText("订单已取消");
                        // The exit-order block further down hides this view again for every status
                        // other than 0, so for -1 it ends up GONE.
                        mExitOrderTv.setVisibility(View.VISIBLE);
                    } else if (jhRepo.data.order.online_pay == 1 && jhRepo.data.order.pay_status == 0 && jhRepo.data.order.order_status == 0) {
                        mStatusTv.setText("订单待支付");
                    } else if(jhRepo.data.order.online_pay == 1 && jhRepo.data.order.pay_status == 1 && jhRepo.data.order.order_status == 0){
                        mStatusTv.setText("订单待接单");
                    }else if (jhRepo.data.order.online_pay == 0  && jhRepo.data.order.order_status == 0) {
                        mStatusTv.setText("订单待接单");
                    } else if(jhRepo.data.order.order_status == 1){
                        mStatusTv.setText("订单已接单");
                    }else if(jhRepo.data.order.order_status == 2){
                        mStatusTv.setText("订单已配货");
                    }else if(jhRepo.data.order.order_status == 3){
                        mStatusTv.setText("配送开始");
                    }else if(jhRepo.data.order.order_status == 4){
                        mStatusTv.setText("配送完成");
                    }else if(jhRepo.data.order.order_status == 8){
                        mStatusTv.setText("订单完成");
                    }else {
                        mStatusTv.setText("订单已取消");
                    }
                    //底部立即支付
                    if (order.order_status==0&&order.pay_status==0&&order.online_pay==1){
                        mPayBtnLl.setVisibility(View.VISIBLE);
                        mBottomLl.setVisibility(View.GONE);
                    }else if (order.order_status==0||order.order_status==-1){
                        mPayBtnLl.setVisibility(View.GONE);
                        mBottomLl.setVisibility(View.GONE);
                    }else {
                        mPayBtnLl.setVisibility(View.GONE);
                        mBottomLl.setVisibility(View.VISIBLE);
                    }
                    //底部确认送达
                    if (jhRepo.data.order.online_pay == 1 && jhRepo.data.order.order_status == 4 && jhRepo.data.order.pay_status == 1) {
                        mServiceBotLl.setVisibility(View.VISIBLE);
                        mSpace1Ll.setVisibility(View.VISIBLE);
                        mSpace2Ll.setVisibility(View.VISIBLE);


                    } else if (jhRepo.data.order.online_pay == 0 && jhRepo.data.order.order_status == 4) {
                        mServiceBotLl.setVisibility(View.VISIBLE);
                        mSpace1Ll.setVisibility(View.VISIBLE);
                        mSpace2Ll.setVisibility(View.VISIBLE);

                    } else {
                        mServiceBotLl.setVisibility(View.GONE);
                        mSpace1Ll.setVisibility(View.GONE);
                        mSpace2Ll.setVisibility(View.GONE);
                    }
                    //底部催单
                    if (jhRepo.data.order.order_status == -1 || jhRepo.data.order.order_status == 8) {
                        mReminderLl.setVisibility(View.GONE);
                    } else {
                        mReminderLl.setVisibility(View.VISIBLE);
                    }
                    //底部退单
                    if (jhRepo.data.order.order_status == 0) {
                        mExitOrderTv.setVisibility(View.VISIBLE);
                    } else {
                        mExitOrderTv.setVisibility(View.GONE);
                    }
                    //传参
                    scheduleAdapter.setOnline(order.online_pay);
                    scheduleAdapter.setLogs(logsList);
                    scheduleAdapter.setStaff(staff,shop);
                    scheduleAdapter.notifyDataSetChanged();

                    scrollView.onRefreshComplete();
                } else {
                    // A non-zero error code only shows the server message. The views keep the
                    // values from the last successful load.
                    Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                    scrollView.onRefreshComplete();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network or conversion failure is only logged, and the screen keeps its
                // previous content.
                Log.e("++++RetrofitError+++", "" + error);
                scrollView.onRefreshComplete();
            }
        });
    }

    /**
     * 显示多线订单状态
     */
    private void showPayOrderStatus(int currentOrderStatus, int currentPayStatus) {
        if (currentOrderStatus == 0) {//下单成功
            if (currentPayStatus == 0) {
                mCommitLl.setVisibility(View.VISIBLE);
                mCommitIv.setImageResource(R.mipmap.icon_order_commit);
                mServiceIv.setImageResource(R.mipmap.icon_order_wait);
                mStatusTv.setText("订单待接单");
                mBottomLl.setVisibility(View.GONE);
                // The submit entry carries the shop phone and the order's placed time. This
                // pattern repeats in every branch of both status methods.
                Logs log1 = new Logs();
                log1.log = "订单已提交成功";
                log1.mobile = shop.phone;
                log1.dateline = order.dateline;


                // This branch adds the "now" waiting entry before the submit entry.
                Logs log2 = new Logs();
                log2.log = "等待支付";
                // The synthetic "now" entry uses seconds since the epoch as a decimal string. That
                // is the same unit as order.dateline, which showOrderStatus compares against.
                Long tsLong = System.currentTimeMillis() / 1000;
                String dateline = tsLong.toString();
                log2.dateline = dateline;


                logsList.add(log2);
                logsList.add(log1);

                mServiceBotLl.setVisibility(View.GONE);
                mSpace1Ll.setVisibility(View.GONE);
                mSpace2Ll.setVisibility(View.GONE);
                mStatusTv.setText("订单待接单");
            } else {//下单成功，已支付
                mCommitIv.setImageResource(R.mipmap.icon_order_commit);
                mPayIv.setImageResource(R.mipmap.icon_order_pay);
                mServiceIv.setImageResource(R.mipmap.icon_order_wait);
                mCommitLl.setVisibility(View.VISIBLE);
                mPayLl.setVisibility(View.VISIBLE);
                Logs log1 = new Logs();
                log1.log = "订单已提交成功";
                log1.mobile = shop.phone;
                log1.dateline = order.dateline;

                Logs log2 = new Logs();
                log2.log = "已支付";
                log2.dateline = order.pay_time;

                Logs log3 = new Logs();
                log3.log = "等待接单";
                Long tsLong = System.currentTimeMillis() / 1000;
                String dateline = tsLong.toString();
                log3.dateline = dateline;

                // Unlike the unpaid branch, these are added oldest first: submit, paid, then the
                // waiting entry stamped with the current time.
                logsList.add(log1);
                logsList.add(log2);
                logsList.add(log3);

                mServiceBotLl.setVisibility(View.GONE);
                mSpace1Ll.setVisibility(View.GONE);
                mSpace2Ll.setVisibility(View.GONE);
                mStatusTv.setText("订单待接单");
            }
        } else if (currentOrderStatus == 1) {//商户已接单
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
            // The accepted entry takes its time from receive_time, and the newest entry is added
            // first here.
            log2.dateline = order.receive_time;

            Logs log3 = new Logs();
            log3.log = "等待配送";
            Long tsLong = System.currentTimeMillis() / 1000;
            String dateline = tsLong.toString();
            log3.dateline = dateline;

            logsList.add(log3);
            logsList.add(log2);
            logsList.add(log1);

            mStatusTv.setText("订单已接单");
            mServiceBotLl.setVisibility(View.GONE);
            mSpace1Ll.setVisibility(View.GONE);
            mSpace2Ll.setVisibility(View.GONE);
        } else if (currentOrderStatus == 3) {//配送中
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
            String dateline = tsLong.toString();
            log5.dateline = dateline;


            // This branch requires order.logs to hold at least four entries, because index 3 is
            // written with the staff mobile; fewer entries throw IndexOutOfBoundsException. The
            // courier entry uses pks_time.
            if (!order.staff_id.equals("0")) {

                Logs log4 = new Logs();
                log4.log = "配送中";
                log4.dateline = order.pks_time;
                order.logs.get(3).mobile=staff.mobile;
                log4.mobile=staff.mobile;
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
        } else if (currentOrderStatus == 4 || currentOrderStatus == 8) {//订单已完成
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
            // With a staff assigned, the delivery-done entry carries the staff mobile and pwc_time
            // and sits between completed and accepted.
            if (!order.staff_id.equals("0")) {
                Logs log4 = new Logs();
                log4.log = "配送完成";
                log4.mobile = staff.mobile;
                log4.dateline=order.pwc_time;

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
            // The reminder is hidden for completed orders here, which matches the rule in the
            // detail callback for status 8.
            mReminderLl.setVisibility(View.GONE);

        } else if (currentOrderStatus == -1) {//订单已取消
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

            // For a cancelled order the bottom area stays visible while the reminder, the divider
            // view and the confirm rows are hidden.
            mBottomLl.setVisibility(View.VISIBLE);

            mReminderLl.setVisibility(View.GONE);
            view_bottom.setVisibility(View.GONE);

            mSpace1Ll.setVisibility(View.GONE);
            mSpace2Ll.setVisibility(View.GONE);
            mServiceBotLl.setVisibility(View.GONE);

        }
    }


    /**
     * 显示单独时单订单状态
     */
    private void showOrderStatus(int currentOrderStatus, int currentPayStatus) {
        if (currentOrderStatus == 0 && currentPayStatus == 0) {//下单成功，未支付
            mCommitLl.setVisibility(View.VISIBLE);
            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mServiceIv.setImageResource(R.mipmap.icon_order_waitpay);
            mStatusTv.setText("订单待支付");
            mBottomLl.setVisibility(View.GONE);
            Logs log1 = new Logs();
            log1.log = "等待支付";
            // Seconds since the epoch, the same unit as order.dateline, so their difference is the
            // elapsed seconds since the order was placed.
            Long tsLong = System.currentTimeMillis() / 1000;
            String dateline = tsLong.toString();
            log1.dateline = dateline;
            logsList.add(log1);
            Log.e("+++dateline+++", "" + dateline);
            Logs log2 = new Logs();
            log2.log = "订单已提交成功";
            log2.mobile = shop.phone;
            log2.dateline = order.dateline;
            logsList.add(log2);
            Log.e("+++dateline_log2+++", "" + log2.dateline);
            // order.dateline must be a decimal string, or parseLong throws NumberFormatException.
            // For example, with dateline 5000 and a current time of 5600, the elapsed time is 600
            // seconds and is compared with PAY_LIMIT.
            if (tsLong - Long.parseLong(order.dateline) > CountDown.PAY_LIMIT) {//超过30分钟，自动取消
                mExitOrderTv.setVisibility(View.GONE);
                mPayBtnLl.setVisibility(View.GONE);
                mBottomLl.setVisibility(View.VISIBLE);

                mReminderLl.setVisibility(View.GONE);
                view_bottom.setVisibility(View.GONE);

                mSpace1Ll.setVisibility(View.GONE);
                mSpace2Ll.setVisibility(View.GONE);
                mServiceBotLl.setVisibility(View.GONE);

                // Over the limit, the bottom state is switched to cancelled and the cancel request
                // is sent at once; its success triggers a detail refresh.
                requestCancle();
            } else if (tsLong - Long.parseLong(order.dateline) <= CountDown.PAY_LIMIT) {//未超过30分钟
                // The elapsed seconds, 1000, the pay button and the activity are handed to
                // CountDown. Its listener cancels the order once it reports that time is over.
                time = new CountDown(tsLong - Long.parseLong(order.dateline), 1000, mPayBtn, getActivity(),
                        new CountDown.OnTimeCountListener() {
                            @Override
                            public void times(boolean isOver){
                            if(isOver){
                                requestCancle();
                            }
                            }
                        });
                // A new timer is created on each pass through this branch, and the earlier one is
                // not stopped here.
                time.start();
                mExitOrderTv.setVisibility(View.VISIBLE);
                mPayBtnLl.setVisibility(View.VISIBLE);
            }
        } else if (currentOrderStatus == 0 && currentPayStatus == 1) {//下单成功，已支付
            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mPayIv.setImageResource(R.mipmap.icon_order_pay);
            mServiceIv.setImageResource(R.mipmap.icon_order_wait);
            mCommitLl.setVisibility(View.VISIBLE);
            mPayLl.setVisibility(View.VISIBLE);
            Logs log1 = new Logs();
            log1.log = "订单已提交成功";
            log1.mobile = shop.phone;
            log1.dateline = order.dateline;

            Logs log2 = new Logs();
            log2.log = "已支付";
            log2.dateline = order.pay_time;

            Logs log3 = new Logs();
            log3.log = "等待接单";
            Long tsLong = System.currentTimeMillis() / 1000;
            String dateline = tsLong.toString();
            log3.dateline = dateline;

            // These are added oldest first, ending with the waiting entry stamped with the current
            // time.
            logsList.add(log1);
            logsList.add(log2);
            logsList.add(log3);

            mServiceBotLl.setVisibility(View.GONE);
            mSpace1Ll.setVisibility(View.GONE);
            mSpace2Ll.setVisibility(View.GONE);
            mStatusTv.setText("订单待接单");
        } else if (currentOrderStatus == 1) {//商户已接单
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
            String dateline = tsLong.toString();
            log4.dateline = dateline;

            // Only accepted, paid and submit are added, in that order. The waiting entry built
            // above is not put in the list.
            logsList.add(log3);
            logsList.add(log2);
            logsList.add(log1);

            mStatusTv.setText("订单已接单");
            mServiceBotLl.setVisibility(View.GONE);
            mSpace1Ll.setVisibility(View.GONE);
            mSpace2Ll.setVisibility(View.GONE);
        } else if (currentOrderStatus == 3) {//配送中
            mCommitIv.setImageResource(R.mipmap.icon_order_commit);
            mPayIv.setImageResource(R.mipmap.icon_order_pay);
            mOrdersIv.setImageResource(R.mipmap.icon_order_get);
            mDispatchIv.setImageResource(R.mipmap.icon_order_dispatch);
            mServiceIv.setImageResource(R.mipmap.icon_order_wait_dispatch);
            mCommitLl.setVisibility(View.VISIBLE);
            mPayLl.setVisibility(View.VISIBLE);
            mOrdersLl.setVisibility(View.VISIBLE);
            mDispatchLl.setVisibility(View.VISIBLE);
            // This requires order.logs to hold at least four entries whenever a staff id is set,
            // because index 3 is overwritten with the staff mobile.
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
            String dateline = tsLong.toString();
            log5.dateline = dateline;

            // The staff branch adds log3 twice and does not add log4, so the list gets five
            // entries against four in the else branch.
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
        } else if (currentOrderStatus == 4 || currentOrderStatus == 8) {//订单已完成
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
            // Statuses 4 and 8 share this layout. The delivery-done entry with the staff mobile is
            // included only when a staff id is set.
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

        } else if (currentOrderStatus == -1 && currentPayStatus == 0) {//订单已取消，未支付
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
            // The waiting-payment entry uses pay_time for its time.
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

        } else if (currentOrderStatus == -1 && currentPayStatus == 1) {//订单已取消，已支付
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.schedule_bottom_reminder:
                requestCuidan();//催单
                break;
            // The complaint screen gets the id from the last detail response, not the id held in
            // the arguments.
            case R.id.schedule_bottom_complain:
                Intent i = new Intent();
                i.setClass(getActivity(), ComplainActivity.class);
                i.putExtra("order_id", order.order_id);
                startActivity(i);
                break;
            case R.id.schedule_service_pay:
                requestConfrim();//确认送达
                break;
            case R.id.schedule_exit_order:
                requestCancle();//退单
                break;
        }
    }
    /**
     * 确认送达
     */
    private void requestConfrim() {
        JSONObject object = new JSONObject();
        try {
            object.put("order_id", order_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = object.toString();
        ApiModule.apiService().requestNeedData("order/confirm", Global.CUSTOM,
                        Global.ANDROID, "1.0", Global.token, Global.city_id, json,
                new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        if (WaiMaiApplication.cookieStore == null){
                            WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                        }
                        if (jhRepo.error.equals("0")) {
                            Toast.makeText(context, "确认送达成功", Toast.LENGTH_SHORT).show();
                            // The refresh goes through requestOrderDetailData, which reapplies
                            // every visibility rule from the new status.
                            requestOrderDetailData("order/detail", order_id);

                        } else {
                            Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("++++RetrofitError+++", "" + error);
                    }
                });
    }

    /**
     * 催单
     */
    private void requestCuidan() {
        JSONObject object = new JSONObject();
        try {
            object.put("order_id", order_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = object.toString();
        ApiModule.apiService().requestNeedData("order/cuidan", Global.CUSTOM,
                        Global.ANDROID, "1.0", Global.token, Global.city_id, json,
                new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        if (WaiMaiApplication.cookieStore == null) {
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
                        Log.e("++++RetrofitError+++", "" + error);
                    }
                });
    }

    /**
     *取消订单
     */
    private void requestCancle() {
        JSONObject object = new JSONObject();
        try {
            object.put("order_id", order_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = object.toString();
        ApiModule.apiService().requestNeedData("order/cancel", Global.CUSTOM,
                        Global.ANDROID, "1.0", Global.token, Global.city_id, json,
                new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        if (WaiMaiApplication.cookieStore == null) {
                            WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                        }
                        if (jhRepo.error.equals("0")) {
                            Toast.makeText(context, "退单成功", Toast.LENGTH_SHORT).show();
                            // Without this reload the screen would keep showing the pre-cancel
                            // status until the next resume or pull.
                            requestOrderDetailData("order/detail", order_id);
                        } else {
                            Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("++++RetrofitError+++", "" + error);
                    }
                });
    }

}
