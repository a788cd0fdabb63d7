/*
 * Shows one shop's details page: each time the view is built it reads shop_id from the arguments,
 * asks the "shop/detail" endpoint for that shop and fills the picture, name, stars, delivery
 * terms, notice, address, opening hours and discount list from the answer. The follow button's
 * text doubles as the follow state: the detail answer sets it from the collect flag, onClick reads
 * it back to choose the add or cancel endpoint, and their success callbacks rewrite it. Tapping
 * the address row opens the map screen. Every request carries the token and city id that Global
 * holds at the moment of the call.
 */
package com.brivevel.waimai.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevel.waimai.R;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.ShopMapActivity;
import com.renvoria.waimai.adapter.ShopDiscountAdapter;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.DetailInfo;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.widget.ListViewForScrollView;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShopMerchantFragment extends Fragment implements View.OnClickListener {

    ImageView mPicIv;//商家图片
    TextView mNameTv;//商家名称
    RatingBar mEvaluationRb;//评论星级
    TextView mSendPriceTv;//起送价格
    TextView mDeliveryTv;//配送时间
    TextView mDistributionTv;//配送费
    TextView mNoticeTv;//商家公告
    ListViewForScrollView mListView;//营销优惠列表
    TextView mMsgTv;//商家地址
    TextView mOpenTimeTv;//营业时间
    /**
     * Its text is the only record of whether the shop is followed; onClick decides what a tap does
     * by comparing it with "添加关注".
     */
    Button mAttentionBtn;//是否关注
    ScrollView scrollView;
    /**
     * 营销优惠文字、图片列表
     */
    ShopDiscountAdapter discountAdapter;
    /**
     * infos and imags are matched by index when passed to ShopDiscountAdapter, so both arrays must
     * keep the same length and order.
     */
    String infos[] = {"新用户首次下单立减15元", "在线支付"};
    int imags[] = {R.mipmap.icon_first_order, R.mipmap.icon_pay_order};
    LinearLayout mLocationLv;
    int shop_id;
    /**
     * Starts empty and is replaced by the server's object once a detail load succeeds.
     */
    DetailInfo detail = new DetailInfo();

    /**
     * The system recreates the fragment with this constructor; shop_id then comes back from the
     * arguments that the other constructor puts.
     */
    public ShopMerchantFragment() {
    }

    /**
     * shop_id goes into the arguments as well as the field; initView reads the argument back, so
     * the Bundle value is what the requests use.
     */
    public ShopMerchantFragment(int shop_id) {
        this.shop_id = shop_id;
        Bundle args = new Bundle();
        args.putInt("shop_id", shop_id);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_merchant, null);
        initView(view);
        return view;
    }


    private void initView(View view) {
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        mPicIv = (ImageView) view.findViewById(R.id.merchant_pic);
        mNameTv = (TextView) view.findViewById(R.id.merchant_name);
        mEvaluationRb = (RatingBar) view.findViewById(R.id.evaluation_rb);
        mAttentionBtn = (Button) view.findViewById(R.id.merchant_attention);
        mSendPriceTv = (TextView) view.findViewById(R.id.merchant_send_price);
        mDeliveryTv = (TextView) view.findViewById(R.id.merchant_delivery);
        mDistributionTv = (TextView) view.findViewById(R.id.merchant_distribution);
        mNoticeTv = (TextView) view.findViewById(R.id.merchant_notice);
        mListView = (ListViewForScrollView) view.findViewById(R.id.merchant_listview);
        mMsgTv = (TextView) view.findViewById(R.id.merchant_msg);
        mLocationLv = (LinearLayout) view.findViewById(R.id.merchant_location_ll);
        mOpenTimeTv = (TextView) view.findViewById(R.id.merchant_opentime);

        // Puts the page back at its top each time the view is built.
        scrollView.scrollTo(0, 0);
        mAttentionBtn.setOnClickListener(this);
        mLocationLv.setOnClickListener(this);
        // Without arguments, shop_id keeps its field value, which is 0 for a fragment made by the
        // no-argument constructor.
        if (getArguments() != null) {
            shop_id = getArguments().getInt("shop_id");
        }

        // Runs on every view creation, so a rebuilt view loads the details again.
        requestMerchant();
    }

    private void requestMerchant() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("shop_id", shop_id);
            String json = obj.toString();
            ApiModule.apiService().requestNeedData("shop/detail", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, json, new Callback<JHRepo>() {
                @Override
                public void success(JHRepo jhRepo, Response response) {

                    // Only an error of "0" touches the views; any other answer, or a network
                    // failure, leaves the layout as it was inflated.
                    if (jhRepo.error.equals("0")) {
                        detail = jhRepo.data.detail;
                        Utils.displayImage(detail.logo, mPicIv);
                        mNameTv.setText(detail.title);
                        // A shop with no comments shows zero stars rather than dividing the total
                        // score by a zero comment count.
                        if (detail.comments == 0) {
                            mEvaluationRb.setRating(0);
                        } else {
                            mEvaluationRb.setRating(detail.score / detail.comments);
                        }

                        mSendPriceTv.setText("¥" + detail.min_amount);
                        mDeliveryTv.setText(detail.pei_time + "分钟");
                        mDistributionTv.setText("¥" + detail.pei_amount);
                        mNoticeTv.setText(detail.info);
                        mMsgTv.setText("商家地址:" + detail.addr);
                        mOpenTimeTv.setText("营业时间:" + detail.yy_stime + "-" + detail.yy_ltime);
                        // A collect of "1" means the shop is followed; any other value shows it as
                        // not followed. onClick treats "已经关注" here and "取消关注" set after adding the
                        // same way, as it only tests for "添加关注".
                        if (detail.collect.equals("1")) {
                            mAttentionBtn.setText("已经关注");
                        } else {
                            mAttentionBtn.setText("添加关注");
                        }
                        // The adapter is built only after a successful load because it needs
                        // youhui_title; until then the list has no adapter.
                        discountAdapter = new ShopDiscountAdapter(mListView.getContext(), infos);
                        discountAdapter.setImags(imags);
                        discountAdapter.setYouhui(detail.youhui_title);
                        mListView.setAdapter(discountAdapter);
                    }

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.merchant_location_ll:
                Intent intent = new Intent();
                intent.setClass(getActivity(), ShopMapActivity.class);
                startActivity(intent);
                break;
            case R.id.merchant_attention:
                // A user who is not logged in is sent to the login screen instead; the follow
                // state stays as it was and the tap is not repeated after login.
                if (AccountInfo.getInstance().isLogin()) {
                    if (mAttentionBtn.getText().equals("添加关注")) {
                        requestAddCollect();
                    } else {
                        requestCancleCollect();
                    }

                } else {
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    startActivity(i);
                }

                break;
        }
    }

    /**
     * Posts shop_id to "member/collect/cancel"; on success the label goes back to "添加关注", so the
     * next tap adds the follow again. A refused answer only shows a message and keeps the label.
     */
    private void requestCancleCollect() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("shop_id", shop_id);
            String json = obj.toString();
            ApiModule.apiService().requestNeedData("member/collect/cancel", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, json, new Callback<JHRepo>() {
                @Override
                public void success(JHRepo jhRepo, Response response) {
                    if (jhRepo.error.equals("0")) {
                        mAttentionBtn.setText("添加关注");
                        Toast.makeText(mAttentionBtn.getContext(), "取消关注成功！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mAttentionBtn.getContext(), "取消关注失败!", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts shop_id to "member/collect/add"; on success the label becomes "取消关注", so the next tap
     * cancels. A refused answer only shows a message and keeps the label.
     */
    private void requestAddCollect() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("shop_id", shop_id);
            String json = obj.toString();
            ApiModule.apiService().requestNeedData("member/collect/add", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, json, new Callback<JHRepo>() {
                @Override
                public void success(JHRepo jhRepo, Response response) {
                    if (jhRepo.error.equals("0")) {
                        mAttentionBtn.setText("取消关注");
                        Toast.makeText(mAttentionBtn.getContext(), "关注成功!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mAttentionBtn.getContext(), "关注失败!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
