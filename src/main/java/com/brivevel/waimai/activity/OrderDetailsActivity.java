/*
 * Shows one order in two swipeable pages, a progress page and a details page, both built from the
 * order id passed in the starting intent. Two text tabs and two underline images mirror the pager:
 * tapping a tab moves the pager, and each page change recolors the tabs and moves the underline.
 * The NUM field picks the page shown first and defaults to 0.
 */
package com.brivevel.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvoria.waimai.BaseFragmentActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.PagerAdapter;
import com.renvoria.waimai.fragment.OrderDetailsFragment;
import com.brivevel.waimai.fragment.OrderScheduleFragment;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailsActivity extends BaseFragmentActivity implements View.OnClickListener{
    private ImageView mBackIv;
    private TextView mTitleTv;

    ViewPager mViewPager;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private List<String> titleList = new ArrayList<String>();
    TextView allText, prePayText;
    ImageView all_text_bottom;
    ImageView prepay_text_bottom;
    /**
     * Index of the page to open on; only read once in initView.
     */
    private int NUM = 0;
    String order_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        Intent i = getIntent();
        // Callers must put an "order_id" extra, as the notice screen does for type "2" messages.
        order_id = i.getExtras().getString("order_id");
        initView();
    }

    private void initView() {
        mBackIv = (ImageView) findViewById(R.id.title_back);
        mTitleTv = (TextView) findViewById(R.id.title_name);
        mViewPager = (ViewPager) findViewById(R.id.order_details_viewpager);
        titleList.add("订单进度");
        titleList.add("订单详情");
        // The order here must match titleList and the tab indices 0 and 1 used by show and
        // setTabTitleColor.
        fragments.add(new OrderScheduleFragment(getApplicationContext(),order_id));
        fragments.add(new OrderDetailsFragment(getApplicationContext(),order_id));
        mTitleTv.setText("订单详情");
        mBackIv.setOnClickListener(this);
        allText = (TextView) findViewById(R.id.text1);
        prePayText = (TextView) findViewById(R.id.text2);
        all_text_bottom = (ImageView) findViewById(R.id.all_text_bottom);
        prepay_text_bottom = (ImageView) findViewById(R.id.prepay_text_bottom);
        allText.setOnClickListener(new OnTitleClickListener(0));
        prePayText.setOnClickListener(new OnTitleClickListener(1));
        mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), fragments, titleList));
        // With only two pages this limit keeps both fragments alive when swiping between them.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                show(position);
                setTabTitleColor(position);
            }
        });
        // The page listener does not run for the initial item, so the tab color and underline are
        // set directly here.
        mViewPager.setCurrentItem(NUM);
        setTabTitleColor(NUM);
        show(NUM);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                finish();
                break;
        }
    }

    /**
     * Colors the tab at the given index with the theme color and every other tab black; positions
     * outside 0 and 1 leave both black.
     */
    private void setTabTitleColor(int position) {
        TextView[] textViews = {allText, prePayText};
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(getResources().getColor(
                    position == i ? R.color.theme_color : R.color.black));
        }
    }

    private void show(int num) {
        all_text_bottom.setVisibility(num == 0 ? View.VISIBLE : View.INVISIBLE);
        prepay_text_bottom.setVisibility(num == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Moves the pager to a fixed page; the page listener then updates the tabs.
     */
    public class OnTitleClickListener implements View.OnClickListener{

        private int index = 0;

        public OnTitleClickListener(int i){
            index = i;
        }

        @Override
        public void onClick(View v) {
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * Only changes the start page if called before initView runs; afterwards it has no visible
     * effect.
     */
    public void setNum(int NUM) {
        this.NUM = NUM;
    }
}
