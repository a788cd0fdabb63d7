/*
 * Shows a drop-down panel over the shop list in one of three modes, picked by the intent extra
 * "label". "type" loads shop categories from the server, "sort" lists six fixed sort orders, and
 * any other value opens a screen panel with delivery-type buttons, a filter list and a discount
 * list. A pick is written into a fresh Global.shop, tagged through shop.type ("type", "sort" or
 * "screen", or "null" when dismissed by Back or an outside touch), and the activity then finishes
 * with a fade. initView must run after setContentView, because it looks up the views and decides
 * which adapters and click listeners exist. The screen panel also reads Global.subChecked and
 * Global.youhuiChecked, and reads and sets Global.pei_type, all of which outlive this activity.
 */
package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.DiscountAdapter;
import com.renvoria.waimai.adapter.DropListAdapter;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.Shop;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DropListActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The view with id view is hidden in the type and sort modes and shown only in the screen
     * panel.
     */
    View mView;
    ListView mDropListLv;
    LinearLayout mDistributionLl;
    TextView mUnlimitedTv, mPlatformTv, mBusinessSendTv;
    ListView mDiscountListLv;
    TextView mDiscountTv;
    Button mCancleBtn, mSureBtn;
    LinearLayout mBottomLl;

    /**
     * mDropAdapter serves only the category list in type mode. mSortAdapter backs the fixed list
     * in both sort and screen modes, each with its own string array.
     */
    DropListAdapter mDropAdapter, mSortAdapter;
    DiscountAdapter discountAdapter;
    /**
     * Mode selector from the intent; any value other than "type" or "sort" means the screen panel.
     */
    String label;
    /**
     * Category rows for type mode: the "全部" entry held in data comes first, then the server items
     * in their order, so a list position maps straight to an index here.
     */
    List<Data> items = new ArrayList<Data>();
    Data data = new Data();

    /**
     * Order matters: the sort click handler maps each position to a server order key by index, so
     * adding or moving a label needs the same change in that switch.
     */
    String[] infos = {"智能排序", "距离最近", "销量最高", "起送价最低", "送餐速度最快", "评价最好"};
    String[] screeninfos = {"在线支付", "新店开业"};
    String[] discount = {"新用户优惠", "下单立减"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drop_list);
        Intent i = getIntent();
        // The extra is required: getExtras() and label are used without null checks, so launching
        // without "label" fails here or in initView.
        label = i.getExtras().getString("label");
        initView();
    }

    private void initView() {

        mView = findViewById(R.id.view);
        mDropListLv = (ListView) findViewById(R.id.drop_list);
        mDistributionLl = (LinearLayout) findViewById(R.id.drop_choose_distribution);
        mUnlimitedTv = (TextView) findViewById(R.id.choose_unlimited);
        mPlatformTv = (TextView) findViewById(R.id.choose_platform);
        mBusinessSendTv = (TextView) findViewById(R.id.choose_business_send);
        mDiscountListLv = (ListView) findViewById(R.id.drop_discount_list);
        mDiscountTv = (TextView) findViewById(R.id.drop_discount);
        mCancleBtn = (Button) findViewById(R.id.drop_list_cancle);
        mSureBtn = (Button) findViewById(R.id.drop_list_sure);
        mBottomLl = (LinearLayout) findViewById(R.id.drop_list_bottom);

        // Every screen-only part starts hidden; only the screen branch below turns these back on.
        mDistributionLl.setVisibility(View.GONE);
        mDiscountTv.setVisibility(View.GONE);
        mDiscountListLv.setVisibility(View.GONE);
        mBottomLl.setVisibility(View.GONE);

        // A fresh Shop on every open, so fields from an earlier pick never leak into this one.
        // Global.pei_type, Global.subChecked and Global.youhuiChecked are separate and do carry
        // over; the screen panel puts the choices they keep back into it.
        Global.shop = new Shop();

        if (label.equals("type")){
            mDropAdapter = new DropListAdapter(this);
            mView.setVisibility(View.GONE);
            // The list has no adapter until the category request succeeds.
            requestShopCate("shop/cate");
        } else if (label.equals("sort")) {
            mView.setVisibility(View.GONE);
            mSortAdapter = new DropListAdapter(this);
            mSortAdapter.setInfos(infos);
            mDropListLv.setAdapter(mSortAdapter);
            mDropListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Marks a sort pick; type, title and order are the only Shop fields this
                    // branch sets.
                    Global.shop.type = "sort";

                    Global.shop.title = infos[position];
                    // Example: tapping row 2 (销量最高) sets order "sales" and the title to that
                    // label, while row 0 sends an empty order.
                    switch (position){
                        case 0:
                            Global.shop.order = "";
                            break;
                        case 1:
                            Global.shop.order = "juli";
                            break;
                        case 2:
                            Global.shop.order = "sales";
                            break;
                        case 3:
                            Global.shop.order = "price";
                            break;
                        case 4:
                            Global.shop.order = "time";
                            break;
                        case 5:
                            Global.shop.order = "score";
                            break;
                    }

                    finish();
                    overridePendingTransition(R.anim.fade_out, 0);
                }
            });
        }else {

            mView.setVisibility(View.VISIBLE);
            mDistributionLl.setVisibility(View.VISIBLE);
            mDiscountTv.setVisibility(View.VISIBLE);
            mDiscountListLv.setVisibility(View.VISIBLE);
            mBottomLl.setVisibility(View.VISIBLE);

            // Restores the highlight from the last visit; 0 leaves all three buttons white.
            showStates(Global.pei_type);
            // What the panel shows kept is also what Sure applies: highlight 1, 2, 3 is
            // shop.pei_type 2, 1, 0.
            if (Global.pei_type != 0) {
                Global.shop.pei_type = 3 - Global.pei_type;
            }
            if (Global.youhuiChecked) {
                Global.shop.youhui_first = 1;
            }
            if (Global.subChecked) {
                Global.shop.youhui_order = 1;
            }

            // The filter rows reuse DropListAdapter in screen mode. The discount rows below take
            // their checked state from the same globals that set youhui_first and youhui_order
            // above.
            mSortAdapter = new DropListAdapter(this);
            mSortAdapter.setInfos(screeninfos);
            mSortAdapter.setIsScreen(true);
            mDropListLv.setAdapter(mSortAdapter);

            discountAdapter = new DiscountAdapter(this, discount);
            discountAdapter.isSub = Global.subChecked;
            discountAdapter.isYuihui = Global.youhuiChecked;
            mDiscountListLv.setAdapter(discountAdapter);
        }

        // Listeners are attached in every mode, but these views are GONE outside the screen panel,
        // so they can only fire there.
        mUnlimitedTv.setOnClickListener(this);
        mPlatformTv.setOnClickListener(this);
        mBusinessSendTv.setOnClickListener(this);
        mSureBtn.setOnClickListener(this);
        mCancleBtn.setOnClickListener(this);
    }

    // Highlights the delivery option matching the stored selection (0 = none highlighted)
    private void showStates(int i) {
        // Cases 1 to 3 use the same drawables and colors as the matching onClick branches, so a
        // style change must be made in both places. Any value outside 0 to 3 changes nothing.
        switch (i){
            case 0:
                mUnlimitedTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));
                mPlatformTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_center));
                mBusinessSendTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));

                mUnlimitedTv.setTextColor(getResources().getColor(R.color.theme_color));
                mPlatformTv.setTextColor(getResources().getColor(R.color.theme_color));
                mBusinessSendTv.setTextColor(getResources().getColor(R.color.theme_color));
                break;
            case 1:
                mUnlimitedTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_left));
                mPlatformTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_center));
                mBusinessSendTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));

                mUnlimitedTv.setTextColor(getResources().getColor(R.color.white));
                mPlatformTv.setTextColor(getResources().getColor(R.color.theme_color));
                mBusinessSendTv.setTextColor(getResources().getColor(R.color.theme_color));
                break;
            case 2:
                mPlatformTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_center));
                mUnlimitedTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));
                mBusinessSendTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));

                mPlatformTv.setTextColor(getResources().getColor(R.color.white));
                mUnlimitedTv.setTextColor(getResources().getColor(R.color.theme_color));
                mBusinessSendTv.setTextColor(getResources().getColor(R.color.theme_color));
                break;
            case 3:
                mBusinessSendTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_right));
                mPlatformTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_center));
                mUnlimitedTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));

                mBusinessSendTv.setTextColor(getResources().getColor(R.color.white));
                mPlatformTv.setTextColor(getResources().getColor(R.color.theme_color));
                mUnlimitedTv.setTextColor(getResources().getColor(R.color.theme_color));
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() already finishes the activity; the "null" type then marks the exit
        // as a dismissal without a pick.
        super.onBackPressed();

        Global.shop.type = "null";
        finish();
        overridePendingTransition(R.anim.fade_out, 0);
    }

    private void requestShopCate(String api) {
        // Sends the client constants, version "1.0", the token and the current city id; the
        // callback receives the parsed JHRepo.
        ApiModule.apiService().requestData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, new Callback<JHRepo>() {
            @Override
            public void success(final JHRepo jhRepo, Response response) {

                // Only error "0" fills the list. Any other code, like a failed request, leaves the
                // list empty.
                if (jhRepo.error.equals("0")){
                    int j = jhRepo.data.items.size();
                    // This is always true here, since only the type branch calls this method, and
                    // the "全部" row carries cate_id 0. Example: 5 server items give 6 rows, and
                    // tapping row 3 picks server item 2.
                    if (label.equals("type")){
                        data.title = "全部";
                        data.cate_id = 0;
                        items.add(data);
                    }
                        for (int i = 0; i < j; i++) {
                            items.add(jhRepo.data.items.get(i));
                        }


                    mDropAdapter.setItems(items);
                    mDropListLv.setAdapter(mDropAdapter);

                    mDropListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Category pick: type, cate_id and title come from the tapped row, so
                            // row 0 gives cate_id 0 with the title 全部.
                            Global.shop.type = "type";
                            Global.shop.cate_id = items.get(position).cate_id;
                            Global.shop.title = items.get(position).title;
                            finish();
                            overridePendingTransition(R.anim.fade_out, 0);
                        }
                    });

                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Global.shop.type = "null";
        finish();
        overridePendingTransition(R.anim.fade_out, 0);
        // Returning true consumes the event, so it is not passed on after the activity finishes.
        return true;
    }

    @Override
    public void onClick(View v) {
        // This one handler serves the three delivery buttons and the Cancel and Sure buttons. Each
        // delivery branch sets both the server value and the kept highlight.
        switch (v.getId()){
            case R.id.choose_unlimited:
                mUnlimitedTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_left));
                mPlatformTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_center));
                mBusinessSendTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));

                mUnlimitedTv.setTextColor(getResources().getColor(R.color.white));
                mPlatformTv.setTextColor(getResources().getColor(R.color.theme_color));
                mBusinessSendTv.setTextColor(getResources().getColor(R.color.theme_color));

                // The server value and the highlight index are not the same numbers. Unlimited is
                // shop.pei_type 2 with highlight 1, platform is 1 with 2, and business send is 0
                // with 3. Global.shop.pei_type is set here, or from the kept highlight when the
                // screen panel opens.
                Global.shop.pei_type = 2;
                // Global.pei_type keeps the highlight, so showStates can restore it the next time
                // the screen panel opens.
                Global.pei_type = 1;
                break;
            case R.id.choose_platform:
                mPlatformTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_center));
                mUnlimitedTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));
                mBusinessSendTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));

                mPlatformTv.setTextColor(getResources().getColor(R.color.white));
                mUnlimitedTv.setTextColor(getResources().getColor(R.color.theme_color));
                mBusinessSendTv.setTextColor(getResources().getColor(R.color.theme_color));

                Global.shop.pei_type = 1;
                Global.pei_type = 2;
                break;
            case R.id.choose_business_send:
                mBusinessSendTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_right));
                mPlatformTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_center));
                mUnlimitedTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));

                mBusinessSendTv.setTextColor(getResources().getColor(R.color.white));
                mPlatformTv.setTextColor(getResources().getColor(R.color.theme_color));
                mUnlimitedTv.setTextColor(getResources().getColor(R.color.theme_color));

                Global.shop.pei_type = 0;
                Global.pei_type = 3;
                break;
            case R.id.drop_list_cancle:
                // Cancel does not tag shop.type, and any delivery choice already made stays in
                // Global.shop and Global.pei_type.
                finish();
                overridePendingTransition(R.anim.fade_out, 0);
                break;
            case R.id.drop_list_sure:
                // Sure tags the result as a screen pick; the delivery and discount fields set
                // while the panel was open go with it.
                Global.shop.type = "screen";
                finish();
                overridePendingTransition(R.anim.fade_out, 0);
                break;
        }

    }
}
