/*
 * Shows a popup where the user picks a shop category, a sort order or a set of filters, and the
 * "label" extra decides which. The choice goes back to the caller by being written into the shared
 * Global.shop before the activity finishes with a fade. initView builds one of three modes: "type"
 * fetches categories through requestShopCate, "sort" lists six fixed orders, and any other label
 * shows the delivery, filter and discount controls that onClick updates. Global.shop.type tells
 * the caller which mode produced the result ("type", "sort" or "screen"); back presses and
 * unconsumed touches set it to "null". The filter mode also keeps its delivery and discount
 * choices in Global, so the next opening can restore them.
 */
package com.brivevel.waimai.activity;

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
import com.brivevel.waimai.R;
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

public class DropListActivity extends BaseActivity implements View.OnClickListener {

    View mView;
    TextView mUnlimitedTv, mPlatformTv, mBusinessSendTv, mDiscountTv;
    Button mCancleBtn, mSureBtn;
    ListView mDropListLv, mDiscountListLv;
    DropListAdapter mDropAdapter, mSortAdapter;
    LinearLayout mDistributionLl, mBottomLl;
    /**
     * Category rows for type mode, with an "all" row placed first. The item click listener indexes
     * into this same list, so it must stay identical to what the adapter was given.
     */
    List<Data> items = new ArrayList<Data>();
    /**
     * The single "all" entry put at the head of items, with cate_id 0.
     */
    Data data = new Data();
    /**
     * Titles for sort mode (smart sort, nearest, best selling, lowest minimum order, fastest
     * delivery, best rated). A tapped row's index picks the order key in the sort listener's
     * switch, so this order and those cases must stay in step.
     */
    String[] infos = new String[]{"智能排序", "距离最近", "销量最高", "起送价最低", "送餐速度最快", "评价最好"};
    String[] screeninfos = new String[]{"在线支付", "新店开业"};
    /**
     * Discount rows (new-user offer, instant reduction on order) handed to DiscountAdapter in
     * filter mode.
     */
    String[] discount = new String[]{"新用户优惠", "下单立减"};
    DiscountAdapter discountAdapter;
    String label; // 标签判断是哪一个弹出项

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drop_list);

        Intent i = getIntent();
        // The caller must supply a "label" string in the extras. Without extras this call throws,
        // and without a label initView throws on label.equals.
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

        // The filter-only controls start hidden and are shown again only in the filter branch, so
        // type and sort modes show just the list.
        mDistributionLl.setVisibility(View.GONE);
        mDiscountTv.setVisibility(View.GONE);
        mDiscountListLv.setVisibility(View.GONE);
        mBottomLl.setVisibility(View.GONE);

        // A fresh Shop is made on every opening, so every earlier choice is cleared, except the
        // delivery and discount choices kept in Global, which the filter mode puts back. Callers
        // read only what this popup writes before it finishes.
        Global.shop = new Shop();

        if (label.equals("type")) {
            mDropAdapter = new DropListAdapter(this);
            mView.setVisibility(View.GONE);
            // The list gets no adapter until this request succeeds, so it stays empty while the
            // request is pending.
            requestShopCate("shop/cate");
        } else if (label.equals("sort")) {
            mView.setVisibility(View.GONE);
            mSortAdapter = new DropListAdapter(this);
            mSortAdapter.setInfos(infos);
            mDropListLv.setAdapter(mSortAdapter);
            mDropListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Example: tapping row 1 ("距离最近") stores type "sort", that title and order
                    // "juli".
                    Global.shop.type = "sort";
                    Global.shop.title = infos[position];
                    switch (position) {
                        case 0:
                            // Smart sort sends an empty order key rather than a named one.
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
                    // Sort mode has no confirm button; one tap applies the choice and closes the
                    // popup.
                    finish();
                    overridePendingTransition(R.anim.fade_out, 0);
                }
            });
        } else {
            mView.setVisibility(View.VISIBLE);
            mDistributionLl.setVisibility(View.VISIBLE);
            mDiscountTv.setVisibility(View.VISIBLE);
            mDiscountListLv.setVisibility(View.VISIBLE);
            mBottomLl.setVisibility(View.VISIBLE);
            // Highlights the delivery button remembered from the last filter session, or none when
            // Global.pei_type is 0.
            showStates(Global.pei_type);
            // What the popup shows kept is also what confirm applies: highlight 1, 2, 3 is
            // shop.pei_type 2, 1, 0.
            if (Global.pei_type != 0) {
                Global.shop.pei_type = 3 - Global.pei_type;
            }
            // These restore the discount choices from Global into the fresh Shop, so confirming
            // without touching them keeps the earlier filter.
            if (Global.youhuiChecked) {
                Global.shop.youhui_first = 1;
            }
            if (Global.subChecked) {
                Global.shop.youhui_order = 1;
            }
            mSortAdapter = new DropListAdapter(this);
            mSortAdapter.setInfos(screeninfos);
            mSortAdapter.setIsScreen(true);
            mDropListLv.setAdapter(mSortAdapter);
            discountAdapter = new DiscountAdapter(DropListActivity.this, discount);
            // Seeds the adapter with the same Global flags restored above, so the shown checks
            // match what confirm would send.
            discountAdapter.isSub = Global.subChecked;
            discountAdapter.isYuihui = Global.youhuiChecked;
            mDiscountListLv.setAdapter(discountAdapter);
        }


        // Listeners are attached in every mode, but the delivery buttons and the bottom bar are
        // visible only in filter mode, so only there can they be clicked.
        mUnlimitedTv.setOnClickListener(this);
        mPlatformTv.setOnClickListener(this);
        mBusinessSendTv.setOnClickListener(this);
        mSureBtn.setOnClickListener(this);
        mCancleBtn.setOnClickListener(this);
    }

    /**
     * Paints the three delivery buttons for a Global.pei_type value. 0 leaves all three white with
     * theme-colored text; 1, 2 and 3 fill the left, center or right button blue with white text.
     * Any other value changes nothing.
     */
    private void showStates(int i){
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
                // 不限

                mUnlimitedTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_left));
                mPlatformTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_center));
                mBusinessSendTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));
                mUnlimitedTv.setTextColor(getResources().getColor(R.color.white));
                mPlatformTv.setTextColor(getResources().getColor(R.color.theme_color));
                mBusinessSendTv.setTextColor(getResources().getColor(R.color.theme_color));
                break;

            case 2:
                // 平台配送
                mPlatformTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_center));
                mUnlimitedTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));
                mBusinessSendTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));
                mPlatformTv.setTextColor(getResources().getColor(R.color.white));
                mUnlimitedTv.setTextColor(getResources().getColor(R.color.theme_color));
                mBusinessSendTv.setTextColor(getResources().getColor(R.color.theme_color));
                break;

            case 3:
                // 商家配送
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
        // super already finishes the activity. Setting type to "null" afterwards still reaches the
        // caller, because Global.shop is shared state, and it tells the caller that nothing was
        // chosen.
        super.onBackPressed();
        Global.shop.type = "null";
        finish();
        overridePendingTransition(R.anim.fade_out, 0);
    }

    private void requestShopCate(String api) {
        ApiModule.apiService().requestData(
                api,
                Global.CUSTOM,
                Global.ANDROID,
                "1.0",
                Global.token,
                Global.city_id,
                new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        // Only error "0" fills the list; any other code leaves it without an
                        // adapter.
                        if (jhRepo.error.equals("0")) {
                            int j = jhRepo.data.items.size();
                            int i;
                            // Always true here, because only type mode calls this method. The
                            // "all" row takes index 0, so server categories shift by one: with
                            // five categories, items has six rows, and tapping row 3 picks the
                            // server's third category.
                            if (label.equals("type")){
                                data.title = "全部";
                                data.cate_id = 0;
                                items.add(data);
                            }
                            for (i = 0; i < j; i++) {
                                items.add(jhRepo.data.items.get(i));
                            }
                            // The adapter is attached only after items is complete, and the click
                            // listener is set with it so that taps never index an unfilled list.
                            mDropAdapter.setItems(items);
                            mDropListLv.setAdapter(mDropAdapter);
                            mDropListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Global.shop.type = "type";
                                    // Reads the tapped row from items, so the "all" row yields
                                    // cate_id 0.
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
                }
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Global.shop.type = "null";
        finish();
        overridePendingTransition(R.anim.fade_out, 0);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Each delivery button writes two things: the request value into shop.pei_type and the
            // highlight index into Global.pei_type. Unlimited is 2 and 1, platform is 1 and 2,
            // business is 0 and 3, matching the pairing initView restores.
            case R.id.choose_unlimited:
                mUnlimitedTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_left));
                mPlatformTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_center));
                mBusinessSendTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));
                mUnlimitedTv.setTextColor(getResources().getColor(R.color.white));
                mPlatformTv.setTextColor(getResources().getColor(R.color.theme_color));
                mBusinessSendTv.setTextColor(getResources().getColor(R.color.theme_color));
                Global.shop.pei_type = 2;
                // Stored in Global rather than in the fresh Shop, so the next opening of the
                // filter popup can highlight this button again.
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
            // Cancel does not write shop.type, unlike back and outside taps, which write "null".
            // The type stays whatever the fresh Shop made in initView holds.
            case R.id.drop_list_cancle:
                finish();
                overridePendingTransition(R.anim.fade_out, 0);
                break;
            case R.id.drop_list_sure:
                // "screen" tells the caller to apply the pei_type and discount fields gathered in
                // this popup. The delivery choice in Global was already updated by the button
                // taps, so cancelling does not undo it.
                Global.shop.type = "screen";
                finish();
                overridePendingTransition(R.anim.fade_out, 0);
                break;
        }
    }
}
