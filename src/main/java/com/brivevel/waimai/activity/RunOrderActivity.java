/*
 * Shows orders in a pager that cannot be swiped, switched only by the two header buttons, with
 * page 0 marked unfinished and page 1 finished in the field comments. Each button owns an
 * OnTitleClickListener holding its page index. On click, the listener moves the pager and restyles
 * both buttons so that the selected one has the blue background and white text. The back icon
 * finishes the activity.
 */
package com.brivevel.waimai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvoria.waimai.BaseFragmentActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.RunCommonTitleAdapter;
import com.renvoria.waimai.widget.NoSlideViewPager;

public class RunOrderActivity extends BaseFragmentActivity implements View.OnClickListener {

    ImageView mBackIv;//返回键
    private TextView mTitleTv;//标题
    private Button mToCompleteBtn;//未完成
    private Button mCompleteBtn;//已完成
    /**
     * Initial page index. It stays 0 here, so the pager opens on the first page.
     */
    private int NUM = 0;//viewpager 页面指数


    private NoSlideViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_run_order);
        initView();
    }

    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.title_name);
        mTitleTv.setText("订单");

        mBackIv = (ImageView) findViewById(R.id.title_back);
        mToCompleteBtn = (Button) findViewById(R.id.order_to_complete);
        mCompleteBtn = (Button) findViewById(R.id.order_complete);
        viewPager = (NoSlideViewPager) findViewById(R.id.order_viewpager);

        mToCompleteBtn.setOnClickListener(new OnTitleClickListener(0));
        mCompleteBtn.setOnClickListener(new OnTitleClickListener(1));

        mBackIv.setOnClickListener(this);

        // The adapter gets the fragment manager and a fixed second argument of 0.
        viewPager.setAdapter(new RunCommonTitleAdapter(getSupportFragmentManager(), 0));
        viewPager.setCurrentItem(NUM);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
        }

    }

    /**
     * 未完成和完成单点击事件
     *
     */
    public class OnTitleClickListener implements View.OnClickListener {
        private int index = 0;

        public OnTitleClickListener(int i) {
            index = i;

        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(index);
            // Index 0 selects the left button. Any other index gets the right-button styling.
            if (index == 0) {
                mToCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_left));
                mCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));
                mToCompleteBtn.setTextColor(getResources().getColor(R.color.white));
                mCompleteBtn.setTextColor(getResources().getColor(R.color.theme_color));
                // Setting a background drawable can replace a view's padding with the drawable's
                // own, so both buttons get 40/20 padding again after each swap.
                mCompleteBtn.setPadding(40, 20, 40, 20);
                mToCompleteBtn.setPadding(40, 20, 40, 20);
            } else {
                mToCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));
                mCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_right));
                mToCompleteBtn.setTextColor(getResources().getColor(R.color.theme_color));
                mCompleteBtn.setTextColor(getResources().getColor(R.color.white));
                mCompleteBtn.setPadding(40, 20, 40, 20);
                mToCompleteBtn.setPadding(40, 20, 40, 20);
            }
        }


    }
}
