/*
 * Lists the user's orders awaiting evaluation in a pull-to-refresh list, requested from
 * "order/items" with fixed filters (status 2, pay_status 1, comment_status 0) and a page number.
 * `onResume` reloads page 1 each time the screen is shown. Pulling down reloads page 1, and
 * pulling up asks for the next page. The success callback reads `pageNum` to decide whether to
 * replace the adapter's rows or append to them. A failed request shows the no-network panel, whose
 * `fresh` button retries. Tapping an order opens `OrderDetailsActivity` with its id.
 */
package com.brivevel.waimai.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.BaseActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.OrderAdapter;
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

public class WaitEvaluateActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView mBackIv;
    private TextView mTitleTv;
    private OrderAdapter adapter;
    private PullToRefreshListView listView;
    /**
     * Shared by the pull listeners and the success callback; the callback reads the field's value
     * when the response arrives, not the page that was sent.
     */
    int pageNum = 1;
    /**
     * Holds only the most recent page, because every successful response reassigns it.
     */
    List<Data> datas = new ArrayList<Data>();
    TextView fresh;
    RelativeLayout no_network;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waitevaluate);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the list is reloaded from the first page, and shown again in place of the no-network
        // panel
        pageNum = 1;
        // Passing `network` true also brings the list back if the no-network panel was showing.
        request("order/items", 2, 1, 0, 1, true);
    }

    private void initView() {
        mBackIv = (ImageView) findViewById(R.id.title_back);
        mBackIv.setOnClickListener(this);
        mTitleTv = (TextView) findViewById(R.id.title_name);
        mTitleTv.setText("待评价订单");

        no_network = (RelativeLayout) findViewById(R.id.no_network);
        fresh = (TextView) findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);

        listView = (PullToRefreshListView) findViewById(R.id.listview);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        adapter = new OrderAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNum = 1;
                request("order/items", 2, 1, 0, pageNum, false);
                // 下拉刷新完成。
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                pageNum++;
                request("order/items", 2, 1, 0, pageNum, false);
                // 上拉刷新完成。
                new FinishRefresh().execute();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.fresh:
                pageNum=1;
                request("order/items",2,1,0,pageNum,true);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the JSON body from the filter values and page number. If a `put` throws, the stack
     * trace is printed and the request is still sent with whatever fields were added before it.
     */
    private void request(String api, int status, int pay_status, int comment_status, int page, final boolean network) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", status);
            obj.put("pay_status", pay_status);
            obj.put("comment_status", comment_status);
            obj.put("page", page);
            ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                // Only the first successful response stores its cookie string; later responses
                // leave `cookieStore` as it is.
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                ProgressHUD.dismiss();
                if (jhRepo.error.equals("0")) {
                    datas = jhRepo.data.items;
                    if (network) {
                        listView.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    // Page 1 replaces the adapter's rows, and any later page is appended; after
                    // two pull-ups, page 3's orders are added after pages 1 and 2.
                    if (pageNum == 1) {
                        adapter.setDatas(datas);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.appendDatas(datas);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // On a server-reported error the server's own message is shown, and the list
                    // stays unchanged.
                    ProgressHUD.showErrorMessage(WaitEvaluateActivity.this, jhRepo.message);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("+++RetrofitError+++", "" + error);
                ProgressHUD.dismiss();
                // The list is hidden and the no-network panel shown until a request made with
                // `network` true succeeds.
                listView.setVisibility(View.GONE);
                no_network.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The row is looked up through the clicked view's own adapter using the position the click
        // reports.
        Data item = (Data) parent.getAdapter().getItem(position);
        String order_id = item.order_id;
        intent.setClass(getApplicationContext(), OrderDetailsActivity.class);
        intent.putExtra("order_id", order_id);
        startActivity(intent);
    }

    /**
     * Does no background work. Its only effect is to call `onRefreshComplete` from `onPostExecute`
     * on the main thread, after the refresh listener has returned. It does not wait for the
     * network request, which completes separately.
     */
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
