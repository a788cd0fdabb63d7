/*
 * Shows a paged list of shops for one category near the user's stored location, and lets the user
 * narrow the list by category, sort order and filter options. All query state lives in shopsInfos.
 * Each change updates it, serializes it again with Gson into data, and passes that JSON to
 * requestShop, which posts it to "shop/items" and then either replaces or extends items. The three
 * filter tabs open DropListActivity, and onResume applies the choice left in Global.shop, so a
 * filter takes effect when this screen comes back to the foreground. Tapping a shop copies its
 * details into Global before ShopActivity opens.
 */
package com.renvoria.waimai.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.ShopsAdapter;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.ShopInfos;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShopTypeActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

  private ImageView mBackIv;
  private TextView mTitleTv;
  /**
   * mNetWork wraps the list, and no_network is the panel shown in its place after a failed
   * request; fresh, inside that panel, retries the load.
   */
  LinearLayout mTypeLl,mSortLl,mScreenLl,mNetWork;
  TextView mTypeTv,mSortTv,mScreenTv,fresh;
  ImageView mTypeIv,mSortIv,mScreenIv;
  PullToRefreshListView mListView;
  RelativeLayout no_network;
  ShopsAdapter shopsAdapter;
  /**
   * cate_id is the category taken from the launching Intent; itemCount is the size of the most
   * recently received page and decides whether more pages may exist.
   */
  int cate_id,itemCount;
  /**
   * data is the JSON form of shopsInfos that is actually sent; it must be regenerated after any
   * change to shopsInfos, or the request goes out with the old parameters.
   */
  String data,title;
  List<Data> items=new ArrayList<>();
  ProgressDialog progressDialog;
  
  /**
   * Current page. It is reset to 1 on pull-down, on retry and on a filter choice, and advanced
   * before each pull-up request.
   */
  int pageNum=1;// 当前页
  /**
   * The single request-parameter object; fields set in onResume stay set, so a later sort choice
   * is sent together with any earlier category or filter choice.
   */
  ShopInfos shopsInfos;
  Gson gson;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shop_type);
    initView();
  }
  /**
   * 初始化控件
   */
  private void initView() {
    mTypeLl=(LinearLayout) findViewById(R.id.shop_type_type);
    mSortLl=(LinearLayout) findViewById(R.id.shop_type_sort);
    mScreenLl=(LinearLayout) findViewById(R.id.shop_type_screen);
    mTypeTv=(TextView) findViewById(R.id.shop_type_type_txt);
    mSortTv=(TextView) findViewById(R.id.shop_type_sort_txt);
    mScreenTv=(TextView) findViewById(R.id.shop_type_screen_txt);
    mTypeIv=(ImageView) findViewById(R.id.shop_type_type_pic);
    mSortIv=(ImageView) findViewById(R.id.shop_type_sort_pic);
    mScreenIv=(ImageView) findViewById(R.id.shop_type_screen_pic);
    mListView=(PullToRefreshListView) findViewById(R.id.shop_type_listview);
    mNetWork=(LinearLayout) findViewById(R.id.network);
    no_network=(RelativeLayout) findViewById(R.id.no_network);
    fresh=(TextView) findViewById(R.id.fresh);
    fresh.setOnClickListener(this);
    no_network.setVisibility(View.GONE);
    mBackIv=(ImageView) findViewById(R.id.title_back);
    mTitleTv=(TextView) findViewById(R.id.title_name);
    Intent i = getIntent();
    // The launching Intent must carry the "title" and "cate_id" extras; if it has no extras at
    // all, getExtras() returns null and this line throws.
    title=i.getExtras().getString("title");
    cate_id=i.getExtras().getInt("cate_id");
    mTitleTv.setText("商铺列表");
    mTypeTv.setText(title);//显示传入的分类名称
    mTypeTv.setTextColor(getResources().getColor(R.color.black));
    mTypeIv.setImageResource(R.mipmap.icon_arrow_black_down);
    mBackIv.setOnClickListener(this);
    shopsAdapter=new ShopsAdapter(this);
    mListView.setAdapter(shopsAdapter);
    mListView.setOnItemClickListener(this);
    mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {           
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // 下拉刷新操作
        String label = DateUtils.formatDateTime(ShopTypeActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Resetting the page before requestData makes the JSON ask for page 1, and isRefresh true
        // then clears the old rows instead of appending to them.
        pageNum=1;
        requestData(pageNum);
        requestShop(data,true,false );
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // 上拉加载更多              
        pageNum++;
        // pageNum is advanced first so requestData writes the next page into data; isRefresh false
        // makes the results append after the earlier pages.
        requestData(pageNum);
        requestShop(data,false,false);
        
      }
    });
    shopsInfos = new ShopInfos();
    gson=new Gson();
    // The first load always asks for page 1, and the stored position is sent as strings.
    shopsInfos.page=1;
    shopsInfos.lat=""+Global.mylat;
    shopsInfos.lng=""+Global.mylng;
    shopsInfos.cate_id=cate_id;
    data=gson.toJson(shopsInfos);//序列化
    mTypeLl.setOnClickListener(this);
    mSortLl.setOnClickListener(this);
    mScreenLl.setOnClickListener(this);
    // Initial load, with no network flag because nothing needs to be restored yet.
    requestShop(data, true, false);    
  }
/**
 * 设置请求页码并重新序列化请求参数
 * @param pager
 */
private void requestData(int pager) {
   // Only the page changes; every filter and sort field keeps its current value in the new JSON.
   shopsInfos.page=pager;
   data=gson.toJson(shopsInfos);
}
/**
 * 商铺列表请求数据
 */
private void requestShop(String data, final boolean isRefresh, final boolean network) {
    // The data parameter shadows the field and receives the JSON built by the caller. isRefresh
    // chooses replace or append, and network true also swaps the retry panel back for the list.
    // The loading overlay shown here is dismissed in both callbacks.
    ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
    ApiModule.apiService().requestNeedData("shop/items", Global.CUSTOM, Global.ANDROID, "1.0", Global.token,
            Global.city_id,data, new Callback<JHRepo>() {

          @Override
          public void success(JHRepo respone, Response response) {
            String error = respone.error;
            ProgressHUD.dismiss();
            // Any error code other than "0" leaves items unchanged and only shows a failure
            // message.
            if (error.equals("0")) {
              itemCount = respone.data.items.size();
              if (network) {
                mNetWork.setVisibility(View.VISIBLE);
                no_network.setVisibility(View.GONE);
              }
              if (isRefresh) {
                items.clear();
              }
              for (int i = 0; i < itemCount; i++) {
                items.add(respone.data.items.get(i));
              }
              // A page whose size differs from PAGESIZE is treated as the last one, so pull-up is
              // turned off. For example, 7 items against a page size of 10 leaves only pull-down.
              // A full page turns it back on.
              if(itemCount!=Global.PAGESIZE){
                mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
              }else{
                mListView.setMode(PullToRefreshBase.Mode.BOTH);
              }
              // The adapter is handed the same items list on each load, now holding all pages
              // received so far.
              shopsAdapter.setDatas(items);
              mListView.onRefreshComplete();
            } else {
              ProgressHUD.showErrorMessage(ShopTypeActivity.this, "加载数据失败");
              mListView.onRefreshComplete();
            }
          }

          @Override
          public void failure(RetrofitError error) {
            ProgressHUD.dismiss();
            // On a failed request the list is hidden and the retry panel shown; onRefreshComplete
            // stops the pull indicator in every outcome.
            mNetWork.setVisibility(View.GONE);
            no_network.setVisibility(View.VISIBLE);
            mListView.onRefreshComplete();
          }
        });
  }
  @Override
  public void onResume(){
    super.onResume();
    // A choice from DropListActivity is applied once, then cleared so that it does not fire again
    // (nor on another shop list). Any type other than "type" or "sort" is handled as "screen".
    // Every branch restarts from page 1.
    if(!Utils.isEmpty(Global.shop.type)){
      // Reset so that a later pull-up continues with page 2 of the newly filtered result.
      pageNum=1;
      if(Global.shop.type.equals("type")){
        shopsInfos.cate_id=Global.shop.cate_id;
        shopsInfos.page=1;
        data=gson.toJson(shopsInfos);
        showPress(Global.shop.type, Global.shop.title);
        requestShop(data, true, false);
      }else{
        if(Global.shop.type.equals("sort")){          
          shopsInfos.order=Global.shop.order;
          shopsInfos.page=1;
          data=gson.toJson(shopsInfos);
          showPress(Global.shop.type, Global.shop.title);
          requestShop(data, true, false);
        }else{
          // Any other type is taken as the filter panel and overwrites five filter fields at once.
          shopsInfos.pei_type=Global.shop.pei_type;
          shopsInfos.youhui_first=Global.shop.youhui_first;
          shopsInfos.youhui_order=Global.shop.youhui_order;
          shopsInfos.page=1;
          shopsInfos.is_new=Global.shop.is_new;
          shopsInfos.online_pay=Global.shop.online_pay;
          data=gson.toJson(shopsInfos);
          // The filter tab keeps its fixed label, so no title is passed for it.
          showPress(Global.shop.type, "");
          requestShop(data, true, false);
        }
        
      }
      // Cleared only after the request has been sent.
      Global.shop.type = null;
    }
  }
  @Override
  public void onClick(View v) {
    switch(v.getId()){
    case R.id.title_back:
      finish();
      break;
    case R.id.shop_type_type:
      // The tab is highlighted before the drop list opens, and its name travels to
      // DropListActivity as the "label" extra.
      show("type");
      Intent i = new Intent(ShopTypeActivity.this,DropListActivity.class);
      i.putExtra("label", "type");
      startActivity(i);
      break;
    case R.id.shop_type_sort:
      show("sort");
      Intent i2 = new Intent(ShopTypeActivity.this,DropListActivity.class);
      i2.putExtra("label", "sort");
      startActivity(i2);
      break;
    case R.id.shop_type_screen:
      show("screen");
      Intent i3 = new Intent(ShopTypeActivity.this,DropListActivity.class);
      i3.putExtra("label", "screen");
      startActivity(i3);
      break;
    case R.id.fresh:
      // network true makes a successful response show the list again and hide the retry panel.
      pageNum=1;
      requestData(pageNum);
      requestShop(data, true, true);
      break;
      default:
        break;
    }
    
  }
  
  /**
   * 点完之后传过来的数据显示
   * @param labal
   * @param title 
   */
  private void showPress(String labal,String title) {
    // Returns the chosen tab to normal colour and a down arrow, and writes the chosen title on it.
    // Any label other than "type" or "sort" changes only the filter tab's colour and arrow,
    // leaving its text as it was.
    if(labal.equals("type")){
      mTypeTv.setTextColor(getResources().getColor(R.color.black));
      mTypeIv.setImageResource(R.mipmap.icon_arrow_black_down);
      mTypeTv.setText(title);
    }else{
      if(labal.equals("sort")){
        mSortTv.setTextColor(getResources().getColor(R.color.black));
        mSortIv.setImageResource(R.mipmap.icon_arrow_black_down);
        mSortTv.setText(title);
      }else{
        mScreenTv.setTextColor(getResources().getColor(R.color.black));
        mScreenIv.setImageResource(R.mipmap.icon_arrow_black_down);
      }      
    }   
  }
  /**
   * 将选中标签的颜色设置为蓝色，方向图片变为向上的
   * @param label
   */
  private void show(String label) {
    // Exactly one tab ends up in the theme colour with an up arrow; the other two are reset. Any
    // label other than "type" or "sort" highlights the filter tab.
    if(label.equals("type")){
      mTypeTv.setTextColor(getResources().getColor(R.color.theme_color));
      mTypeIv.setImageResource(R.mipmap.icon_arrow_blue_up);
      mSortTv.setTextColor(getResources().getColor(R.color.black));
      mSortIv.setImageResource(R.mipmap.icon_arrow_black_down);
      mScreenTv.setTextColor(getResources().getColor(R.color.black));
      mScreenIv.setImageResource(R.mipmap.icon_arrow_black_down);
    }else{
      if(label.equals("sort")){
          mTypeTv.setTextColor(getResources().getColor(R.color.black));
          mTypeIv.setImageResource(R.mipmap.icon_arrow_black_down);
          mSortTv.setTextColor(getResources().getColor(R.color.theme_color));
          mSortIv.setImageResource(R.mipmap.icon_arrow_blue_up);
          mScreenTv.setTextColor(getResources().getColor(R.color.black));
          mScreenIv.setImageResource(R.mipmap.icon_arrow_black_down);
      }else{
        mTypeTv.setTextColor(getResources().getColor(R.color.black));
        mTypeIv.setImageResource(R.mipmap.icon_arrow_black_down);
        mSortTv.setTextColor(getResources().getColor(R.color.black));
        mSortIv.setImageResource(R.mipmap.icon_arrow_black_down);        
        mScreenTv.setTextColor(getResources().getColor(R.color.theme_color));
        mScreenIv.setImageResource(R.mipmap.icon_arrow_blue_up);
      }
      
    }   
  }
  /**
   * 打开所选商铺，并保存商铺信息和评分
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    // The list's pull-to-refresh header row comes before the shops.
    position -= mListView.getRefreshableView().getHeaderViewsCount();
    // After the header adjustment, position indexes items directly.
    Intent intent = new Intent();
    intent.setClass(ShopTypeActivity.this, ShopActivity.class);
    intent.putExtra("shop_id", items.get(position).shop_id);
    intent.putExtra("info", items.get(position).info);
    // These Global values are written before ShopActivity starts.
    Global.startTime=items.get(position).yy_stime;
    Global.overTime=items.get(position).yy_ltime;
    Global.shopName=items.get(position).title;
    Global.lat=items.get(position).lat;
    Global.lng=items.get(position).lng;
    Global.comments=items.get(position).comments;
    float praise;
    // Shops with no comments get zero scores and zero praise, which avoids dividing by zero.
    // Otherwise each total is divided by the comment count: praise_num 9 over 3 comments gives
    // praise 3, sent as the string "3.0".
    if(Global.comments==0){
      Global.score_fuwu=0;
      Global.score_kouwei=0;
      praise=0;
    }else{
      Global.score_fuwu=items.get(position).score_fuwu/items.get(position).comments;
      Global.score_kouwei=items.get(position).score_kouwei/items.get(position).comments;
      praise=items.get(position).praise_num/items.get(position).comments;
    }
    intent.putExtra("praise", ""+praise);
    startActivity(intent);    
  }
}
