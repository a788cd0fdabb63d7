/*
 * Shows the signed-in member's messages in a pull-to-refresh list and opens the screen each
 * message points to. Every load, whether on resume, pull down, pull up or the retry button, goes
 * through requestNotice, and its callback either replaces or appends to the adapter depending on
 * the shared pageNum field. Tapping a row first reports the message as read through request, and
 * only a successful reply starts the next activity. A failed list load hides the list and shows a
 * no-network panel whose refresh button retries from page 1.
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
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.activity.RedpaperActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.NoticeAdapter;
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

public class NoticeCenterActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView title_back;
    private TextView title_text;
    TextView fresh;
    RelativeLayout no_network;
    private PullToRefreshListView noticeList;
    private NoticeAdapter adapter;
    /**
     * Holds only the items from the most recent successful reply, not the whole list; the adapter
     * keeps the accumulated rows.
     */
    List<Data> datas = new ArrayList<Data>();
    /**
     * Page number sent to the server; 1 means the reply replaces the rows and any higher page is
     * appended. Every load path changes it before calling requestNotice.
     */
    int pageNum = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_center);
        initView();
    }

    private void initView() {
        title_text = (TextView) findViewById(R.id.title_name);
        title_text.setText("信息中心");
        title_back = (ImageView) findViewById(R.id.title_back);
        title_back.setOnClickListener(this);
        no_network = (RelativeLayout) findViewById(R.id.no_network);
        fresh = (TextView) findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        // Starts hidden; only a failed list request shows it.
        no_network.setVisibility(View.GONE);
        noticeList = (PullToRefreshListView) findViewById(R.id.notice_listView);
        adapter = new NoticeAdapter(getApplicationContext());
        noticeList.setAdapter(adapter);
        // BOTH enables pull down (reload from page 1) and pull up (load the next page), handled by
        // the two callbacks below.
        noticeList.setMode(PullToRefreshBase.Mode.BOTH);
        noticeList.setOnItemClickListener(this);
        noticeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(
                        getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resetting to 1 makes the success callback replace the adapter contents instead
                // of appending.
                pageNum = 1;
                requestNotice("member/msg", 0, 2, pageNum, false);
                // The background step is empty, so the refresh indicator closes right after the
                // request is queued rather than when the reply arrives.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // For example, after page 1 is shown the first pull up asks for page 2, and its
                // reply is appended because pageNum is no longer 1.
                pageNum++;
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");
                refreshView.setReleaseLabel("放开加载");
                requestNotice("member/msg", 0, 2, pageNum, false);
                new FinishRefresh().execute();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen and starts again from page 1, so the reply replaces
        // the list.
        pageNum = 1;
        requestNotice("member/msg", 0, 2, pageNum, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.fresh:
                pageNum = 1;
                // Passing true is what lets a successful reply make the list visible again and
                // hide the no-network panel after an earlier failure.
                requestNotice("member/msg", 0, 2, pageNum, true);
                break;
        }
    }

    /**
     * Builds a JSON body with type, is_read and page, shows a loading overlay, and posts it with
     * the shared Global token and city id. The network flag only decides whether success restores
     * list visibility.
     */
    private void requestNotice(String api, int type, int is_read, int page, final boolean network) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
            obj.put("is_read", is_read);
            obj.put("page", page);
            // The overlay is dismissed in both success and failure, so every call must end in one
            // of them.
            ProgressHUD.showLoadingMessage(this,"正在加载数据...",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                // The cookie string is captured from the first reply that arrives while none is
                // stored, and is not overwritten afterwards.
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                ProgressHUD.dismiss();
                // An error code of "0" is the only case treated as success; any other code shows
                // the server message in a toast.
                if (jhRepo.error.equals("0")) {
                    datas = jhRepo.data.items;
                    if (network) {
                        noticeList.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    // The field is read when the reply arrives, not the page value that was sent,
                    // so a later change to pageNum before the reply decides between replace and
                    // append.
                    if (pageNum == 1) {
                        adapter.setDatas(datas);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.appendDatas(datas);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "登录失败" + jhRepo.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressHUD.dismiss();
                // Load paths that pass network false do not undo this; only the refresh button's
                // call restores the list on success.
                noticeList.setVisibility(View.GONE);
                no_network.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs nothing in the background and ends the list's refreshing state on the UI thread in
     * onPostExecute.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            noticeList.onRefreshComplete();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Data data = (Data) parent.getAdapter().getItem(position);
        String message_id = data.message_id;
        String type = data.type;
        String order_id = data.order_id;
        // Navigation waits for the read-mark request to succeed; the row's type and order id
        // travel with it.
        request("member/readmsg", message_id, type, order_id);
    }

    /**
     * Sends the message id to mark it read, then routes by the message type captured from the
     * tapped row.
     */
    private void request(String api, String message_id, final String type, final String order_id) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("message_id", message_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                if (jhRepo.error.equals("0")) {
                    Intent intent = new Intent();
                    // Type "2" opens the order screen with the order id; every other type,
                    // including null-free unknown values, opens the red-packet screen with type
                    // "notice".
                    if (type.equals("2")) {
                        intent.putExtra("order_id", order_id);
                        intent.setClass(getApplicationContext(), OrderDetailsActivity.class);
                        startActivity(intent);
                    } else {
                        intent.putExtra("type", "notice");
                        intent.setClass(getApplicationContext(), RedpaperActivity.class);
                        startActivity(intent);
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "登录失败" + jhRepo.message, Toast.LENGTH_SHORT).show();
                }
            }

            // Nothing is shown or opened when the read-mark request fails.
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }
}
