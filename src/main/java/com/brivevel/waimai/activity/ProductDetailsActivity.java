/*
 * Shows one product passed in as the serializable "data" extra: its image, title, points, stock
 * number and an HTML description in a WebView. The exchange button sends a logged-out user to the
 * login screen. A logged-in user's tap forwards the same Data object to IntegralExchangeActivity
 * under "record_data".
 */
package com.brivevel.waimai.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvoria.waimai.BaseActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.Utils;

public class ProductDetailsActivity extends BaseActivity implements View.OnClickListener{
	private TextView mTitleName;
	private ImageView mBack;
	private Context mContext;
	private JHRepo mJHRepo;
	private WebView mDetailwv;
	ProgressDialog progressDialog;
	private ImageView mProductIcon;
	private TextView mProductTitle;
	private TextView mProductPoints;
	private TextView mProductNumber;
	private String mProductId;
	private Button mButton;
	private Data data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_details);
		// When the extra is missing, data is null, initData is skipped and the views keep their
		// layout defaults.
		data = (Data) this.getIntent().getSerializableExtra("data");
		initView();
		if (data != null)
		initData();
	}

	private void initData() {
		// The image address is a fixed attachment base followed by the product's photo path.
		Utils.displayImage("http://shop.example/attachs/" + data.photo, mProductIcon);
		mProductTitle.setText(data.title);
		mProductPoints.setText(data.jifen);
		mProductNumber.setText(data.sku);
		// The description is HTML held in data.info, loaded with empty base and history URLs, so
		// it renders as the server sent it.
		mDetailwv.loadDataWithBaseURL("",data.info, "text/html", "UTF-8", "");
	}

	/*
	 * 控件的初始化
	 */
	private void initView() {
		mContext = this;
		mBack = (ImageView) findViewById(R.id.title_back);
		mTitleName = (TextView) findViewById(R.id.title_name);
		mTitleName.setText("商品详情");
		mProductIcon = (ImageView) findViewById(R.id.iv_product_icon);
		mProductTitle = (TextView) findViewById(R.id.tv_product_title);
		mProductPoints = (TextView) findViewById(R.id.tv_product_details_points);
		mProductNumber = (TextView) findViewById(R.id.tv_product_number);
		mButton = (Button) findViewById(R.id.exchange_product);
		mDetailwv = (WebView) findViewById(R.id.webview_product_detail);
		mBack.setOnClickListener(this);
		mButton.setOnClickListener(this);
	}
	/**
	 * 前往登陆界面
	 */
	private void getLogin() {
		Intent i=new Intent(this,LoginActivity.class);
		startActivity(i);	
	}
	/**
	 * 控件的点击事件的监听
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_back:
			finish();
			break;
		case R.id.exchange_product:
			// The login screen is started without waiting for a result, so after logging in the
			// user returns here and must tap the button again.
			if(!AccountInfo.getInstance().isLogin()){
				getLogin();
			}
			else{
				Intent intent = new Intent(mContext, IntegralExchangeActivity.class);
				Bundle bundle = new Bundle();
				// The whole Data object is passed on, so the exchange screen reads the same fields
				// shown here.
				bundle.putSerializable("record_data", data);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		}
	}
}
