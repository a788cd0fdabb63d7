/*
 * Shows the user's saved shops as a paged list that can be pulled down to reload or pulled up to
 * load more, and opens a shop when one is tapped. Every load goes through request, which posts the
 * page number to member/collect/items. In the callback, the shared pageNum field decides whether
 * the returned items replace the adapter contents (page 1) or are appended to them. A failed
 * request swaps the list for a no-network panel, and only the retry text brings the list back.
 * Tapping a shop copies its hours, name and position into Global before ShopActivity starts.
 */
package com.brivevel.waimai.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.activity.ShopActivity;
import com.brivevel.waimai.R;
import com.brivevel.waimai.adapter.ShopsAdapter;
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

public class CollectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView title_text;
    private ImageView title_back;
    private PullToRefreshListView listView;
    private ShopsAdapter adapter;
    /**
     * Holds only the last page returned by the server, because it is reassigned on each successful
     * response; the adapter builds up the full list through appendDatas.
     */
    List<Data> datas = new ArrayList<>();
    /**
     * Page to request next: 1 means the response replaces the list, and anything higher means it
     * is appended. It is set before request is called and read again in its callback.
     */
    int pageNum = 1;
    private TextView fresh;
    RelativeLayout no_network;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        initView();
    }

    private void initView() {
        title_text = (TextView) findViewById(R.id.title_name);
        title_text.setText("我的收藏");
        title_back = (ImageView) findViewById(R.id.title_back);
        no_network = (RelativeLayout) findViewById(R.id.no_network);
        fresh = (TextView) findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        title_back.setOnClickListener(this);
        listView = (PullToRefreshListView) findViewById(R.id.listview);
        adapter = new ShopsAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        // BOTH turns on pull-down, which reloads from page 1, and pull-up, which fetches the next
        // page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase refreshView) {

                String label = DateUtils.formatDateTime(
                        getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);
                // The reset has to happen before the request, because the success callback checks
                // pageNum == 1 to decide between replacing and appending.
                pageNum = 1;
                request("member/collect/items", pageNum, false);
                // The task does no background work, so the refresh indicator closes on the next
                // main-thread pass rather than when the response arrives.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase refreshView) {
                // Advanced before the call, so with pages 1 and 2 already loaded a pull-up asks
                // for page 3 and the result is appended.
                pageNum++;
                request("member/collect/items", pageNum, false);
                new FinishRefresh().execute();
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so this is the first load, and it reloads from page 1
        // on every return to the screen.
        pageNum = 1;
        request("member/collect/items", pageNum, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                this.finish();
                break;
            case R.id.fresh:
                pageNum = 1;
                // Passing true lets a successful reload hide the no-network panel and show the
                // list again; the other callers pass false, so they cannot undo that panel.
                request("member/collect/items", 1, true);
                break;
        }
    }

    private void request(String api,int page, final boolean network){

        JSONObject obj = new JSONObject();
        // Shown for every request and dismissed in both the success and failure callbacks.
        ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);

        try{
            // The request body holds only the page number, for example {"page":2}.
            obj.put("page",page);


        }catch(JSONException e){
            e.printStackTrace();
        }
        String body = obj.toString();

        ApiModule.apiService().requestNeedData(api, Global.CUSTOM,Global.ANDROID,"1.0",Global.token,Global.city_id,body, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                // The cookie string is taken only from the first successful response and kept in a
                // static field shared by the app.
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                ProgressHUD.dismiss();
                // Error code "0" means success; any other code shows a generic failure message and
                // leaves the list unchanged.
                if (jhRepo.error.equals("0")) {
                    datas = jhRepo.data.items;
                    if (network) {
                        listView.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    // pageNum is read when the response arrives, so it reflects whatever value the
                    // caller set last.
                    if (pageNum == 1) {
                        adapter.setDatas(datas);
                    } else {
                        adapter.appendDatas(datas);
                    }
                }else{
                    ProgressHUD.showErrorMessage(CollectActivity.this, "加载数据失败");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressHUD.dismiss();
                listView.setVisibility(View.GONE);
                no_network.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the parent's adapter, which uses the list's own position mapping;
        // datas holds only the last page and would not match positions past it.
        Data data = (Data) parent.getAdapter().getItem(position);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ShopActivity.class);
        intent.putExtra("shop_id",data.shop_id);
        // These values travel in Global static fields rather than in the intent, and each tap
        // overwrites them.
        Global.startTime = data.yy_stime;
        Global.overTime = data.yy_ltime;
        Global.shopName = data.title;
        Global.lat = data.lat;
        Global.lng = data.lng;
        // Praise per comment; a shop with no comments gets 0 instead of dividing by zero, and it
        // is sent as a string such as "0.0".
        float praise = data.comments == 0 ? 0 : data.praise_num / data.comments;
        intent.putExtra("praise",""+praise);
        startActivity(intent);
    }


    // Ends the pull-to-refresh animation once the main thread is free again.
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            listView.onRefreshComplete();
        }
    }

}
