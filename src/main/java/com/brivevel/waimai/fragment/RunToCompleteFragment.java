/*
 * Lists the user's errand orders whose status is "1", one page at a time. A pull-down, a resume or
 * the retry link reloads page 1 and replaces the list; a pull-up fetches the next page and appends
 * it. Loaded orders build up in items, which backs both the adapter and the item-click lookup.
 * When a page comes back with a count other than Global.PAGESIZE, pull-up is switched off until
 * the next reload from page 1. An empty first result or a server error code shows the empty panel,
 * and a failed request shows the no-network panel with its retry link.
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
import com.brivevel.waimai.activity.RunOrderDetailsActivity;
import com.brivevel.waimai.adapter.RunOrderAdapter;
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

public class RunToCompleteFragment extends Fragment implements View.OnClickListener {

    RunOrderAdapter orderAdapter;
    PullToRefreshListView listview;
    /**
     * The page to fetch next. It is reset to 1 on pull-down, on resume and on retry, and increased
     * by one before each pull-up request.
     */
    int pageNum = 1;
    String data;
    int itemCount;
    /**
     * Stays true until at least one order has been added. It decides whether an empty or failed
     * result shows the empty panel or only an error HUD, and nothing sets it back to true.
     */
    boolean isFirst = true;
    private ImageView mNOMsgPicIv;
    private TextView mNoMsgTxtTv, mNoMsgTipsTv;
    RelativeLayout no_network;
    LinearLayout nomsgLl;
    private Button mCmmitBtn;
    TextView fresh;

    /**
     * Every loaded order, in display order; a clicked position indexes straight into this list.
     */
    List<Data> items = new ArrayList<Data>();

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
        no_network.setVisibility(View.GONE);
        nomsgLl.setVisibility(View.GONE);

        mCmmitBtn.setOnClickListener(this);

        orderAdapter = new RunOrderAdapter(getActivity());
        listview.setAdapter(orderAdapter);
        // BOTH enables pull-down refresh and pull-up loading; a short page later narrows this to
        // pull-down only.
        listview.setMode(PullToRefreshBase.Mode.BOTH);

        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {

                String label = DateUtils.formatDateTime(getActivity(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);
                // Starting again from page 1 also restores pull-up, which the last short page may
                // have turned off.
                pageNum = 1;

                listview.setMode(PullToRefreshBase.Mode.BOTH);

                requestOrder(pageNum, true, false);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {


                // The counter is increased before the request, so a pull-up asks for the page
                // after the last one requested.
                pageNum++;
                requestOrder(pageNum, false, false);

            }
        });


        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent i = new Intent(getActivity(), RunOrderDetailsActivity.class);
                // The order id goes to RunOrderDetailsActivity under the same "paotui_id" key the
                // detail request uses.
                i.putExtra("paotui_id", items.get(position).paotui_id);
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

        // When logged out, only the SHOPCART_REFRESH flag can start a load here; the flag is
        // cleared once it has been used.
        if (AccountInfo.getInstance().isLogin()) {
            requestOrder(1, true, false);
        }

        if (Global.SHOPCART_REFRESH) {
            requestOrder(1, true, false);
            Global.SHOPCART_REFRESH = false;
        }
    }

    //接收数据
    private void requestOrder(int pageNum, final boolean isRefresh, final boolean network) {

        try {

            JSONObject obj = new JSONObject();
            // The body looks like {"status":"1","page":"2"}, with the page number sent as a
            // string.
            obj.put("status", "1");
            obj.put("page", "" + pageNum);

            data = obj.toString();
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
            ApiModule
                    .apiService()
                    .requestNeedData(
                            "paotui/items",
                            Global.CUSTOM,
                            Global.ANDROID,
                            "1.0",
                            Global.token,
                            Global.city_id,
                            data,
                            new Callback<JHRepo>() {
                                @Override
                                public void success(JHRepo jhRepo, Response response) {

                                    if (WaiMaiApplication.cookieStore == null) {
                                        WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                                    }
                                    Log.e("++++error++++", "" + jhRepo.error);
                                    ProgressHUD.dismiss();
                                    if (jhRepo.error.equals("0")) {

                                        // The size of this page alone, not of the whole list.
                                        itemCount = jhRepo.data.items.size();

                                        // A refresh empties the list first, so page 1 replaces
                                        // what was shown; a pull-up keeps the list and appends.
                                        if (isRefresh) {
                                            items.clear();
                                        }
                                        // Only the retry link passes network as true, which brings
                                        // the list back and hides the no-network panel.
                                        if (network) {
                                            listview.setVisibility(View.VISIBLE);
                                            no_network.setVisibility(View.GONE);
                                        }
                                        // An empty page shows the empty panel only while nothing
                                        // has ever loaded; an empty later page leaves the current
                                        // list on screen.
                                        if (isFirst && itemCount == 0) {
                                            nomsgLl.setVisibility(View.VISIBLE);
                                            mNOMsgPicIv.setImageResource(R.mipmap.none_order);
                                            mNoMsgTxtTv.setText("居然还没有新订单");
                                            mNoMsgTipsTv.setText("叫外卖，就找我");
                                            mCmmitBtn.setText("去逛逛");
                                            listview.setVisibility(View.GONE);
                                        } else if (itemCount > 0) {
                                            // Orders have come, so a panel an earlier load left
                                            // gives way to the list.
                                            nomsgLl.setVisibility(View.GONE);
                                            no_network.setVisibility(View.GONE);
                                            listview.setVisibility(View.VISIBLE);
                                        }
                                        for (int i = 0; i < itemCount; i++) {

                                            // Cleared inside the loop, so isFirst only turns false
                                            // once a page has actually delivered an item.
                                            isFirst = false;

                                            items.add(jhRepo.data.items.get(i));
                                        }
                                        // Any count other than Global.PAGESIZE, fewer or more, is
                                        // taken as the last page, and pull-up is turned off until
                                        // the next reload.
                                        if (itemCount != Global.PAGESIZE) {
                                            listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                        }
                                        orderAdapter.setDatas(items);
                                        orderAdapter.notifyDataSetChanged();

                                        listview.onRefreshComplete();
                                    } else {
                                        // A non-zero error code still ends the spinner, then shows
                                        // the empty panel before anything has loaded, or an error
                                        // HUD after.
                                        listview.onRefreshComplete();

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

                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.e("++++RetrofitError++++", "" + error);
                                    ProgressHUD.dismiss();
                                    listview.onRefreshComplete();
                                    // A failed request hides the list and shows the no-network
                                    // panel, whose fresh link retries from page 1.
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
            case R.id.nomsg_commitbtn:
                // The empty panel's button closes the hosting activity.
                getActivity().finish();
                break;
            case R.id.fresh:

                pageNum = 1;
                // Reloads page 1 with network true, so a successful response shows the list again
                // and hides the no-network panel.
                requestOrder(1, true, true);
                break;
        }
    }
}
