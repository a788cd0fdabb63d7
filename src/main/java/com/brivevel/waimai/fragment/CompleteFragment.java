/*
 * Shows a paged list of orders, requested with status 2 from the order/items endpoint, with
 * pull-down to reload from page one and pull-up to append the next page. Every load goes through
 * requestOrder, which posts a JSON body, shows a loading HUD and, in its callback, merges the page
 * into the shared items list that backs both the adapter and item taps. pageNum, isFirst and the
 * list mode are shared by the refresh listener, onResume, the retry tap and the callback: a short
 * page switches the list to pull-down only, and a reset to page one turns both directions back on.
 * Depending on the reply, the fragment swaps among the list, an empty-orders panel and a
 * no-network panel.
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

public class CompleteFragment extends Fragment implements View.OnClickListener {
    PullToRefreshListView listview;
    OrderAdapter orderAdapter;
    RelativeLayout no_network;
    TextView fresh;
    private ImageView mNOMsgPicIv;
    private TextView mNoMsgTipsTv;
    private TextView mNoMsgTxtTv;
    private Button mCmmitBtn;
    LinearLayout nomsgLl;
    /**
     * Accumulates every page loaded since the last refresh; the item click handler reads it by the
     * clicked position, so it must stay in step with what the adapter shows.
     */
    List<Data> items = new ArrayList<>();
    String data;
    /**
     * pageNum is the page the next pull-up requests; itemCount holds the size of the page most
     * recently received.
     */
    int pageNum = 1,itemCount;
    /**
     * Stays true until a successful load returns at least one order; while it is true, an empty or
     * failed reply shows the empty panel instead of an error message.
     */
    boolean isFirst = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complete,null);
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

        no_network.setVisibility(View.GONE);
        nomsgLl.setVisibility(View.GONE);

        orderAdapter = new OrderAdapter(getActivity());
        listview.setAdapter(orderAdapter);
        // BOTH enables pull-down refresh and pull-up paging; the callback narrows it to
        // PULL_FROM_START once a page comes back short.
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Do work to refresh the list here.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resetting to page 1 and restoring BOTH turns pull-up back on after an earlier
                // short page switched it off.
                pageNum = 1;
               listview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder(pageNum,true,false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // The counter advances before the request is sent, and passing isRefresh false
                // makes the callback append this page instead of replacing the list.
                pageNum+=1;
                requestOrder(pageNum,false,false);
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), OrderDetailsActivity.class);
                // The clicked position indexes the items list directly, and the order id is passed
                // on as a string extra.
                intent.putExtra("order_id",items.get(i).order_id+"");
                startActivity(intent);
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded from page 1, so paging starts again there, as after a pull-down.
        pageNum = 1;
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        // A logged-in user gets a reload of page 1 on every resume; if SHOPCART_REFRESH is also
        // set, a second identical request follows and that flag is cleared.
        if (AccountInfo.getInstance().isLogin()) {
            requestOrder(1,true,false);
            Global.ENTRY_ORDER = false;
        }
        if (Global.SHOPCART_REFRESH) {
            requestOrder(1,true,false);
            Global.SHOPCART_REFRESH = false;
        }
    }

    /**
     * Sends status "2" and the page number as JSON strings. isRefresh clears the list before
     * adding the reply, and network makes a successful reply show the list and hide the no-network
     * panel, which the retry tap relies on.
     */
    private void requestOrder(int pageNum,final boolean isRefresh,final boolean network) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("status","2");
            obj.put("page",pageNum+"");
            data = obj.toString();
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
            ApiModule.apiService().requestNeedData("order/items", Global.CUSTOM,Global.ANDROID,"1.0",Global.token,Global.city_id,data,new Callback<JHRepo>() {
                @Override
                public void success(JHRepo jhRepo, Response response) {
                    // Cookies from the first response are stored application-wide; once the store
                    // is set, later responses leave it as it is.
                    if(WaiMaiApplication.cookieStore==null){
                        WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                    }
                    ProgressHUD.dismiss();
                    // An error code of "0" means success; any other code goes to the else branch.
                    if(jhRepo.error.equals("0")) {
                        itemCount = jhRepo.data.items.size();
                        if (isRefresh)
                            items.clear();
                        if (network) {
                            listview.setVisibility(View.VISIBLE);
                            no_network.setVisibility(View.GONE);
                        }
                        // The empty panel appears only while nothing has ever loaded, so an empty
                        // later page, such as one past the last order, leaves the list as it is.
                        if(isFirst&&itemCount==0){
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
                        Log.e("+++j+++",itemCount+"");
                        // isFirst is cleared only inside this loop, so it flips on the first page
                        // that carries at least one order.
                        for (int i = 0; i < itemCount; i++) {
                            isFirst = false;
                            items.add(jhRepo.data.items.get(i));
                        }
                        // A page whose size differs from PAGESIZE is taken as the last one and
                        // pull-up is disabled; for example, if PAGESIZE were 10, a page of 7 stops
                        // paging while a full page of 10 keeps it on.
                        if(itemCount!= Global.PAGESIZE){
                            listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        // The adapter receives the whole accumulated list, not just this page.
                        orderAdapter.setDatas(items);
                        orderAdapter.notifyDataSetChanged();
                        // The pull animation is ended in both branches so the widget can be pulled
                        // again.
                        listview.onRefreshComplete();
                    }else{
                        // Error replies before any order has loaded show the empty panel; after
                        // that, they show an error message and keep the current list.
                        if(isFirst){
                            nomsgLl.setVisibility(View.VISIBLE);
                            mNOMsgPicIv.setImageResource(R.mipmap.none_order);
                            mNoMsgTxtTv.setText("居然还没有新订单");
                            mNoMsgTipsTv.setText("叫外卖，就找我");
                            mCmmitBtn.setText("去逛逛");
                            listview.setVisibility(View.GONE);
                        }else {
                            ProgressHUD.showErrorMessage(getActivity(),"加载数据失败");
                        }
                        listview.onRefreshComplete();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Any transport failure hides the list and shows the no-network panel, whose
                    // refresh text retries through onClick.
                    ProgressHUD.dismiss();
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
    public void onClick(View view) {
        // The retry tap reloads page 1 with network set, so a successful reply restores the list
        // and hides the no-network panel.
        pageNum = 1;
        requestOrder(1,true,true);
    }
}
