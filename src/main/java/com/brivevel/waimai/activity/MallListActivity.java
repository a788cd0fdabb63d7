/*
 * Shows one category of mall products in a pull-to-refresh grid and opens a detail screen for the
 * product tapped. Products come from the "mall/product" endpoint one page at a time. initView
 * reads the starting category from the launching intent and fetches page 1. Pulling down reloads
 * page 1 and replaces the list, while pulling up raises pageNum and appends the next page.
 * Choosing another category through PullDownActivity comes back through onActivityResult and swaps
 * the grid contents with switchGoodsCategory. A network failure hides the grid behind a retry
 * panel whose "fresh" button reloads page 1.
 */
package com.brivevel.waimai.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.renvoria.waimai.BaseActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.MallListAdapter;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.DataInfos;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MallListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Context mContext;

    private ImageView mListBack;

    private ImageView mListMore;

    private PullToRefreshGridView mListGoods;

    private MallListAdapter mMallListAdater;

    private JHRepo mJHRepoCategory;

    /**
     * Replaced in initView by the "cate_id" intent extra, which is null when the launching intent
     * lacks that extra.
     */
    private String mCateID = "10";

    private String mPage = "1000";

    /**
     * onActivityResult reacts only to this code together with RESULT_OK.
     */
    private int REQUEST_CODE = 50;

    RelativeLayout no_network;

    TextView fresh;


    /**
     * Size of the page that updateGoods loaded last; it is compared with Global.PAGESIZE to decide
     * whether pulling up stays enabled.
     */
    int itemCount;


    /**
     * Page number sent as the "page" field, starting at 1. Every reload resets it to 1, and it is
     * incremented before each load-more.
     */
    int pageNum = 1;

    /**
     * Backs the adapter after updateGoods and is read by onItemClick, so grid positions index into
     * it. A refresh clears it and a load-more appends to it.
     */
    List<Data> items = new ArrayList<Data>();

    /**
     * The page from the last category switch. It is given to the adapter directly, while items
     * holds a copy of it.
     */
    List<Data> switchItems = new ArrayList<Data>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_list);
        initView();
    }

    private void initView() {
        mContext = this;
        mListBack = (ImageView) findViewById(R.id.list_back);
        mListMore = (ImageView) findViewById(R.id.list_more);
        mListGoods = (PullToRefreshGridView) findViewById(R.id.mall_list_gv);

        mListBack.setOnClickListener(this);
        mListMore.setOnClickListener(this);
        no_network = (RelativeLayout) findViewById(R.id.no_network);
        fresh = (TextView) findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);
        mCateID = getIntent().getStringExtra("cate_id");
        // Retrofit delivers this callback later on the main thread, so the adapter created just
        // below already exists when the callback uses it.
        updateGoods("mall/product", mCateID, pageNum + "", true, false);
        mMallListAdater = new MallListAdapter(mContext);

        mListGoods.setAdapter(mMallListAdater);
        mListGoods.setOnItemClickListener(this);
        mListGoods.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                String label = DateUtils.formatDateTime(MallListActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A short page may have narrowed the mode to PULL_FROM_START, so BOTH is restored
                // here; without it, load-more would stay off after a refresh.
                mListGoods.setMode(PullToRefreshBase.Mode.BOTH);
                pageNum = 1;
                updateGoods("mall/product", mCateID, pageNum + "", true, false);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // After pages 1 and 2 are loaded, pageNum becomes 3 and page "3" is appended,
                // because isRefresh is false.
                pageNum++;
                updateGoods("mall/product", mCateID, pageNum + "", false, false);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                mCateID = data.getStringExtra("cate_id");
                // Loads the first page of the picked category and replaces the whole list; paging
                // starts again from there.
                mListGoods.setMode(PullToRefreshBase.Mode.BOTH);
                pageNum = 1;
                switchGoodsCategory("mall/product", mCateID, "1");
            }
        }

    }

    /**
     * Replaces the grid with one page of a category. It shows no progress HUD and leaves the pull
     * mode unchanged. A failure is shown as a toast with the error text, and an error answer as a
     * toast with its message.
     */
    private void switchGoodsCategory(String api, String cateId, String mPage) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cate_id", cateId);
            obj.put("page", mPage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, jsonString,
                new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, retrofit.client.Response response) {
                        if (jhRepo != null && jhRepo.error.equals("0")) {
                            mJHRepoCategory = jhRepo;
                            DataInfos data = jhRepo.data;
                            switchItems = data.items;
                            // keep the list used by item clicks in line with what is shown
                            items.clear();
                            if (switchItems != null) {
                                items.addAll(switchItems);
                            }
                            // The adapter now holds switchItems. The next updateGoods success
                            // hands it items again, so a later load-more appends to the copy made
                            // above.
                            mMallListAdater.setItemsData(switchItems);
                            mMallListAdater.notifyDataSetChanged();
                        } else if (jhRepo != null) {
                            Toast.makeText(mContext, jhRepo.message, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(mContext, error.toString(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * isRefresh clears items before the new page is added. network also makes the grid visible and
     * hides the retry panel, which only the retry button asks for. A loading HUD covers the screen
     * until the answer arrives.
     */
    private void updateGoods(String api, String cateId, String mPage, final boolean isRefresh, final boolean network) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cate_id", cateId);
            obj.put("page", mPage);
            ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, jsonString,
                new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        // The HUD is dismissed first, in both the success and the error branch.
                        ProgressHUD.dismiss();
                        if (jhRepo.error.equals("0")) {
                            itemCount = jhRepo.data.items.size();
                            if (isRefresh) {
                                items.clear();
                            }
                            if (network) {
                                mListGoods.setVisibility(View.VISIBLE);
                                no_network.setVisibility(View.GONE);

                            }
                            // Copies the page one entry at a time onto the end of items, so page 2
                            // lands after page 1.
                            for (int i = 0; i < itemCount; i++) {
                                items.add(jhRepo.data.items.get(i));
                            }
                            // A page whose size differs from Global.PAGESIZE, such as a shorter
                            // last page, restricts pulling to the start, so pulling up can no
                            // longer request pages past the end. A full page leaves the mode
                            // unchanged.
                            if (itemCount != Global.PAGESIZE) {
                                mListGoods.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }

                            // The adapter gets items itself, so the grid and onItemClick read the
                            // same list.
                            mMallListAdater.setItemsData(items);

                            mMallListAdater.notifyDataSetChanged();
                            // onRefreshComplete is called on success, on an error answer and on
                            // failure, so the pull indicator always ends.
                            mListGoods.onRefreshComplete();
                        } else {
                            ProgressHUD.showErrorMessage(MallListActivity.this, "加载数据失败");
                            mListGoods.onRefreshComplete();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressHUD.dismiss();
                        mListGoods.onRefreshComplete();
                        // Only a later successful load with network set to true makes the grid
                        // visible again.
                        mListGoods.setVisibility(View.GONE);
                        no_network.setVisibility(View.VISIBLE);

                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.list_back:
                finish();
                break;
            case R.id.list_more:
                // The chosen category comes back through onActivityResult with REQUEST_CODE.
                Intent intent = new Intent(this, PullDownActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.fresh:
                // Retry reloads page 1 with isRefresh true, so afterwards the list holds only that
                // page.
                pageNum = 1;
                updateGoods("mall/product", mCateID, pageNum + "", true, true);
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both loaders keep items equal to what the grid shows, so position picks the entry that
        // was tapped.
        Data data = items.get(position);
        Intent intent = new Intent(mContext, ProductDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", data);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
