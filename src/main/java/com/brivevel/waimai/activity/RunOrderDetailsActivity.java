/*
 * Shows an errand order as a two-page swiper, a progress page and a details page, both built from
 * the order id in the launching intent, with two header tabs that mirror the current page. Tapping
 * a tab moves the pager. The pager's page-selected callback then recolors the tab titles and moves
 * the underline indicator, so tab state follows the pager however the page changes. The first page
 * comes from NUM, which is applied once at the end of view setup.
 */
package com.brivevel.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvoria.waimai.BaseFragmentActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.PagerAdapter;
import com.brivevel.waimai.fragment.RunOrderDetailsFragment;
import com.brivevel.waimai.fragment.RunOrderScheduleFragment;
import com.renvoria.waimai.widget.LazyViewPager;

import java.util.ArrayList;
import java.util.List;

public class RunOrderDetailsActivity extends BaseFragmentActivity implements View.OnClickListener{
    private ImageView mBackIv;
    private TextView mTitleTv;
    LazyViewPager mViewPager;
    private List<Fragment> fragments =new ArrayList<>();
    /**
     * Default id, replaced in onCreate by the "paotui_id" extra before any fragment is built.
     */
    String run_id="51";
    private List<String> titleList = new ArrayList<>();
    TextView allText,prePayText;
    ImageView all_text_bottom,prepay_text_bottom;
    /**
     * Index of the page shown first. It is read only inside initView, so setNum changes the start
     * page only if it is called before onCreate runs initView.
     */
    private int NUM=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_order_details);
        Intent intent=getIntent();
        // The extras must carry "paotui_id". initView runs after this line, so both fragments
        // receive the real id.
        run_id=intent.getExtras().getString("paotui_id");

        initView();

    }
    private void initView() {
        mBackIv= (ImageView) findViewById(R.id.title_back);
        mBackIv.setOnClickListener(this);
        mTitleTv = (TextView) findViewById(R.id.title_name);
        mViewPager =(LazyViewPager) findViewById(R.id.run_order_details_viewpager);
        mTitleTv.setText("订单详情");
        titleList.add("订单进度");
        titleList.add("订单详情");

        // The order of adding fixes the page indexes: 0 is the schedule page and 1 is the details
        // page, matching titleList and the tab listeners below.
        fragments.add(new RunOrderScheduleFragment(getApplicationContext(),run_id));
        fragments.add(new RunOrderDetailsFragment(getApplicationContext(),run_id));
        allText = (TextView)findViewById(R.id.text1);
        prePayText = (TextView)findViewById(R.id.text2);
        all_text_bottom=(ImageView) findViewById(R.id.all_text_bottom);
        prepay_text_bottom=(ImageView) findViewById(R.id.prepay_text_bottom);
        allText.setOnClickListener(new OnTitleClickListener(0));
        prePayText.setOnClickListener(new OnTitleClickListener(1));
        mViewPager.setAdapter(new PagerAdapter(
                this.getSupportFragmentManager(), fragments, titleList));
        mViewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            public void onPageSelected(int position) {
                show(position);
                setTabTitleColor(position);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        // Tab colors and the indicator are set directly here rather than left to the page-change
        // callback, so the starting state is styled even without a page change.
        mViewPager.setCurrentItem(NUM);
        setTabTitleColor(NUM);
        show(NUM);
    }

    private void setTabTitleColor(int position) {
        // Array slot i is page index i, so for position 1 the second tab gets theme_color and the
        // first turns black.
        TextView[] tabs ={allText,prePayText};
        for(int i=0;i<tabs.length;i++){
            tabs[i].setTextColor(getResources().getColor(position == i ? R.color.theme_color : R.color.black));
        }
    }

    public class OnTitleClickListener implements View.OnClickListener {
        private int index = 0;

        public OnTitleClickListener(int position) {
            this.index = position;
        }

        @Override
        public void onClick(View v) {
            // Only moves the pager; the coloring and indicator then follow from onPageSelected.
            mViewPager.setCurrentItem(index);
        }
    }

    private void show(int j) {
        // For j of 0 or 1 exactly one indicator is visible. INVISIBLE keeps its layout space, so
        // the tabs do not shift.
        all_text_bottom.setVisibility(j==0?View.VISIBLE:View.INVISIBLE);
        prepay_text_bottom.setVisibility(j==1?View.VISIBLE:View.INVISIBLE);
    }

    public void setNum(int nUM) {
        this.NUM = nUM;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }
}
