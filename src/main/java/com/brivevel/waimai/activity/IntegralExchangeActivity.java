/*
 * Lets the user exchange points for the product passed in the "record_data" intent extra. onCreate
 * copies the product's stock, title, point price and photo from that Data before initView fills
 * the views. The minus and plus buttons keep the quantity num between 0 and the stock and
 * recompute the total as num times the point price. Choosing an address opens AddressActivity, or
 * LoginActivity when logged out. onResume reads the chosen address from Global. Commit needs an
 * address and posts product id, quantity and address id to "mall/order/create", reporting the
 * result by toast.
 */
package com.brivevel.waimai.activity;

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
import com.renvoria.waimai.activity.AddressActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.activity.LoginActivity;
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
 * 积分兑换商品页面
 */
public class IntegralExchangeActivity extends BaseActivity implements View.OnClickListener{

    private TextView mTitleName, mRecordNumber, mTotalPoints, mBuyerName, mBuyerAddress, mBuyerNumber;

    private TextView mProductTitle, mProductPoints, mPoductRemainder;

    private ImageView mBack, mRecordSub, mRecordAdd, mRecordIcon;

    ProgressDialog progressDialog;

    private Button mCommit;

    RelativeLayout mSelectAdress;

    private SharedPreferences mSPF;

    /**
     * Quantity to exchange; starts at 0 and only the minus and plus buttons change it.
     */
    int num = 0;

    /**
     * Stock taken from the product's sku; it is the plus button's upper limit.
     */
    private int remainderNUM = 0;

    private Context mContext;

    private Data data, address;

    private String mPoints, mProductPhoto;

    /**
     * Shown as the title when no product extra was passed.
     */
    private String mProductName = "商品名称";

    /**
     * Total points for the current quantity, recomputed on every minus or plus click.
     */
    private int needPoints = 0;
    private int requestAddressCode=100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_exchange);
        // When the extra is missing, stock stays 0 and mPoints stays null. num then never leaves
        // 0, so neither click handler reaches the Integer.valueOf on mPoints.
        data= (Data) getIntent().getSerializableExtra("record_data");
        if(data!=null){
            // sku must be a decimal integer string, otherwise Integer.valueOf throws
            // NumberFormatException here.
            remainderNUM=Integer.valueOf(data.sku);
            mProductName=data.title;
            mPoints=data.jifen;
            mProductPhoto=data.photo;
        }
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on return from AddressActivity, so an address picked there shows up
        // here, and it becomes the one commit sends.
        if (Global.isAddress){
            address = Global.chooseAddress;
            mBuyerName.setText(address.contact);
            mBuyerNumber.setText(address.mobile);
            mBuyerAddress.setText(address.addr);
        }
    }

    private void initView() {
        mContext=this;
        mBack = (ImageView) findViewById(R.id.title_back);

        mTitleName = (TextView) findViewById(R.id.title_name);
        mTitleName.setText("兑换积分");

        mProductTitle = (TextView) findViewById(R.id.rv_record_title);
        mProductTitle.setText(mProductName);

        mProductPoints = (TextView) findViewById(R.id.tv_record_num);
        mProductPoints.setText(mPoints);

        mPoductRemainder = (TextView) findViewById(R.id.tv_product_remainder);
        mPoductRemainder.setText("" + remainderNUM);

        mRecordIcon = (ImageView) findViewById(R.id.iv_product_photo);
        // The product's photo path is appended to a fixed attachment base URL before the image is
        // loaded.
        Utils.displayImage("http://static.example/attachs/"+mProductPhoto,mRecordIcon);

        mTotalPoints = (TextView) findViewById(R.id.tv_need_product_points);

        mBuyerName = (TextView) findViewById(R.id.buyer_name);
        mBuyerNumber = (TextView) findViewById(R.id.buyer_number);
        mBuyerAddress = (TextView) findViewById(R.id.buyer_address);

        mRecordNumber = (TextView) findViewById(R.id.record_number);

        mRecordAdd = (ImageView) findViewById(R.id.iv_record_add);
        mRecordSub = (ImageView) findViewById(R.id.iv_record_sub);

        mCommit = (Button) findViewById(R.id.bt_commit);
        mSelectAdress = (RelativeLayout) findViewById(R.id.select_address);

        mRecordNumber.setText("" + num);


        mRecordSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero is the lower bound; going below it only shows a toast.
                if (num == 0) {
                    Toast.makeText(mContext, "不能再少啦", Toast.LENGTH_SHORT).show();
                } else {
                    num--;
                    mRecordNumber.setText(num + "");
                    // For example, with a point price of "50", going from 3 down to 2 sets the
                    // total to 100.
                    needPoints=num * Integer.valueOf(mPoints);
                    mTotalPoints.setText(needPoints + "");

                }
            }
        });
        mRecordAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is the stock. With a stock of 2, the third plus click only shows a
                // toast.
                if (num == remainderNUM) {
                    Toast.makeText(mContext, "不能再加啦", Toast.LENGTH_SHORT).show();
                } else {
                    num++;
                    mRecordNumber.setText(num + "");
                    needPoints=num * Integer.valueOf(mPoints);
                    mTotalPoints.setText(needPoints + "");

                }
            }
        });
        mBack.setOnClickListener(this);
        mCommit.setOnClickListener(this);
        mSelectAdress.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.select_address:
                if(!AccountInfo.getInstance().isLogin()){
                    getLogin();
                }else {
                   // The activity is started without a result request, so the chosen address comes
                   // back through Global and is read in onResume.
                   Intent intent=new Intent(mContext,AddressActivity.class);
                    intent.putExtra("type","integr");
                    startActivity(intent);
                }
                break;
            case R.id.bt_commit:
                // Until onResume has copied a chosen address, commit only shows a prompt.
                if(address==null){
                    ToastUtil.show(mContext,"请选择地址");
                }else {
                    // addr_id arrives as a string and is parsed to int, and the current num is
                    // sent as the quantity.
                    recordPoducts("mall/order/create",data.product_id, num, Integer.valueOf(address.addr_id));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Posts an exchange order with product id, quantity and address id. A loading HUD is shown
     * until the callback. On a reply, the server's message is shown when error is not "0", and the
     * quantity and views are left as they are.
     */
    public void recordPoducts(String api, int product_id,int product_number, int addr_id) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("product_id", product_id);
            obj.put("product_number", product_number);
            obj.put("addr_id", addr_id);
            ProgressHUD.showLoadingMessage(this, "正在兑换...", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonBody = obj.toString();

        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0",
                Global.token, Global.city_id, jsonBody, new Callback<JHRepo>() {

                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        // As on the points screen, the cookie string is captured only while
                        // cookieStore is still null.
                        if (WaiMaiApplication.cookieStore == null) {
                            WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                        }
                        ProgressHUD.dismiss();
                        if (jhRepo.error.equals("0")) {
                            Toast.makeText(getApplicationContext(), "兑换成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), jhRepo.message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Network or HTTP failures show the app's generic network error text.
                        ProgressHUD.showErrorMessage(IntegralExchangeActivity.this, getString(R.string.error_network));
                    }
                });

    }
    /**
     * Opens the login screen. After returning, the user has to tap the address row again to reach
     * address selection.
     */
    private void getLogin(){
        Intent intent=new Intent(mContext,LoginActivity.class);
        startActivity(intent);

    }
}
