/*
 * Shows the shops of one category in a pull-to-refresh list, fetched page by page from the
 * "shop/items" endpoint. The request body is the `shopsInfos` object serialized to JSON in `data`,
 * so every change to the page, category, order or screen options updates `shopsInfos` and
 * re-serializes it before `requestShop` sends it. The three filter tabs open `DropListActivity`,
 * and the choice made there comes back through `Global.shop`, which `onResume` applies and then
 * clears. Tapping a shop stores its details in `Global` fields and opens `ShopActivity` with its
 * id, info and praise value as extras.
 */
package com.brivevel.waimai.activity;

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
import com.renvoria.waimai.activity.ShopActivity;
import com.brivevel.waimai.R;
import com.brivevel.waimai.adapter.ShopsAdapter;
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

/**商店列表-- 根据分类查看商店
 * <p/>
 * 1。LinearLayout-->显示当前显示LinearLayout 通过类型等排序
 */
public class ShopTypeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView mBackIv;
    private TextView mTitleTv;
    PullToRefreshListView mListView;
    LinearLayout mTypeLl;
    LinearLayout mSortLl;
    LinearLayout mScreenLl;
    TextView mTypeTv;
    TextView mSortTv;
    TextView mScreenTv;
    ImageView mTypeIv;
    ImageView mSortIv;
    ImageView mScreenIv;
    /**
     * Category title and id from the launching intent; the title labels the type tab and the id
     * seeds the first request.
     */
    String title;
    int cate_id;
    Gson gson;
    /**
     * JSON form of `shopsInfos` as last serialized; it goes stale whenever `shopsInfos` changes
     * until `requestData` or `gson.toJson` runs again.
     */
    String data;
    ProgressDialog progressDialog;
    /**
     * Size of the last page received, compared with `Global.PAGESIZE` to decide whether pull-up
     * loading stays on.
     */
    int itemCount;
    /**
     * Shops from all pages loaded so far. A refresh clears it, and each further page is appended
     * to it.
     */
    List<Data> items = new ArrayList<Data>();
    ShopsAdapter shopsAdapter;
    /**
     * Request parameters kept for the life of the screen, so category, order and screen choices
     * made at different times are all sent together.
     */
    ShopInfos shopsInfos;
    TextView fresh;
    RelativeLayout no_network;
    int pageNum = 1;
    /**
     * Container that takes turns with the `no_network` panel: a failure hides it, and a request
     * made with `network` true shows it again.
     */
    LinearLayout mNetWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_type);
        initView();
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        mTypeLl = (LinearLayout) findViewById(R.id.shop_type_type);
        mSortLl = (LinearLayout) findViewById(R.id.shop_type_sort);
        mScreenLl = (LinearLayout) findViewById(R.id.shop_type_screen);

        mTypeTv = (TextView) findViewById(R.id.shop_type_type_txt);
        mSortTv = (TextView) findViewById(R.id.shop_type_sort_txt);
        mScreenTv = (TextView) findViewById(R.id.shop_type_screen_txt);


        mTypeIv = (ImageView) findViewById(R.id.shop_type_type_pic);
        mSortIv = (ImageView) findViewById(R.id.shop_type_sort_pic);
        mScreenIv = (ImageView) findViewById(R.id.shop_type_screen_pic);

        mListView = (PullToRefreshListView) findViewById(R.id.shop_type_listview);
        mNetWork= (LinearLayout) findViewById(R.id.network);

        no_network = (RelativeLayout) findViewById(R.id.no_network);
        fresh = (TextView) findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);

        mBackIv = (ImageView) findViewById(R.id.title_back);
        mTitleTv = (TextView) findViewById(R.id.title_name);
        Intent i = getIntent();
        // The launching intent must carry extras; if `cate_id` is absent, `getInt` returns 0.
        title = i.getExtras().getString("title");
        cate_id = i.getExtras().getInt("cate_id");

        mTitleTv.setText("商铺列表");
        mTypeTv.setText(title);
        mTypeTv.setTextColor(this.getResources().getColor(R.color.black));
        mTypeIv.setImageResource(R.mipmap.icon_arrow_black_down);

        mBackIv.setOnClickListener(this);

        shopsAdapter = new ShopsAdapter(this);
        mListView.setAdapter(shopsAdapter);
        mListView.setOnItemClickListener(this);

                // Pull-down resets to page 1 and replaces the list, while pull-up asks for the
                // next page and appends it. `requestData` must run first in both, because
                // `requestShop` sends the `data` string it is given.
                mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        String label = DateUtils.formatDateTime(ShopTypeActivity.this,
                                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                        // Update the LastUpdatedLabel
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                        pageNum=1;
                        requestData(pageNum);
                        requestShop(data, true, false);
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // From page 1 this sets `shopsInfos.page` to 2 before the next request.
                        pageNum++;
                        requestData(pageNum);
                        requestShop(data, false, false);
                    }
                });

        // The first request asks for page 1 of the given category near the location held in
        // `Global.mylat` and `Global.mylng`.
        shopsInfos = new ShopInfos();
        gson = new Gson();
        shopsInfos.page = 1;
        shopsInfos.lat = "" + Global.mylat;
        shopsInfos.lng = "" + Global.mylng;
        shopsInfos.cate_id = cate_id;

        data = gson.toJson(shopsInfos);
        mTypeLl.setOnClickListener(this);
        mSortLl.setOnClickListener(this);
        mScreenLl.setOnClickListener(this);
        // The first load counts as a refresh, so `items` starts out empty.
        requestShop(data, true, false);
    }

    /**
     * Only rewrites the page number and re-serializes `shopsInfos` into `data`. Nothing is sent
     * from here.
     */
    private void requestData(int pager) {
        shopsInfos.page = pager;
        data = gson.toJson(shopsInfos);
    }

    /**
     * `isRefresh` clears `items` before the new page is added. `network` true swaps the list back
     * in for the no-network panel. The loading message shown here is dismissed in both callbacks.
     */
    private void requestShop(final String data, final boolean isRefresh,final boolean network) {
        ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
        ApiModule.apiService().requestNeedData(
                "shop/items", Global.CUSTOM,
                Global.ANDROID, "1.0", Global.token, Global.city_id, data,
                new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        String error = jhRepo.error;
                        ProgressHUD.dismiss();
                        // An `error` of "0" marks success; any other value leaves `items` and the
                        // adapter as they were.
                        if (error.equals("0")) {
                            itemCount = jhRepo.data.items.size();
                            if (network) {
                                mNetWork.setVisibility(View.VISIBLE);
                                no_network.setVisibility(View.GONE);
                            }
                            if(isRefresh) {
                                items.clear();
                            }
                            // With a page size of 10, a full first page followed by a second page
                            // of 4 leaves 14 shops and turns pull-up loading off.
                            for (int i = 0; i < itemCount; i++) {
                                items.add(jhRepo.data.items.get(i));
                            }
                            // A page whose size differs from Global.PAGESIZE is taken as the last
                            // one. Switching to pull-from-start then turns off pull-up loading, and
                            // a full page turns it back on.
                            if(itemCount!=Global.PAGESIZE)
                            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//不能上拉加载更多
                            else
                            mListView.setMode(PullToRefreshBase.Mode.BOTH);
                            // The adapter always receives the whole accumulated list, not just the
                            // new page.
                            shopsAdapter.setDatas(items);
                            // Ends the pull indicator. This happens on both the success and the
                            // error path.
                            mListView.onRefreshComplete();
                        } else {
                            ProgressHUD.showErrorMessage(ShopTypeActivity.this, "加载数据失败");
                            mListView.onRefreshComplete();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressHUD.dismiss();
                        // A network failure replaces the list with the no-network panel; its
                        // `fresh` button retries page 1 with `network` true.
                        mNetWork.setVisibility(View.GONE);
                        no_network.setVisibility(View.VISIBLE);
                        mListView.onRefreshComplete();
                    }
                });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Global.shop.type picks which filter to apply: "type" sets the category, "sort" sets the
        // order, and anything else applies the screen options. It is cleared once applied, so that
        // it does not fire again on a later resume.
        if (!Utils.isEmpty(Global.shop.type)) {
            // the list is reloaded from the first page
            pageNum = 1;
            if (Global.shop.type.equals("type")) {
                shopsInfos.cate_id = Global.shop.cate_id;
                shopsInfos.page = 1;
                data = gson.toJson(shopsInfos);
                showPress(Global.shop.type, Global.shop.title);
                requestShop(data, true, false);
            } else if (Global.shop.type.equals("sort")) {
                shopsInfos.order = Global.shop.order;
                shopsInfos.page = 1;
                data = gson.toJson(shopsInfos);
                showPress(Global.shop.type, Global.shop.title);
                requestShop(data, true, false);
            } else {
                // Every screen option is copied at once, and `page` goes back to 1 so the filtered
                // results start from the top.
                shopsInfos.pei_type = Global.shop.pei_type;
                shopsInfos.youhui_first = Global.shop.youhui_first;
                shopsInfos.youhui_order = Global.shop.youhui_order;
                shopsInfos.page = 1;
                shopsInfos.is_new = Global.shop.is_new;
                shopsInfos.online_pay = Global.shop.online_pay;
                data = gson.toJson(shopsInfos);
                showPress(Global.shop.type, "");
                requestShop(data, true, false);
            }
            Global.shop.type = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Each filter tab highlights itself through `show` and opens `DropListActivity` with a
        // label naming the filter. The choice made there is read in `onResume` when this screen
        // returns.
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.shop_type_type:

                show("type");
                Intent i = new Intent(ShopTypeActivity.this, DropListActivity.class);
                i.putExtra("label", "type");
                startActivity(i);
                break;
            case R.id.shop_type_sort:
                show("sort");
                Intent sort = new Intent(ShopTypeActivity.this, DropListActivity.class);
                sort.putExtra("label", "sort");
                startActivity(sort);
                break;
            case R.id.shop_type_screen:
                show("screen");
                Intent screen = new Intent(ShopTypeActivity.this, DropListActivity.class);
                screen.putExtra("label", "screen");
                startActivity(screen);
                break;
            // Retry from the no-network panel: reloads page 1 as a refresh and restores the list
            // container on success.
            case R.id.fresh:
                pageNum =1;
                requestData(pageNum);
                requestShop(data,true,true);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private void showPress(String labal, String title) {
        if (labal.equals("type")) {
            mTypeTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.black));
            mTypeIv.setImageResource(R.mipmap.icon_arrow_black_down);
            mTypeTv.setText(title);
        } else if (labal.equals("sort")) {
            mSortTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.black));
            mSortIv.setImageResource(R.mipmap.icon_arrow_black_down);
            mSortTv.setText(title);
        } else {
            mScreenTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.black));
            mScreenIv.setImageResource(R.mipmap.icon_arrow_black_down);
        }
    }

    @SuppressWarnings("deprecation")
    private void show(String label) {
        if (label.equals("type")) {
            mTypeTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.theme_color));
            mTypeIv.setImageResource(R.mipmap.icon_arrow_blue_up);
            mSortTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.black));
            mSortIv.setImageResource(R.mipmap.icon_arrow_black_down);
            mScreenTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.black));
            mScreenIv.setImageResource(R.mipmap.icon_arrow_black_down);
        } else if (label.equals("sort")) {
            mTypeTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.black));
            mTypeIv.setImageResource(R.mipmap.icon_arrow_black_down);
            mSortTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.theme_color));
            mSortIv.setImageResource(R.mipmap.icon_arrow_blue_up);
            mScreenTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.black));
            mScreenIv.setImageResource(R.mipmap.icon_arrow_black_down);
        } else {
            mTypeTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.black));
            mTypeIv.setImageResource(R.mipmap.icon_arrow_black_down);
            mSortTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.black));
            mSortIv.setImageResource(R.mipmap.icon_arrow_black_down);
            mScreenTv.setTextColor(ShopTypeActivity.this.getResources().getColor(R.color.theme_color));
            mScreenIv.setImageResource(R.mipmap.icon_arrow_blue_up);
        }
    }


    /*商店页面跳转**/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's pull-to-refresh header row comes before the shops.
        position -= mListView.getRefreshableView().getHeaderViewsCount();
        // Stores the shop's opening and closing times, name, coordinates and comment count in
        // `Global`, and passes id, info and praise as intent extras.
        Intent intent = new Intent();
        intent.setClass(ShopTypeActivity.this, ShopActivity.class);
        intent.putExtra("shop_id", items.get(position).shop_id);
        intent.putExtra("info", items.get(position).info);
        Global.startTime = items.get(position).yy_stime;
        Global.overTime = items.get(position).yy_ltime;
        Global.shopName = items.get(position).title;
        Global.lat = items.get(position).lat;
        Global.lng = items.get(position).lng;
        Global.comments=items.get(position).comments;
        float praise;
        // With no comments there is nothing to average, so both scores and praise are set to 0
        // instead of being divided by zero.
        if(Global.comments==0)
        {
            praise=0;
            Global.score_fuwu=0;
            Global.score_kouwei=0;
        }else {
            // Each stored total is divided by the comment count to give an average per comment;
            // for example, a praise total of 8 over 4 comments gives 2.
            Global.score_fuwu=items.get(position).score_fuwu/items.get(position).comments;
            Global.score_kouwei=items.get(position).score_kouwei/items.get(position).comments;
            praise=items.get(position).praise_num/items.get(position).comments;
        }


        // Praise is sent as a string built from the float, so 2 becomes "2.0".
        intent.putExtra("praise", praise+"");



        startActivity(intent);
    }
}
