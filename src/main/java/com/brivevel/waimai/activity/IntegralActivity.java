/*
 * Shows the member's points balance and a paged list of point log entries fetched from
 * "member/log/jifen". init wires the views, lets the pull-to-refresh scroll view be pulled both
 * ways and requests page 1. Pull-down resets pageNum to 1, pull-up increments it, and the reload
 * button resets it and requests with the network flag set. request posts the page number as JSON.
 * On success it updates the balance and replaces or appends the adapter's list, depending on the
 * shared pageNum field. On failure it swaps the scroll view for the no-network layout.
 */
package com.brivevel.waimai.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.MainActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.BalanceAdapter;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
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

/**
 * 我的积分界面
 */
public class IntegralActivity extends BaseActivity implements View.OnClickListener {
    private TextView title_text;//标题文字
    private ImageView title_back;//返回
    private TextView integral;//积分值
    private Button mall_button;//去积分商城兑换
    private ListViewForScrollView listView;
    private PullToRefreshScrollView scrollView;
    RelativeLayout no_network;//没有网络
    TextView fresh;//重新加载
    /**
     * Holds only the items of the latest response, which are handed to the adapter through
     * setDatas or appendDatas.
     */
    List<Data> datas = new ArrayList<Data>();
    private BalanceAdapter adapter;


    /**
     * Page index sent with each request. Pull-down and the reload button reset it to 1 and pull-up
     * adds one, and the response handler reads it to decide between replacing and appending.
     */
    int pageNum = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral);
        init();
    }

    private void init() {
        title_text = (TextView) findViewById(R.id.title_name);
        title_text.setText("我的积分");
        title_back = (ImageView) findViewById(R.id.title_back);
        title_back.setOnClickListener(this);
        integral = (TextView) findViewById(R.id.integral);
        mall_button = (Button) findViewById(R.id.integral_button);
        mall_button.setOnClickListener(this);
        listView = (ListViewForScrollView) findViewById(R.id.listview);
        adapter = new BalanceAdapter(this);
        listView.setAdapter(adapter);
        no_network = (RelativeLayout) findViewById(R.id.no_network);
        fresh = (TextView) findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);
        scrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
        // BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
        // page.
        scrollView.setMode(PullToRefreshBase.Mode.BOTH);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The current time, formatted with abbreviated date and time, becomes the header's
                // last-updated label.
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // 下拉 更新最后更新的时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNum = 1;
                request("member/log/jifen", pageNum, false);
                // The indicator is cleared once the empty background task finishes, independently
                // of when the network response arrives.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Incrementing before the request means the first pull-up after the initial load
                // asks for page 2, and the success handler, seeing pageNum 2, appends instead of
                // replacing.
                pageNum++;
                // 上拉 显示正在加载
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");
                refreshView.setReleaseLabel("放开加载");
                request("member/log/jifen", pageNum, false);
                new FinishRefresh().execute();
            }
        });
        // Initial load with the network flag off, so a successful response leaves view visibility
        // unchanged.
        request("member/log/jifen", pageNum, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.integral_button:
                //去积分商城
                finish();
                // The static MainActivity instance is asked to switch to its mall tab after this
                // screen finishes.
                MainActivity.instance.showMallTab();
                break;
            case R.id.title_back:
                //返回
                finish();
                break;
            case R.id.fresh:
                //重新加载
                pageNum = 1;
                request("member/log/jifen", 1, true);
                break;
            default:
                break;
        }
    }

    /**
     * Sends one page request and handles the reply on the callback. page goes into the JSON body,
     * while the replace-or-append decision reads the pageNum field. network only controls whether
     * success restores view visibility.
     */
    private void request(String api, int page, boolean network) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("page", page);
            // The loading HUD appears before the call and is dismissed in both callbacks.
            ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonBody = obj.toString();

        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0",
                Global.token, Global.city_id, jsonBody, new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        // The cookie string is taken only from the first successful response,
                        // while cookieStore is still null.
                        if (WaiMaiApplication.cookieStore == null) {
                            WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                        }
                        ProgressHUD.dismiss();
                        // An error value of "0" means success. Any other value shows a failure
                        // message and leaves the list and balance untouched.
                        if (jhRepo.error.equals("0")) {
                            datas = jhRepo.data.items;
                            integral.setText(jhRepo.data.jifen);
                            if (network) {
                                scrollView.setVisibility(View.VISIBLE);
                                no_network.setVisibility(View.GONE);
                            }
                            // This reads the field at response time. For example, a reload that
                            // reset pageNum to 1 makes the reply replace the list.
                            if (pageNum == 1) {
                                adapter.setDatas(datas);
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.appendDatas(datas);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            ProgressHUD.showErrorMessage(IntegralActivity.this, "加载数据失败");
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressHUD.dismiss();
                        // The no-network layout holds the fresh button, whose click calls request
                        // again.
                        scrollView.setVisibility(View.GONE);
                        no_network.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Runs an empty background step so that onRefreshComplete in onPostExecute runs on the UI
     * thread after the gesture callback has returned.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            scrollView.onRefreshComplete();
        }
    }
}
