package com.brivevel.waimai.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brivevel.waimai.R;
import com.brivevel.waimai.adapter.ShopEvaluationAdapter;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.widget.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows a shop's rating summary and its reviews. Reviews load one page at a time, and more are
 * loaded by pulling up.
 */
public class ShopEvaluationFragment extends Fragment {

    TextView mPercentTv;//好评率
    RatingBar mServerRb, mFoodRb;//服务星级，口味星级
    ListViewForScrollView mEvaluationLv;//评价Lv
    PullToRefreshScrollView scrollView;

    TextView mTipsTv;//评价人数
    ShopEvaluationAdapter shopEvaluationAdapter;
    int size;

    int pageNum = 1;
    /**
     * 评价列表
     */
    List<Data> items = new ArrayList<Data>();
    int shop_id;
    String praise;

    /**
     * praise must be text that Float.parseFloat accepts. It is a fraction that initView shows as a
     * percentage. Both are kept in the arguments too, for the page that the system recreates.
     */
    public ShopEvaluationFragment(int shop_id, String praise) {
        this.shop_id = shop_id;
        this.praise = praise;
        Bundle args = new Bundle();
        args.putInt("shop_id", shop_id);
        args.putString("praise", praise);
        setArguments(args);
    }

    /**
     * The system recreates the page with this one; initView reads shop_id and praise back.
     */
    public ShopEvaluationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_evaluation, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mPercentTv = (TextView) view.findViewById(R.id.evaluation_percent);
        mServerRb = (RatingBar) view.findViewById(R.id.evaluation_ratingbar_fw);
        mFoodRb = (RatingBar) view.findViewById(R.id.evaluation_ratingbar_kw);
        mEvaluationLv = (ListViewForScrollView) view.findViewById(R.id.evaluation_lv);
        mTipsTv = (TextView) view.findViewById(R.id.evaluation_tips);
        scrollView = (PullToRefreshScrollView) view.findViewById(R.id.evalution_scroll);
        shop_id = getArguments().getInt("shop_id");
        praise = getArguments().getString("praise");
        float praiseNum = Float.parseFloat(praise);
        // Math.round returns an int that is stored back into a float. For example, "0.956" becomes
        // 96, so the text reads "96.0%".
        praiseNum = Math.round(praiseNum * 100);
        mPercentTv.setText(praiseNum + "%");
        // The review count and the two star scores come from Global, not from the review request
        // below.
        mTipsTv.setText("共有" + Global.comments + "人评价");
        mServerRb.setRating(Global.score_fuwu);
        mFoodRb.setRating(Global.score_kouwei);

        scrollView.scrollTo(0, 0);
        // Only pulling from the end is enabled, so the pull-down handler below never runs.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The page number is advanced before the request, and the new page is appended to
                // items.
                pageNum++;
                requestEva(pageNum);
            }
        });


        shopEvaluationAdapter = new ShopEvaluationAdapter(getActivity());
        mEvaluationLv.setAdapter(shopEvaluationAdapter);

        // The first page is requested only after the adapter is set, because the success callback
        // writes into it. A view made again starts again from page 1.
        items.clear();
        pageNum = 1;
        requestEva(pageNum);
    }

    /**
     * Requests one page of reviews for shop_id. Only a response whose error is "0" changes the
     * list; any other answer or a failure ends the pull-up indicator, says why and puts pageNum
     * back, so that page is asked for again.
     */
    private void requestEva(int pageNum) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("shop_id", shop_id);
            obj.put("page", pageNum);
            String json = obj.toString();

            ApiModule.apiService().requestNeedData("shop/comment", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, json, new Callback<JHRepo>() {
                @Override
                public void success(JHRepo jhRepo, Response response) {

                    if (jhRepo.error.equals("0")) {
                        // items is never cleared here, so every page adds onto the ones already
                        // loaded.
                        size = jhRepo.data.items.size();

                        for (int i = 0; i < size; i++) {
                            Data data = jhRepo.data.items.get(i);
                            items.add(data);
                        }
                        Log.e("++++j+++", size + "");
                        // The whole accumulated list is handed to the adapter each time, not just
                        // the new page.
                        shopEvaluationAdapter.setItems(items);
                        shopEvaluationAdapter.notifyDataSetChanged();
                        scrollView.onRefreshComplete();

                    } else {
                        ShopEvaluationFragment.this.pageNum--;
                        scrollView.onRefreshComplete();
                        Toast.makeText(scrollView.getContext(), jhRepo.message, Toast.LENGTH_SHORT).show();
                    }


                }

                @Override
                public void failure(RetrofitError error) {
                    ShopEvaluationFragment.this.pageNum--;
                    scrollView.onRefreshComplete();
                    Toast.makeText(scrollView.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
