/*
 * Shows the progress of one errand order, found by the order id kept in the fragment arguments: a
 * log list, the status and pay labels, and the time the order was placed. The detail request runs
 * on each resume, on each pull-to-refresh and after a successful cancel. Each successful response
 * rebuilds the views and decides, from order_status, pay_status and type, whether the cancel link
 * and the pay button show. It also sets the pay button's listener afresh with that response's
 * data. Cancelling goes through a confirm dialog and then a separate cancel request, which reloads
 * the detail when it succeeds.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brivevel.waimai.R;
import com.brivevel.waimai.activity.RunOrderPayActivity;
import com.renvoria.waimai.adapter.RunOrderScheduleAdapter;
import com.renvoria.waimai.dialog.ConfirmDialog;
import com.renvoria.waimai.model.DataInfos;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.Logs;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ListViewForScrollView;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RunOrderScheduleFragment extends Fragment implements View.OnClickListener {

    ListViewForScrollView mListView;

    private TextView mScheduleTiemTv;
    private TextView mRunOrderStatus, mPayTips;
    private LinearLayout mContent, mBottomLl;
    private Button mConfirmBtn;
    private TextView mExitOrderTv;

    private PullToRefreshScrollView scrollView;

    RunOrderScheduleAdapter scheduleAdapter;
    /**
     * Replaced, not merged, by the logs of each successful detail response.
     */
    List<Logs> logsList = new ArrayList<Logs>();
    Context context;
    String run_id;

    /**
     * Used when the system recreates the fragment; run_id and context are then filled in by
     * onCreateView from the arguments and the activity.
     */
    public RunOrderScheduleFragment() {
    }

    /**
     * The context is used for the cancel toasts, and run_id is sent as "paotui_id" in both the
     * detail and the cancel request. run_id is also kept in the arguments, which a fragment
     * recreated by the system gets back.
     */
    public RunOrderScheduleFragment(Context context, String run_id) {
        this.context = context;
        this.run_id = run_id;
        Bundle args = new Bundle();
        args.putString("paotui_id", run_id);
        setArguments(args);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read back from the arguments so a fragment built by the no-argument constructor still
        // has the id. The context is swapped for the application context, which lives as long as
        // the app rather than the activity.
        run_id = getArguments().getString("paotui_id");
        context = getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.fragment_run_order_schedule, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mBottomLl = (LinearLayout) view.findViewById(R.id.ll_bottom);
        mContent = (LinearLayout) view.findViewById(R.id.ll_schedule_content);
        mExitOrderTv = (TextView) view.findViewById(R.id.run_schedule_exit_order);
        mExitOrderTv.setOnClickListener(this);
        mRunOrderStatus = (TextView) view.findViewById(R.id.run_schedule_status);
        mScheduleTiemTv = (TextView) view.findViewById(R.id.run_schedule_time);
        mPayTips = (TextView) view.findViewById(R.id.pay_tip);
        mListView = (ListViewForScrollView) view.findViewById(R.id.run_schedule_listview);
        mConfirmBtn = (Button) view.findViewById(R.id.confirm_btn);

        scheduleAdapter = new RunOrderScheduleAdapter(getActivity());
        mListView.setAdapter(scheduleAdapter);


        scrollView = (PullToRefreshScrollView) view
                .findViewById(R.id.scrollView);

        // A pull-down stamps the current date and time as the last-updated label, then reloads the
        // detail; both request callbacks end the refresh spinner.
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

                String label = DateUtils.formatDateTime(getActivity(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);

                requestRunOrderDetailData("paotui/detail", run_id);


            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means that coming back from RunOrderPayActivity shows whatever
        // status the server now reports.
        requestRunOrderDetailData("paotui/detail", run_id);
    }


    //接收数据
    private void requestRunOrderDetailData(String api, String run_id) {
        // The loading HUD is dismissed in both the success and failure callbacks.
        ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        JSONObject obj = new JSONObject();
        try {
            // The request body is just {"paotui_id": run_id}; the cancel request sends the same
            // body.
            obj.put("paotui_id", run_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = obj.toString();

        ApiModule
                .apiService()
                .requestNeedData(
                        api,
                        Global.CUSTOM,
                        Global.ANDROID,
                        "1.0",
                        Global.token,
                        Global.city_id,
                        json,
                        new Callback<JHRepo>() {
                            @Override
                            public void success(JHRepo jhRepo,
                                                Response response) {

                                ProgressHUD.dismiss();
                                scrollView.onRefreshComplete();
                                // Only the first response seen while cookieStore is still null
                                // sets the shared cookie string; later responses leave it as it
                                // is.
                                if (WaiMaiApplication.cookieStore == null) {
                                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                                }

                                // Only error "0" counts as success; any other code leaves every
                                // view as it was, apart from the ended spinner and HUD.
                                if (jhRepo.error.equals("0")) {
                                    mContent.setVisibility(View.VISIBLE);
                                    mBottomLl.setVisibility(View.VISIBLE);
                                    final DataInfos dataInfos = jhRepo.data;

                                    logsList = jhRepo.data.logs;
                                    // The adapter is handed the new list by reference, then told
                                    // to redraw.
                                    scheduleAdapter.setLogs(logsList);
                                    scheduleAdapter.notifyDataSetChanged();

                                    mRunOrderStatus.setText(dataInfos.order_status_label);
                                    mPayTips.setText(dataInfos.pay_label);
                                    // The order time is shown as, for example, "(2024-01-05
                                    // 18:30下单)", formatted from dateline with the given pattern.
                                    mScheduleTiemTv.setText("(" + Utils.convertDate(dataInfos.dateline, "yyyy-MM-dd HH:mm") + "下单)");

                                    // The cancel link shows only for order_status "0" with
                                    // pay_status "0" or "1"; any other combination hides it.
                                    if (dataInfos.order_status.equals("0") && (dataInfos.pay_status.equals("0") || dataInfos.pay_status.equals("1"))) {
                                        mExitOrderTv.setVisibility(View.VISIBLE);
                                    } else {
                                        mExitOrderTv.setVisibility(View.GONE);
                                    }
                                    //跑腿费+担保金额 (an empty amount counts as 0)
                                    final Double totalMoney = Double.parseDouble(Utils.isEmpty(dataInfos.paotui_amount) ? "0" : dataInfos.paotui_amount) + Double.parseDouble(Utils.isEmpty(dataInfos.danbao_amount) ? "0" : dataInfos.danbao_amount);

                                    // Three cases: status "0" and unpaid asks for full payment,
                                    // status "5" on a "buy" order asks for the balance, and
                                    // anything else hides the button.
                                    if (dataInfos.order_status.equals("0") && dataInfos.pay_status.equals("0")) {
                                        mConfirmBtn.setVisibility(View.VISIBLE);
                                        mConfirmBtn.setText("去支付");
                                    } else if (dataInfos.order_status.equals("5") && dataInfos.type.equals("buy")) {
                                        mConfirmBtn.setVisibility(View.VISIBLE);
                                        mConfirmBtn.setText("支付尾款");
                                    } else {
                                        mConfirmBtn.setVisibility(View.GONE);
                                    }

                                    // A new listener replaces the previous one on every successful
                                    // load. It checks the same two cases again against the
                                    // dataInfos of that response, so a click acts on the most
                                    // recently loaded state.
                                    mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            if (dataInfos.order_status.equals("0") && dataInfos.pay_status.equals("0")) {

                                                Intent intent = new Intent(getContext(), RunOrderPayActivity.class);
                                                // "total" tells RunOrderPayActivity to charge
                                                // total_price; the other branch sends "extra" with
                                                // extra_price instead.
                                                intent.putExtra("type", "total");
                                                intent.putExtra("paotui_id", dataInfos.paotui_id);
                                                intent.putExtra("total_price", totalMoney);
                                                startActivity(intent);

                                            } else if (dataInfos.order_status.equals("5") && dataInfos.type.equals("buy")) {

                                                Intent intent = new Intent(getContext(), RunOrderPayActivity.class);

                                                // The balance is the settled amount minus the
                                                // deposit. For example, jiesuan_amount "30" and
                                                // danbao_amount "20" give 10.0.
                                                Double extra_price = Double.parseDouble(dataInfos.jiesuan_amount) - Double.parseDouble(dataInfos.danbao_amount);
                                                intent.putExtra("type", "extra");
                                                intent.putExtra("extra_price", extra_price);
                                                intent.putExtra("paotui_id", dataInfos.paotui_id);
                                                startActivity(intent);
                                            }
                                        }
                                    });

                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // On a network or conversion failure the views keep the last
                                // loaded data; only the spinner and HUD are cleared.
                                scrollView.onRefreshComplete();
                                ProgressHUD.dismiss();
                            }
                        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.run_schedule_exit_order:
                // Nothing is sent here; the cancel request only goes out once the dialog's confirm
                // button is pressed.
                cancleOrderDialog("温馨提示", "您确定要取消订单吗？");
                break;
        }
    }

    //退单接收
    private void requestCancle() {
        ProgressHUD.showLoadingMessage(getActivity(), "正在取消订单...", false);
        JSONObject obj = new JSONObject();
        try {
            obj.put("paotui_id", run_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = obj.toString();

        ApiModule
                .apiService()
                .requestNeedData(
                        "paotui/cancel",
                        Global.CUSTOM,
                        Global.ANDROID,
                        "1.0",
                        Global.token,
                        Global.city_id,
                        json,
                        new Callback<JHRepo>() {
                            @Override
                            public void success(JHRepo jhRepo,
                                                Response response) {
                                ProgressHUD.dismiss();
                                if (WaiMaiApplication.cookieStore == null) {
                                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                                }

                                // On success a toast is shown, and the detail is reloaded so the
                                // status, the cancel link and the pay button follow the server's
                                // new state.
                                if (jhRepo.error.equals("0")) {
                                    Toast.makeText(context, "退单成功", Toast.LENGTH_SHORT).show();
                                    requestRunOrderDetailData("paotui/detail", run_id);
                                } else {
                                    // Any other code shows the server's own message text.
                                    Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A failed cancel is only logged; the user sees the HUD close with
                                // no toast.
                                Log.e("++++RetrofitError+++", "" + error);
                                ProgressHUD.dismiss();
                            }
                        });

    }

    //取消订单
    public void cancleOrderDialog(String title, String content) {
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setCaption(title);
        dialog.setMessage(content);
        // The negative button just closes the dialog without sending anything.
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming sends the cancel request for the current run_id.
                requestCancle();
            }
        });
        dialog.show();
    }
}
