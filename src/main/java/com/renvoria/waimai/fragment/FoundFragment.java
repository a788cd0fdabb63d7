/*
 * Builds the points-mall screen: a banner carousel of ads, a grid of goods categories and a paged
 * grid of goods, all inside one pull-to-refresh scroll view. onCreateView starts the category and
 * page-1 goods requests, and initView starts the banner request and wires listeners and adapters.
 * Pull-down reloads goods from page 1 and pull-up appends the next page. A failed goods request
 * hides the scroll view behind a no-network panel whose fresh link reloads categories and goods.
 * Category taps open the mall list for a cate_id, goods taps open product details, and the points
 * and record entries require login.
 */
package com.renvoria.waimai.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.IntegralActivity;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.MallListActivity;
import com.renvoria.waimai.activity.ProductDetailsActivity;
import com.renvoria.waimai.activity.RecordActivity;
import com.renvoria.waimai.adapter.FindTitleAdapter;
import com.renvoria.waimai.adapter.GoodsAdapter;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.widget.GridViewForScrollView;
import com.renvoria.waimai.widget.Kanner;
import com.renvoria.waimai.widget.ProgressHUD;
import com.renvoria.waimai.widget.ViewPagerForViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment of founding info
 */
public class FoundFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    String TAG = "FoundFragment";

    /**
     * Points to the same title_back view as mTitleBack, which initView hides.
     */
    private ImageView mToCompleteBtn;
    ViewPagerForViewPager mPager;
    LinearLayout mPointGroup;
    private Kanner kanner;
    ArrayList<ImageView> list;
    private ImageView mTitleBack;
    private TextView title_name;

    private ImageView mMyPoints; // 我的积分
    private ImageView mMyRecord; // 兑换记录
    private GridViewForScrollView mTitleGv;
    private Context mContext;
    private FindTitleAdapter mFindTitleAdapter;
    private JHRepo mJHRepo;
    private GridViewForScrollView mGoodsGv;
    GoodsAdapter adapter;
    /**
     * Set from the category list when a title-grid cell below position 7 is tapped.
     */
    private Data data;
    private String mCateId;
    private String mPage;
    private JHRepo mJHRepoCategory;
    private LinearLayout mLLMypoint;
    private LinearLayout mLLMyRecord;
    RelativeLayout no_network;
    TextView fresh;
    PullToRefreshScrollView scrollView;

    private boolean isLoop = true;

    /**
     * Of these ids only All__CATE_ID is read here; other category cells take cate_id from the
     * server data.
     */
    private String NEWGOODS__CATE_ID = "1";     // 新品推荐
    private String BEAUTY__CATE_ID = "2";       // 个护美妆
    private String FOODS__CATE_ID = "3";        // 食品饮料
    private String DIGITAL__CATE_ID = "4";      // 数码家电
    private String HOUSEHOLD__CATE_ID = "5";    // 日常家居
    private String DRESS__CATE_ID = "6";        // 服饰鞋帽
    private String SPORTS__CATE_ID = "7";       // 健康运动
    private String All__CATE_ID = "0";          // 全部

    /**
     * Size of the last goods page; any size other than Global.PAGESIZE ends paging.
     */
    int itemCount;
    private String api;
    /**
     * Next goods page; pull-down and fresh reset it to 1, and pull-up advances it before
     * requesting.
     */
    int pageNum = 1;
    /**
     * Goods shown so far across all pages; goods-grid taps index into it.
     */
    List<Data> items = new ArrayList<>();
    /**
     * Placeholder entry titled "全部" that is appended to the end of each category list, so the last
     * cell opens all goods.
     */
    private Data GoodsData;
    /**
     * Server categories plus GoodsData at the end; the title adapter shows this list and title
     * taps index into it.
     */
    List<Data> goodsitems = new ArrayList<>();
    int[] imags = {R.mipmap.icon_new, R.mipmap.icon_beauty, R.mipmap.icon_food, R.mipmap.icon_digital, R.mipmap.icon_household
            , R.mipmap.icon_dress, R.mipmap.icon_sports, R.mipmap.icon_all};
    String[] infos = {"新品推荐", "个护美妆", "食品饮料", "数码家电", "日常家居", "服饰鞋帽", "健康运动", "全部"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_found, null);
        mContext = getActivity();
        // Both requests start before initView assigns the views and adapters their callbacks use;
        // Retrofit delivers callbacks on the main thread, which is still running this method, so
        // they run after initView.
        requestGoodsCategory("mall/cate");
        requestGoods("mall/product", "0", pageNum, true, false);
        initView(view, savedInstanceState);
        return view;
    }

    /**
     * Loads the category list; on success it takes the server's list, appends GoodsData as the
     * last entry and refreshes the title grid, and on failure nothing changes.
     */
    private void requestGoodsCategory(String api) {
        ApiModule.apiService().requestData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                if (jhRepo.error.equals("0")) {
                    // The reference is replaced by the server's list, so each success starts from
                    // a new list and GoodsData appears once, at the end.
                    goodsitems = jhRepo.data.items;
                    GoodsData.title = "全部";
                    goodsitems.add(GoodsData);
                    mFindTitleAdapter.setItems(goodsitems);
                    mFindTitleAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Requests one goods page for cate_id mCateId; isRefresh replaces items instead of appending,
     * and network shows the scroll view again after the offline panel.
     */
    private void requestGoods(String api, String mCateId, int mPage, final boolean isRefresh, final boolean network) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cate_id", mCateId);
            obj.put("page", mPage);
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        } catch (JSONException e) {
            // If a put fails, the exception is only printed and the request still goes out with
            // whatever obj holds.
            e.printStackTrace();
        }
        String str = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                ProgressHUD.dismiss();
                if (jhRepo.error.equals("0")) {
                    itemCount = jhRepo.data.items.size();
                    if (isRefresh) {
                        items.clear();
                    }
                    if (network) {
                        scrollView.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    for (int i = 0; i < itemCount; i++) {
                        items.add(jhRepo.data.items.get(i));
                    }
                    // Same rule as for orders: for example, fewer goods than Global.PAGESIZE turns
                    // off pull-up until the next pull-down sets BOTH.
                    if (itemCount != Global.PAGESIZE) {
                        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    scrollView.onRefreshComplete();
                } else {
                    // A non-zero error always shows the message here and keeps whatever goods are
                    // already loaded.
                    ProgressHUD.showErrorMessage(getActivity(), "加载数据失败");
                    scrollView.onRefreshComplete();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressHUD.dismiss();
                scrollView.onRefreshComplete();
                // The whole scroll view hides behind the offline panel; tapping fresh retries with
                // network true to bring it back.
                scrollView.setVisibility(View.GONE);
                no_network.setVisibility(View.VISIBLE);
            }
        });
    }


    private void initView(View view, Bundle savedInstanceState) {
        title_name = (TextView) view.findViewById(R.id.title_name);
        kanner = (Kanner) view.findViewById(R.id.mall_kanner);
        // The banner request starts as soon as kanner is assigned, since its callback fills
        // kanner.
        resetPhotos();

        title_name.setText("积分商城");
        mTitleBack = (ImageView) view.findViewById(R.id.title_back);
        mTitleBack.setVisibility(View.GONE);
        mToCompleteBtn = (ImageView) view.findViewById(R.id.title_back);

        mMyPoints = (ImageView) view.findViewById(R.id.ib_find_points);
        mMyRecord = (ImageView) view.findViewById(R.id.ib_find_record);
        mTitleGv = (GridViewForScrollView) view.findViewById(R.id.find_title_gv);
        mGoodsGv = (GridViewForScrollView) view.findViewById(R.id.find_goods_gv);

        mLLMypoint = (LinearLayout) view.findViewById(R.id.ll_my_point);
        mLLMyRecord = (LinearLayout) view.findViewById(R.id.ll_my_record);
        scrollView = (PullToRefreshScrollView) view.findViewById(R.id.find_scroll);

        // Created here so that requestGoodsCategory's callback, which runs later, can give it a
        // title and append it.
        GoodsData = new Data();
        no_network = (RelativeLayout) view.findViewById(R.id.no_network);
        fresh = (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        // The offline panel starts hidden; only a failed goods request shows it.
        no_network.setVisibility(View.GONE);
        mToCompleteBtn.setOnClickListener(this);
        mTitleGv.setOnItemClickListener(this);
        mGoodsGv.setOnItemClickListener(this);
        mLLMypoint.setOnClickListener(this);
        mLLMyRecord.setOnClickListener(this);
        mFindTitleAdapter = new FindTitleAdapter(mContext);
        mTitleGv.setAdapter(mFindTitleAdapter);
        adapter = new GoodsAdapter(mContext);
        mGoodsGv.setAdapter(adapter);

        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {


            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                String label = DateUtils.formatDateTime(
                        getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Restores pull-up after a short page switched the mode to PULL_FROM_START.
                scrollView.setMode(PullToRefreshBase.Mode.BOTH);
                pageNum = 1;
                requestGoods("mall/product", "0", pageNum, true, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                pageNum++;
                // next page is appended, not replacing the loaded items
                requestGoods("mall/product", "0", pageNum, false, false);
            }
        });
    }

    /**
     * Loads banner ads with an empty JSON body and appends each ad's thumb path to a fixed
     * attachment base URL. No ads means the bundled banner image, a non-zero error shows the
     * server message, and a failed request leaves the banner as it is.
     */
    private void resetPhotos() {
        JSONObject obj = new JSONObject();
        String str = obj.toString();
        ApiModule.apiService().requestNeedData("adv/index", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                if (jhRepo.error.equals("0")) {
                    List<Data> advList = jhRepo.data.items;
                    String[] photos = new String[advList.size()];
                    for (int i = 0; i < advList.size(); i++) {
                        photos[i] = "http://www.mall-host.example/attachs/" + advList.get(i).thumb;
                    }
                    int[] banners = new int[]{R.mipmap.icon_banner};
                    // With zero ads the photos array is empty, so the single local banner resource
                    // takes its place.
                    if (photos.length == 0) {
                        kanner.setImagesRes(banners);
                    } else {
                        kanner.setImagesUrl(photos);
                    }

                } else {
                    Toast.makeText(getContext(), jhRepo.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Only the ids below are handled; title_back, also registered here, falls to default and
        // does nothing.
        switch (v.getId()) {
            case R.id.fresh:
                // A retry reloads the categories and goods page 1; network true shows the scroll
                // view again on success.
                pageNum = 1;
                requestGoodsCategory("mall/cate");
                requestGoods("mall/product", "0", pageNum, true, true);
                break;
            // 我的积分
            case R.id.ll_my_point:
                // Logged-out users go to the login page instead of the points page; the record
                // entry below does the same.
                if (!AccountInfo.getInstance().isLogin()) {
                    getLogin();
                } else {
                    Intent intent = new Intent(mContext, IntegralActivity.class);
                    startActivity(intent);
                }

                break;
            // 兑换记录
            case R.id.ll_my_record:
                if (!AccountInfo.getInstance().isLogin()) {
                    getLogin();
                } else {
                    //跳到兑换记录页
                    Intent intent = new Intent(mContext, RecordActivity.class);
                    startActivity(intent);
                }

                break;
            default:
                break;

        }
    }

    private void getLogin() {
        Intent i = new Intent(getActivity(), LoginActivity.class);
        startActivity(i);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both grids share this listener; the parent id tells which one was tapped.
        if (parent.getId() == R.id.find_title_gv) {
            if (position < 7) {
                //        根据子项 取出id
                data = goodsitems.get(position);
            }

            // The last cell is GoodsData: with 7 server categories the list holds 8, and position
            // 7 opens the mall list with All__CATE_ID "0"; other positions pass their own cate_id.
            if (position == goodsitems.size() - 1) {
                Intent intent7 = new Intent(mContext, MallListActivity.class);
                intent7.putExtra("cate_id", All__CATE_ID);
                startActivity(intent7);
            } else {
                Intent intent0 = new Intent(mContext, MallListActivity.class);
                intent0.putExtra("cate_id", "" + goodsitems.get(position).cate_id);
                startActivity(intent0);
            }

        }
        if (parent.getId() == R.id.find_goods_gv) {
            // This local data hides the field of the same name; the whole item goes to the details
            // page as a Serializable extra named "data".
            Data data = items.get(position);
            Intent intent = new Intent(mContext, ProductDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data",data);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

}
