/*
 * Lets the user choose a quantity of one points-mall product and submit an exchange order to
 * "mall/order/create". The product arrives as a serialized Data under "record_data": its sku is
 * the maximum quantity and its jifen is the point cost per unit. The add and subtract buttons keep
 * num between 0 and that maximum and recompute the total cost. A delivery address picked in
 * AddressActivity is copied from Global.chooseAddress in onResume. Commit is refused until an
 * address is set, then posts product id, quantity and address id.
 */
package com.renvoria.waimai.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.ToastUtil;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 积分兑换
 */
public class IntegralExchangeActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mRecordIcon, mBack;
    private SharedPreferences mSPF;
    private Context mContext;
    private TextView mProductTitle, mProductPoints, mPoductRemainder, mTotalPoints, mTitleName;
    private TextView mBuyerName, mBuyerNumber, mBuyerAddress;
    ImageView mRecordAdd, mRecordSub;
    TextView mRecordNumber;
    private Button mCommit;
    private Data data;
    /**
     * Selected quantity; starts at 0 and is kept between 0 and remainderNUM by the two buttons.
     */
    int num = 0;
    /**
     * Upper bound for num; stays 0 when no product was passed, so the add button refuses at once.
     */
    private int remainderNUM = 0;
    private String mPoints, mProductPhoto;
    private String mProductName = "商品名称";
    ProgressDialog progressDialog;
    /**
     * Total cost, num times the per-unit points; for example 3 units at "50" gives 150.
     */
    private int needPoints = 0;
    RelativeLayout mSelectAdress;
    /**
     * Null until onResume copies a chosen address; commit refuses while it is null.
     */
    private Data address;
    private int requestAddressCode=100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_exchange);

        data = (Data) getIntent().getSerializableExtra("record_data");
        if (data != null) {
            // sku must be a decimal integer string, since Integer.valueOf throws
            // NumberFormatException otherwise.
            remainderNUM = Integer.valueOf(data.sku);
            mProductName = data.title;
            mPoints = data.jifen;
            mProductPhoto = data.photo;
        }

        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again on return from AddressActivity, so a newly chosen address is shown
        // and kept for the commit.
        if (Global.isAddress) {
            address = Global.chooseAddress;

            mBuyerName.setText(address.contact);
            mBuyerNumber.setText(address.mobile);
            mBuyerAddress.setText(address.addr);
        }

    }

    private void initView() {
        mContext = this;
        mBack = (ImageView) findViewById(R.id.title_back);
        mTitleName = (TextView) findViewById(R.id.title_name);
        mTitleName.setText("兑换积分");
        mProductTitle = (TextView) findViewById(R.id.rv_record_title);
        mProductTitle.setText(mProductName);
        mProductPoints = (TextView) findViewById(R.id.tv_record_num);
        mProductPoints.setText(mPoints);
        mPoductRemainder = (TextView) findViewById(R.id.tv_product_remainder);//剩余可兑换数
        // The int is turned into a string because setText(int) would treat it as a string resource
        // id.
        mPoductRemainder.setText("" + remainderNUM);
        mRecordIcon = (ImageView) findViewById(R.id.iv_product_photo);
        //display image
        Utils.displayImage("http://img.host.example/attachs/" + mProductPhoto, mRecordIcon);


        mTotalPoints = (TextView) findViewById(R.id.tv_need_product_points);
        mBuyerName = (TextView) findViewById(R.id.buyer_name);
        mBuyerNumber = (TextView) findViewById(R.id.buyer_number);
        mBuyerAddress = (TextView) findViewById(R.id.buyer_address);
        mRecordNumber = (TextView) findViewById(R.id.record_number);
        mRecordAdd = (ImageView) findViewById(R.id.iv_record_add);
        mRecordSub = (ImageView) findViewById(R.id.iv_record_sub);
        mCommit = (Button) findViewById(R.id.bt_commit);
        mSelectAdress = (RelativeLayout) findViewById(R.id.select_address);
        mRecordNumber.setText("" + num);//初始0份

        mRecordSub.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // At 0 the quantity cannot go lower, and a toast is shown instead.
                if (num == 0) {
                    Toast.makeText(mContext, "不能再少啦", Toast.LENGTH_SHORT).show();
                } else {
                    num--;
                    mRecordNumber.setText("" + num);
                    // The per-unit points string is parsed again on every change.
                    needPoints = num * Integer.valueOf(mPoints);
                    mTotalPoints.setText("" + needPoints);
                }
            }
        });
        mRecordAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Equality with the maximum stops growth; with sku "2" the quantity can only be 0,
                // 1 or 2.
                if (num == remainderNUM) {
                    Toast.makeText(mContext, "不能再加啦", Toast.LENGTH_SHORT).show();

                } else {
                    num++;
                    mRecordNumber.setText("" + num);
                    needPoints = num * Integer.valueOf(mPoints);
                    mTotalPoints.setText("" + needPoints);
                }

            }
        });
        mBack.setOnClickListener(this);
        mCommit.setOnClickListener(this);
        mSelectAdress.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.select_address:
                // Picking an address requires a login; otherwise the login screen opens and the
                // user must tap again afterwards. The "integr" type is passed on to
                // AddressActivity.
                if (AccountInfo.getInstance().isLogin()) {
                    intent = new Intent(mContext, AddressActivity.class);
                    intent.putExtra("type", "integr");
                    startActivity(intent);
                } else {
                    getLogin();
                }

                break;
            case R.id.bt_commit:
                //兑换商品
                if (address == null) {
                    ToastUtil.show(mContext, "请选择地址");
                } else {
                    // Sends the current quantity together with the product id and the address id
                    // parsed from its string form.
                    recordPoducts("mall/order/create", data.product_id, num, Integer.valueOf(address.addr_id));
                }
                break;
            case R.id.title_back:
                finish();
                break;
        }
    }

    public void recordPoducts(final String api,final int product_id,final int product_number,final int addr_id) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("product_id", product_id);
            obj.put("product_number", product_number);
            obj.put("addr_id", addr_id);
            ProgressHUD.showLoadingMessage(IntegralExchangeActivity.this,"正在兑换...",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonParams=obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID,
                "1.0", Global.token, Global.city_id, jsonParams,
                new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                if (WaiMaiApplication.cookieStore==null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                ProgressHUD.dismiss();
                // An error code of "0" shows a success toast; otherwise the server's message is
                // shown. The screen stays open in both cases.
                if (jhRepo.error.equals("0")) {
                    Toast.makeText(getApplicationContext(), "兑换成功", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getApplicationContext(), jhRepo.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On a network failure the HUD shows the app's network error string.
                ProgressHUD.showErrorMessage(IntegralExchangeActivity.this,getString(R.string.error_network));
            }
        });

    }
    /**
     * Only starts LoginActivity; nothing is done with its result here.
     */
    private void getLogin() {
        Intent i = new Intent(mContext, LoginActivity.class);
        startActivity(i);
    }

}
