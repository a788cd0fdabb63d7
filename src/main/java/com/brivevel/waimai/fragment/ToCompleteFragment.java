/*
 * Lists the user's pending orders page by page in a pull-to-refresh list. onResume, a pull-down
 * and the no-network retry all reload from page 1, and a pull-up asks for the next page; each goes
 * through requestOrder, whose callback either replaces or extends items and hands the whole list
 * to OrderAdapter. items is also read by the item click listener, which opens the details of the
 * tapped order. The callbacks switch between three panels, the list, the no-orders panel and the
 * no-network panel, depending on the answer and on whether any order has loaded yet.
 */
package com.brivevel.waimai.fragment;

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
import com.renvoria.waimai.MainActivity;
import com.brivevel.waimai.R;
import com.brivevel.waimai.activity.OrderDetailsActivity;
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

public class ToCompleteFragment extends Fragment implements View.OnClickListener {

    private ImageView mNOMsgPicIv;
    private TextView mNoMsgTxtTv;
    private TextView mNoMsgTipsTv;
    private Button mCmmitBtn;
    LinearLayout nomsgLl;

    int pageNum = 1;
    PullToRefreshListView listview;
    OrderAdapter orderAdapter;
    /**
     * Stays true until the first order is added to items and is never set back; only while it is
     * true does an empty or refused answer show the no-orders panel.
     */
    boolean isFirst = true;
    String data;

    /**
     * 订单列表
     */
    List<Data> items = new ArrayList<Data>();
    TextView fresh;
    RelativeLayout no_network;
    /**
     * Number of orders in the most recent successful page.
     */
    int size;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tocomplete, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mNOMsgPicIv = (ImageView) view.findViewById(R.id.nomsg_pic);
        mNoMsgTxtTv = (TextView) view.findViewById(R.id.nomsg_txt);
        mNoMsgTipsTv = (TextView) view.findViewById(R.id.nomsg_tips);
        nomsgLl = (LinearLayout) view.findViewById(R.id.nomsg);
        mCmmitBtn = (Button) view.findViewById(R.id.nomsg_commitbtn);
        listview = (PullToRefreshListView) view.findViewById(R.id.tocomplete_listview);
        no_network = (RelativeLayout) view.findViewById(R.id.no_network);
        fresh = (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);

        //隐藏无网提示和无订单提示
        no_network.setVisibility(View.GONE);
        nomsgLl.setVisibility(View.GONE);
        mCmmitBtn.setOnClickListener(this);

        // The adapter is set before any request, because every success callback writes into it.
        orderAdapter = new OrderAdapter(getActivity());
        listview.setAdapter(orderAdapter);
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Going back to page 1 also restores BOTH, since a short page may have switched
                // the list to PULL_FROM_START, which blocks pull-up.
                pageNum = 1;
                listview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder(pageNum, true, false);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // The next page is appended to items, as isRefresh is false.
                pageNum++;
                requestOrder(pageNum, false, false);
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(), OrderDetailsActivity.class);
                // The clicked position is used directly as an index into items.
                i.putExtra("order_id", items.get(position).order_id + "");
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
        // Orders are only requested for a logged-in user.
        if (AccountInfo.getInstance().isLogin()) {
            requestOrder(1, true, false);
        }

        // The flag is cleared after use, so it triggers a single reload.
        if (Global.SHOPCART_REFRESH) {
            requestOrder(1, true, false);
            Global.SHOPCART_REFRESH = false;

        }
    }


    /**
     * isRefresh makes a successful answer replace items instead of extending them; network makes
     * it bring the list back after the no-network panel was shown.
     */
    private void requestOrder(int pageNum, final boolean isRefresh, final boolean network) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("status", "1");//订单状态（1待处理订单）
            obj.put("page", pageNum + "");
            data = obj.toString();
            // The loading message is shown for every request and dismissed in both callbacks.
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
            ApiModule.apiService().requestNeedData("order/items", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, data, new Callback<JHRepo>() {
                @Override
                public void success(JHRepo jhRepo, Response response) {
                    // The cookie string is taken only from the first successful response, while
                    // the shared store is still null.
                    if (WaiMaiApplication.cookieStore == null) {
                        WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                    }
                    Log.e("++++error++++", jhRepo.error + "");
                    ProgressHUD.dismiss();

                    if (jhRepo.error.equals("0")) {
                        size = jhRepo.data.items.size();
                        // Clearing waits for a successful answer, so a failed refresh keeps the
                        // old list on screen.
                        if (isRefresh) {
                            items.clear();
                        }
                        if (network) {
                            listview.setVisibility(View.VISIBLE);
                            no_network.setVisibility(View.GONE);
                        }
                        // For example, a first load that returns 0 orders shows the no-orders
                        // panel with its "去逛逛" button; an empty page after orders have loaded
                        // changes no panel.
                        if (isFirst && size == 0) {
                            nomsgLl.setVisibility(View.VISIBLE);
                            mNOMsgPicIv.setImageResource(R.mipmap.none_order);
                            mNoMsgTxtTv.setText("居然还没有新订单");
                            mNoMsgTipsTv.setText("叫外卖，就找我");
                            mCmmitBtn.setText("去逛逛");
                            listview.setVisibility(View.GONE);
                        } else if (size > 0) {
                            // Orders have come, so a panel an earlier load left gives way to the
                            // list.
                            nomsgLl.setVisibility(View.GONE);
                            no_network.setVisibility(View.GONE);
                            listview.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < size; i++) {
                            isFirst = false;
                            Data data = jhRepo.data.items.get(i);
                            items.add(data);
                        }
                        // A page whose size differs from Global.PAGESIZE is taken as the last one:
                        // pull-up is switched off until a pull-down or onResume restores BOTH.
                        if (size != Global.PAGESIZE) {
                            listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        orderAdapter.setDatas(items);
                        orderAdapter.notifyDataSetChanged();
                        listview.onRefreshComplete();


                    } else if (isFirst) {
                        // A refused answer before any order has loaded shows the same no-orders
                        // panel instead of an error.
                        nomsgLl.setVisibility(View.VISIBLE);
                        mNOMsgPicIv.setImageResource(R.mipmap.none_order);
                        mNoMsgTxtTv.setText("居然还没有新订单");
                        mNoMsgTipsTv.setText("叫外卖，就找我");
                        mCmmitBtn.setText("去逛逛");
                        listview.setVisibility(View.GONE);
                        listview.onRefreshComplete();
                    } else {
                        // Once orders have loaded, a refused answer only shows an error and keeps
                        // the list.
                        ProgressHUD.showErrorMessage(getActivity(), "加载数据失败");
                        listview.onRefreshComplete();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("++++RetrofitError++++", error + "");
                    ProgressHUD.dismiss();
                    listview.onRefreshComplete();
                    // Any network failure, on whatever page, hides the list and shows the
                    // no-network panel; its "fresh" button reloads page 1.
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
        switch (v.getId()) {
            case R.id.fresh:
                pageNum = 1;
                // network is true so a successful answer brings the list back and hides the
                // no-network panel.
                requestOrder(1, true, true);
                break;
            case R.id.nomsg_commitbtn:
                Intent i = new Intent();
                // The no-orders button sends the user to MainActivity.
                i.setClass(getActivity(), MainActivity.class);
                startActivity(i);
                break;
        }
    }


}
