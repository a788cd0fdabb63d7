/*
 * Shows the user's orders with status "2" in a pull-to-refresh list that pages from the server.
 * Pull-down, onResume and the fresh retry link reload page 1 through requestOrder, while pull-up
 * fetches the next page and appends it to items, which the adapter displays and item taps index
 * into. Each reply decides which view shows: the list, the no-order panel (only while isFirst
 * holds) or, after a failed request, the no-network panel. A page whose size is not
 * Global.PAGESIZE turns off pull-up until a page-1 reload by pull-down or onResume restores it.
 */
package com.renvoria.waimai.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.OrderDetailsActivity;
import com.renvoria.waimai.adapter.OrderAdapter;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment of Order Complete info
 */
public class CompleteFragment extends Fragment implements View.OnClickListener {
    PullToRefreshListView listview;
    OrderAdapter orderAdapter;
    /**
     * Next page to ask for. A pull-down, a tap on fresh or a reload on resume resets it to 1, and
     * each pull-up advances it before the request is sent.
     */
    int pageNum = 1;
    /**
     * Body of the most recent request: a JSON object with status "2" and the page number as a
     * string; only the latest one is kept.
     */
    String data;
    /**
     * Size of the page last returned; compared with Global.PAGESIZE to decide whether more pages
     * may exist.
     */
    int itemCount;
    /**
     * Stays true until a successful load adds at least one order; while true, an empty or failed
     * reply shows the no-order panel instead of an error message.
     */
    boolean isFirst = true;
    /**
     * Orders shown so far across all pages; the same list is handed to the adapter and indexed by
     * item clicks.
     */
    List<Data> items = new ArrayList<>();

    private ImageView mNOMsgPicIv;
    private TextView mNoMsgTxtTv;
    private TextView mNoMsgTipsTv;
    private Button mCmmitBtn;
    RelativeLayout no_network;
    TextView fresh;
    LinearLayout nomsgLl; //  无订单页面

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complete, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mNOMsgPicIv = (ImageView) view.findViewById(R.id.nomsg_pic);
        mNoMsgTxtTv = (TextView) view.findViewById(R.id.nomsg_txt);
        mNoMsgTipsTv = (TextView) view.findViewById(R.id.nomsg_tips);
        nomsgLl = (LinearLayout) view.findViewById(R.id.nomsg);
        mCmmitBtn = (Button) view.findViewById(R.id.nomsg_commitbtn);
        listview = (PullToRefreshListView) view.findViewById(R.id.complete_listview);
        no_network = (RelativeLayout) view.findViewById(R.id.no_network);
        fresh = (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        // Both overlay panels start hidden; requestOrder later decides which of the list, the
        // empty panel or the offline panel appears.
        no_network.setVisibility(View.GONE);
        nomsgLl.setVisibility(View.GONE);
        orderAdapter = new OrderAdapter(getActivity());
        listview.setAdapter(orderAdapter);
        // BOTH allows a pull-down refresh and a pull-up for the next page; a short page later
        // narrows it to PULL_FROM_START.
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNum = 1;
                // Restores pull-up, which an earlier short page may have switched off.
                listview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder(pageNum, true, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advanced before the call, so with pages 1 and 2 loaded a pull-up asks for page 3
                // and appends it, because isRefresh is false.
                pageNum++;
                requestOrder(pageNum, false, false);
            }

        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(), OrderDetailsActivity.class);
                // The list position indexes items directly, and the id is sent as a string extra
                // named order_id.
                i.putExtra("order_id", "" + items.get(position).order_id);
                startActivity(i);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded from page 1, so paging starts again there, as after a pull-down.
        pageNum = 1;
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        // Each condition triggers its own page-1 reload that replaces items; ENTRY_ORDER is
        // cleared only on the logged-in path, and SHOPCART_REFRESH is reset once acted on.
        if (AccountInfo.getInstance().isLogin()) {
            requestOrder(1, true, false);
            Global.ENTRY_ORDER = false;
        }
        if (Global.SHOPCART_REFRESH) {
            requestOrder(1, true, false);
            Global.SHOPCART_REFRESH = false;
        }
    }

    /**
     * Loads one page of orders with status "2" and updates the list and panels; isRefresh replaces
     * items instead of appending, and network makes the list visible again after the offline
     * panel. The pageNum parameter hides the field of the same name.
     */
    private void requestOrder(int pageNum, final boolean isRefresh, final boolean network) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("status", "2");
            obj.put("page", "" + pageNum);
            data = obj.toString();
            // The loading message blocks the screen until either callback dismisses it.
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
            ApiModule.apiService().requestNeedData("order/items", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, data, new Callback<JHRepo>() {
                @Override
                public void success(JHRepo jhRepo, Response response) {
                    // The cookie from the first successful response is kept app-wide; later
                    // responses do not overwrite it.
                    if (WaiMaiApplication.cookieStore == null) {
                        WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                    }
                    ProgressHUD.dismiss();
                    if (jhRepo.error.equals("0")) {
                        itemCount = jhRepo.data.items.size();
                        if (isRefresh) {
                            items.clear();
                        }
                        if (network) {
                            listview.setVisibility(View.VISIBLE);
                            no_network.setVisibility(View.GONE);
                        }
                        // init page of no complete
                        if (isFirst && itemCount == 0) {
                            nomsgLl.setVisibility(View.VISIBLE);
                            mNOMsgPicIv.setImageResource(R.mipmap.none_order);
                            mNoMsgTxtTv.setText("居然还没有新订单");
                            mNoMsgTipsTv.setText("叫外卖，就找我");
                            mCmmitBtn.setText("去逛逛");
                            listview.setVisibility(View.GONE);
                        } else if (itemCount > 0) {
                            // Orders have come, so a panel an earlier load left gives way to the
                            // list.
                            nomsgLl.setVisibility(View.GONE);
                            no_network.setVisibility(View.GONE);
                            listview.setVisibility(View.VISIBLE);
                        }
                        Log.e("+++j+++", "" + itemCount);
                        // isFirst is cleared only when this loop runs at least once, so an empty
                        // first reply keeps it true.
                        for (int i = 0; i < itemCount; i++) {
                            isFirst = false;
                            items.add(jhRepo.data.items.get(i));
                        }

                        // A page of any size other than Global.PAGESIZE is taken as the last: if
                        // PAGESIZE were 10 and 7 orders came back, pull-up stays off until a
                        // pull-down or onResume sets BOTH again.
                        if (itemCount != Global.PAGESIZE) {
                            listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        orderAdapter.setDatas(items);
                        orderAdapter.notifyDataSetChanged();
                        // Stops the pull indicator on success; the error branch and failure do the
                        // same.
                        listview.onRefreshComplete();
                    } else {
                        // A non-zero error with no order shown yet gives the empty panel;
                        // otherwise the current list stays and an error message appears.
                        if (isFirst) {
                            nomsgLl.setVisibility(View.VISIBLE);
                            mNOMsgPicIv.setImageResource(R.mipmap.none_order);
                            mNoMsgTxtTv.setText("居然还没有新订单");
                            mNoMsgTipsTv.setText("叫外卖，就找我");
                            mCmmitBtn.setText("去逛逛");
                            listview.setVisibility(View.GONE);
                        } else {
                            ProgressHUD.showErrorMessage(getActivity(), "加载数据失败");
                        }
                        listview.onRefreshComplete();
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    ProgressHUD.dismiss();
                    // The list stays hidden until fresh is tapped, which retries with network set
                    // to true, or until a later load brings orders.
                    listview.onRefreshComplete();
                    listview.setVisibility(View.GONE);
                    no_network.setVisibility(View.VISIBLE);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only fresh uses this listener, so any click is a retry from page 1 with network true,
        // which shows the list again on success.
        pageNum = 1;
        requestOrder(1, true, true);
    }
}
