/*
 * Lists the user's orders that still await a review, requested one page at a time from
 * "order/items" with status 2, pay_status 1 and comment_status 0. request builds the JSON query,
 * and its callback either replaces the adapter's data or appends to it, deciding by the pageNum
 * field. onResume, the retry button and pull-down all load page 1, while pull-up advances pageNum
 * first. Tapping a row opens OrderDetailsActivity for that order.
 */
package com.renvoria.waimai.activity;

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
import com.renvoria.waimai.R;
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

public class WaitEvaluateActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
  private ImageView mBackIv;
  private TextView mTitleTv;
  private PullToRefreshListView listView;
  private OrderAdapter adapter;
  /**
   * Read by the response callback, not only passed to request, so it must be set before each
   * request call.
   */
  int pageNum = 1;
  List<Data> datas=new ArrayList<Data>();
  RelativeLayout no_network;
  TextView fresh;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_waitevaluate);
    initView();
  }

  @Override
  protected void onResume() {
      super.onResume();
      // Page 1 is reloaded every time the screen returns to the foreground, and shown again in
      // place of the no-network panel.
      pageNum = 1;
      request("order/items",2,1,0, 1,true);
  }

  /**
   * 初始化控件
   */
  private void initView(){
    mBackIv=(ImageView) findViewById(R.id.title_back);
    mBackIv.setOnClickListener(this);
    mTitleTv=(TextView) findViewById(R.id.title_name);
    mTitleTv.setText("待评价订单");
    no_network = (RelativeLayout) findViewById(R.id.no_network);
    fresh = (TextView) findViewById(R.id.fresh);
    fresh.setOnClickListener(this);
    no_network.setVisibility(View.GONE);
    listView = (PullToRefreshListView) findViewById(R.id.listview);
    // Stays BOTH: pull-up is never switched off, even after a short page.
    listView.setMode(PullToRefreshBase.Mode.BOTH);
    adapter=new OrderAdapter(this.getApplicationContext());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {           
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
          // 下拉刷新操作
          String label = DateUtils.formatDateTime(WaitEvaluateActivity.this.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
          pageNum=1;         
          request("order/items",2,1,0, pageNum,false);
          // FinishRefresh stops the pull indicator as soon as its empty background step returns,
          // without waiting for the network response.
          new FinishRefresh().execute();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
          // 上拉加载更多              
          pageNum++;
          request("order/items",2,1,0, pageNum,false);
          new FinishRefresh().execute();
        }
      });
  }

  
  /**
   * doInBackground does nothing; the task exists so that onPostExecute calls onRefreshComplete on
   * the UI thread.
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
  @Override
  public void onClick(View v) {
    switch(v.getId()){
    case R.id.title_back:
      finish();
      break;
    case R.id.fresh:
      pageNum=1;
      // network true lets a successful response hide the retry panel and show the list again.
      request("order/items",2,1,0, pageNum,true);
      break;
    default:
      break;
  }
    
    
  }
  
  

  
/**
 * 完整数据请求
 * @param api
 * @param status
 * @param pay_status
 * @param comment_status
 * @param page
 */
  private void request(String api, int status, int pay_status,
      int comment_status, int page, final boolean network) {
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
    ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0",
            Global.token, Global.city_id, str,new Callback<JHRepo>(){

      @Override
      public void success(JHRepo repo, Response response) {
        // The cookie string is captured only while cookieStore is still null, so later responses
        // never replace it.
        if(WaiMaiApplication.cookieStore==null){
          WaiMaiApplication.cookieStore=Utils.getCookieString(response);
        }
        ProgressHUD.dismiss();
        if(repo.error.equals("0")){
         datas = repo.data.items;
         if (network) {
          listView.setVisibility(View.VISIBLE);
          no_network.setVisibility(View.GONE);
          }
         // The choice rests on the pageNum field rather than the page argument. For example, after
         // onResume loads page 1 and a pull-up asks for page 2, the page-2 rows are appended to
         // the page-1 rows.
         if(pageNum==1){
           adapter.setDatas(datas);
           adapter.notifyDataSetChanged();
         }else{
           adapter.appendDatas(datas);
           adapter.notifyDataSetChanged();
         }
        }else{
          // The server's own message is shown, and the list keeps its previous rows.
          ProgressHUD.showErrorMessage(WaitEvaluateActivity.this, repo.message);
        }
      }

      
      @Override
      public void failure(RetrofitError error) {
        Log.e("+++RetrofitError+++", ""+error);
        ProgressHUD.dismiss();
        // A failed request swaps the list for the retry panel until a request sent with network
        // true succeeds.
        listView.setVisibility(View.GONE);
        no_network.setVisibility(View.VISIBLE);
      }
      });        
  }

  /**
   * 打开所选订单的详情
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent intent = new Intent();
    // parent.getAdapter() is the ListView's header-wrapping adapter, so a position that counts the
    // pull header still maps to the right Data without subtracting the header count.
    Data data = (Data) parent.getAdapter().getItem(position);
    String order_id = data.order_id;
    intent.setClass(getApplicationContext(), OrderDetailsActivity.class);
    intent.putExtra("order_id", order_id);
    startActivity(intent);    
  }
 

 
}
