/*
 * Lists the user's errand orders one server page at a time, keeping every loaded order in the
 * items list that both the adapter and the item-click handler read. A page-1 load, from onResume,
 * a pull-down or the retry button, replaces the list, and a pull-up appends the next page. A page
 * shorter than Global.PAGESIZE switches pull-up off until the next page-1 load turns it back on.
 * An empty first result shows a no-orders panel whose button closes the activity. A failed request
 * shows a no-network panel whose retry reloads from page 1.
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
import com.renvoria.waimai.activity.RunOrderDetailsActivity;
import com.renvoria.waimai.adapter.RunOrderAdapter;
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
 * Paged list of errand orders requested with the status given in its arguments ("1" under way,
 * "2" ended). Pulling down reloads from page 1 and
 * pulling up appends the next page.
 */
public class RunToCompleteFragment extends Fragment implements View.OnClickListener{

    RelativeLayout no_network;
    TextView fresh;

    PullToRefreshListView listview;
    RunOrderAdapter orderAdapter;
    LinearLayout nomsgLl;

    private ImageView mNOMsgPicIv;
    private TextView mNoMsgTxtTv;
    private TextView mNoMsgTipsTv;
    private Button mCmmitBtn;

    /**
     * The last page requested; set back to 1 by every full reload.
     */
    int pageNum = 1;
    /**
     * Stays true until some load brings at least one order; it decides between the no-orders panel
     * and an error message.
     */
    boolean isFirst = true;

    List<Data> items = new ArrayList<Data>();
    String data;
    /**
     * Size of the most recently received page, compared with Global.PAGESIZE to detect the last
     * page.
     */
    int itemCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tocomplete, null);
        initView(view);

        return view;
    }

    private void initView(View v) {
        mNOMsgPicIv = (ImageView) v.findViewById(R.id.nomsg_pic);
        mNoMsgTxtTv = (TextView) v.findViewById(R.id.nomsg_txt);
        mNoMsgTipsTv = (TextView) v.findViewById(R.id.nomsg_tips);
        nomsgLl = (LinearLayout) v.findViewById(R.id.nomsg);
        mCmmitBtn = (Button) v.findViewById(R.id.nomsg_commitbtn);
        listview = (PullToRefreshListView) v.findViewById(R.id.tocomplete_listview);
        no_network = (RelativeLayout) v.findViewById(R.id.no_network);
        fresh = (TextView) v.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);
        nomsgLl.setVisibility(View.GONE);
        mCmmitBtn.setOnClickListener(this);

        orderAdapter = new RunOrderAdapter(getActivity());
        listview.setAdapter(orderAdapter);
        // Both directions start enabled; the success handler narrows this to pull-down only once
        // the last page is reached.
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNum = 1;
                // A reload restarts paging, so pull-up is enabled again even if an earlier short
                // page had turned it off.
                listview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder(pageNum,true, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // The number is advanced before the request, and the received page is appended to
                // items.
                pageNum++;
                requestOrder(pageNum,false, false);
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(), RunOrderDetailsActivity.class);
                // Opens the detail screen for the tapped order, looked up in items by the row
                // position.
                i.putExtra("paotui_id", items.get(position).paotui_id);
                startActivity(i);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // The list is reloaded from page 1, so paging starts again there, as after a pull-down.
        pageNum = 1;
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        // Orders are loaded only for a logged-in user; the second check also loads when the global
        // refresh flag is set, and clears that flag after one use.
        if(AccountInfo.getInstance().isLogin()){
            requestOrder(1,true, false);
        }
        if(Global.SHOPCART_REFRESH){
            requestOrder(1,true, false);
            Global.SHOPCART_REFRESH = false;
        }
    }
    /**
     * isRefresh clears the list before adding the page; network is true only for the retry button
     * and brings the list back in place of the no-network panel.
     */
    private void requestOrder(int pageNum, final boolean isRefresh, final boolean network) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("status", getArguments().getString("status"));
            obj.put("page", "" + pageNum);
            data = obj.toString();
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
            ApiModule.apiService().requestNeedData("paotui/items", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, data, new Callback<JHRepo>() {
                @Override
                public void success(JHRepo jhRepo, Response response) {
                    if (null == WaiMaiApplication.cookieStore) {
                        WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                    }
                    Log.e("++++error++++",""+jhRepo.error);
                    ProgressHUD.dismiss();
                    if (jhRepo.error.equals("0")) {
                        // For example, with a page size of 10, a page of 7 orders is appended and
                        // then turns pull-up off.
                        itemCount = jhRepo.data.items.size();
                        if (isRefresh) {
                            // The old items are cleared only once a reload succeeds, so a failed
                            // reload keeps the adapter's previous data.
                            items.clear();
                        }
                        if (network) {
                            listview.setVisibility(View.VISIBLE);
                            no_network.setVisibility(View.GONE);
                        }
                        //第一次进来时没有订单则展示无数据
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
                        // isFirst is cleared only inside the loop, so a page with no orders leaves
                        // it unchanged.
                        for (int i = 0; i < itemCount; i++) {
                            isFirst = false;
                            items.add(jhRepo.data.items.get(i));
                        }
                        // When the last page holds exactly a full page, pull-up stays on, and the
                        // following empty page is what turns it off.
                        if (itemCount != Global.PAGESIZE) {
                            listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        // The adapter is given the same list instance each time, so it always
                        // holds every page loaded so far.
                        orderAdapter.setDatas(items);
                        orderAdapter.notifyDataSetChanged();
                        listview.onRefreshComplete();

                    }else{
                        listview.onRefreshComplete();
                        // An error response shows the no-orders panel if nothing has ever been
                        // loaded, and otherwise keeps the list and shows an error message.
                        if(isFirst){
                            nomsgLl.setVisibility(View.VISIBLE);
                            mNOMsgPicIv.setImageResource(R.mipmap.none_order);
                            mNoMsgTxtTv.setText("居然还没有新订单");
                            mNoMsgTipsTv.setText("叫外卖，就找我");
                            mCmmitBtn.setText("去逛逛");
                            listview.setVisibility(View.GONE);
                        }else{
                            ProgressHUD.showErrorMessage(getActivity(),"加载数据失败");
                        }

                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("++++RetrofitError++++",""+error);
                    ProgressHUD.dismiss();
                    listview.onRefreshComplete();
                    // Any network failure, whatever the page, hides the list behind the no-network
                    // panel until a retry succeeds.
                    listview.setVisibility(View.GONE);
                    no_network.setVisibility(View.VISIBLE);
                }
            });
        } catch (JSONException e) {
            // If the body cannot be built, no request is sent and no loading dialog is shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fresh:
                // Retry reloads from page 1 with network set, so a success restores the list over
                // the no-network panel.
                pageNum = 1;
                requestOrder(1,true,true);
                break;
            case R.id.nomsg_commitbtn:
                // The no-orders button closes the host activity.
                getActivity().finish();
                break;
        }
    }
}
