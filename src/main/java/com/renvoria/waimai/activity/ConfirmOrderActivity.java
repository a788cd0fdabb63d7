/*
 * Shows the order confirmation screen for the current cart and submits the order. onCreate reads
 * the total price and shop id from the launching Intent and builds the product string from
 * Global.mShopCarList. It then starts two requests: one picks the largest usable red packet and
 * fills the pay-way list and price labels, and the other shows the saved address nearest the
 * coordinates in Global.lat and Global.lng. Red packet, address and note choices come back through
 * flags and values in Global, which onResume applies once and then clears. The confirm button
 * combines payment position, delivery time, address id, red packet id and note into createOrder.
 */
package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.CommonAdapter;
import com.renvoria.waimai.adapter.PaywayAdapter;
import com.renvoria.waimai.dialog.TimeDialog;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.DataInfos;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.Order;
import com.renvoria.waimai.model.Storage;
import com.renvoria.waimai.model.StorageInfo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ListViewForScrollView;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 确定订单界面
 */

public class ConfirmOrderActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mBackIv;
    TextView mShopNameTv;
    ListViewForScrollView mTipsLv;
    ListViewForScrollView mPayWayLv;
    ListViewForScrollView mOrderListLv;
    /**
     * Reads Global.position when clicked and refuses to submit until a payment way has been
     * chosen.
     */
    private Button mFirmOrder; //确认订单
    TextView mPayPrice;      //实际付款
    TextView mTotalPrice;       // 合计金额
    TextView mHongBaoNum;
    /**
     * Holds the same list reference as Global.mShopCarList; it is only read, never copied.
     */
    private List<Order> shopCarList;
    LinearLayout mHongBaoLl;
    LinearLayout mBottomLl;
    LinearLayout mTopLl;
    RelativeLayout no_network;
    /**
     * Built with mode 1 and fed the tips array; its rows drive the delivery-time dialog and the
     * note screen.
     */
    CommonAdapter mTipAdapter;
    CommonAdapter mListAdapter;


    TextView mTitleTv;   // 标题 -->联系人 手机号
    TextView mAddressTv; // 收货地址
    LinearLayout mAddressLl; // 点击跳转到收获地址

    TextView fresh;
    /**
     * Comma-separated product_id:number pairs sent as the products field of order/create; null
     * when there is no cart list.
     */
    private String mProducts; //传递到服务器的所有商品信息

    /**
     * tips[0] is compared against its starting text on submit to choose pei_time, and tips[1] is
     * replaced by the note text in onResume.
     */
    String[] tips = {"尽快送达", "添加备注"};
    /**
     * Shared by both request callbacks; whichever callback runs later leaves its own list in this
     * field.
     */
    List<Data> items = new ArrayList<>();
    private int mShopID;
    private String addr_id;
    int shop_id;
    Double lng; //经度
    Double lat; //纬度
    Double myRange;  //收货地址到当前经纬度的距离
    /**
     * Starts at 0 and only grows while requestHongbao scans the packets; every price label shows
     * price minus this value.
     */
    float hongbaoPrice;   //红包的价格
    public int storage_pos;
    public boolean isExist;
    float price;
    /**
     * Counts packets whose min_amount is at most price; 0 changes the pay-way badge text.
     */
    int number = 0;
    /**
     * Stays 0 when no packet qualifies, and 0 is then what order/create receives.
     */
    int hongbao_id;  //红包id
    DataInfos data;
    Storage storage;
    PaywayAdapter paywayAdapter;
    private String note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        mBackIv = (ImageView) findViewById(R.id.title_back);

        mShopNameTv = (TextView) findViewById(R.id.title_shop_name);
        mTipsLv = (ListViewForScrollView) findViewById(R.id.order_tip);
        mPayWayLv = (ListViewForScrollView) findViewById(R.id.order_pay_way);
        mOrderListLv = (ListViewForScrollView) findViewById(R.id.order_orderlist);
        mHongBaoNum = (TextView) findViewById(R.id.common_number);
        mPayPrice = (TextView) findViewById(R.id.order_pay_price);
        mTotalPrice = (TextView) findViewById(R.id.order_totalprice);
        mHongBaoLl = (LinearLayout) findViewById(R.id.order_hongbao);

        mTitleTv = (TextView) findViewById(R.id.title);
        mAddressTv = (TextView) findViewById(R.id.address);
        mAddressLl = (LinearLayout) findViewById(R.id.confirm_order_address);
        mFirmOrder = (Button) findViewById(R.id.btn_firm_order);
        no_network = (RelativeLayout) findViewById(R.id.no_network);
        mBottomLl = (LinearLayout) findViewById(R.id.bottom);
        mTopLl = (LinearLayout) findViewById(R.id.top);
        fresh = (TextView) findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);
        // -1 means no payment way is selected yet, so an order can't be submitted until the
        // selection changes it.
        Global.position = -1;
        // A note goes with the order it was written for only.
        Global.note = null;
        mBackIv.setOnClickListener(this);
        mShopNameTv.setText(Global.shopName);
        Intent i = getIntent();
        // getExtras() must not be null here, so the launching Intent has to carry totalprice and
        // shop_id.
        price = i.getExtras().getFloat("totalprice");
        Log.e("+++price+++", price + "");
        shop_id = i.getExtras().getInt("shop_id");
        //获取选择的地址的经纬度
        lat = Double.parseDouble(Global.lat);
        lng = Double.parseDouble(Global.lng);
        mTipAdapter = new CommonAdapter(this, 1);
        mTipAdapter.setTips(tips);
        mTipsLv.setAdapter(mTipAdapter);

        // Has to run before any order is created, because createOrder sends mProducts as it
        // stands.
        mProducts = obtainOrderInfo();  //获取到所有的商品
        mListAdapter = new CommonAdapter(this, 2);
        mListAdapter.setShopCarList(Global.mShopCarList);
        mOrderListLv.setAdapter(mListAdapter);
        mFirmOrder.setOnClickListener(this);
        mHongBaoLl.setOnClickListener(this);
        mAddressLl.setOnClickListener(this);
        // Both requests start at once and their callbacks can arrive in either order; the loading
        // dialog shown by requestHongbao is dismissed by whichever callback succeeds first.
        requestHongbao();
        requestAddress();
        // Without a connection the content is hidden behind the no_network panel, whose fresh
        // button retries both requests.
        if (!Utils.isHasNet(this)) {
            no_network.setVisibility(View.VISIBLE);
            mTopLl.setVisibility(View.GONE);
            mBottomLl.setVisibility(View.GONE);

        }
        mTipsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 opens a time picker whose chosen text replaces tips[0]; any other row
                // opens NoteActivity, and the note comes back through onResume.
                if (position == 0) {
                    TimeDialog timeDialog = new TimeDialog(ConfirmOrderActivity.this, R.style.DialogTheme, new TimeDialog.OnSelecteTimeDialogListener() {
                        @Override
                        public void selecteTimes(String time) {
                            tips[0] = time;
                            mTipAdapter.setTips(tips);
                            mTipAdapter.notifyDataSetChanged();
                        }
                    });
                    timeDialog.show();
                } else {
                    Intent intent = new Intent(ConfirmOrderActivity.this, NoteActivity.class);
                    ConfirmOrderActivity.this.startActivity(intent);
                }
            }
        });


    }

    private void requestAddress() {
        ApiModule.apiService().requestData("member/addr",
                Global.CUSTOM,
                Global.ANDROID,
                "1.0",
                Global.token,
                Global.city_id,
                new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        // Only the first response's cookie is kept; later responses leave the
                        // stored string unchanged.
                        if (WaiMaiApplication.cookieStore == null) {
                            WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                        }
                        ProgressHUD.dismiss();
                        String error = jhRepo.error;
                        // An error value other than "0" means the server refused the request;
                        // jhRepo.error must be non-null or equals throws.
                        if (error.equals("0")) {
                            items = jhRepo.data.items;
                            if (items.size() > 0) {
                                // 选出距离最近的收货地址
                                Data nearest = null;
                                List<Double> rangeList = new ArrayList<>();
                                // Keeps a running list of distances and re-takes its minimum after
                                // each add, so nearest ends on the address whose distance ties or
                                // beats all earlier ones. For distances 3.0, 1.5, 1.5, the second
                                // and then the third address match, and the third wins.
                                for (int i = 0; i < items.size(); i++) {
                                    Data data = items.get(i);
                                    myRange = Utils.getDistance(Double.parseDouble(data.lat), Double.parseDouble(data.lng), lat, lng);
                                    rangeList.add(myRange);
                                    double MinRange = Collections.min(rangeList);
                                    if (myRange == MinRange) {
                                        nearest = data;
                                    }

                                }
                                // nearest is set on the first pass because one distance is its own
                                // minimum, so it is non-null whenever items isn't empty.
                                mAddressTv.setVisibility(View.VISIBLE);
                                mTitleTv.setText(nearest.contact + " " + nearest.mobile);
                                // addr_id stays null when the list is empty, and createOrder would
                                // then send a null addr_id.
                                addr_id = nearest.addr_id;
                                mAddressTv.setText(nearest.addr);
                            } else {
                                mTitleTv.setText("您还没有选择收货地址");
                                mAddressTv.setVisibility(View.GONE);
                            }
                        } else {
                            ProgressHUD.showErrorMessage(ConfirmOrderActivity.this, "数据获取失败");
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {

                    }
                });
    }

    private void requestHongbao() {
        // The last argument is false; the dialog is dismissed by this request's callbacks or by
        // the address callback.
        ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
        try {
            JSONObject obj = new JSONObject();
            // Asks member/hongbao for packets filtered by type "0" and status "1", sent as a JSON
            // string.
            obj.put("type", "0");
            obj.put("status", "1");
            String str = obj.toString(); //将JSONObject对象obj装换成String对象
            ApiModule.apiService().requestNeedData("member/hongbao",
                    Global.CUSTOM,
                    Global.ANDROID,
                    "1.0",
                    Global.token,
                    Global.city_id,
                    str,
                    new Callback<JHRepo>() {
                        @Override
                        public void success(JHRepo jhRepo, Response response) {
                            String error = jhRepo.error;
                            ProgressHUD.dismiss();
                            if (error.equals("0")) {
                                items = jhRepo.data.items;
                                // A packet counts when price reaches its min_amount, and the
                                // largest amount among those wins, with ties going to the later
                                // one because of <=. With price 30 and packets (min 20, amount 5),
                                // (min 40, amount 10), (min 25, amount 5), number is 2,
                                // hongbaoPrice is 5 and hongbao_id comes from the third.
                                for (int i = 0; i < items.size(); i++) {
                                    if (price >= items.get(i).min_amount) {
                                        number++;
                                        if (hongbaoPrice <= items.get(i).amount) {
                                            hongbaoPrice = items.get(i).amount;
                                            hongbao_id = items.get(i).hongbao_id;
                                        }

                                    }
                                }
                                Log.e("+++price11+++", price + "");
                                // Selecting pay-way row 0 shows the red packet row, and any other
                                // row hides it, so packets are only offered for that choice.
                                paywayAdapter = new PaywayAdapter(ConfirmOrderActivity.this, new PaywayAdapter.OnOrderListener() {

                                    @Override
                                    public void orderTips(int i) {
                                        if (i == 0) {
                                            mHongBaoLl.setVisibility(View.VISIBLE);
                                        } else {
                                            mHongBaoLl.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                    if(number ==0) {
                                        paywayAdapter.setRedbag(number+"");
                                    }else {
                                    paywayAdapter.setRedbag("有" + number + "个红包可用");
                                    }
                                    mPayWayLv.setAdapter(paywayAdapter);
                                    // Float arithmetic; with price 30.0 and a packet of 5.0 both
                                    // labels read ¥25.0.
                                    mTotalPrice.setText("¥" + (price - hongbaoPrice));
                                    mPayPrice.setText("¥" + (price - hongbaoPrice));
                                    mHongBaoNum.setText("-¥" + hongbaoPrice);
                            } else {
                                ProgressHUD.showErrorMessage(ConfirmOrderActivity.this, jhRepo.message);
                            }

                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // A failed request hides the order content, the same way as having no
                            // network at start-up.
                            ProgressHUD.dismiss();
                            no_network.setVisibility(View.VISIBLE);
                            mTopLl.setVisibility(View.GONE);
                            mBottomLl.setVisibility(View.GONE);

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each flag below is consumed once: its values are applied and the flag is cleared, so the
        // next resume doesn't apply them again.
        if (Global.isHongBao) {
            // Replaces the packet chosen automatically in requestHongbao with the one in
            // Global.amount and Global.hongbao_id, then recomputes both price labels.
            hongbaoPrice = Global.amount;
            hongbao_id = Global.hongbao_id;
            mTotalPrice.setText("¥" + (price - hongbaoPrice));
            mPayPrice.setText("¥" + (price - hongbaoPrice));
            mHongBaoNum.setText("-¥" + Global.amount);
            Global.isHongBao = false;
        }
        if (Global.isAddress) {
            mTitleTv.setText(Global.chooseAddress.contact + " " + Global.chooseAddress.mobile);
            mAddressTv.setText(Global.chooseAddress.addr);
            mAddressTv.setVisibility(View.VISIBLE);
            addr_id = Global.chooseAddress.addr_id;
            // Clearing chooseAddress after use means a later resume with isAddress still true
            // would hit a null.
            Global.chooseAddress = null;
            Global.isAddress = false;
        }
        if (Global.isBack) {
            // The returned note becomes the row text, and onClick reads the same Global.note when
            // the order is submitted.
            tips[1] = Global.note;
            mTipAdapter.setTips(tips);
            mTipAdapter.notifyDataSetChanged();
            Global.isBack = false;
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_firm_order:   //提交订单
                int online_pay = 0;
                // An empty or missing note is sent as "" rather than null.
                if (Utils.isEmpty(Global.note)) {
                    note = "";
                } else {
                    note = Global.note;
                }
                if (Global.position == -1) {
                    Toast.makeText(this, "请先选择付款方式", Toast.LENGTH_SHORT).show();
                    return;
                }else if (Global.position == 1) {
                    online_pay = 0;
                } else if (Global.position == 0 ){
                    online_pay = 1;
                }
                String peiTime;
                // The untouched default text means as soon as possible and is sent as "0";
                // otherwise the picked time text is sent as it is.
                if(tips[0].equals("尽快送达")){
                    peiTime ="0";
                }else {
                    peiTime = tips[0];
                }
                createOrder(shop_id, addr_id, mProducts, peiTime  , online_pay, hongbao_id, note);
                break;
            case R.id.confirm_order_address:
                    Intent i = new Intent(this, AddressActivity.class);
                    i.putExtra("type","order");
                    startActivity(i);
                break;
            case R.id.order_hongbao:    //点击跳转到红包
                Intent intent = new Intent(this, RedpaperActivity.class);
                intent.putExtra("type", "order");
                // Passes the current total and selected packet so the packet screen can open with
                // this order's amount and choice.
                intent.putExtra("price", price);
                intent.putExtra("hongbao_id", hongbao_id);
                startActivity(intent);
                break;
            case R.id.title_back:  //返回
                this.finish();
                break;
            case R.id.fresh:
                // Retries both requests and shows the content again only when a connection exists;
                // this case then falls into default, which does nothing.
                if (Utils.isHasNet(this)) {
                    requestHongbao();
                    requestAddress();
                    no_network.setVisibility(View.GONE);
                    mTopLl.setVisibility(View.VISIBLE);
                    mBottomLl.setVisibility(View.VISIBLE);
                } else {
                    ProgressHUD.showErrorMessage(this, getString(R.string.error_network));
                }
            default:
                break;

        }
    }

    private void getLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }

    private void createOrder(int shop_id, String addr_id, String products, String pei_time, int online_pay, int hongbao_id, String note) {
        JSONObject obj = new JSONObject();
        try {
            // A JSONException here leaves out the remaining keys, but the partly filled object is
            // still sent.
            obj.put("shop_id", shop_id);
            obj.put("addr_id", addr_id);
            obj.put("products", products);
            obj.put("pei_time", pei_time);
            obj.put("online_pay", online_pay);
            obj.put("hongbao_id", hongbao_id);
            obj.put("note", note);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();
        Log.e("+++data+++",str);
        ApiModule.apiService().requestNeedData("order/create",
                Global.CUSTOM,
                Global.ANDROID,
                "1.0",
                Global.token,
                Global.city_id,
                str,
                new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        String error = jhRepo.error;
                        if (error.equals("0")) {
                            Toast.makeText(ConfirmOrderActivity.this, "创建定单成功", Toast.LENGTH_LONG).show();
                            data = jhRepo.data;
                            // On success, the cached cart entry for this shop is removed from
                            // local storage and saved, so the shop's cart doesn't come back.
                            boolean exist = StorageInfo.getInstance().isExist();
                            if (exist) {
                                storage = StorageInfo.getInstance().loadStorage();
                                for (int i = 0; i < storage.shopCache.size(); i++) {
                                    // Uses the activity field, because the parameter of the same
                                    // name hides it; the loop stops after the first match.
                                    if (ConfirmOrderActivity.this.shop_id == storage.shopCache.get(i).shop_id) {
                                        storage_pos = i;
                                        storage.shopCache.remove(storage_pos);
                                        StorageInfo.getInstance().saveStorage(storage);
                                        break;
                                    }
                                }
                            }
                            Intent i = new Intent();
                            i.setClass(ConfirmOrderActivity.this, OrderDetailsActivity.class);
                            // Passes the new order_id as a String and finishes this screen, so
                            // going back doesn't return to the submitted order.
                            i.putExtra("order_id", data.order_id + "");
                            startActivity(i);
                            finish();
                        } else {
                            Toast.makeText(ConfirmOrderActivity.this, jhRepo.message, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e("++++RetrofitError+++", retrofitError + "");
                    }
                });
    }
    /**
     * Appended to by obtainOrderInfo and never reset, so calling that method again would add the
     * pairs a second time.
     */
    private String products = "";
    private String obtainOrderInfo() {
        // Expects a non-empty list when not null, since get(0) throws on an empty one.
        shopCarList = Global.mShopCarList;
        String product = null;
        if (shopCarList != null) {
            mShopID = shopCarList.get(0).shop_id;
            // 格式: product_id:number,product_id:number
            for (int i = 0; i < shopCarList.size(); i++) {
                // Adds a comma after every pair except the last. Cart lines (12, 2) and (15, 1)
                // give "12:2,15:1".
                if (i < shopCarList.size() - 1) {
                    products += shopCarList.get(i).product_id + ":" + shopCarList.get(i).number + ",";
                } else {
                    products += shopCarList.get(i).product_id + ":" + shopCarList.get(i).number;
                }

            }
            product = products;
        }
        return product;
    }

}
