/*
 * Shows the progress of one errand order and lets the user pay for it or cancel it. The order's
 * detail is fetched by paotui_id on every resume and on every pull-down, and each successful
 * response fills the status, pay tip, order time and log list. The same response decides whether
 * the cancel link and the pay button are shown. Cancelling goes through a confirm dialog, then the
 * cancel request, then a fresh detail request. The pay button opens RunOrderPayActivity with
 * either the full amount or the balance.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.RunOrderPayActivity;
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

    String run_id;
    Context context;
    /**
     * Replaced by the logs of each successful detail response and handed to the adapter.
     */
    List<Logs> logsList = new ArrayList<>();

    ListViewForScrollView mListView;
    private LinearLayout mContent;
    private LinearLayout mBottomLl;
    private TextView mExitOrderTv;
    private TextView mRunOrderStatus;
    private TextView mScheduleTiemTv;
    private TextView mPayTips;
    private Button mConfirmBtn;
    private PullToRefreshScrollView scrollView;
    /**
     * 代购订单的时间跟进adapter
     */
    RunOrderScheduleAdapter scheduleAdapter;

    /**
     * The system uses this no-argument form when it recreates the fragment; onCreateView then
     * reads run_id and context itself, so neither field is needed before then.
     */
    public RunOrderScheduleFragment() {
    }

    /**
     * The context is kept for toasts in the cancel callbacks; run_id is sent as paotui_id in both
     * the detail and cancel requests, and kept in the arguments, which a fragment recreated by the
     * system gets back.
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

        // Reading from the arguments rather than trusting the field keeps run_id correct after
        // recreation, when the two-argument constructor was never run.
        run_id = getArguments().getString("paotui_id");
        // The application context replaces whatever the constructor was given, so the toasts in
        // the cancel callbacks do not hold on to the activity.
        context = getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.fragment_run_order_schedule, null);
        initView(view);

        return view;
    }

    private void initView(View v) {
        mBottomLl = (LinearLayout) v.findViewById(R.id.ll_bottom);
        mContent = (LinearLayout) v.findViewById(R.id.ll_schedule_content);
        mExitOrderTv = (TextView) v.findViewById(R.id.run_schedule_exit_order);
        mExitOrderTv.setOnClickListener(this);
        mRunOrderStatus = (TextView) v.findViewById(R.id.run_schedule_status);
        mScheduleTiemTv = (TextView) v.findViewById(R.id.run_schedule_time);
        mPayTips = (TextView) v.findViewById(R.id.pay_tip);
        mListView = (ListViewForScrollView) v.findViewById(R.id.run_schedule_listview);
        mConfirmBtn = (Button) v.findViewById(R.id.confirm_btn);
        scheduleAdapter = new RunOrderScheduleAdapter(getActivity());
        mListView.setAdapter(scheduleAdapter);
        scrollView = (PullToRefreshScrollView) v.findViewById(R.id.scrollView);
        // Pull-down has no paging here: it repeats the same detail request for this order.
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                requestRunOrderDetailData("paotui/detail", run_id);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume means that returning from the pay screen shows the updated
        // status and buttons.
        requestRunOrderDetailData("paotui/detail", run_id);
    }

    /**
     * Every caller passes "paotui/detail" as api; the run_id parameter shadows the field but is
     * given the same value.
     */
    private void requestRunOrderDetailData(String api, String run_id) {
        ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        JSONObject obj = new JSONObject();
        try {
            obj.put("paotui_id", run_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String str = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                ProgressHUD.dismiss();
                // The pull indicator is stopped on every response, including loads started from
                // onResume, where it is simply a no-op if nothing was pulling.
                scrollView.onRefreshComplete();


                // Only the first response's cookie is stored process-wide; later responses never
                // overwrite it.
                if (null == WaiMaiApplication.cookieStore) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                // The content and bottom bar are made visible only here, so a response with a
                // nonzero error leaves the screen exactly as it was.
                if (jhRepo.error.equals("0")) {
                    mContent.setVisibility(View.VISIBLE);
                    mBottomLl.setVisibility(View.VISIBLE);
                    final DataInfos dataInfos = jhRepo.data;
                    logsList = jhRepo.data.logs;
                    scheduleAdapter.setLogs(logsList);
                    scheduleAdapter.notifyDataSetChanged();
                    mRunOrderStatus.setText(dataInfos.order_status_label);
                    mPayTips.setText(dataInfos.pay_label);
                    mScheduleTiemTv.setText("(" + Utils.convertDate(dataInfos.dateline, "yyyy-MM-dd HH:mm") + "下单" + ")");
                    //退单
                    if (dataInfos.order_status.equals("0") && (dataInfos.pay_status.equals("0") || dataInfos.pay_status.equals("1"))) {
                        mExitOrderTv.setVisibility(View.VISIBLE);
                    } else {
                        mExitOrderTv.setVisibility(View.GONE);
                    }
                    //支付 (an empty amount counts as 0)
                    final Double totalMoney = Double.parseDouble(Utils.isEmpty(dataInfos.paotui_amount) ? "0" : dataInfos.paotui_amount) + Double.parseDouble(Utils.isEmpty(dataInfos.danbao_amount) ? "0" : dataInfos.danbao_amount);
                    // "去支付" pays the total computed above, paotui_amount plus danbao_amount, e.g.
                    // "12.5" and "" give 12.5 + 0 = 12.5.
                    if (dataInfos.order_status.equals("0") && dataInfos.pay_status.equals("0")) {
                        mConfirmBtn.setVisibility(View.VISIBLE);
                        mConfirmBtn.setText("去支付");
                    } else if (dataInfos.order_status.equals("5") && dataInfos.type.equals("buy")) {
                        mConfirmBtn.setVisibility(View.VISIBLE);
                        mConfirmBtn.setText("支付尾款");
                    } else {
                        mConfirmBtn.setVisibility(View.GONE);
                    }
                    // A new listener is set on each successful load and re-tests the same
                    // conditions, so a click acts only in the two cases that made the button
                    // visible.
                    mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dataInfos.order_status.equals("0") && dataInfos.pay_status.equals("0")) {
                                Intent i = new Intent(getContext(), RunOrderPayActivity.class);
                                i.putExtra("type", "total");
                                i.putExtra("paotui_id", dataInfos.paotui_id);
                                i.putExtra("total_price", totalMoney);
                                startActivity(i);
                            } else if (dataInfos.order_status.equals("5") && dataInfos.type.equals("buy")) {
                                Intent i = new Intent(getContext(), RunOrderPayActivity.class);
                                // The balance is the settled amount minus the deposit, e.g.
                                // jiesuan_amount "30" and danbao_amount "20" give 10.0.
                                Double extraMoney = Double.parseDouble(dataInfos.jiesuan_amount) - Double.parseDouble(dataInfos.danbao_amount);
                                i.putExtra("type", "extra");
                                i.putExtra("extra_price", extraMoney);
                                i.putExtra("paotui_id", dataInfos.paotui_id);
                                startActivity(i);
                            }
                        }
                    });
                }

            }

            @Override
            public void failure(RetrofitError error) {
                // A failed load only stops the indicators; the last good content stays on screen.
                scrollView.onRefreshComplete();
                ProgressHUD.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the cancel link registers this fragment as its click listener.
        switch (v.getId()) {
            case R.id.run_schedule_exit_order:
                cancleOrderDialog("温馨提示", "您确定要取消订单吗？");
                break;
        }
    }

    /**
     * The cancel request sends the same paotui_id body as the detail request.
     */
    private void requestCancle() {
        ProgressHUD.showLoadingMessage(getActivity(), "正在取消订单...", false);
        JSONObject obj = new JSONObject();
        try {
            obj.put("paotui_id", run_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String str = obj.toString();

        ApiModule.apiService().requestNeedData("paotui/cancel", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                ProgressHUD.dismiss();
                if (null == WaiMaiApplication.cookieStore) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                if (jhRepo.error.equals("0")) {
                    Toast.makeText(context, "退单成功", Toast.LENGTH_SHORT).show();
                    // Reloading the detail after a successful cancel updates the status and hides
                    // the cancel link and pay button to match the new state.
                    requestRunOrderDetailData("paotui/detail", run_id);

                } else {
                    // The server's message is shown unchanged when the cancel is refused.
                    Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure is only logged; the user sees the loading dialog close with no
                // toast.
                Log.e("++++RetrofitError+++", "" + error);
                ProgressHUD.dismiss();
            }
        });

    }

    /**
     * 取消订单dialog
     */
    public void cancleOrderDialog(String tittle, String content) {
        // The negative button only closes the dialog; the positive one starts the cancel request.
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setCaption(tittle);
        dialog.setMessage(content);
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCancle();
            }
        });
        dialog.show();
    }
}
